/*
 * Delivers analytics events from any thread to one registered listener, always calling it on the
 * Android main thread. dispatch reads the listener from listenerRef and turns the builder into
 * JSON. It drops the event when there is no listener, when the JSON is empty, or when it has no
 * "type" value. runOnMainThread then runs the call at once or posts it to mainHandler.
 * invokeSafely logs anything the listener throws, so the error does not reach the caller or the
 * main looper.
 */
package analytics

import android.os.Handler
import android.os.Looper
import com.synotor.api.analytics.WMAnalyticsListener
import synotor.core.ThrowableFormatter
import java.util.concurrent.atomic.AtomicReference
import logging.SdkLogger
import org.json.JSONObject
import app.report.EventPayloadBuilder

object AnalyticsNotifier {

    /**
     * Bound to the main looper, so every Runnable posted here runs on the UI thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds null until a listener is stored; the atomic reference lets any thread read or replace
     * it without locking.
     */
    val listenerRef = AtomicReference<WMAnalyticsListener?>(null)

    fun dispatch(builder: EventPayloadBuilder) {
        // The listener is read once and captured, so a posted event still goes to this listener
        // even if the reference changes before the post runs.
        val listener = listenerRef.get() ?: return
        
        val payload = builder.toJson()
        if (payload.length() == 0) return
        
        val eventType = payload.optString("type")
        // optString returns an empty string when "type" is absent, so a missing type is dropped
        // here as well.
        if (eventType.isBlank()) return

        runOnMainThread {
            sendEvent(listener, eventType, payload)
        }
    }
    
    fun sendEvent(listener: WMAnalyticsListener, eventType: String, payload: JSONObject) {
        listener.onSendAnalyticsEvent(eventType, payload)
    }
    
    fun runOnMainThread(action: () -> Unit) {
        // When the caller is already on the main thread, the action runs at once instead of being
        // queued behind other messages.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            invokeSafely(action)
        } else {
            mainHandler.post {
                invokeSafely(action)
            }
        }
    }
    
    fun invokeSafely(action: () -> Unit) {
        // runCatching catches every Throwable, so a failing listener only produces a log line.
        runCatching {
            action.invoke()
        }.onFailure { error ->
            SdkLogger.error(ThrowableFormatter.formatMessage(error, StringBuilder("WMAnalyticsNotifier callback failed: ")))
        }
    }

}
