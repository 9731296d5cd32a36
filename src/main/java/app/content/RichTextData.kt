/*
 * Maps one rich text operation through Gson: an insert plus optional FontStyle attributes. The
 * insert is either a plain string or a Gson map whose "url" entry holds the text. getInsertText
 * pulls the text from either form, and toJsonObject converts the data to org.json. equals and
 * hashCode compare insert and attributes.
 */
package app.content

import app.style.FontStyle
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap
import app.serialization.GsonProvider
import org.json.JSONObject

class RichTextData {
    @SerializedName("insert") private var insert: Any? = null
    @SerializedName("attributes") private var attributes: FontStyle? = null

    fun getAttributes(): FontStyle? {
        return attributes
    }

    fun getInsertText(): String? {
        // For the map form the text is insert["url"]["text"]. It is null when either level is
        // missing or is not the expected type.
        return when(insert) {
            is String -> insert as String?
            is LinkedTreeMap<*, *> -> (((insert as LinkedTreeMap<*,*>)["url"] as? LinkedTreeMap<*,*>)?.get("text")) as? String

            else -> {
                null
            }
        }
    }

    fun toJsonObject(): JSONObject {
        val jsonObject = JSONObject()

        if (insert is LinkedTreeMap<*, *>) {
            // A Gson map is re-serialized so nested values become JSONObjects. A string is put as
            // is, and a null insert leaves the key out.
            jsonObject.put("insert", JSONObject(GsonProvider.gson.value.toJson(insert)))
        } else {
            jsonObject.put("insert", insert)
        }

        attributes?.let {
            jsonObject.put("attributes", JSONObject(GsonProvider.gson.value.toJson(it)))
        }

        return jsonObject
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RichTextData) return false

        if (insert != other.insert) return false
        if (attributes != other.attributes) return false

        return true
    }

    /**
     * Built from the same two fields as equals, so equal instances hash alike.
     */
    override fun hashCode(): Int {
        var result = insert?.hashCode() ?: 0
        result = 31 * result + (attributes?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String =
        "WMRichTextData(insertText=$insert, attributes=$attributes)"
}
