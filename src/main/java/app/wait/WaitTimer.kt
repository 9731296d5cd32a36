/*
 * Times waits per condition id on the elapsed-realtime clock, which is unaffected by wall-clock
 * changes. Each clock starts at the first query, and remove restarts it.
 */
package app.wait

import android.os.SystemClock

/**
 * Wait-duration conditions: the time each condition id was first asked, and whether its wait is
 * over since then.
 */
object WaitTimer {
    private val startTimes = HashMap<String, Long>()

    @Synchronized
    fun elapsed(millis: Long, conditionId: String): Boolean {
        val now = SystemClock.elapsedRealtime()
        val start = startTimes.getOrPut(conditionId) { now }
        // Example: a first call at 10000 with millis 3000 stores 10000 and is true from 13000 on;
        // millis 0 is true at once.
        return now - start >= millis
    }

    @Synchronized
    fun remove(conditionId: String) {
        startTimes.remove(conditionId)
    }
}
