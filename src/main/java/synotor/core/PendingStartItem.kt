/*
 * Immutable record of an item id, an optional deep link and its DeepLinkCallback.
 */
package synotor.core

import app.event.DeepLinkCallback

data class PendingStartItem(
    val itemId: Int,
    val deepLink: String?,
    val playInitiator: DeepLinkCallback
)
