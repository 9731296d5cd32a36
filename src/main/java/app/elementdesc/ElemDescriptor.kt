/*
 * Describes a web element: its key, frame, description JSON, label, type and visibility. It is
 * built either from a JSON response or from a rectangle plus an ElementInfo. applyOptions rebuilds
 * the options template from SearchOptions and merges it into elemDesc. toJson writes only the
 * non-empty fields, and equals compares the toJson output.
 */
package app.elementdesc

import android.graphics.RectF
import android.text.TextUtils
import android.view.View
import logging.AppLogger
import org.json.JSONObject
import search.SearchOptions

class ElemDescriptor {
    @JvmField var elemKey: String? = ""
    @JvmField var elemFrame: RectF = RectF()
    @JvmField var elemDesc: String = ""
    @JvmField var label: String? = null
    @JvmField var type: String? = null
    @JvmField var visibility: Int = 0
    @JvmField var compElemDesc: ElementInfo? = null
    @JvmField var ignoreText: Boolean = false
    @JvmField var options: SearchOptions? = null
    /**
     * This default options JSON is merged into elemDesc by the JSON constructor; applyOptions
     * replaces it with values taken from SearchOptions.
     */
    var optionsTemplate: String = "{\"IsIgnoreId\":true,\"IsIdentifyByText\":false,\"IsIgnoreText\":false,\"StepSensitivity\":1,\"IgnorePosition\":1}"

    constructor(resp: JSONObject) {
        try {
            elemKey = resp.optString("elemKey", "")
            elemFrame = JsonUtils.parseRectF(resp.optString("elemFrame", ""))
            elemDesc = JsonUtils.mergeJson(resp.optString("elemDesc", ""), optionsTemplate)

            val elemProps = resp.optJSONObject("elemProps")
            if (elemProps != null) {
                label = elemProps.optString("label")
                type = elemProps.optString("type")
            }

            val visibilityState = resp.optInt("visibleState")
            // A missing visibleState reads as 0 and so becomes INVISIBLE; -1 becomes GONE, and 1
            // or any other value becomes VISIBLE.
            visibility = when (visibilityState) {
                -1 -> View.GONE
                0 -> View.INVISIBLE
                else -> View.VISIBLE
            }

            val compElemDescStr = resp.optString("compElemDesc", "")
            // A compElemDesc replaces the label and type read from elemProps. Empty text gives a
            // null label, and a type containing TextField gives "input".
            if (!TextUtils.isEmpty(compElemDescStr)) {
                compElemDesc = ElementInfo(compElemDescStr).also {
                    label = it.getText()
                    type = if (it.isTextField) "input" else "click"
                }
            }

            resp.optBoolean("hasParent", true)
        } catch (e: Exception) {
            AppLogger.debug(e.toString())
        }
    }

    /**
     * Builds a visible descriptor with an empty key and description, and takes label and type from
     * compElemDesc when one is given.
     */
    constructor(rect: RectF, compElemDesc: ElementInfo?) {
        optionsTemplate = "{\"IsIgnoreId\":true,\"IsIdentifyByText\":false,\"IsIgnoreText\":false,\"StepSensitivity\":1,\"IgnorePosition\":1}"
        try {
            elemKey = ""
            elemFrame = rect
            elemDesc = ""

            compElemDesc?.let {
                label = it.getText()
                type = if (it.isTextField) "input" else "click"
            }
            visibility = View.VISIBLE
            this.compElemDesc = compElemDesc
        } catch (e: Exception) {
            AppLogger.debug(e.toString())
        }
    }

    fun toJson(): JSONObject {
        val json = JSONObject()
        try {
            if (!TextUtils.isEmpty(elemKey)) {
                json.put("elemKey", elemKey)
            }
            if (!TextUtils.isEmpty(elemDesc)) {
                json.put("elemDesc", elemDesc)
            }
            // elemProps is written only when label or type is non-empty, and then holds only the
            // non-empty ones.
            if (!TextUtils.isEmpty(label) || !TextUtils.isEmpty(type)) {
                val elemProps = JSONObject()
                if (!TextUtils.isEmpty(label)) {
                    elemProps.put("label", label)
                }
                if (!TextUtils.isEmpty(type)) {
                    elemProps.put("type", type)
                }
                json.put("elemProps", elemProps)
            }
            compElemDesc?.let {
                // compElemDesc is stored as a JSON string, not a nested object, which matches the
                // JSON constructor that parses it from a string.
                json.put("compElemDesc", it.toJson().toString())
            }
        } catch (e: Exception) {
            AppLogger.error(e.toString())
        }
        return json
    }

    override fun equals(other: Any?): Boolean {
        return try {
            // Only the serialized fields count, so frame, visibility and options, which toJson
            // leaves out, never affect equality.
            other is ElemDescriptor && toJson().toString() == other.toJson().toString()
        } catch (e: Exception) {
            AppLogger.error(e.message)
            false
        }
    }

    fun applyOptions(options: SearchOptions) {
        this.options = options
        val formatString = "{\"IsIgnoreId\":%b,\"IsIdentifyByText\":%b,\"IsIgnoreText\":%b,\"StepSensitivity\":1,\"IgnorePosition\":1}"
        // %b writes each flag as true or false, while StepSensitivity and IgnorePosition stay
        // fixed at 1.
        optionsTemplate = String.format(formatString, options.isIgnoreId, options.isIdentifyByText, options.isIgnoreText)
        elemDesc = JsonUtils.mergeJson(elemDesc, optionsTemplate)
    }
}
