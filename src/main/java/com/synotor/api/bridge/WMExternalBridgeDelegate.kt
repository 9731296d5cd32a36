/*
 * The reverse channel of WMExternalBridge: the bridge calls these with element ids, passing
 * visibility as an int or a boolean and frames as JSON text, and it can also send log lines.
 */
package com.synotor.api.bridge

/**
 * Called by the host's bridge to report element changes to the SDK.
 */
interface WMExternalBridgeDelegate {
    fun logToNative(message: String, level: String)

    fun onScreenElementChangedVisibility(elementId: String, visibility: Int)

    fun onScreenElementClicked(elementId: String)

    fun onTrackElementChangedFrame(elemId: String, frameJson: String)

    fun onTrackElementChangedVisibility(elemId: String, visible: Boolean)

    fun onTrackElementFocusOut(elemId: String)

    fun onTrackElementRequestFocus(elemId: String)
}
