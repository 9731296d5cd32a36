/*
 * Gathers the RelatedDeployable entries in syncer's settings store whose relatedDeployableId
 * equals groupId and whose goals are empty, then handles each experienceId in turn. With
 * markLocally set, each id joins the stored completed-id set, which is saved back as a JSON array
 * string; otherwise each id goes to TaskCompletionSender with -1.
 */
package app.cache.coroutine

import app.interaction.LanguageKey
import app.survey.RelatedDeployable
import org.json.JSONArray

// Completes every condition-free task of the group, either by recording its id locally or by reporting it.
internal class MarkCompletedTasksLambda(private val syncer: MenuController, private val markLocally: Boolean, private val groupId: Int) {

    suspend fun run() {
        val allDeployables = syncer.settingsStore.allDeployables().values
        val relatedTasks = ArrayList<RelatedDeployable>()
        for (deployable in allDeployables) {
            if (deployable is RelatedDeployable) {
                relatedTasks.add(deployable)
            }
        }

        val matchingTasks = ArrayList<RelatedDeployable>()
        for (task in relatedTasks) {
            val sameGroup = task.relatedDeployableId == groupId
            // Tasks with any goals are skipped, whatever their group.
            if (sameGroup && task.goals.isEmpty()) {
                matchingTasks.add(task)
            }
        }

        if (!matchingTasks.isEmpty()) {
            for (task2 in matchingTasks) {
                val id = task2.experienceId
                if (markLocally) {
                    val store = syncer.settingsStore
                    val existing = store.completedTaskIds()
                    val mutable = existing.toMutableSet()
                    // add returns false when the id is already stored, so a duplicate causes no
                    // write.
                    val added = mutable.add(id)
                    if (added) {
                        val mutableList = mutable.toList()
                        // The whole set is written, not just the new id, and it replaces the
                        // previous stored string.
                        val arr = JSONArray(mutableList)
                        val keyJson = arr.toString()
                        store.putString(LanguageKey.COMPLETED_TASK_IDS, keyJson)
                    }
                } else {
                    // Reported through syncer.session rather than recorded in local settings.
                    TaskCompletionSender.updateTaskCompleted(id, -1, syncer.session)
                }
            }
        }
    }
}
