/*
 * Matches the current device against a rule by its manufacturer-and-model name or by whether it is
 * a tablet or a phone. Model checks compare against an exact list or a pattern. Type checks either
 * compare the full name or ask `matchDeviceType`, which classifies the current screen. When the
 * rule data is missing, the negative operations generally pass and the positive ones fail.
 */
package conditions

import android.os.Build
import app.conditions.ConditionNode
import app.inspector.AppInspector
import app.model.DeviceModelParams
import app.synotor.conditions.RuleNode

class DeviceCondition(ruleNode: RuleNode) : ConditionNode(ruleNode) {

    override fun evaluate(): Boolean {
        val params = condition as? DeviceModelParams ?: return false
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // The manufacturer and model are joined with a single space, and list entries must match
        // this whole string exactly.
        val deviceName = "$manufacturer $model"

        return when (params.funcName) {
            "DeviceModelIncludes" -> {
                val models = params.deviceModels
                models != null && models.any { it == deviceName }
            }
            "DeviceModelNotIncludes" -> {
                val models = params.deviceModels
                models == null || models.none { it == deviceName }
            }
            "DeviceModelLike" -> {
                val pattern = params.deviceModelInput ?: return false
                ConditionNode.matchesRegex(pattern, deviceName)
            }
            "DeviceModelNotLike" -> {
                val pattern = params.deviceModelInput ?: return true
                !ConditionNode.matchesRegex(pattern, deviceName)
            }
            "DeviceTypeEquals" -> when {
                // An explicit name input wins over the device type when both are set.
                params.deviceModelInput != null -> deviceName == params.deviceModelInput
                params.deviceType != null -> matchDeviceType(params.deviceType) ?: false
                else -> false
            }
            "DeviceTypeNotEquals" -> when {
                params.deviceModelInput != null -> deviceName != params.deviceModelInput
                // When the type cannot be decided (unknown type string or no context),
                // `matchDeviceType` returns null, so both Equals and NotEquals are false.
                params.deviceType != null -> !(matchDeviceType(params.deviceType) ?: true)
                else -> true
            }
            else -> false
        }
    }

    companion object {
        @JvmStatic
        fun matchDeviceType(deviceType: String): Boolean? {
            val context = AppInspector.getInstance().getCurrentContext() ?: return null
            val isTablet = try {
                // A smallest width of 600dp or more counts as a tablet. If reading it throws, the
                // device is treated as a phone.
                context.resources.configuration.smallestScreenWidthDp >= 600
            } catch (_: Throwable) {
                false
            }
            return when (deviceType) {
                "Tablet" -> isTablet
                "Phone" -> !isTablet
                else -> null
            }
        }
    }
}
