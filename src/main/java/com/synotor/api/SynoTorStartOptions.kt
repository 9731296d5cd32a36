/*
 * Holds the settings passed to `start`.
 */
package com.synotor.api

data class SynoTorStartOptions(
    val systemGuid: String,
    val environment: String = "Production",
    val dataCenter: SynotorDataCenter = SynotorDataCenter.prod
) {
    /**
     * Body properties are left out of the data class's `equals`, `hashCode`, `copy` and
     * `toString`.
     */
    var localLogsEnabled: Boolean = false
    var analyticsEnabled: Boolean = true
}
