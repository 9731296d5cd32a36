/*
 * Builds one condition-tree node from JSON, reading its id, settings, function name and arguments,
 * connector and child nodes, and writes it back out through toJson. Children come first from the
 * Nodes array, then from leftSon and rightSon, each built by ConditionNodeFactory; a null result
 * skips that child. toJson recurses into the children, and this node's own output always carries
 * Type, Nodes and Id keys.
 */
package app.synotor.conditions

import org.json.JSONArray
import org.json.JSONObject

/**
 * Lightweight container node in the rule condition tree.
 */
open class RuleNode(json: JSONObject) {
    @JvmField val id: String
    @JvmField val children = ArrayList<RuleNode>()
    @JvmField val settings: JSONObject?
    @JvmField val funcName: String
    @JvmField val funcArgs: JSONObject?
    @JvmField var operator: ConnectorType? = null

    init {
        // If Id is missing or empty, ConditionId is used instead.
        this.id = json.optString("Id").ifEmpty { json.optString("ConditionId") }
        this.settings = json.optJSONObject("Settings")
        // When Settings exists, its funcName is used even if that is empty, because optString
        // returns an empty string rather than null; only without Settings does a non-blank
        // top-level funcName apply, else "Func".
        this.funcName = settings?.optString("funcName") ?: json.optString("funcName").takeIf { it.isNotBlank() } ?: "Func"
        this.funcArgs = settings?.optJSONObject("funcArgs") ?: json.optJSONObject("funcArgs")

        val typeVal = json.optInt("Type")
        // Type 1 gives And and 2 gives Or; any other value, including a missing Type read as 0,
        // gives And.
        operator = when (typeVal) {
            1 -> ConnectorType.And
            2 -> ConnectorType.Or
            else -> ConnectorType.And
        }

        val nodesArr = json.optJSONArray("Nodes")
        if (nodesArr != null) {
            for (i in 0 until nodesArr.length()) {
                val child = nodesArr.getJSONObject(i)
                val childNode = ConditionNodeFactory.createNode(child)
                if (childNode != null) children.add(childNode)
            }
        }

        // leftSon / rightSon are added as child nodes too
        val leftSon = json.optJSONObject("leftSon")
        if (leftSon != null) {
            val left = ConditionNodeFactory.createNode(leftSon)
            if (left != null) children.add(left)
        }
        val rightSon = json.optJSONObject("rightSon")
        if (rightSon != null) {
            val right = ConditionNodeFactory.createNode(rightSon)
            if (right != null) children.add(right)
        }

        // A nodeType of "And" or "Or" overrides the connector taken from Type.
        val nodeType = json.optString("nodeType")
        if (nodeType == "And") operator = ConnectorType.And
        else if (nodeType == "Or") operator = ConnectorType.Or
    }

    open fun toJson(): JSONObject = JSONObject().apply {
        // Settings and the flat funcName/funcArgs pair never both appear in the output.
        if (settings != null) {
            put("Settings", settings)
        }
        if (settings == null) {
            put("funcName", funcName)
            funcArgs?.let { put("funcArgs", it) }
        }
        put("Type", when (operator) {
            ConnectorType.And -> 1
            ConnectorType.Or -> 2
            else -> 1
        })
        val arr = JSONArray()
        for (child in children) {
            arr.put(child.toJson())
        }
        put("Nodes", arr)
        put("Id", this@RuleNode.id)
    }
}
