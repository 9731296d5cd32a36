package app.style

import android.content.Context
import android.graphics.Typeface
import android.util.Log
import app.util2.FontLoader
import com.google.gson.annotations.SerializedName

/**
 * Text styling; equals and hashCode cover every field.
 */
class FontStyle(
    @SerializedName("align")
    val alignment: Alignment,
    @SerializedName("list")
    val list: String?,
    @SerializedName("color")
    val color: String?,
    @SerializedName("size")
    val size: String?,
    @SerializedName("family")
    val fontFamily: String?,
    @SerializedName("bold")
    val bold: Boolean,
    @SerializedName("italics")
    val italics: Boolean,
    @SerializedName("underline")
    val underline: Boolean,
    @SerializedName("link")
    val link: String?
) {
    /**
     * Left aligned, size "0", no family, no flags.
     */
    constructor() : this(Alignment.Left, null, null, "0", null, false, false, false, null)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FontStyle) return false

        return alignment == other.alignment &&
                list == other.list &&
                color == other.color &&
                size == other.size &&
                fontFamily == other.fontFamily &&
                bold == other.bold &&
                italics == other.italics &&
                underline == other.underline &&
                link == other.link
    }

    override fun hashCode(): Int {
        var result = alignment.hashCode()
        result = 31 * result + (list?.hashCode() ?: 0)
        result = 31 * result + (color?.hashCode() ?: 0)
        result = 31 * result + (size?.hashCode() ?: 0)
        result = 31 * result + (fontFamily?.hashCode() ?: 0)
        result = 31 * result + bold.hashCode()
        result = 31 * result + italics.hashCode()
        result = 31 * result + underline.hashCode()
        result = 31 * result + (link?.hashCode() ?: 0)
        return result
    }

    /**
     * Parses the font size: a plain run of digits, or a number with a "px" or "%" suffix.
     * Anything else gives 0.
     *
     * @return The parsed font size
     */
    fun getSizeInPixels(): Float {
        // Throws if size is null; the no-arg constructor and FontStyleDeserializer always supply
        // one.
        val str = size!!

        // A plain run of digits is parsed directly
        if (str.isNotEmpty()) {
            var isPlain = true
            for (i in str.indices) {
                if (!Character.isDigit(str[i])) {
                    isPlain = false
                    break
                }
            }

            if (isPlain) return str.toFloat()
        }

        // "14" gives 14, "12px" gives 12, "150%" gives 150, and "1.5" or "1.5em" give 0. A
        // malformed number before the suffix throws NumberFormatException.
        if (str.endsWith("px")) return str.replace("px", "").toFloat()
        if (str.endsWith("%")) return str.replace("%", "").toFloat()

        return 0f
    }

    /**
     * Underline has no Typeface style flag, so it plays no part here.
     */
    fun getStyleCode(): Int {
        if (bold && italics) return Typeface.BOLD_ITALIC
        if (bold) return Typeface.BOLD
        if (italics) return Typeface.ITALIC
        return Typeface.NORMAL
    }

    override fun toString(): String {
        return "WMFontStyleObject(" +
                "align=$alignment, " +
                "list=$list, " +
                "fontColor=$color, " +
                "fontSize=$size, " +
                "fontFamily=$fontFamily, " +
                "bold=$bold, " +
                "italics=$italics, " +
                "underline=$underline, " +
                "link=$link" +
                ")"
    }

    /**
     * Creates a Typeface based on this FontStyle.
     *
     * @param context The context to use for font loading
     * @return A configured Typeface, or null if the font family is null or empty or loading fails
     */
    fun createTypeface(context: Context): Typeface? {
        // Any loading exception is logged and turned into null, so callers get null rather than an
        // exception.
        try {
            // If font family isn't specified, return null to use default
            if (fontFamily.isNullOrEmpty()) {
                return null
            }

            // Use FontLoader to handle the font loading
            return FontLoader.loadFont(context, fontFamily)
        } catch (e: Exception) {
            Log.e("WMFontStyleObject", e.message.toString())
            return null
        }
    }
}
