/*
 * Describes a position in a node tree as a list of PathNode levels plus a list of integer indices.
 * Both lists load from and save to JSON. toPathString uses only the indices, while equality looks
 * only at the nodes, optionally relaxed by strictNodeMatch.
 */
package app.nodepath

import app.logging.SynoTorLogger
import org.json.JSONArray
import org.json.JSONObject

class NodePath(var nodes: ArrayList<PathNode>, val indexPath: ArrayList<Int>) {
    /**
     * When true, this object's equals accepts a level whose index matches even if the class names
     * differ. Only the receiver's flag is read.
     */
    var strictNodeMatch = false

    /** The path's levels (the same list as [nodes]). */
    val segments: List<PathNode> get() = nodes

    /** Kept for callers that switch per-level positions off; the path string is the index path. */
    var includePositions = true

    /**
     * Starts with empty lists and fills them. On an exception the message is logged and whatever
     * was added so far is kept.
     */
    constructor(json: JSONObject) : this(ArrayList(), ArrayList()) {
        try {
            // nodes
            val nodesArray = json.optJSONArray("nodes")
            if (nodesArray != null) {
                for (i in 0 until nodesArray.length()) {
                    val nodeJson = nodesArray.optJSONObject(i)
                    if (nodeJson != null) {
                        nodes.add(PathNode(nodeJson))
                    }
                }
            }

            // index path
            val indexPathArray = json.optJSONArray("indexPath")
            if (indexPathArray != null) {
                for (i in 0 until indexPathArray.length()) {
                    indexPath.add(indexPathArray.optInt(i))
                }
            }
        } catch (e: Exception) {
            SynoTorLogger.remoteLogger.error(e.message)
        }
    }

    /**
     * Empty lists are left out, and the JSON constructor reads them back as empty lists.
     */
    fun toJson(): JSONObject {
        val json = JSONObject()
        try {
            // nodes
            if (nodes.isNotEmpty()) {
                val nodesArray = JSONArray()
                for (node in nodes) {
                    nodesArray.put(node.toJson())
                }
                json.put("nodes", nodesArray)
            }

            if (indexPath.isNotEmpty()) {
                val indicesArray = JSONArray()
                for (i in indexPath.indices) {
                    indicesArray.put(indexPath[i])
                }
                json.put("indexPath", indicesArray)
            }
        } catch (e: Exception) {
            SynoTorLogger.remoteLogger.error(e.message)
        }
        return json
    }

    /**
     * Joins the indices as "/i" segments: [0, 3, 1] gives "/0/3/1", and an empty index path gives
     * an empty string.
     */
    fun toPathString(): String {
        val buffer = StringBuilder()
        for (index in indexPath) {
            buffer.append(String.format("/%d", index))
        }
        return buffer.toString()
    }

    override fun equals(other: Any?): Boolean {
        if (other !is NodePath) {
            return false
        }

        // Checking sizes first keeps the loop's indexing in range for both lists; indexPath is not
        // compared.
        if (other.nodes.size != nodes.size) {
            return false
        }

        for (i in other.nodes.indices) {
            // in strict mode an equal index alone is enough for a match
            val isMatch = if (strictNodeMatch) {
                nodes[i].index == other.nodes[i].index || other.nodes[i] == nodes[i]
            } else {
                // Non-strict mode defers to PathNode.equals, which needs an equal index and an
                // equal non-null className.
                other.nodes[i] == nodes[i]
            }

            if (!isMatch) {
                return false
            }
        }
        return true
    }
}
