/*
 * Turns a corner-radius JSON value into a CornerRadiusStyle. An object gives one integer per
 * corner from tl, tr, br and bl. A primitive is reduced to a single number that is applied to all
 * four corners.
 */
package app.style

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.Type

class CornerRadiusDeserializer : JsonDeserializer<Any> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext,
    ): CornerRadiusStyle {
        if (!json.isJsonPrimitive) {
            val jsonObject = json.asJsonObject
            val topLeft = getIntProperty(jsonObject, "tl")
            val topRight = getIntProperty(jsonObject, "tr")
            val bottomRight = getIntProperty(jsonObject, "br")
            val bottomLeft = getIntProperty(jsonObject, "bl")
            // The constructor takes bottom-left before bottom-right, the reverse of the read order
            // above.
            return CornerRadiusStyle(topLeft, topRight, bottomLeft, bottomRight)
        } else {
            var raw = json.asString.orEmpty().trim()
            if (raw.isEmpty()) raw = "0"
            // Handle var() with optional fallback: var(--name, 10px) -> take fallback; var(--name) -> take inner
            if (raw.startsWith("var(") && raw.endsWith(")")) {
                val inner = raw.substringAfter("var(").substringBeforeLast(")")
                val parts = inner.split(',', limit = 2)
                raw = (if (parts.size == 2) parts[1] else parts[0]).trim()
            }
            // Keeps only digits, dots and signs, so "12px" becomes "12" and "var(--r, 8px)" ends
            // as "8"; a leftover such as "1.2.3" fails to parse and gives 0.
            val numericToken = raw.replace(Regex("[^0-9.+-]"), "")
            // Fractions are truncated toward zero: "7.9" becomes 7.
            val value = numericToken.toFloatOrNull()?.toInt() ?: 0
            return CornerRadiusStyle(value, value, value, value)
        }
    }

    companion object {
        private fun getIntProperty(jsonObject: JsonObject, propertyName: String): Int {
            // A missing or non-primitive corner gives 0; a non-numeric string makes asInt throw
            // NumberFormatException.
            return jsonObject[propertyName]?.takeIf { it.isJsonPrimitive }?.asInt ?: 0
        }
    }
}
