/*
 * Reads segmentation settings from a JSON object into read-only fields, and toJson writes them
 * back under the same keys. Flags travel as the strings "1" and "0".
 */
package app.config

import app.synotor.conditions.ConditionsTree
import org.json.JSONObject

class SegmentationConfig(json: JSONObject){
    /**
     * A missing key or any value other than "1" reads as false.
     */
    val asEnabled = json.optString("ASEnabled") == "1"
    val asctEnabled = json.optString("ASCTEnabled") == "1"
    val segmentationEnabled = json.optString("segmentationEnabled") == "1"
    val repetitionType =
        RepetitionType.lookup(json.optString("ASRep")) ?: RepetitionType.ONCE_PER_SESSION
    /**
     * A value of -1 means the key was absent.
     */
    val totalPlaysLimit = json.optInt("totalPlaysLimit", -1)
    val asct = json.optJSONObject("ASCT")?.let {
        ConditionsTree(it)
    }
    val repetition = json.optJSONObject("repetition")?.let {
        RepeatInterval(it)
    }

    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("ASEnabled", if (asEnabled) "1" else "0")
            put("ASCTEnabled", if (asctEnabled) "1" else "0")
            put("segmentationEnabled", if (segmentationEnabled) "1" else "0")
            put("ASRep", repetitionType.type)
            put("totalPlaysLimit", totalPlaysLimit)
            this@SegmentationConfig.repetition?.let { put("repetition", it.toJson()) }
            asct?.let { tree->
                put("ASCT", tree.root.toJson().apply {
                    put("nodeType", tree.nodeType)
                })
            }
        }
    }
}
