/*
 * Builds a flow graph from a JSON object. After the base experience fields are read, each entry of
 * "Nodes" is classified by its Type and ActionType strings and parsed into the matching action
 * class. Each parsed node is stored under that action's own experienceId. toJson reverses this,
 * writing the nodes back under "Nodes" keyed by their ids, together with RootFlowNodeId.
 */
package app.flow

import app.action2.AutoStepAction
import app.action2.ConnectToFlowAction
import app.action2.FindElementAction
import app.action2.PopupAction
import app.action2.SetDataAction
import app.action2.SplitAction
import app.action2.WaitForAction
import app.model3.Experience
import org.json.JSONObject

/**
 * "Nodes"의 각 노드를 타입별 액션으로 파싱해 ID 기준으로 보관하는 flow 그래프.
 */
class FlowGraph : Experience {
    /**
     * Read with optInt, so a missing or non-numeric value becomes 0.
     */
    @JvmField val rootFlowNodeId: Int
    /**
     * Keyed by each parsed node's experienceId, not by its JSON key. When two nodes share an id,
     * only the one parsed later is kept.
     */
    @JvmField val nodesById: HashMap<Int, BaseUiElement> = HashMap()

    constructor(data: JSONObject) : super(data) {
        rootFlowNodeId = data.optInt("RootFlowNodeId")

        val nodes = data.optJSONObject("Nodes")
        if (nodes != null) {
            val keys = nodes.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // getJSONObject throws a JSONException when an entry is not an object, which
                // aborts the whole constructor.
                val nodeObj = nodes.getJSONObject(key)
                val nodeType = nodeObj.optString("Type")
                val actionType: ActionType = when {
                    // A UI node is a Popup only when its first UIElements entry has Type "Popup".
                    // A missing or empty array, or a non-object first entry, gives FindElement.
                    // Unknown node types and unknown ActionType strings also default to
                    // FindElement.
                    nodeType == "UI" -> {
                        val uiElements = nodeObj.optJSONArray("UIElements")
                        if (uiElements != null && uiElements.length() > 0) {
                            val firstElement = uiElements.optJSONObject(0)
                            val elementType = firstElement?.optString("Type")
                            if (elementType == "Popup") ActionType.Popup
                            else ActionType.FindElement
                        } else {
                            ActionType.FindElement
                        }
                    }
                    nodeType == "Action" -> {
                        val actionStr = nodeObj.optString("ActionType")
                        when (actionStr) {
                            "OnPageAction" -> ActionType.AutoStep
                            "Split" -> ActionType.SplitAction
                            "ConnectToBizflow" -> ActionType.ConnectToFlow
                            "SetData" -> ActionType.SetDataAction
                            "WaitForCondition" -> ActionType.WaitForAction
                            else -> ActionType.FindElement
                        }
                    }
                    else -> ActionType.FindElement
                }

                val uiElement = when (actionType) {
                    ActionType.FindElement -> FindElementAction(nodeObj)
                    ActionType.Popup -> PopupAction(nodeObj)
                    ActionType.AutoStep -> AutoStepAction(nodeObj)
                    ActionType.SplitAction -> SplitAction(nodeObj)
                    ActionType.ConnectToFlow -> ConnectToFlowAction(nodeObj)
                    ActionType.SetDataAction -> SetDataAction(nodeObj)
                    ActionType.WaitForAction -> WaitForAction(nodeObj)
                    else -> null
                }
                // Any ActionType not mapped above yields null, and that node is left out of the
                // graph.
                if (uiElement != null) {
                    nodesById[uiElement.experienceId] = uiElement
                }
            }
        }
    }

    override fun toJson(): JSONObject {
        val json = super.toJson()
        val nodesJson = JSONObject()
        // Nodes are written in HashMap iteration order, so their order in the output need not
        // match the input.
        for ((key, value) in nodesById) {
            nodesJson.put(key.toString(), value.toJson())
        }
        json.put("Nodes", nodesJson)
        json.put("RootFlowNodeId", rootFlowNodeId)
        return json
    }
}
