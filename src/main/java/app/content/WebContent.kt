/*
 * Describes a widget that shows a web page inside a rounded, bordered frame. The init block reads
 * Url and DismissUrl from the Content object, and toJson writes them back. createFrameLayout
 * sanitizes the URL and builds the background and outline from the corner radii, background color
 * and a border found on the parent or the block. It then hosts a WebView that
 * UrlMatchWebViewClient watches when a dismiss URL is set.
 */
package app.content

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.callback.PromotionCallback
import app.carousel.StyleUtils
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class WebContent(json: JSONObject) : WidgetObject(json) {

    private companion object {
        // Multiplier applied to each corner radius.
        const val CORNER_RADIUS_SCALE = 2.5f
    }

    var url: String? = null
    var dismissUrl: String? = null

    init {
        val contentJson = json.optJSONObject("Content")
        if (contentJson != null) {
            // optString does not return null, so a present Content object sets both fields even
            // when keys are missing; without Content both stay null.
            url = contentJson.optString("Url")
            dismissUrl = contentJson.optString("DismissUrl")
        }
    }

    /**
     * Builds a FrameLayout hosting a WebView with rounded corners, background, and border styling.
     */
    fun createFrameLayout(context: Context, callback: PromotionCallback?): FrameLayout? {
        // No frame is built when the URL fails sanitizing.
        val sanitizedUrl = WidgetActions.sanitizeWidgetUrl(url) ?: return null

        val container = parent ?: this
        val borderNode = StyleUtils.findBorderNode(container)
        val border = borderNode?.let { WidgetStyles.buildBorder(context, it) }

        val radius = style?.cornerRadius
        // Each corner is scaled by CORNER_RADIUS_SCALE, so a radius of 8 becomes 20 and a missing
        // one stays 0.
        val topLeft = (radius?.topLeft?.toFloat() ?: 0f) * CORNER_RADIUS_SCALE
        val topRight = (radius?.topRight?.toFloat() ?: 0f) * CORNER_RADIUS_SCALE
        val bottomRight = (radius?.bottomRight?.toFloat() ?: 0f) * CORNER_RADIUS_SCALE
        val bottomLeft = (radius?.bottomLeft?.toFloat() ?: 0f) * CORNER_RADIUS_SCALE
        // GradientDrawable takes an x and y radius per corner, clockwise from top-left, so each
        // corner value appears twice.
        val cornerRadii = floatArrayOf(
            topLeft, topLeft,
            topRight, topRight,
            bottomRight, bottomRight,
            bottomLeft, bottomLeft
        )

        return FrameLayout(context).apply {
            id = View.generateViewId()

            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                this.cornerRadii = cornerRadii

                setColor(StyleUtils.parseColor(style?.background, this@WebContent) ?: 0)

                WidgetStyles.applyBorder(context, this, border)
            }

            // Clipping to the rounded outline makes the WebView content follow the corners, which
            // the background drawable alone does not do.
            clipToOutline = true
            outlineProvider = RoundRectOutlineProvider(cornerRadii)

            addView(WidgetWebView(context).apply {
                isClickable = true
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                setBackgroundColor(Color.TRANSPARENT)

                val dismissTarget = dismissUrl
                if (!dismissTarget.isNullOrBlank()) {
                    val loaded = Ref.BooleanRef()
                    val handler = Handler(Looper.getMainLooper())
                    // Normalized the same way UrlMatchWebViewClient normalizes incoming URLs, so a
                    // matching page compares equal.
                    val normalized = Regex("^https?://", RegexOption.IGNORE_CASE).replaceFirst(dismissTarget.trim(), "").removeSuffix("/")

                    webViewClient = UrlMatchWebViewClient(normalized, loaded, handler, callback)
                }

                loadUrl(sanitizedUrl)
                background = null
            }, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ).apply {
                // Insetting by the border width keeps the web content from covering the border.
                val margin = border?.widthPx ?: 0
                setMargins(margin, margin, margin, margin)
            })
        }
    }

    override fun toJson(): JSONObject {
        return super.toJson().apply {
            put("Content", JSONObject().apply {
                put("Url", url)
                put("DismissUrl", dismissUrl)
            })
        }
    }
}
