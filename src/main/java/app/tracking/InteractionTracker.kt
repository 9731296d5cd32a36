/*
 * Counts touches and, for each condition id, remembers the count at its first query, so the
 * condition becomes true only after a later touch.
 */
package app.tracking

/**
 * Interaction-on-screen conditions: whether the user has touched the screen since each condition
 * id was first asked. The touch overlay reports every touch through [onUserInteraction].
 */
object InteractionTracker {
    private var touchCount = 0L
    private val firstAsked = HashMap<String, Long>()

    @Synchronized
    fun onUserInteraction() {
        touchCount++
    }

    @Synchronized
    fun isOnScreen(conditionId: String): Boolean {
        // Example: first asked at count 5, it stores 5 and returns false until a touch raises the
        // count to 6.
        val since = firstAsked.getOrPut(conditionId) { touchCount }
        return touchCount > since
    }

    @Synchronized
    fun forget(conditionId: String) {
        // The next query then records a new baseline.
        firstAsked.remove(conditionId)
    }
}
