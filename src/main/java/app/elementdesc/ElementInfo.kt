/*
 * Parses a JSON element description, which may arrive HTML-escaped, into text, type, depth, order,
 * tags, path, scroll state and a nested list description. toJson writes it back out. Parse
 * failures are logged instead of thrown, and unparsed fields keep their defaults.
 */
package app.elementdesc

import android.text.Html
import android.text.TextUtils
import synotor.core.ErrorFormatter
import logging.AppLogger
import app.nodepath.NodePath
import org.json.JSONObject
import kotlin.math.abs

class ElementInfo(textDesc: String) {
    var type: String = ""
    var isTextField: Boolean = false

    @JvmField
    var text: String = ""
    var depth: Int? = null
    var placeOrder: Int? = null
    var testTag: String = ""
    var contentDescription: String = ""

    @JvmField
    var xpath: NodePath? = null
    var scrollValue: Float? = null
    var scrollItemIndex: Float? = null

    @JvmField
    var listDesc: ElementInfo? = null

    init {
        var exception: Exception? = null
        // Tries the raw string first and then its HTML-decoded text, which covers quotes sent as
        // &quot;. Only the second failure is kept for logging.
        val parsedJson = try {
            JSONObject(textDesc)
        } catch (e: Exception) {
            null
        } ?: try {
            JSONObject(Html.fromHtml(textDesc, Html.FROM_HTML_MODE_LEGACY).toString())
        } catch (e: Exception) {
            exception = e
            null
        }
        if (parsedJson != null) {
            try {
                text = parsedJson.optString("text")
                type = parsedJson.optString("type")
                // Any type containing "TextField" marks a text field; ElemDescriptor uses this
                // flag to choose "input" as the type.
                isTextField = type.contains("TextField")
                // These optional numbers stay null when the key is absent or JSON null, instead of
                // taking the 0 or NaN that the opt calls would return.
                depth = if (parsedJson.has("depth") && !parsedJson.isNull("depth")) parsedJson.optInt("depth") else null
                placeOrder = if (parsedJson.has("placeOrder") && !parsedJson.isNull("placeOrder")) parsedJson.optInt("placeOrder") else null
                testTag = parsedJson.optString("testTag")
                contentDescription = parsedJson.optString("contentDescription")
                val xpathJson = parsedJson.optJSONObject("xpath")
                xpath = xpathJson?.let { NodePath(it) }
                scrollValue = if (parsedJson.has("scrollValue") && !parsedJson.isNull("scrollValue")) parsedJson.optDouble("scrollValue").toFloat() else null
                scrollItemIndex = if (parsedJson.has("scrollItemIndex") && !parsedJson.isNull("scrollItemIndex")) parsedJson.optDouble("scrollItemIndex").toFloat() else null
                val listDescJson = parsedJson.optJSONObject("list_desc")
                // The nested description goes back through the string constructor, so it recurses
                // as deep as the JSON nests.
                listDesc = listDescJson?.let { ElementInfo(it.toString()) }
            } catch (e: Exception) {
                exception = e
            }
        }
        if (exception != null) {
            val details = ErrorFormatter.formatMessage(exception, StringBuilder("failed to parse : "))
            AppLogger.error(details)
        }
    }

    fun getText(): String? {
        // Empty text is reported as null, which ElemDescriptor stores as a null label.
        return if (!TextUtils.isEmpty(text)) text else null
    }

    fun toJson(): JSONObject {
        val json = JSONObject()
        try {
            json.put("type", type)
            json.put("text", text)
            // Putting a null value removes the key in org.json, so a null depth or placeOrder is
            // left out of the output.
            json.put("depth", depth)
            json.put("placeOrder", placeOrder)
            json.put("testTag", testTag)
            json.put("contentDescription", contentDescription)
            val scrollValueCurrent = scrollValue
            // The bound check rules out NaN and infinities, which JSONObject.put refuses for
            // doubles, so such values are omitted.
            if (scrollValueCurrent != null && abs(scrollValueCurrent) <= Float.MAX_VALUE) {
                json.put("scrollValue", scrollValueCurrent.toDouble())
            }
            val scrollItemIndexCurrent = scrollItemIndex
            if (scrollItemIndexCurrent != null && abs(scrollItemIndexCurrent) <= Float.MAX_VALUE) {
                json.put("scrollItemIndex", scrollItemIndexCurrent.toDouble())
            }
            xpath?.let { json.put("xpath", it.toJson()) }
            listDesc?.let { json.put("list_desc", it.toJson()) }
        } catch (e: Exception) {
            AppLogger.error(e.toString())
        }
        return json
    }
}
