/*
 * A host-implemented callback that receives the event's type text and its JSON payload.
 */
package com.synotor.api.analytics

import org.json.JSONObject

/**
 * Receives each analytics event after the event server accepted it, on the main thread.
 */
interface WMAnalyticsListener {
    fun onSendAnalyticsEvent(eventType: String, payload: JSONObject)
}
