/*
 * Reports whether the device's active network type matches the rule's expected type. The
 * connection is classified as "Wifi", "Cellular" or "Offline", and the comparison ignores case.
 */
package conditions

import android.content.Context
import android.net.ConnectivityManager
import app.conditions.ConditionNode
import app.inspector.AppInspector
import app.model.NetworkParams
import app.synotor.conditions.RuleNode

class NetworkCondition(node: RuleNode) : ConditionNode(node) {

    override fun evaluate(): Boolean {
        val params = condition as? NetworkParams ?: return false
        
        val inspector = AppInspector.getInstance()
        val activity = inspector.activityRef.get()
        
        // Without a live activity there is no way to query connectivity, so the device is treated
        // as offline.
        val networkType = if (activity == null) {
            "Offline"
        } else {
            val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = cm.activeNetwork
            val caps = network?.let { cm.getNetworkCapabilities(it) }

            when {
                caps == null -> "Offline"
                // Wi-Fi is checked first, so a network offering both transports counts as "Wifi";
                // any other transport, such as Ethernet, counts as "Offline".
                caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) -> "Wifi"
                caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) -> "Cellular"
                else -> "Offline"
            }
        }
        
        val expectedType = params.networkType
        
        // With no expected type both functions give false, because a null result equals neither
        // true nor false.
        return when (condition.funcName) {
            "NetworkEquals" -> expectedType?.equals(networkType, ignoreCase = true) == true
            "NetworkNotEquals" -> expectedType?.equals(networkType, ignoreCase = true) == false
            else -> false
        }
    }
}
