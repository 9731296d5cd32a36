/*
 * EventDispatcher.getEntry runs this only on a cache miss and caches a non-null result.
 */
package app.interaction

class GetUserAttributeCoroutine(
    private val owner: EventDispatcher,
    private val entry: EntryItem
) {
    /**
     * Only entry.key reaches the store, and it is read at call time.
     */
    suspend operator fun invoke() = owner.dataStore.getUserAttribute(entry.key)
}
