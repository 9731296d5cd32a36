/*
 * Builds a connect-to-flow element from JSON, setting the ConnectToFlow locator type and reading
 * flowId and startingNodeId from the optional actionArgs object, where -1 or absence gives null.
 */
package app.action2

import app.flow.ActionType
import app.flow.BaseUiElement
import org.json.JSONException
import org.json.JSONObject

class ConnectToFlowAction @Throws(JSONException::class) constructor(json: JSONObject?) : BaseUiElement(json) {

    @JvmField var startingFrom: Int? = null
    @JvmField var flowId: Int? = null

    override fun getFirstTargetId(): Int? {
        return null
    }

    init {
        locatorType = ActionType.ConnectToFlow
        settingsJson.optJSONObject("actionArgs")?.let {
            val autoRun = it.optBoolean("playFromBeginning", false)
            // playFromBeginning true forces startingFrom to null; otherwise {startingNodeId: 7}
            // gives 7.
            startingFrom = if (autoRun) null else it.optInt("startingNodeId", -1).takeIf { x -> x != -1 }
            flowId = it.optInt("flowId", -1).takeIf { x -> x != -1 }
            val packMode = it.optString("type")
            val back = packMode == "ShoutOut"
        }
    }
}
