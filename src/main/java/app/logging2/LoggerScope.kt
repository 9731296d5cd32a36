/*
 * Coroutine scope backed by a SupervisorJob, so one failed launch does not cancel the others; with
 * no dispatcher set, callers choose one.
 */
package app.logging2

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

class LoggerScope : CoroutineScope {
    private val job: CompletableJob = SupervisorJob()
    override val coroutineContext: CoroutineContext = job
    override fun toString(): String {
        return "CoroutineScope(coroutineContext=$job)"
    }
}
