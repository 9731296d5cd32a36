/*
 * Waits the given milliseconds, then resumes the session only if initialization is still set.
 */
package synotor.core

import kotlin.time.Duration.Companion.milliseconds

internal suspend fun delayedFlush(millis: Long) {
    kotlinx.coroutines.delay(millis.milliseconds)
    if (!SynotorCommon.initialized.get()) return
    val helper = SynotorCommon.lifecycleHelper
    SynotorCommon.resumeSession()
}
