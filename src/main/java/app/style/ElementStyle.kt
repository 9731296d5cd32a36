/*
 * Holds an element's style as read by Gson, with each field bound to its JSON key through
 * SerializedName. Every property except opacity starts as null, meaning not set. Opacity starts at
 * 1.0, fully opaque. The class is open, and subclasses can override border.
 */
package app.style

import app.adapter.BorderData
import app.answers.list.WMFlexObject
import app.data.ViewStyleSize
import com.google.gson.annotations.SerializedName

open class ElementStyle {
    @SerializedName("opacity")
    var opacity: Float = 1.0f

    @SerializedName("lineHeight")
    var lineHeight: Double? = null

    @SerializedName("background")
    var background: String? = null

    @SerializedName("cornerRadius")
    var cornerRadius: CornerRadiusStyle? = null

    @SerializedName("shadow")
    var shadow: ShadowStyle? = null

    @SerializedName("size")
    var size: ViewStyleSize? = null

    @SerializedName("border")
    open var border: BorderData? = null

    @SerializedName("position")
    var position: PositionStyle? = null

    @SerializedName("flex")
    var flex: WMFlexObject? = null

    @SerializedName("padding")
    var padding: PaddingStyle? = null

    @SerializedName("margin")
    var margin: PaddingStyle? = null

    @SerializedName("font")
    var font: FontStyle? = null

    @SerializedName("backcover")
    var backcover: StyleAndAction? = null
}
