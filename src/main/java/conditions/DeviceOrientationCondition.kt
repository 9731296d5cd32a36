/*
 * Compares the screen's current orientation with the one the rule expects. The orientation comes
 * from the current context's configuration, with a width-versus-height fallback, and it becomes
 * "Unknown" when there is no context or any error occurs.
 */
package conditions

import android.content.res.Configuration
import app.conditions.ConditionNode
import app.inspector.AppInspector
import app.model.DeviceOrientationParams
import app.synotor.conditions.RuleNode

class DeviceOrientationCondition(ruleNode: RuleNode) : ConditionNode(ruleNode) {

    override fun evaluate(): Boolean {
        if (condition !is DeviceOrientationParams) return false

        val orientation: String = try {
            val context = AppInspector.getInstance().getCurrentContext()
            if (context == null) {
                "Unknown"
            } else when (context.resources.configuration.orientation) {
                Configuration.ORIENTATION_PORTRAIT -> "Portrait"
                Configuration.ORIENTATION_LANDSCAPE -> "Landscape"
                else -> {
                    // This branch covers configurations that report neither portrait nor
                    // landscape. A square screen counts as "Landscape".
                    val metrics = context.resources.displayMetrics
                    if (metrics.widthPixels >= metrics.heightPixels) "Landscape" else "Portrait"
                }
            }
        } catch (_: Throwable) {
            "Unknown"
        }

        val expected = (condition as DeviceOrientationParams).deviceOrientationInput
        // A null expected value makes Equals fail and NotEquals pass.
        return when (condition.funcName) {
            "DeviceOrientationEquals" -> expected != null && orientation == expected
            "DeviceOrientationNotEquals" -> expected == null || orientation != expected
            else -> false
        }
    }
}
