/*
 * Invoking the object suspends on the owner's data store for promotion settings grouped by type;
 * the data store is read again on each call.
 */
package app.interaction

class GetPromotionSettingsByTypeCoroutine(private val owner: EventDispatcher) {
    suspend operator fun invoke() = owner.dataStore.getPromotionSettingsByType()
}
