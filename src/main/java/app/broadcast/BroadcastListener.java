/*
 * Callback contract through which BroadcastManager delivers a topic name and its Bundle payload.
 */
package app.broadcast;

import android.os.Bundle;

public interface BroadcastListener {

    void onBroadcast(String action, Bundle data);
}
