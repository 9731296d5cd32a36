/*
 * Starts the SDK once and can later restart it with the stored options. start claims the started
 * flag, requires exactly one of activity or application, stores the options, and registers
 * onSdkRequest as the pending callback before starting SynotorCommon with a fresh Koin module. Any
 * failure is logged and rolls back the flag, the options and the initialized state, so a later
 * start can retry. The callback runs restart, which stops SynotorCommon and starts it again only
 * while it is started, has stored options and has a live session.
 */
package app.synotor.start;

import android.app.Activity;
import android.app.Application;

import com.synotor.api.SynoTorStartOptions;

import synotor.core.SynotorCommon;

import di.KoinModules;

import app.inspector.ActivityRegistryProvider;
import inspector.ApplicationHolder;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.ExceptionsKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;

import app.logging.SdkLogger;

import org.koin.core.module.Module;

public final class SynoTorStarter {

    /**
     * Kept after a successful start so restart can reuse them, and cleared when start fails.
     */
    public static SynoTorStartOptions options;

    public static final AtomicBoolean started = new AtomicBoolean(false);

    public static void start(SynoTorStartOptions startOptions, Activity activity, Application application) {
        // compareAndSet lets only the first caller proceed, so later or concurrent calls return at
        // once until a failure resets the flag.
        if (!started.compareAndSet(false, true)) {
            return;
        }

        boolean hasActivity = activity != null;
        boolean hasApplication = application != null;
        try {
            // Both null and both set are rejected; the throw lands in the catch below, which
            // undoes the claim.
            if (hasActivity == hasApplication) {
                throw new IllegalArgumentException("SynoTorSDKInner.start requires exactly one of activity or application");
            }
            SynoTorStarter.options = startOptions;
            SynotorCommon.pendingCallback = SynoTorStarter::onSdkRequest;
            SynotorCommon.start(
                    startOptions,
                    activity,
                    application,
                    null,
                    CollectionsKt.arrayListOf(KoinModules.createModule())
            );
        } catch (Throwable t) {
            SdkLogger.error("SynoTor start failed: " + t.getMessage() + "\n" + ExceptionsKt.stackTraceToString(t));
            started.set(false);
            options = null;
            try {
                // The SDK is stopped only if initialized was true, and the flag is flipped first
                // so stop runs once.
                if (SynotorCommon.initialized.compareAndSet(true, false)) {
                    SynotorCommon.stop();
                }
            } catch (Throwable swallow) {
                // failures while cleaning up are ignored
            }
        }
    }

    public static Unit onSdkRequest() {
        restart();
        return Unit.INSTANCE;
    }

    public static void restart() {
        if (!started.get()) return;
        SynoTorStartOptions opts = options;
        if (opts == null) return;

        ArrayList<Module> modules = CollectionsKt.arrayListOf(KoinModules.createModule());

        // only restarts a running SDK that has an active session
        if (!SynotorCommon.initialized.get() || SynotorCommon.getSessionState().sessionId == null) return;

        Activity currentActivity = ActivityRegistryProvider.getRegistry().getCurrentActivity();
        ActivityRegistryProvider.getRegistry();
        Application application = ApplicationHolder.getApplication();

        if (SynotorCommon.initialized.compareAndSet(true, false)) {
            SynotorCommon.stop();
        }

        // The foreground activity is preferred. If there is neither an activity nor an
        // application, the SDK stays stopped.
        if (currentActivity != null) {
            SynotorCommon.start(opts, currentActivity, null, null, modules);
        } else if (application != null) {
            SynotorCommon.start(opts, null, application, null, modules);
        }
    }
}
