/*
 * Reads the id, type and order index of another deployable, plus an optional description,
 * keywords, and display and activation rules. Each rule has a "1"/"0" enable flag in Settings.
 * Conditions are built by ConditionNodeFactory and written back through their own toJson. toJson
 * merges everything into the base class output and reports kind 1.
 */
package app.survey

import app.model3.Experience
import app.synotor.conditions.ConditionNodeFactory
import app.synotor.conditions.RuleNode
import org.json.JSONArray
import org.json.JSONObject

class RelatedDeployable(json: JSONObject) : Experience(json) {

  val deployableType = 1
  override fun getKind(): Int = deployableType

  @JvmField val relatedDeployableId: Int = json.optInt("RelatedDeployableId")
  @JvmField val relatedDeployableType: Int = json.optInt("RelatedDeployableType")
  @JvmField val orderIndex: Int = json.optInt("OrderIndex")

  val description2: String?
  @JvmField val displayConditionEnabled: Boolean
  @JvmField val displayCondition: RuleNode?
  @JvmField val activateConditionEnabled: Boolean
  @JvmField val activateCondition: RuleNode?
  val keywords: List<String>

  init {
    val desc = json.optString("Description")
    // optString yields an empty string for a missing key, and the literal text "null" is treated
    // the same, so both leave description2 null.
    description2 = if (desc == "null" || desc.isEmpty()) null else desc

    val settings = json.optJSONObject("Settings")
    // Without Settings the comparison is null == "1", so both enable flags default to false.
    displayConditionEnabled = settings?.optString("DisplayConditionEnabled") == "1"
    val dc = settings?.optJSONObject("DisplayCondition")
    displayCondition = if (dc != null) ConditionNodeFactory.createNode(dc) else null
    activateConditionEnabled = settings?.optString("ActivateConditionEnabled") == "1"
    val ac = settings?.optJSONObject("ActivateCondition")
    activateCondition = if (ac != null) ConditionNodeFactory.createNode(ac) else null
    val kw = settings?.optJSONArray("Keywords")
    keywords = if (kw != null) (0 until kw.length()).map { kw.getString(it) } else emptyList()
  }

  override fun toJson(): JSONObject {
    val obj = super.toJson()
    obj.put("deployableType", deployableType)
    obj.put("RelatedDeployableId", relatedDeployableId)
    obj.put("RelatedDeployableType", relatedDeployableType)
    obj.put("OrderIndex", orderIndex)
    // Reuses any Settings object from the base output, so its other keys survive. Both flags are
    // always written as "1" or "0", while absent conditions are left out.
    val settings = obj.optJSONObject("Settings") ?: JSONObject()
    settings.put("DisplayConditionEnabled", if (displayConditionEnabled) "1" else "0")
    if (displayCondition != null) settings.put("DisplayCondition", displayCondition.toJson())
    settings.put("ActivateConditionEnabled", if (activateConditionEnabled) "1" else "0")
    if (activateCondition != null) settings.put("ActivateCondition", activateCondition.toJson())
    settings.put("Keywords", JSONArray(keywords))
    obj.put("Settings", settings)
    return obj
  }
}
