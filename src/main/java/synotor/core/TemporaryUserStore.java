/*
 * Persists pre-start user attributes, a user id with its source, and a chosen language in the
 * synotor_bootstrap SharedPreferences file. Attributes are stored as one JSON object string under
 * a single key, and each update reads and rewrites the whole map. Instance methods synchronize on
 * the singleton, and every write uses commit, so it completes before returning. Methods without a
 * context parameter take the current context from the activity registry; with no context they drop
 * writes or return empty results.
 */
package synotor.core;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import app.inspector.ActivityRegistryProvider;
import app.inspector.AppInspector;
import app.logging.SdkLogger;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.MapsKt;

import org.json.JSONObject;

public final class TemporaryUserStore {
    /**
     * Cached once per process; volatile, so the unlocked first read in getPreferences sees a fully
     * set handle.
     */
    public static volatile SharedPreferences preferences;

    public static final TemporaryUserStore instance = new TemporaryUserStore();

    public synchronized void setTemporaryUserAttribute(String key, String value) {
        // key must be non-null; a null value removes the key instead of storing it.
        key.getClass();
        ContextWrapper context = ActivityRegistryProvider.getRegistry().getCurrentContext();
        if (context == null) {
            SdkLogger.error("Dropped pre-start variable '" + key + "': no context available");
            return;
        }
        // A corrupt stored map yields null here, so the update starts from an empty map and
        // overwrites the corrupt text. Example: stored {"a":"1"} with set("b","2") becomes
        // {"a":"1","b":"2"}, and then set("a", null) leaves {"b":"2"}.
        Map<String, String> current = getTemporaryUserAttributes();
        Map<String, String> map = current != null ? MapsKt.toMutableMap(current) : new LinkedHashMap<>();

        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }

        JSONObject json = new JSONObject(map);

        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("wm_temporary_user_attributes_map", json.toString());
        editor.commit();
    }

    public synchronized void clearTemporaryUserAttributes(Context context) {
        context.getClass();

        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.remove("wm_temporary_user_attributes_map");
        editor.commit();
    }

    public synchronized Map<String, String> getTemporaryUserAttributes() {
        ContextWrapper context = ActivityRegistryProvider.getRegistry().getCurrentContext();
        if (context == null) {
            // Returns an empty map when there is no context or nothing is stored; it returns null
            // only when the stored text fails to parse.
            return MapsKt.emptyMap();
        }

        String raw = getPreferences(context).getString("wm_temporary_user_attributes_map", null);
        if (raw == null) {
            return MapsKt.emptyMap();
        }

        Map<String, String> results = new LinkedHashMap<>();
        try {
            JSONObject json = new JSONObject(raw);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                results.put(k, json.getString(k));
            }
            return results;
        } catch (Exception exception) {
            SdkLogger.error(ErrorFormatter.formatMessage(exception, new StringBuilder("Buffered variables are corrupt and cannot be restored: ")));
            return null;
        }
    }

    public synchronized void saveTemporaryUserId(String id, String source) {
        // Both values are required; they are stored together and cleared together.
        id.getClass();
        source.getClass();
        ContextWrapper context = ActivityRegistryProvider.getRegistry().getCurrentContext();
        if (context == null) {
            SdkLogger.error("Dropped pre-start user id: no context available");
            return;
        }

        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("wm_temporary_user_id", id);
        editor.putString("wm_temporary_user_id_source", source);
        editor.commit();
    }

    public synchronized void clearTemporaryUserId() {
        ContextWrapper context = ActivityRegistryProvider.getRegistry().getCurrentContext();
        if (context == null) {
            return;
        }

        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.remove("wm_temporary_user_id");
        editor.remove("wm_temporary_user_id_source");
        editor.commit();
    }

    /**
     * These getters use the context passed by the caller instead of the one from the activity
     * registry.
     */
    public synchronized String getTemporaryUserId(Context context) {
        context.getClass();
        return getPreferences(context).getString("wm_temporary_user_id", null);
    }

    public synchronized String getTemporaryUserIdSource(Context context) {
        context.getClass();
        return getPreferences(context).getString("wm_temporary_user_id_source", null);
    }

    /**
     * The first context to arrive decides the file through its application context; later contexts
     * are ignored once the handle is cached. The second check inside the lock stops two threads
     * from both creating the handle.
     */
    public static SharedPreferences getPreferences(Context context) {
        SharedPreferences existing = preferences;
        if (existing != null) return existing;

        synchronized (TemporaryUserStore.class) {
            SharedPreferences secondCheck = preferences;
            if (secondCheck != null) return secondCheck;

            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("synotor_bootstrap", Context.MODE_PRIVATE);
            preferences = prefs;
            return prefs;
        }
    }

    /**
     * Not synchronized on the store. The AppInspector singleton is created under its lock if
     * absent, and the language is dropped silently when there is no current context.
     */
    public static void saveLanguage(String languageLocale) {
        AppInspector appInspector = AppInspector.instance;
        if (appInspector == null) {
            synchronized (AppInspector.lock) {
                appInspector = AppInspector.instance;
                if (appInspector == null) {
                    appInspector = new AppInspector();
                    AppInspector.instance = appInspector;
                }
            }
        }
        ContextWrapper context = appInspector.getCurrentContext();
        if (context != null) {
            SharedPreferences.Editor editor = TemporaryUserStore.instance.getPreferences(context).edit();
            editor.putString("selected_language", languageLocale);
            editor.commit();
        }
    }

}
