/*
 * Parses a configuration JSON object into typed lists of deployables, condition blocks, tasks and
 * tracked elements, plus optional to-do list settings, all inside the constructor. Each list is
 * filled from one top-level array, and a missing array leaves its list empty. Once every list is
 * filled and the tasks are sorted, buildIndex combines collections, categories, tasks, tags and
 * the settings into the result set stored in index, resolving item references through findItem.
 */
package app.model3

import app.flow.FlowElement
import app.logging.AppLogger
import app.model.deployable.DeployableInfo
import app.model.settings.AsctElement
import app.survey.CollectionDeployable
import app.survey.FolderDeployable
import app.survey.GroupDeployable
import app.survey.RelatedDeployable
import app.survey.SurveyConfig
import app.survey.TileDeployable
import app.survey.VisualDeployable
import app.synotor.conditions.Condition
import app.synotor.conditions.ConditionNodeFactory
import app.synotor.conditions.RuleNode
import org.json.JSONObject

class ConfigResponse(json: JSONObject) {

    val shoutOuts = ArrayList<TileDeployable>()
    val businessSolutions = ArrayList<FlowElement>()
    val launchers = ArrayList<VisualDeployable>()
    val surveys = ArrayList<SurveyConfig>()
    val tags = ArrayList<DeployableInfo>()
    val conditionBlocks = ArrayList<Condition>()
    val folders = ArrayList<FolderDeployable>()
    val categories = ArrayList<GroupDeployable>()
    val collections = ArrayList<CollectionDeployable>()
    val tasks = ArrayList<RelatedDeployable>()
    val trackedElements = ArrayList<AsctElement>()
    val todoListSettings: FilterOptions?
    val index: ResultSet

    init {

        val siteConfig = json.optJSONObject("SiteConfig")
        todoListSettings = if (siteConfig != null) {


            val todoListJson = siteConfig.optJSONObject("TodoListSettings")
            if (todoListJson != null) {
                // Flags are the string "1"; a missing isActive or strikeOutCompletedTasks key
                // counts as true and the other two as false, so {"isActive":"0"} gives isActive
                // false and strike-out true.
                val isActive = todoListJson.optString("isActive", "1") == "1"
                val showOnlyTasksTab = todoListJson.optString("showOnlyTasksTab") == "1"
                val strikeOutCompleted = todoListJson.optString("strikeOutCompletedTasks", "1") == "1"
                val allowPlayAfter = todoListJson.optString("allowPlayAfterCompletion") == "1"

                var rule: RuleNode? = null
                val activateJson = todoListJson.optJSONObject("activateCondition")

                if (activateJson != null) {
                    // Throwable is caught, not just Exception, so any error from the factory is
                    // swallowed here and the settings are still built with no rule.
                    try {
                        rule = ConditionNodeFactory.createNode(activateJson)
                    } catch (e: Throwable) {
                        // An invalid condition leaves the rule unset
                    }
                }

                FilterOptions(isActive, showOnlyTasksTab, strikeOutCompleted, allowPlayAfter, rule)
            } else null
        } else null

        json.optJSONArray("ShoutOuts")?.let { array ->
            for (i in 0 until array.length()) {
                // A bad shout-out entry is logged and skipped, so the remaining entries still
                // load.
                try {
                    shoutOuts.add(TileDeployable(array.getJSONObject(i)))
                } catch (e: Exception) {
                    AppLogger.error("Error parsing shoutout at index $i: ${e.message}")
                }
            }
        }

        // Unlike shout-outs, entries here and in the next four arrays are not guarded: one entry
        // that fails to parse throws out of the constructor.
        json.optJSONArray("BusinessSolutions")?.let { array ->
            for (i in 0 until array.length()) {
                businessSolutions.add(FlowElement(array.getJSONObject(i)))
            }
        }

        json.optJSONArray("Launchers")?.let { array ->
            for (i in 0 until array.length()) {
                launchers.add(VisualDeployable(array.getJSONObject(i)))
            }
        }

        json.optJSONArray("Surveys")?.let { array ->
            for (i in 0 until array.length()) {
                surveys.add(SurveyConfig(array.getJSONObject(i)))
            }
        }

        json.optJSONArray("Tags")?.let { array ->
            for (i in 0 until array.length()) {
                tags.add(DeployableInfo(array.getJSONObject(i)))
            }
        }

        json.optJSONArray("ConditionBlocks")?.let { array ->
            for (i in 0 until array.length()) {
                conditionBlocks.add(Condition(array.getJSONObject(i)))
            }
        }

        json.optJSONArray("Folders")?.let { array ->
            for (i in 0 until array.length()) {
                try {
                    folders.add(FolderDeployable(array.getJSONObject(i)))
                } catch (e: Exception) {
                    AppLogger.error("Error parsing folder at index $i: ${e.message}")
                }
            }
        }

        json.optJSONArray("Categories")?.let { array ->
            for (i in 0 until array.length()) {
                try {
                    categories.add(GroupDeployable(array.getJSONObject(i)))
                } catch (e: Exception) {
                    AppLogger.error("Error parsing category at index $i: ${e.message}")
                }
            }
        }

        json.optJSONArray("Collections")?.let { array ->
            for (i in 0 until array.length()) {
                try {
                    collections.add(CollectionDeployable(array.getJSONObject(i)))
                } catch (e: Exception) {
                    AppLogger.error("Error parsing collection at index $i: ${e.message}")
                }
            }
        }

        json.optJSONArray("Tasks")?.let { array ->
            for (i in 0 until array.length()) {
                try {
                    tasks.add(RelatedDeployable(array.getJSONObject(i)))
                } catch (e: Exception) {
                    AppLogger.error("Error parsing task at index $i: ${e.message}")
                }
            }
        }

        // Sort tasks
        if (tasks.size > 1) {
            // Runs after all tasks are read and before buildIndex, so sections see them in
            // PriorityComparator order; fewer than two tasks need no sort.
            tasks.sortWith(PriorityComparator())
        }

        json.optJSONArray("TrackedElements2")?.let { array ->
            for (i in 0 until array.length()) {
                try {
                    trackedElements.add(AsctElement(array.getJSONObject(i)))
                } catch (e: Exception) {
                    AppLogger.error("Error parsing tracked element at index $i: ${e.message}")
                }
            }
        }

        index = buildIndex()
    }

    // Looks up a deployable by its resource type and id
    private fun findItem(type: Int, id: Int): Experience? {
        // Only types 14, 19, 2 and 4 are searched, each in its own list, returning the first entry
        // whose experienceId matches; any other type, or no match, gives null.
        return when (type) {
            14 -> shoutOuts.find { it.experienceId == id }
            19 -> businessSolutions.find { it.experienceId == id }
            2 -> launchers.find { it.experienceId == id }
            4 -> surveys.find { it.experienceId == id }
            else -> null
        }
    }

    /**
     * Public, so it can be called again later to build a fresh result set from the current lists;
     * it does not update index.
     */
    fun buildIndex(): ResultSet {
        val conditionBlockLookup = ConditionBlockLookup(this)
        val tagIndex = LookupFactory.createIndex(tags, conditionBlockLookup)
        return ResultBuilder.buildSections(collections, categories, tasks, ::findItem, tagIndex, todoListSettings)
    }

}
