/*
 * Cleans widget URLs down to https URLs that have a host, and sends the default close action to a
 * promotion callback. postOnce uses a shared BooleanRef so that at most one dispatch is ever
 * posted.
 */
package app.content

import android.net.Uri
import android.os.Handler
import app.action3.ElementAction
import app.callback.PromotionCallback
import app.logging.SdkLogger
import kotlin.jvm.internal.Ref

/** Widget URL sanitizing and default action dispatch. */
internal object WidgetActions {

    fun sanitizeWidgetUrl(rawUrl: String?): String? {
        val trimmed = rawUrl?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val withScheme = if (Uri.parse(trimmed).scheme.isNullOrBlank()) "https://$trimmed" else trimmed
        val uri = Uri.parse(withScheme)
        if (uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrBlank()) return withScheme

        SdkLogger.warn("Rejected widget URL scheme=${uri.scheme ?: "none"} host=${uri.host ?: "none"}")
        return null
    }

    fun postOnce(
        actionPosted: Ref.BooleanRef,
        handler: Handler,
        promotionCallback: PromotionCallback?
    ) {
        // The flag is set before posting, so a second call returns even when the first post has
        // not run yet.
        if (actionPosted.element) return
        actionPosted.element = true
        handler.post { dispatchDefault(promotionCallback) }
    }

    fun dispatchDefault(promotionCallback: PromotionCallback?) {
        // A null callback makes this a no-op.
        promotionCallback?.onResult(ElementAction.closeAction)
    }
}
