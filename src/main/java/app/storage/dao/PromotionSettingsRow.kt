/*
 * Row pairing a promotion id with its settings string, compared by value.
 */
package app.storage.dao

internal data class PromotionSettingsRow(val promotionId: Int, val settings: String)
