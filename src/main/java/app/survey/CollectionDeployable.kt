/*
 * Builds a collection Experience from JSON that reports kind 29, and writes it back with toJson.
 * The constructor reads the collection type, a "default" flag from Settings and a list of linked
 * deployable references sorted with DeployableRefOrder. toJson adds these fields on top of what
 * the base class writes.
 */
package app.survey

import app.model3.Experience
import org.json.JSONArray
import org.json.JSONObject

class CollectionDeployable(json: JSONObject) : Experience(json) {

    val deployableType = 29
    override fun getKind(): Int = deployableType
    val collectionType: Int = json.optInt("CollectionType", 0)

    @JvmField val defaultSetting: Boolean

    @JvmField val linkedDeployables: ArrayList<DeployableRef> = ArrayList()

    init {
        val settings = json.optJSONObject("Settings")
        // True only when Settings exists and its "default" value is exactly the string "1".
        defaultSetting = settings?.optString("default") == "1"
        val links = json.optJSONArray("LinkedDeployables")
        if (links != null) {
            for (i in 0 until links.length()) {
                // getJSONObject throws if an entry is not an object. Missing numeric fields become
                // 0 through optInt.
                val l = links.getJSONObject(i)
                linkedDeployables.add(DeployableRef(
                    l.optInt("DeployableType"),
                    l.optInt("DeployableID"),
                    l.optInt("OrderIndex")
                ))
            }
        }
        // Links are kept in DeployableRefOrder order, not in the order they appear in the JSON.
        if (linkedDeployables.size > 1) {
            linkedDeployables.sortWith(DeployableRefOrder())
        }
    }

    override fun toJson(): JSONObject {
        val obj = super.toJson()
        obj.put("deployableType", deployableType)
        obj.put("CollectionType", collectionType)
        val links = JSONArray()
        for (l in linkedDeployables) {
            val lo = JSONObject()
            lo.put("DeployableType", l.type)
            lo.put("DeployableID", l.id)
            lo.put("OrderIndex", l.orderIndex)
            links.put(lo)
        }
        obj.put("LinkedDeployables", links)
        // A false flag writes nothing, so any Settings object is left as the base class produced
        // it.
        if (defaultSetting) {
            var settings = obj.optJSONObject("Settings")
            if (settings == null) {
                settings = JSONObject()
                obj.put("Settings", settings)
            }
            settings.put("default", "1")
        }
        return obj
    }
}
