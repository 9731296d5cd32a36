/*
 * Checks one device permission or capability, chosen by the condition's function name, and matches
 * its status string against the rule value. Each check returns "Approved", "Not Approved" or
 * "Unknown". "Unknown" is used when no current context is available or when the biometric state
 * cannot be classified. The match is an exact, case-sensitive string comparison.
 */
package conditions

import android.Manifest
import android.content.pm.PackageManager
import androidx.biometric.BiometricManager
import androidx.core.content.ContextCompat
import app.conditions.ConditionNode
import app.inspector.AppInspector
import app.model.SingleKeyParams
import app.synotor.conditions.RuleNode

class PermissionCondition(node: RuleNode) : ConditionNode(node) {

    /**
     * These three strings are the only statuses the checks produce, so a rule value must be
     * spelled exactly like one of them to match.
     */
    @JvmField val approvedValue = "Approved"
    @JvmField val deniedValue = "Not Approved"
    @JvmField val unknownValue = "Unknown"

    override fun evaluate(): Boolean {
        val params = condition as? SingleKeyParams ?: return false
        // A rule without a value never matches.
        val targetValue = params.singleKeyValue ?: return false
        
        val currentValue = when (condition.funcName) {
            "ContactAccessEquals" -> checkPermission(Manifest.permission.READ_CONTACTS)
            "CameraAccessEquals" -> checkPermission(Manifest.permission.CAMERA)
            "LocationAccessEquals" -> checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            "PushNotificationAccessEquals" -> {
                val inspector = AppInspector.getInstance()
                inspector.getCurrentContext()?.let { context ->
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) approvedValue else deniedValue
                    } else {
                        val enabled = androidx.core.app.NotificationManagerCompat.from(context).areNotificationsEnabled()
                        if (enabled) approvedValue else deniedValue
                    }
                } ?: unknownValue
            }
            "FaceTouchIDEquals" -> checkBiometricStatus()
            else -> return false
        }
        
        // For example, a rule value of "Approved" with the camera permission granted gives true,
        // and an "Unknown" status matches only a rule value of "Unknown".
        return targetValue == currentValue
    }

    fun checkPermission(permission: String): String {
        val inspector = AppInspector.getInstance()
        val context = inspector.getCurrentContext() ?: return unknownValue
        
        return if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            approvedValue
        } else {
            deniedValue
        }
    }

    fun checkBiometricStatus(): String {
        val inspector = AppInspector.getInstance()
        val context = inspector.getCurrentContext() ?: return unknownValue
        
        val biometricManager = BiometricManager.from(context)
        // BIOMETRIC_WEAK accepts weak-class biometrics and also the stronger sensors.
        val authenticators = BiometricManager.Authenticators.BIOMETRIC_WEAK
        
        return when (biometricManager.canAuthenticate(authenticators)) {
            BiometricManager.BIOMETRIC_SUCCESS -> approvedValue
            // Missing hardware, unavailable hardware or no enrolled biometric all read as not
            // approved; other codes, such as a required security update, give "Unknown".
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED,
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE,
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> deniedValue
            else -> unknownValue
        }
    }
}
