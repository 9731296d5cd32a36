package goals

import app.goal.GoalConfig
import app.model3.Experience

/**
 * Runtime state of one goal from a deployed experience.
 *
 * @param experience The experience [goal] belongs to. Its [Experience.experienceId] is the
 *   deployable identifier carried in goal-reach analytics events.
 * @param goal       The goal configuration. [GoalConfig.conditions] is evaluated each sampling
 *   tick; [GoalConfig.reached] holds the result of the last evaluation.
 * @param playId     The play id passed to [GoalManager.register]. Sent as the `pageId` of the
 *   goal-reach analytics event.
 */
data class ActiveGoal(
    val experience: Experience,
    val goal: GoalConfig,
    val playId: String?
) {
    /**
     * Labels the experience as "deployable" to match the wording of the goal log lines.
     */
    override fun toString(): String = "WMActiveGoal(deployable=$experience, goal=$goal, playId=$playId)"
}
