/*
 * Reads one experience from its JSON form, and toJson writes back the keys the constructor reads.
 * Simple fields are read in their own initializers. The init block then fills settings, goals and
 * the per-environment publish data. Absent optional parts are left out of the output, as noted
 * below.
 */
package app.model3

import android.text.Html
import android.text.TextUtils
import app.config.SegmentationConfig
import app.goal.GoalConfig
import app.synotor.conditions.ConditionNodeFactory
import org.json.JSONArray
import org.json.JSONObject
import tracking.ComponentDefinition
import java.time.Instant

open class Experience(json: JSONObject) {
    var componentDefinition: ComponentDefinition? = null
    @JvmField val experienceId = json.optInt("Id")
    val guid = json.optString("Guid")
    val resourceId = json.optString("ResourceId")
    /**
     * Html.fromHtml turns markup and entities into plain text; text equal to "null" in any case
     * becomes the empty string, so name is never null.
     */
    @JvmField val name = Html.fromHtml(json.optString("Name"), 0).toString().let {
        if (it.equals("null", true)) null else it
    } ?: ""
    @JvmField val displayName: String? = json.optString("DisplayName").let {
        if (it == "null" || it.isEmpty()) null else it
    }
    val publishDataByEnv = mutableMapOf<String, PublishEnvData>()
    @JvmField val description = json.optString("Description").let {
        if (it == "null" || it.isEmpty()) null else it
    }
    /**
     * -1 marks a missing value, so a stored ParentId of -1 also reads as null.
     */
    val parentId = json.optInt("ParentId", -1).let {
        if (it == -1) null else it
    }

    /**
     * Null unless ConditionTrees, DisplayRules and Root all exist as nested objects.
     */
    @JvmField val conditionTrees = json.optJSONObject("ConditionTrees")
        ?.optJSONObject("DisplayRules")
        ?.optJSONObject("Root")
        ?.let { ConditionNodeFactory.createNode(it) }
    @JvmField val goals: java.util.ArrayList<GoalConfig> = arrayListOf()

    @JvmField var settings: SegmentationConfig? = null

    /**
     * Base value is -1; the method is open so subclasses can return their own.
     */
    open fun getKind(): Int {
        return -1
    }

    open fun toJson(): JSONObject
    {
        val json = JSONObject()

        json.put("Id", experienceId)
        json.put("Guid", guid)
        json.put("ResourceId", resourceId)
        json.put("Name", name)
        // JSONObject.NULL keeps these keys present with a JSON null, while put with a null
        // Description removes that key instead.
        json.put("DisplayName", displayName ?: JSONObject.NULL)
        json.put("Description", description)
        json.put("ParentId", parentId ?: JSONObject.NULL)

        settings?.let {
            json.put("Settings", it.toJson())
        }

        conditionTrees?.let { conditions ->
            val trees = JSONObject()
            val display = JSONObject()
            val root = conditions.toJson()

            json.put("ConditionTrees", trees.put("DisplayRules", display.put("Root", root)))
        }

        // Always written, as an empty object when no environments were read.
        val publishData = JSONObject()
        // map is used only for its side effect of filling publishData, one entry per environment
        // key.
        publishDataByEnv.map {
            val env = it.value
            val dataObj = JSONObject().apply {
                put("Id", env.publishId)
                put("IsModified", env.isModified)
                put("PublishStatus", env.publishStatus)
                put("LastDeployStatusChangeDate", env.lastDeployStatusChangeDate)
            }
            publishData.put(it.key, dataObj)
        }
        json.put("PublishDataByEnvs", publishData)

        val goals = goals
        // The Goals key is left out entirely when the list is empty.
        if (goals.isNotEmpty()) {
            json.put("Goals", JSONArray().apply {
                for (goal in goals) {
                    put(JSONObject().apply {
                        put("Id", goal.id)
                        put("Name", goal.name)
                        put("GoalType", goal.goalType)
                        put("GoalSaveAmount", goal.goalSaveAmount)
                        put("IsMainGoal", goal.isMainGoal)
                        put("RelatedObjectId", goal.relatedObjectId)
                        goal.conditions?.let { conditionSet ->
                            val root = conditionSet.root.toJson()
                            // nodeType is added onto the root node's JSON, and the result is
                            // nested as Settings.Conditions.
                            root.put("nodeType", conditionSet.nodeType)
                            put("Settings", JSONObject().put("Conditions", root))
                        }
                    })
                }
            })
        }

        return json

    }
    /**
     * Runs after the property initializers above, and needs them: goals and publishDataByEnv must
     * already exist before this block adds to them.
     */
    init {
        val updatedAtString = json.optString("UpdatedAt")
        // The empty fallback makes the publish loop run zero times when the key is missing.
        val publishStatusData = json.optJSONObject("PublishDataByEnvs") ?: JSONObject()

        json.optJSONObject("Settings")?.let {
            settings = SegmentationConfig(it)
        }
        // A non-empty UpdatedAt that is not an ISO-8601 instant makes Instant.parse throw, which
        // fails the whole constructor.
        val updatedAt = if (!TextUtils.isEmpty(updatedAtString))
        {
            Instant.parse(updatedAtString)
        } else null

        val goalArray = json.optJSONArray("Goals")
        goalArray?.let { json ->
        for(i in 0 until json.length())
        {
            json.optJSONObject(i)?.let { goals.add(GoalConfig(it)) }
        }
        }

        val createdByUser = json.optJSONObject("CreatedByUser")?.let {
            val userId = it.optLong("id")
            val firstName = it.optString("firstName")
            val lastName = it.optString("lastName")
            val userEmail = it.optString("email")
            userId
        }

        for (key in publishStatusData.keys()) {
            publishStatusData.optJSONObject(key)?.let {
                val id = it.optLong("Id")
                val isModified = it.optBoolean("IsModified")
                val publishStatus = it.optInt("PublishStatus")
                // optString gives "" for a missing key, so only a literal "null" becomes null; a
                // missing date stays as "".
                val lastStatusChange = it.optString("LastDeployStatusChangeDate").let { v -> if (v != "null") v else null }
                val publishEnvData = PublishEnvData(
                    id,
                    isModified,
                    publishStatus,
                    lastStatusChange
                )

                publishDataByEnv[key] = publishEnvData
            }
        }
    }
}
