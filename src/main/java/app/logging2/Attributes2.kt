/*
 * Attribute block for each log entry: deviceInfo is required, and userInfo stays mutable for later
 * filling.
 */
package app.logging2

data class Attributes(
    val app: Any? = null,
    var userInfo: UserInfo? = null,
    val identifier: String? = null,
    val appVersion: String? = null,
    val extraData: ExtraData? = null,
    val alterCsp: Any? = null,
    val mobileGuides: Any? = null,
    val deviceInfo: DeviceInfo
)
