/*
 * The SDK gives the bridge a delegate for reports coming back. It then asks the bridge to find
 * elements by JSON description and to start or stop tracking them.
 */
package com.synotor.api.bridge

import org.json.JSONObject

/**
 * Implemented by the host's UI framework bridge (Flutter) so the SDK can find and track its elements.
 */
interface WMExternalBridge {
    fun setDelegate(delegate: WMExternalBridgeDelegate?)

    fun elementForDescription(description: JSONObject, callback: (JSONObject?) -> Unit)

    fun trackElementForSWT(element: JSONObject)

    fun untrackElementForSWT(elementId: String)

    fun trackElementForSegment(element: JSONObject, callback: (Any?) -> Unit)
}
