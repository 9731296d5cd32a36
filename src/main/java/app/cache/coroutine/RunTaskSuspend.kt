/*
 * Suspends on syncer.loadSession with the ResultSet given at construction.
 */
package app.cache.coroutine

import app.model3.ResultSet

internal class RunTaskSuspend(private val syncer: MenuController, private val request: ResultSet) {

    suspend fun run() {
        syncer.loadSession(this@RunTaskSuspend.request)
    }
}
