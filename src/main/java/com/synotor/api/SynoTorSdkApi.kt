/*
 * Declares the SDK's public operations, covering lifecycle, bridge and listener wiring, events,
 * items and user context, with no implementation here.
 */
package com.synotor.api

import android.app.Activity
import android.app.Application
import com.synotor.api.analytics.WMAnalyticsListener
import com.synotor.api.bridge.WMBridgeType
import com.synotor.api.bridge.WMExternalBridge
import com.synotor.api.info.WMItemInfoListener

interface SynoTorSdkApi {

    /**
     * Two overloads let a caller start the SDK from an `Activity` or an `Application`, each with
     * the same options.
     */
    fun start(activity: Activity, options: SynoTorStartOptions)

    fun start(application: Application, options: SynoTorStartOptions)

    fun stop()

    fun restart()

    fun setExternalBridge(bridge: WMExternalBridge?, type: WMBridgeType)

    fun setAnalyticsListener(listener: WMAnalyticsListener?)

    fun setItemInfoListener(listener: WMItemInfoListener?)

    /**
     * `attributes` defaults to null, so a caller may pass only the event name.
     */
    fun sendEvent(name: String, attributes: Map<String, Any>? = null)

    /**
     * `deepLink` defaults to null when only an item ID is given.
     */
    fun startItemByID(itemId: Int, deepLink: String? = null)

    fun setUserId(userId: String?)

    fun setLanguage(language: String)

    fun setEventUserVars(values: Map<SynoTorEventUserVarsKey, String>)

    fun setVariable(key: String, value: String?)

    fun setTenantId(tenantId: String?)

    fun dismissItem()
}
