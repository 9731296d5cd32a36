/*
 * Routes SDK log calls to two outputs, each behind its own switch: a remote logger created lazily
 * on first use, and Android logcat. Every level method first checks dataDogLogsEnabled, which is
 * read once from stored preferences when the object initializes. It then checks the mutable
 * loggingEnabled before passing the message to logWithCaller. logWithCaller walks the current
 * stack to put the calling class and method into the logcat tag and text, and it applies format
 * args only when some were given. The remote logger gets the raw message with no args applied,
 * plus an optional category.
 */
package app.logging

import android.util.Log
import app.inspector.AppInspector
import app.logging2.DataDogLogger
import synotor.core.TemporaryUserStore

object SdkLogger {
    /**
     * Public and mutable, so callers can turn logcat output on or off at any time; logWithCaller
     * checks it again, so clearing it between the two checks still stops output.
     */
    @JvmField
    var loggingEnabled = false

    @JvmField
    val remoteLogger: RemoteLoggerLazy = RemoteLoggerLazy()

    /**
     * The remote logger, created on first use. Its log calls go through SdkLogger, so both
     * outputs keep their own switches.
     */
    class RemoteLoggerLazy : Lazy<DataDogLogger> by lazy({ createRemoteLogger() }) {
        fun error(message: String?, vararg args: Any?) = SdkLogger.error(message, *args)

        fun findElementInfo(message: String?, vararg args: Any?) = SdkLogger.findElementInfo(message, *args)

        fun findElementError(message: String?, vararg args: Any?) = SdkLogger.findElementError(message, *args)
    }

    /**
     * Computed once, when SdkLogger is first touched. It is false if there is no current context,
     * if the preference is absent, or if anything throws. A later change to the stored flag is not
     * seen by this object.
     */
    private val dataDogLogsEnabled: Boolean = runCatching {
        val appInspector = AppInspector.getInstance()
        val context = appInspector.currentContext
        if (context != null) {
            val preferences = TemporaryUserStore.getPreferences(context)
            val logsEnabled = preferences.getBoolean("data_dog_logs", false)
            return@runCatching logsEnabled
        }
        return@runCatching false
    }.getOrDefault(false)

    private fun createRemoteLogger() = DataDogLogger()

    @JvmStatic
    fun verbose(message: String?, vararg args: Any?) {
        // verbose, info and debug all send at the remote "info" level; only logcat keeps the finer
        // priority.
        if (dataDogLogsEnabled) {
            remoteLogger.value.log("info", message, null)
        }
        if (loggingEnabled) {
            logWithCaller("SynoTorSDK: : ", Log.VERBOSE, message, args)
        }
    }

    @JvmStatic
    fun info(message: String?, vararg args: Any?) {
        if (dataDogLogsEnabled) {
            remoteLogger.value.log("info", message, null)
        }
        if (loggingEnabled) {
            logWithCaller("SynoTorSDK: ", Log.INFO, message, args)
        }
    }

    @JvmStatic
    fun debug(message: String?, vararg args: Any?) {
        if (dataDogLogsEnabled) {
            remoteLogger.value.log("info", message, null)
        }
        if (loggingEnabled) {
            logWithCaller("SynoTorSDK: ", Log.DEBUG, message, args)
        }
    }

    @JvmStatic
    fun warn(message: String?, vararg args: Any?) {
        if (dataDogLogsEnabled) {
            remoteLogger.value.log("warn", message, null)
        }
        if (loggingEnabled) {
            logWithCaller("SynoTorSDK: ", Log.WARN, message, args)
        }
    }

    @JvmStatic
    fun error(message: String?, vararg args: Any?) {
        if (dataDogLogsEnabled) {
            remoteLogger.value.log("error", message, null)
        }
        if (loggingEnabled) {
            logWithCaller("SynoTorSDK: ", Log.ERROR, message, args)
        }
    }

    @JvmStatic
    fun findElementInfo(message: String?, vararg args: Any?) {
        // The third argument tags the remote entry with a FIND_ELEMENT category, and logcat adds
        // the same word to its tag prefix.
        if (dataDogLogsEnabled) {
            remoteLogger.value.log("info", message, "FIND_ELEMENT")
        }
        if (loggingEnabled) {
            logWithCaller("SynoTorSDK: FIND_ELEMENT: ", Log.DEBUG, message, args)
        }
    }

    @JvmStatic
    fun findElementError(message: String?, vararg args: Any?) {
        if (dataDogLogsEnabled) {
            remoteLogger.value.log("error", message, "FIND_ELEMENT")
        }
        if (loggingEnabled) {
            logWithCaller("SynoTorSDK: FIND_ELEMENT: ", Log.ERROR, message, args)
        }
    }

    /**
     * These aliases only forward; e and logMessage pass no args, so their text is never run
     * through String.format.
     */
    @JvmStatic
    fun e(message: String?) = error(message)

    @JvmStatic
    fun debugFormat(message: String?, vararg args: Any?) = debug(message, *args)

    @JvmStatic
    fun logMessage(message: String?) = debug(message)

    private fun logWithCaller(tagPrefix: String, priority: Int, msg: String?, args: Array<out Any?>) {
        // A null message is dropped here for logcat only, because the remote call in the level
        // method has already run with it.
        if (msg == null || !loggingEnabled) return
        try {
            // The first two frames are skipped, and the first later frame whose class name differs
            // from SdkLogger's is taken as the caller. If no such frame remains, nothing is
            // printed.
            val stackTrace = Thread.currentThread().stackTrace

            // find first relevant caller outside of SdkLogger
            val caller = stackTrace.drop(2).firstOrNull { it.className != SdkLogger::class.java.canonicalName } ?: return

            // Example: a call from load() in class com.example.Feed with prefix "SynoTorSDK: "
            // gives the tag "SynoTorSDK: com.example.Feed" and the text "load(): msg".
            val tag = tagPrefix + caller.className
            val fullMsg = caller.methodName + "(): " + msg

            // Because formatting happens only when args are present, a message with a literal
            // percent sign and no args prints as is.
            if (args.isEmpty()) {
                Log.println(priority, tag, fullMsg)
            } else {
                Log.println(priority, tag, String.format(fullMsg, *args))
            }
        } catch (e: Exception) {
            // A failure, such as a format string that does not match its args, is reported at
            // error level under the bare prefix, with the unformatted message.
            Log.e(tagPrefix, "Failed to show log.\npriority: $priority.\nmsg: $msg.\nerror: ${e.message}")
        }
    }
}
