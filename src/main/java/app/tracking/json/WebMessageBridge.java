package app.tracking.json;

import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives messages posted from a WebView, parses each one as JSON and forwards its
 * "eventName" and "payload" to the listener.
 */
public final class WebMessageBridge extends WebMessagePort.WebMessageCallback {
    public final WebViewBridge listener;


    public WebMessageBridge(WebViewBridge listener) {
        super();
        this.listener = listener;
    }

    @Override
    public final void onMessage(WebMessagePort port, WebMessage message) {
        try {
            String data = message.getData();
            // Messages with no string data are skipped silently.
            if (data != null) {
                // Data that is not a JSON object throws JSONException here, which is caught
                // below and the message is skipped.
                JSONObject json = new JSONObject(data);
                // optString returns "" for a missing key, so a message without "eventName" or
                // "payload" is still forwarded with empty strings.
                String eventName = json.optString("eventName");
                listener.onEvent(eventName, json.optString("payload"));
            }
        } catch (JSONException e) {
            // Messages whose data is not a JSON object are skipped silently.
            return;
        }
    }
}
