/*
 * Exposes the SDK's public API as a singleton that forwards each call to the starter, the shared
 * core, the global registry or the notifier objects. Both start overloads call the same starter,
 * passing the activity or the application and null for the other. stop resets the starter state
 * before it touches the core. A requested item opens at once when a session exists and is
 * otherwise kept until one starts.
 */
package com.synotor.sdk

import android.app.Activity
import android.app.Application
import app.element2.ElementTracker
import app.event.DeepLinkCallback
import app.registry2.GlobalRegistry
import app.synotor.info.ItemInfoNotifier
import app.synotor.start.SynoTorStarter
import analytics.AnalyticsNotifier
import com.synotor.api.SynoTorEventUserVarsKey
import com.synotor.api.SynoTorSdkApi
import com.synotor.api.SynoTorStartOptions
import com.synotor.api.analytics.WMAnalyticsListener
import com.synotor.api.bridge.WMBridgeType
import com.synotor.api.bridge.WMExternalBridge
import com.synotor.api.info.WMItemInfoListener
import com.synotor.common.di.WMDI
import synotor.core.PendingStartItem
import synotor.core.SynotorCommon

object SynoTorSDK : SynoTorSdkApi {
    override fun start(activity: Activity, options: SynoTorStartOptions) = SynoTorStarter.start(options, activity, null)
    override fun start(application: Application, options: SynoTorStartOptions) = SynoTorStarter.start(options, null, application)

    override fun stop() {
        // compareAndSet makes stop a no-op when not started, so concurrent callers run the
        // teardown only once.
        if (!SynoTorStarter.started.compareAndSet(true, false)) return
        SynoTorStarter.options = null
        // When start never reached initialization, only the starter state is reset and
        // SynotorCommon.stop() is skipped.
        if (!SynotorCommon.initialized.compareAndSet(true, false)) return
        SynotorCommon.stop()
    }

    override fun setTenantId(tenantId: String?) = SynotorCommon.setTenantId(tenantId)
    override fun setUserId(userId: String?) = SynotorCommon.setUserId(userId)
    override fun setLanguage(language: String) = SynotorCommon.setLanguage(language)
    override fun setEventUserVars(values: Map<SynoTorEventUserVarsKey, String>) {
        val instance = GlobalRegistry.instance
        synchronized(instance) {
            // Writes run under the registry instance's lock, so other code locking it never sees a
            // half-applied batch; a repeated key overwrites its old value, and an empty map writes
            // nothing.
            values.forEach { (k, v) -> GlobalRegistry.cache[k] = v }
        }
    }

    override fun sendEvent(name: String, attributes: Map<String, Any>?) = SynotorCommon.trackEvent(name, attributes)
    override fun startItemByID(itemId: Int, deepLink: String?) {
        val origin = DeepLinkCallback.Api
        val session = SynotorCommon.currentSession
        if (session == null) {
            // No session yet: keep the request until one starts
            SynotorCommon.pendingLaunch = PendingStartItem(itemId, deepLink, origin)
        } else {
            // A session exists, so the item opens immediately, tagged with the Api origin.
            SynotorCommon.openDeepLink(session, itemId, deepLink, origin)
        }
    }

    override fun restart() = SynoTorStarter.restart()
    override fun dismissItem() = SynotorCommon.dismissItem()
    override fun setVariable(key: String, value: String?) = SynotorCommon.setUserAttribute(key, value)
    override fun setExternalBridge(bridge: WMExternalBridge?, type: WMBridgeType) {
        when(type) {
            // FLUTTER is the only bridge type handled; the bridge, even null, goes to the tracker
            // resolved from the Koin container.
            WMBridgeType.FLUTTER -> WMDI.koin().get<ElementTracker>().flutterBridge.setBridge(bridge)
        }
    }

    override fun setItemInfoListener(listener: WMItemInfoListener?) = ItemInfoNotifier.listenerRef.set(listener)
    override fun setAnalyticsListener(listener: WMAnalyticsListener?) = AnalyticsNotifier.listenerRef.set(listener)
}
