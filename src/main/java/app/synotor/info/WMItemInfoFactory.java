/*
 * Builds a WMItemInfo for an experience and item ID. It gathers user properties, session counters,
 * app and device details, screen orientation, network type and a timestamp into a WMUserData.
 * Store properties are copied while holding the map's own lock, and null app-info fields or a null
 * device ID become empty strings. The orientation and network helpers find the current Context
 * through inspector and registry objects, and fall back to fixed labels when no Context is
 * available.
 */
package app.synotor.info;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.annotation.NonNull;

import com.synotor.api.WMUserData;
import com.synotor.api.info.WMItemInfo;

import app.cache.AppInfo;
import app.cache.DeviceInfo;
import app.cache.SessionInfo;
import app.inspector.ActivityRegistryProvider;
import app.inspector.AppInspector;
import app.interaction.EventDispatcher;
import app.model3.Experience;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import kotlin.collections.MapsKt;

/**
 * Factory for creating SynoTor item info from session and experience data.
 */
public final class WMItemInfoFactory {
    
    @NonNull
    public final SessionInfo session;
    @NonNull
    public final EventDispatcher store;
    
    public WMItemInfoFactory(
            @NonNull SessionInfo session,
            @NonNull EventDispatcher store) {
        this.session = session;
        this.store = store;
    }

    /**
     * Creates SynoTor item info for the given experience and item ID.
     */
    public final WMItemInfo createItemInfo(
            @NonNull Experience experience,
            String itemId) {

        // String.valueOf turns the experience ID into the text passed to WMItemInfo.
        String experienceId = String.valueOf(experience.experienceId);
        AppInfo appInfo = session.appInfo;

        // Build WMUserData properties map from a snapshot taken under the store's lock
        Map storeProperties = store.properties;
        HashMap snapshot;
        // Copying while synchronized on the properties map gives a consistent snapshot against
        // other code that locks the same map. The copy is then iterated without holding the lock.
        synchronized (storeProperties) {
            snapshot = new HashMap<>(store.properties);
        }
        // mapCapacity sizes the map so every snapshot entry fits without a rehash. The resulting
        // order follows the HashMap's iteration order, which is unspecified.
        Map properties = new LinkedHashMap<>(MapsKt.mapCapacity(snapshot.size()));
        for (Map.Entry entry : (Set<Map.Entry>) snapshot.entrySet()) {
            properties.put(entry.getKey(), entry.getValue());
        }

        // sessionCount sets the first-session flag below: a count of 0 or 1 gives "true", and 2 or
        // more gives "false".
        int flowState = store.sessionCount;
        double rating = store.getSessionTime();
        String label = DeviceInfo.getDeviceId();

        // The arguments are positional. A null appInfo empties every app field and the version
        // string. The timestamp uses the default time zone with a numeric offset such as +0200.
        WMUserData wmUserData = new WMUserData(
                properties,
                rating,
                appInfo != null ? (appInfo.osVersion != null ? appInfo.osVersion : "") : "",
                label != null ? label : "",
                appInfo != null ? (appInfo.deviceModel != null ? appInfo.deviceModel : "") : "",
                getOrientationLabel(),
                appInfo != null ? (appInfo.versionName != null ? appInfo.versionName : "") : "",
                appInfo != null ? (appInfo.appName != null ? appInfo.appName : "") : "",
                Locale.getDefault().toString(),
                appInfo != null ? "1.2.4" : "",
                session.sessionId,
                flowState <= 1 ? "true" : "false",
                TimeZone.getDefault().getID(),
                getNetworkConnectionType(),
                "Android",
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date())
        );

        return new WMItemInfo(itemId, experienceId, wmUserData);
    }

    /**
     * Only landscape gives "LSL"; portrait, an undefined orientation or no current Context all
     * give "PRT_REG".
     */
    public static String getOrientationLabel() {
        AppInspector inspector = AppInspector.instance;
        // Creates and publishes the shared AppInspector under AppInspector.lock when none exists
        // yet, re-checking inside the lock before creating it.
        if (inspector == null) {
            synchronized (AppInspector.lock) {
                inspector = AppInspector.instance;
                if (inspector == null) {
                    inspector = new AppInspector();
                    AppInspector.instance = inspector;
                }
            }
        }
        Context ctx = inspector.getCurrentContext();
        if (ctx == null) return "PRT_REG";
        int o = ctx.getResources().getConfiguration().orientation;
        return o == Configuration.ORIENTATION_LANDSCAPE ? "LSL" : "PRT_REG";
    }

    @NonNull
    private String getNetworkConnectionType() {
        // The current context is preferred, with the application context as a fallback. With
        // neither, the result is "Offline".
        Context context = ActivityRegistryProvider.getRegistry().getCurrentContext();
        if (context == null) context = ActivityRegistryProvider.getRegistry().findApplication();
        if (context == null) return "Offline";

        Object service = context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ConnectivityManager connectivityManager = service instanceof ConnectivityManager ? (ConnectivityManager) service : null;
        if (connectivityManager == null) return "Offline";

        Network network = connectivityManager.getActiveNetwork();
        if (network == null) return "Offline";

        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        if (capabilities == null) return "Offline";

        // Wi-Fi is checked before cellular, so a network that reports both transports is labelled
        // "Wifi".
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return "Wifi";
        }

        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return "Cellular";
        }

        // Any other transport, such as Ethernet or VPN, is also reported as "Offline".
        return "Offline";
    }
}
