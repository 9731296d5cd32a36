/*
 * Reports task and goal progress to the player server and reflects the answer back into a
 * ResultSet. sendCompletedTasks posts the goal ids of the sent experiences and parses the reply
 * into a set of completed task ids. markTasksCompleted then flags the matching items.
 * updateTaskCompleted posts one task and goal pair and returns only whether the request succeeded.
 * Both requests take their base URL from resolveServerUrl, and both return without a request when
 * the end-user id or the system guid is missing.
 */
package app.cache.coroutine

import app.cache.SessionInfo
import app.model3.Experience
import app.model3.GroupEntry
import app.model3.ItemEntry
import app.model3.ResultSet
import app.net.HttpHelper
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject
import kotlin.coroutines.resume

object TaskCompletionSender {

    /**
     * Only sets handled to true and never clears it. Item entries give their own item, group
     * entries give all their collected items, and other entries give nothing.
     */
    fun markTasksCompleted(rs: ResultSet, completedTaskIds: Set<Int>) {
        for (section in rs.sections) {
            for (entry in section.entries) {
                val items = when (entry) {
                    is ItemEntry -> listOf(entry.item)
                    is GroupEntry -> entry.group.collectItems()
                    else -> emptyList()
                }
                for (item in items) {
                    if (!item.visible) continue
                    // The item's priority serves as the task id, so a negative priority never
                    // matches any id.
                    val taskId = item.priority
                    if (taskId >= 0 && completedTaskIds.contains(taskId)) {
                        item.handled = true
                    }
                }
            }
        }
    }

    suspend fun sendCompletedTasks(
        rs: ResultSet,
        sentExperiences: List<Experience>,
        session: SessionInfo
    ) {
        if (sentExperiences.isEmpty()) return
        // A missing end-user id or system guid skips the request without error.
        val endUserId = session.appInfo?.endUserId ?: return
        val userGuid = session.systemGuid ?: return
        val serverUrl = resolveServerUrl(session)

        // Keyed by experienceId as text, so experience 7 with goals 1 and 2 becomes {"7":[1,2]}. A
        // repeated experienceId replaces the earlier array.
        val taskGoalsIds = JSONObject()
        for (exp in sentExperiences) {
            val goalIds = exp.goals.map { it.id }
            taskGoalsIds.put("${exp.experienceId}", JSONArray(goalIds))
        }

        val body = JSONObject().apply {
            put("endUserId", endUserId)
            put("userGuid", userGuid)
            put("taskGoalsIds", taskGoalsIds)
            put("source", 3)
            put("isEncoded", true)
        }

        val headers = mutableMapOf("Content-Type" to "application/json; charset=UTF-8")
        // Suspends until HttpHelper calls back. success counts only if it is exactly true, so a
        // null or any other value means failure.
        val (response, isSuccess) = suspendCancellableCoroutine<Pair<String?, Boolean>> { cont ->
            HttpHelper.postJson(
                "$serverUrl/ToDoList/UserCompletedTasksByIdsAndGoalsIds",
                body, headers,
                { resp: Any?, success: Any? -> cont.resume(Pair(resp as String?, success == true)) }
            )
        }

        // A failed request, a null body or a parse exception all leave rs untouched, and no error
        // reaches the caller.
        if (!isSuccess || response == null) return
        try {
            val completedTaskIds = parseCompletedTaskIds(response)
            if (completedTaskIds.isNotEmpty()) {
                markTasksCompleted(rs, completedTaskIds)
            }
        } catch (_: Exception) {}
    }

    fun resolveServerUrl(session: SessionInfo): String {
        val region = session.playerServer?.takeIf { it.isNotBlank() }
        if (region != null) return region.trimEnd('/')
        // Lowercased, so "EU" matches "eu". A null or unlisted data center falls back to the
        // default host.
        return when (session.dataCenter?.lowercase()) {
            "eu" -> "https://eu-player.vendor.example"
            "us01" -> "https://player-us01.partner-cloud.example"
            "eu01" -> "https://player-eu01.partner-cloud.example"
            "dev" -> "https://player.vendor-dev.example"
            "qa" -> "https://player.vendor-qa.example"
            else -> "https://player.vendor.example"
        }
    }

    /**
     * Each top-level value that is an object with IsCompleted 1 adds its TaskId. For example,
     * {"a":{"IsCompleted":1,"TaskId":5},"b":{"IsCompleted":0,"TaskId":6}} gives {5}. Non-object
     * values are skipped, and malformed JSON throws.
     */
    fun parseCompletedTaskIds(json: String): Set<Int> {
        val root = JSONObject(json)
        val completedIds = mutableSetOf<Int>()
        val keys = root.keys()
        while (keys.hasNext()) {
            val topKey = keys.next()
            val taskObj = root.optJSONObject(topKey) ?: continue
            val isCompleted = taskObj.optInt("IsCompleted", 0)
            if (isCompleted == 1) {
                // optInt yields 0 when TaskId is absent, so 0 can enter the set.
                val taskId = taskObj.optInt("TaskId")
                completedIds.add(taskId)
            }
        }
        return completedIds
    }

    suspend fun updateTaskCompleted(
        taskId: Int,
        goalId: Int,
        session: SessionInfo
    ): Boolean {
        val endUserId = session.appInfo?.endUserId ?: return false
        val userGuid = session.systemGuid ?: return false
        val serverUrl = resolveServerUrl(session)

        val body = JSONObject().apply {
            put("endUserId", endUserId)
            put("userGuid", userGuid)
            put("taskId", taskId.toString())
            put("goalId", goalId.toString())
            put("tasksCount", "-1")
            put("permutationId", "-1")
            put("source", 3)
        }

        // The response body is discarded, and the result is only the success flag.
        val (_, isSuccess) = suspendCancellableCoroutine<Pair<String?, Boolean>> { cont ->
            HttpHelper.postJson(
                "$serverUrl/ToDoList/UpdateUserTaskCompleted",
                body, mutableMapOf(),
                { resp: Any?, success: Any? -> cont.resume(Pair(resp as String?, success == true)) }
            )
        }
        return isSuccess
    }
}
