/*
 * A clickable text span that turns a tap into an action. If the segment has a link attribute, it
 * becomes a SynoTorAction passed to the PromotionCallback; otherwise the result's URL is opened
 * with an ACTION_VIEW intent. updateDrawState sets underlining from the element's resolved
 * underline attribute and the segment's interactive flag. Parse and launch failures are logged,
 * not thrown.
 */
package app.content

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import app.action3.SynoTorAction
import app.answers.list.WMQuillAttributes
import app.callback.PromotionCallback
import app.logging.SynoTorLogger
import org.json.JSONObject

internal class LinkSpan(
    private val resolver: WidgetObject,
    private val context: Context,
    private val listener: PromotionCallback?,
    private val action: QuillInsertResult,
    private val span: StyledSegmentSpan,
    private val element: WMQuillAttributes?
) : ClickableSpan() {
    override fun onClick(widget: View) {
        val context = this.context
        val listener = this.listener
        val action = this.action
        val linkAttr = span.linkAttr
        // Check for 'link' attribute first
        if (linkAttr != null) {
            val closeAfterAction = action.closeAfterAction
            try {
                // A value that starts with a brace after trimming is parsed as a full action
                // object; any other value, such as share, is wrapped as {"type":"share"}.
                val json = if (linkAttr.trim().startsWith("{")) {
                    JSONObject(linkAttr)
                } else {
                    JSONObject().apply { put("type", linkAttr) }
                }
                val synoTorAction = SynoTorAction(null, json)
                synoTorAction.closeAfterAction = closeAfterAction
                listener?.onResult(synoTorAction)
            } catch (e: Exception) {
                SynoTorLogger.error(
                    "WMTextBuilderWidgetObject",
                    "Failed to parse link action JSON: $linkAttr",
                    e.message
                )
            }
        } else {
            action.urlValue?.let { url ->
                val closeAfterAction = action.closeAfterAction
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                        // FLAG_ACTIVITY_NEW_TASK lets the launch work from a Context that is not
                        // an Activity.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(intent)
                    // The close action is sent only after startActivity returns; if the launch
                    // throws, it is skipped and the error is logged.
                    if (closeAfterAction) {
                        listener?.onResult(SynoTorAction.closeAction)
                    }
                } catch (e: Exception) {
                    SynoTorLogger.error("WMTextBuilderWidgetObject", "Failed to open URL: $url", e.message)
                }
            }
        }
    }
    override fun updateDrawState(ds: TextPaint) {
        // A missing element or an unresolved variable gives an empty string, so underlining then
        // depends only on isInteractive.
        val underAttr = resolver.resolveVar(element?.underline)?.lowercase() ?: ""
        ds.isUnderlineText = underAttr == "true" || underAttr == "underline" || span.isInteractive
    }
}
