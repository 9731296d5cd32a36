/*
 * Polls check until it holds and fails with the given name after 10 s of wall time; each round
 * runs 20 ms of main-looper time and sleeps 20 ms, so there are about 500 rounds at most.
 */
package core

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Waits up to 10 s for [check]; the main looper's clock runs along with the wall clock meanwhile, so
 * delayed posts come due.
 */
fun waitFor(what: String, check: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!check()) {
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
}
