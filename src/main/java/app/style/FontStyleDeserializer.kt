/*
 * Builds a FontStyle from JSON and returns the default FontStyle when the value is not an object.
 * Every field is read through getStringProperty or getBooleanProperty, and both pass strings
 * through stripVar. As a result, CSS-style "var(--name, fallback)" tokens resolve to their
 * fallback before they are used. The family falls back to the "font" key when "family" is absent
 * or null, and italics is true if either "italics" or "italic" says so.
 */
package app.style

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.Type
import java.util.Locale

class FontStyleDeserializer : JsonDeserializer<Any> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): FontStyle {
        if (!json.isJsonObject) {
            return FontStyle()
        } else {
            val jsonObject = json.asJsonObject
            val align = getStringProperty(jsonObject, "align")
            var alignment = Alignment.Left
            if (align != null) {
                // Matching ignores case; anything other than right or center, including an
                // unresolved var() token, stays Left.
                alignment = when (stripVar(align).lowercase(Locale.ROOT)) {
                    "right" -> Alignment.Right
                    "center" -> Alignment.Center
                    else -> Alignment.Left
                }
            }

            val list = getStringProperty(jsonObject, "list")
            val fontColor = getStringProperty(jsonObject, "color")
            // A missing or null size becomes "0", so FontStyle.getSizeInPixels, which dereferences
            // size with !!, reads 0 instead of failing on null.
            val fontSize = getStringProperty(jsonObject, "size") ?: "0"
            val fontFamily =
                getStringProperty(jsonObject, "family") ?: getStringProperty(jsonObject, "font")
            val bold = getBooleanProperty(jsonObject, "bold")
            val italics =
                getBooleanProperty(jsonObject, "italics") || getBooleanProperty(jsonObject, "italic")
            val underline = getBooleanProperty(jsonObject, "underline")
            val link = getStringProperty(jsonObject, "link")
            return FontStyle(alignment, list, fontColor, fontSize, fontFamily, bold, italics, underline, link)
        }
    }

    companion object {

        /**
         * Example: "var(--weight, bold)" gives "bold", taken between the first comma and the last
         * character, which is dropped as the closing parenthesis, then trimmed.
         */
        private fun stripVar(token: String): String {
            // Resolves CSS "var(--name, fallback)" to its fallback; other tokens pass through
            if (token.startsWith("var(")) {
                val commaIndex = token.indexOf(',')
                return if (commaIndex >= 0) {
                    // var(--name, fallback) -> fallback
                    token.substring(commaIndex + 1, token.length - 1).trim()
                } else {
                    // var(--name) without fallback is returned unchanged
                    token
                }
            }
            return token
        }

        /**
         * Returns the result of the first listed key holding a boolean or string primitive,
         * skipping missing, null, numeric and non-primitive values. A string counts as true for
         * bold, italic, underline or true, so "underline" under the bold key still yields true.
         */
        private fun getBooleanProperty(jsonObject: JsonObject, vararg propertyNames: String?): Boolean {
            for (prop in propertyNames) {
                val el = jsonObject[prop]
                if (el != null && el.isJsonPrimitive) {
                    val p = el.asJsonPrimitive
                    if (p.isBoolean) return p.asBoolean
                    if (p.isString) {
                        val raw = stripVar(p.asString).lowercase(Locale.ROOT)
                        return raw == "bold" || raw == "italic" || raw == "underline" || raw == "true"
                    }
                }
            }
            return false
        }

        /**
         * Missing keys, JSON null, arrays and objects give null; numbers and booleans come back in
         * string form, after var() resolution.
         */
        private fun getStringProperty(jsonObject: JsonObject, propertyName: String): String? {
            val element = jsonObject[propertyName] ?: return null
            if (element.isJsonNull) return null
            return if (element.isJsonPrimitive) stripVar(element.asString) else null
        }
    }
}
