/*
 * One level of a node path: an id, a class name and a position index. They can be set only through
 * the constructors, are written to JSON, and nodes are compared by index and class name.
 */
package app.nodepath

import app.logging.SynoTorLogger
import org.json.JSONObject

class PathNode {
    var id: Int = 0
        private set
    var className: String? = null
        private set
    var index: Int = 0
        private set

    constructor(id: Int, index: Int, className: String?) {
        this.id = id
        this.className = className
        this.index = index
    }

    constructor(json: JSONObject) {
        try {
            // A missing id or index becomes -1; className becomes "" when missing, never null,
            // through optString.
            this.id = json.optInt("id", -1)
            this.className = json.optString("className")
            this.index = json.optInt("index", -1)
        } catch (e: Exception) {
            SynoTorLogger.remoteLogger.error(e.message)
        }
    }

    fun toJson(): JSONObject {
        val json = JSONObject()
        try {
            json.put("id", id)
            // Only a null className, possible through the first constructor, leaves the key out.
            if (className != null) {
                json.put("className", className)
            }
            json.put("index", index)
        } catch (e: Exception) {
            SynoTorLogger.remoteLogger.error(e.message)
        }
        return json
    }

    override fun equals(other: Any?): Boolean {
        if (other !is PathNode) {
            return false
        }

        try {
            // id is ignored, and a null className makes the result false, even against the node
            // itself.
            return other.index == this.index && this.className != null &&
                this.className == other.className
        } catch (e: Exception) {
            SynoTorLogger.remoteLogger.error(e.message)
            return false
        }
    }
}
