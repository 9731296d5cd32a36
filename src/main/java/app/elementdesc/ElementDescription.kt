/*
 * Parses a recorded element's location from JSON: screen, activity, fragment, text, ids, class,
 * indices and the dialog flag. It also reads an optional web descriptor, node path and nested list
 * description. The defaultDescriptor JSON becomes SearchOptions applied to the web descriptor when
 * there is one, and otherwise configures the SearchConfig. equals treats empty values and absent
 * paths as wildcards.
 */
package app.elementdesc

import android.text.TextUtils
import android.view.View
import logging.AppLogger
import app.nodepath.NodePath
import org.json.JSONObject
import search.SearchConfig
import search.SearchOptions

class ElementDescription(resp: JSONObject, defaultDescriptor: JSONObject?) {
    lateinit var screen: String
    lateinit var activity: String
    lateinit var fragment: String
    lateinit var elementText: String
    @JvmField var id: Int = View.NO_ID
    @JvmField var viewPositionInList = -1
    @JvmField var accessibilityId: String? = null
    lateinit var idName: String
    lateinit var elementClass: String
    @JvmField var indexOfListInPath: Int = 0
    @JvmField var indexOnParent: Int = 0
    @JvmField var isOnDialog: Boolean = false
    @JvmField var dirty: Boolean = false
    @JvmField var isInput: Boolean = false
    @JvmField var webElemDesc: ElemDescriptor? = null
    @JvmField var elementXpath: NodePath? = null
    @JvmField var listDesc: ElementDescription? = null
    @JvmField var descriptor: SearchConfig = SearchConfig()

    init {
        // Missing keys take the fallback passed to each opt call; an exception is only logged and
        // stops parsing at that point.
        try {
            screen = resp.optString("screen", "")
            activity = resp.optString("activity", "")
            isInput = resp.optBoolean("isInput", false)
            fragment = resp.optString("fragment", "")
            val jpath = resp.optJSONArray("path")
            if (jpath != null) {
                // the parsed path is not kept
                val path = ArrayList<MappedView>()
                try {
                    // A malformed entry stops reading the later entries, but the rest of the
                    // constructor still runs.
                    repeat(jpath.length()) { i ->
                        val `object` = jpath.getJSONObject(i)
                        path.add(MappedView(`object`))
                    }
                } catch (e: Exception) {
                    AppLogger.error("failed ${e.message}")
                }
            }
            indexOfListInPath = resp.optInt("indexOfListInPath")
            // viewPositionInList falls back to -1 when missing, whereas indexOfListInPath and
            // index_on_parent fall back to 0.
            viewPositionInList = resp.optInt("viewPositionInList", -1)
            elementText = resp.optString("elementText", "")
            isOnDialog = resp.optBoolean("isOnDialog", false)
            id = resp.optInt("id", View.NO_ID)
            // With a null fallback, a missing key leaves accessibilityId null rather than empty.
            accessibilityId = resp.optString("accessibilityId", null)
            idName = resp.optString("id_name", "")
            elementClass = resp.optString("elementClass", "")
            indexOnParent = resp.optInt("index_on_parent")
            resp.optJSONObject("webElemDesc")?.let { webElemDesc = ElemDescriptor(it) }
            elementXpath = resp.optJSONObject("elementXpath")?.let { NodePath(it) }
            // The nested list description is parsed recursively with no defaults, so its options
            // or config come from an empty JSONObject.
            listDesc = resp.optJSONObject("list_desc")?.let { ElementDescription(it, null) }
            // With a web descriptor, the defaults end up merged into its elemDesc and descriptor
            // stays a plain SearchConfig(); without one, the defaults configure descriptor
            // directly.
            if (webElemDesc != null) {
                val options = SearchOptions(defaultDescriptor ?: JSONObject())
                webElemDesc?.applyOptions(options)
                descriptor = SearchConfig()
            } else {
                descriptor = SearchConfig(defaultDescriptor ?: JSONObject())
            }
        } catch (e: Exception) {
            AppLogger.error(e.toString())
        }
    }

    /**
     * For the string fields, isDifferent lets an empty or null value on either side match
     * anything. Paths and list descriptions are compared only when both sides have one. id,
     * accessibilityId, isInput and the list positions are not compared.
     */
    override fun equals(obj: Any?): Boolean = obj is ElementDescription &&
            !isDifferent(elementClass, obj.elementClass) &&
            !isDifferent(elementText, obj.elementText) &&
            !isDifferent(idName, obj.idName) &&
            !isDifferent(activity, obj.activity) &&
            !isDifferent(fragment, obj.fragment) &&
            !(elementXpath != null && obj.elementXpath != null && elementXpath != obj.elementXpath) &&
            !(listDesc != null && obj.listDesc != null && listDesc != obj.listDesc) &&
            indexOnParent == obj.indexOnParent &&
            isOnDialog == obj.isOnDialog

    override fun toString(): String = buildString {
        append("WMElementDescription {")
        append("mScreen=").append(screen)
        append(", mActivityCanonicalName=").append(activity)
        append("', mIsInput='").append(isInput)
        append("', mFragmentCanonicalName='").append(fragment)
        append("', mIndexOfListInPath='").append(indexOfListInPath)
        append("', mViewPositionInList='").append(viewPositionInList)
        append("', mText='").append(elementText)
        append("', mId='").append(id)
        append("', mAccessibilityId='").append(accessibilityId)
        append("', mIdName='").append(idName)
        append("', mClassName='").append(elementClass)
        append("', mViewIndexOnParent='").append(indexOnParent).append("'}")
    }

    companion object {
        fun isDifferent(modelStr: String?, compareStr: String?): Boolean {
            // For example, ("", "Button") and ("Button", "Button") are not different, but
            // ("Button", "Text") is.
            return !TextUtils.isEmpty(modelStr) && !TextUtils.isEmpty(compareStr) && modelStr != compareStr
        }
    }
}
