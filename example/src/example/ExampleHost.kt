/*
 * The example host: a short host app that does what a host of the SDK does, run by Robolectric through its
 * own runner (main runs JUnitCore on HostRun; it is no test and surefire does not pick it up).
 * It starts the stub server (stubs/) in-process with stubs/content, opens an Activity with a few plain views
 * that calls SynoTorSDK.start(activity, SynoTorStartOptions(systemGuid, environment, SynotorDataCenter.us01)),
 * then runs the host calls of a script file, one a line, or given as text with ';' between calls: the
 * program argument, else the system property example.script, else example/script.txt.
 * After each step it pumps the main looper with real waits for background HTTP, prints what the SDK logged
 * and what the stub server received, and writes a PNG of the screen (all windows) into example/out/.
 *
 *   mvn -q test-compile exec:java -Dexec.mainClass=example.ExampleHostKt -Dexec.classpathScope=test \
 *       [-Dexample.script="example/script.txt" | -Dexample.script="tap Continue;wait 2000"]
 * (-Dexec.args would also replace the arguments of the build's own exec step, build/android.sh.)
 *
 * Script lines (# starts a comment; tap takes the rest of the line): start | startApplication | stop | restart | setUserId <id|null> |
 * setTenantId <id|null> | setLanguage [code] | setVariable <key> <value|null> | setEventUserVars NAME=v ... |
 * sendEvent <name> [k=v ...] | startItemByID <id> [deepLink] | dismissItem | setExternalBridge FLUTTER|null |
 * setItemInfoListener on|off | setAnalyticsListener on|off | tap <text|id> | type <text|id> <text> | back |
 * wait <ms> | openSecond (a second host screen; back leaves it) |
 * background <ms> (the host paused, stopped and told TRIM_MEMORY_UI_HIDDEN, <ms> waited, then started and resumed;
 * past the sample's 1-minute session timeout, as in background 61000, the session is renewed) |
 * link <uri> (opens the host Activity with an ACTION_VIEW intent holding the uri: permalinks,
 * example/permalinks.txt)
 * -Dexample.remoteLogs=on writes the SDK's bootstrap setting data_dog_logs before the SDK starts: remote log
 * lines are then posted to the log host (the stub).
 */
package example

import org.junit.runner.JUnitCore
import java.io.File
import kotlin.system.exitProcess

/**
 * The GUID that options() passes to every SynoTorSDK.start, whether the call comes from
 * HostActivity or from a start step.
 */
const val SYSTEM_GUID = "example-guid"

fun main(args: Array<String>) {
    // The program arguments are joined with single spaces, so `tap Continue` given as two
    // arguments becomes "tap Continue". Only blank arguments fall back to the property, and then
    // to the default script path.
    val arg = args.joinToString(" ").ifBlank { System.getProperty("example.script") ?: "example/script.txt" }
    // A value that names an existing file is read as the script. Any other value is the script
    // text itself, with ';' turned into line breaks: "tap Continue;wait 2000" gives two steps. A
    // mistyped file path therefore runs as a one-line script.
    val script = File(arg).takeIf { arg.isNotBlank() && it.isFile }?.readText() ?: arg.replace(';', '\n')
    // Robolectric loads HostRun in its own class loader: the script goes there as a system property
    System.setProperty("example.script", script)
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    // Runs HostRun's single test synchronously. main returns only after every step and the stub
    // shutdown are done.
    val result = JUnitCore().run(HostRun::class.java)
    result.failures.forEach { println("FAILED: ${it.trace}") }
    // The exit status is 0 only when the run has no failures. exitProcess ends the JVM whatever
    // threads are still alive.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
