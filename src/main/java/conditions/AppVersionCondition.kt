/*
 * Decides whether the installed app's version name or the device's Android release string stands
 * in the required relation to a target version taken from the rule. `evaluate` reads the operation
 * name and target from `SingleKeyNameParams`, picks the version source by the operation's prefix,
 * and maps the result of `compareVersions` to equal, not equal, bigger or smaller. The session
 * info that holds the app version is resolved from Koin once, on first use. A missing target,
 * missing version or unknown operation always yields false, so even the "NotEquals" operations
 * fail when the version is unknown.
 */
package conditions

import android.os.Build
import app.cache.SessionInfo
import app.conditions.ConditionNode
import app.model.SingleKeyNameParams
import app.synotor.conditions.RuleNode
import com.synotor.common.di.WMKoinComponent
import kotlin.math.max
import org.koin.core.component.KoinScopeComponent
import org.koin.mp.KoinPlatformTools

class AppVersionCondition(ruleNode: RuleNode) : ConditionNode(ruleNode), WMKoinComponent {

    override fun evaluate(): Boolean {
        // Any other parameter type means the rule does not fit this condition, so it fails rather
        // than throwing.
        val params = condition as? SingleKeyNameParams ?: return false
        val opName = params.funcName
        val target = params.singleKeyName ?: return false

        return when (opName) {
            "AppVersionEquals" -> {
                val info = appInfo.appInfo
                info != null && info.versionName != null && compareVersions(info.versionName, target) == 0
            }

            "AppVersionNotEquals" -> {
                val info = appInfo.appInfo
                info != null && info.versionName != null && compareVersions(info.versionName, target) != 0
            }

            "AppVersionBigger" -> {
                val info = appInfo.appInfo
                info != null && info.versionName != null && compareVersions(info.versionName, target) > 0
            }

            "AppVersionSmaller" -> {
                val info = appInfo.appInfo
                info != null && info.versionName != null && compareVersions(info.versionName, target) < 0
            }

            "OsVersionEquals" -> {
                val osVersion = Build.VERSION.RELEASE
                osVersion != null && compareVersions(osVersion, target) == 0
            }

            "OsVersionNotEquals" -> {
                val osVersion = Build.VERSION.RELEASE
                osVersion != null && compareVersions(osVersion, target) != 0
            }

            "OsVersionBigger" -> {
                val osVersion = Build.VERSION.RELEASE
                osVersion != null && compareVersions(osVersion, target) > 0
            }

            "OsVersionSmaller" -> {
                val osVersion = Build.VERSION.RELEASE
                osVersion != null && compareVersions(osVersion, target) < 0
            }

            else -> false
        }
    }

    /**
     * Taken from the component's own Koin scope when it has one, otherwise from the root scope.
     */
    val appInfo: SessionInfo by lazy(KoinPlatformTools.defaultLazyMode()) {
        if (this is KoinScopeComponent) scope.get() else getKoin().scopeRegistry.rootScope.get()
    }

    companion object {
        @JvmStatic
        fun compareVersions(version1: String, version2: String): Int {
            val s1 = version1.split(".")
            val s2 = version2.split(".")
            val subversions = max(s1.size, s2.size)

            for (i in 0 until subversions) {
                val sub1 = if (i < s1.size) s1[i].toIntOrNull() ?: 0 else 0
                val sub2 = if (i < s2.size) s2[i].toIntOrNull() ?: 0 else 0

                if (sub1 < sub2) return -1
                if (sub1 > sub2) return 1
            }

            return 0
        }
    }
}
