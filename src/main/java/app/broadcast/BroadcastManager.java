/*
 * Keeps a process-wide registry of listeners and the topics they subscribed to, and delivers
 * broadcasts to them. register stores each listener in a Holder under its toString() key with a
 * weak reference, and adds that key to every named topic's list. dispatchPending or dispatch walk
 * a topic's keys, resolve each Holder and call onBroadcast, purging dead keys through
 * removeListener. Both static maps are shared state that the methods here guard with the class
 * lock.
 */
package app.broadcast;

import android.os.Bundle;

import app.util2.TaskExecutor;

import app.logging.SdkLogger;

import synotor.core.ErrorFormatter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;

public abstract class BroadcastManager {

    /**
     * Maps a listener's toString() key to its Holder; the methods in this class touch it only
     * while holding the class lock.
     */
    public static final LinkedHashMap<String, Holder> listeners = new LinkedHashMap<>();
    public static final LinkedHashMap<String, List<String>> topicListeners = new LinkedHashMap<>();

    public static synchronized void register(BroadcastListener listener, String... topics) {
        try {
            // Two listeners with equal toString() share one key, so the later registration
            // replaces the earlier Holder.
            String hash = listener.toString();
            Holder holder = new Holder(topics, new WeakReference<>(listener));
            listeners.put(hash, holder);
            for (String topic : topics) {
                List<String> topicListenersForTopic = topicListeners.computeIfAbsent(topic, k -> new ArrayList<>());
                // The contains check keeps a topic list free of duplicate keys when the same
                // listener registers again.
                if (!topicListenersForTopic.contains(hash)) {
                    topicListenersForTopic.add(hash);
                }
            }
        } catch (Exception e) {
            SdkLogger.error(ErrorFormatter.formatMessage(e, new StringBuilder("failed to register listener ")));
        }
    }

    public static synchronized void unregister(BroadcastListener listener) {
        try {
            String hash = listener.toString();
            if (listeners.containsKey(hash)) {
                removeListener(hash);
            }
        } catch (Exception e) {
            SdkLogger.error(ErrorFormatter.formatMessage(e, new StringBuilder("failed to unregister ")));
        }
    }

    public static synchronized void dispatchPending(final String topic) {
        List<String> listenersOfTopic = topicListeners.get(topic);
        if (listenersOfTopic == null) return;
        // The topic's live list is handed over; dispatch copies it under the lock before
        // iterating, and the null event gives each listener a fresh empty Bundle.
        TaskExecutor.executeParallel(() -> dispatch(listenersOfTopic, topic, null));
    }

    // Listeners whose weak reference was cleared are collected and removed after dispatching.
    public static void dispatch(List<String> listenerHashes, String topic, Bundle event) {
        try {
            ArrayList<String> deadListeners = new ArrayList<>();
            Bundle bundle;
            ArrayList<String> hashes;
            synchronized (BroadcastManager.class) {
                hashes = new ArrayList<>(listenerHashes);
            }
            for (String listenerHash : hashes) {
                Holder holder;
                synchronized (BroadcastManager.class) {
                    holder = listeners.get(listenerHash);
                }
                // A missing Holder (already unregistered) and a cleared weak reference both yield
                // null, which marks the key for removal.
                BroadcastListener listener = Optional.ofNullable(holder).map(p -> (BroadcastListener) p.getListener().get()).orElse(null);
                if (listener != null) {
                    bundle = event == null ? new Bundle() : event;
                    // Runs outside the class lock; an exception from any listener ends the whole
                    // dispatch, so later listeners are skipped and no dead keys are removed.
                    listener.onBroadcast(topic, bundle);
                } else {
                    deadListeners.add(listenerHash);
                }
            }
            // Removal waits until the loop ends because removeListener edits topic lists, which
            // may be the list passed in.
            for (String deadListener : deadListeners) {
                removeListener(deadListener);
            }
        } catch (Exception e) {
            SdkLogger.error(ErrorFormatter.formatMessage(e, new StringBuilder("failed to call to onBroadcastEvent ")));
        }
    }

    public static synchronized void removeListener(String listenerHash) {
        try {
            Holder actionListenerHolder = listeners.remove(listenerHash);
            if (actionListenerHolder == null) return;
            for (String action : actionListenerHolder.getActions()) {
                List<String> listeners = topicListeners.get(action);
                if (listeners == null) continue;
                // A topic whose list becomes empty keeps its entry in topicListeners.
                listeners.remove(listenerHash);
            }
        } catch (Exception e) {
            SdkLogger.error(e.getMessage() != null ? e.getMessage() : "");
        }
    }
}
