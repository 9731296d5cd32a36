/*
 * Invoking the object suspends on the owner's current data store and returns its promotion
 * settings unchanged.
 */
package app.interaction

class GetPromotionSettingsCoroutine(private val owner: EventDispatcher) {
    suspend operator fun invoke() = owner.dataStore.getPromotionSettings()
}
