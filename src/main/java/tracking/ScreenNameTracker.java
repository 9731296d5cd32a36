/*
 * Tracks a name for the screen in front of the user. The name is built from the current activity's
 * simple class name and, for fragment activities, the innermost visible non-dialog fragment,
 * joined by "#". updateScreenName reads the activity from the shared AppInspector and keeps the
 * previous name when there is no activity or a lookup fails. getScreenName, currentScreenId and
 * toString all return the stored name, which starts as WM_START and goes back to it on reset.
 */
package tracking;

import android.app.Activity;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.Iterator;
import java.util.List;

import app.inspector.AppInspector;
import app.logging.SdkLogger;

import kotlin.Unit;
import kotlin.text.StringsKt;

public final class ScreenNameTracker {
    public String screenName = "WM_START";

    public final String getScreenName() {
        // suffix is always null here, so the throw is never reached and the stored name comes back
        // unchanged.
        String suffix = null;
        if (!TextUtils.isEmpty(suffix)) {
            throw null;
        }
        String base = this.screenName;
        TextUtils.isEmpty(suffix);
        return base.concat("");
    }

    /**
     * The screen name as last updated by the inspector.
     */
    public final String currentScreenId() {
        return getScreenName();
    }

    /**
     * Puts the screen name back to its start value.
     */
    public final void reset() {
        this.screenName = "WM_START";
    }

    public final void updateScreenName() {
        String screenName;
        try {
            // Lazily create the shared inspector instance
            AppInspector inst = AppInspector.instance;
            // Double-checked creation under AppInspector.lock ensures that racing callers end up
            // sharing one instance.
            if (inst == null) {
                synchronized (AppInspector.lock) {
                    inst = AppInspector.instance;
                    if (inst == null) {
                        inst = new AppInspector();
                        AppInspector.instance = inst;
                    }
                    Unit unit = Unit.INSTANCE;
                }
            }
            // The inspector's activity reference can be empty, in which case the stored name is
            // left as it was.
            Activity activity = (Activity) inst.activityRef.get();
            if (activity != null) {
                String baseName = activity.getClass().getSimpleName();
                String fragName = this.getVisibleFragmentName(activity);
                StringBuilder full = new StringBuilder();
                full.append(baseName);
                // For example, MainActivity showing HomeFragment gives
                // "MainActivity#HomeFragment", and with no visible fragment it gives just
                // "MainActivity". A non-fragment activity gets its own name back from
                // getVisibleFragmentName, so SplashActivity yields
                // "SplashActivity#SplashActivity".
                if (!fragName.contentEquals("")) {
                    full.append("#");
                    full.append(fragName);
                }
                screenName = full.toString();
            } else {
                screenName = null;
            }
        } catch (Exception ex) {
            // Any failure is logged and treated like a missing activity, so the previous name
            // survives.
            StringBuilder sb = new StringBuilder("===ERR getCurrentScreenFullPath ");
            sb.append(ex.getLocalizedMessage());
            SdkLogger.error(sb.toString());
            screenName = null;
        }
        if (screenName != null) {
            this.screenName = screenName;
        }
    }

    @Override
    public final String toString() {
        return this.getScreenName();
    }

    public static String getVisibleFragmentName(Activity activity) {
        try {
            // Only FragmentActivity exposes a support FragmentManager to search; other activities
            // return their own simple name.
            if (activity instanceof FragmentActivity) {
                FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
                Fragment visible = findVisibleFragment(fm);
                String name = visible != null ? visible.getClass().getSimpleName() : null;
                if (name == null) {
                    return "";
                }
                return name;
            }
            String simple = activity.getClass().getSimpleName();
            return simple;
        } catch (Throwable t) {
            StringBuilder sb = new StringBuilder("===ERR getVisibleFragmentName ");
            sb.append(t.getLocalizedMessage());
            SdkLogger.error(sb.toString());
            return "";
        }
    }

    /**
     * Depth-first search for the deepest visible fragment under the first qualifying fragment in
     * the manager's list. Fragments that are DialogFragments, or whose class name contains
     * "Dialog" or "BottomSheet" in any case (for example SettingsBottomSheetFragment), are
     * skipped. Returns null when none qualifies.
     */
    public static Fragment findVisibleFragment(FragmentManager manager) {
        List fragments = manager.getFragments();
        Iterator iter = fragments.iterator();
        while (iter.hasNext()) {
            Object obj = iter.next();
            if (obj == null) continue;
            Fragment f = (Fragment) obj;
            if (!f.isVisible()) continue;
            if (f instanceof DialogFragment) continue;
            String fName = f.getClass().getSimpleName();
            if (StringsKt.contains(fName, "Dialog", true)) continue;
            String fName2 = f.getClass().getSimpleName();
            if (StringsKt.contains(fName2, "BottomSheet", true)) continue;

            FragmentManager childFm = f.getChildFragmentManager();
            Fragment child = findVisibleFragment(childFm);
            // A qualifying fragment with no qualifying child is itself the answer. Later siblings
            // are never examined once one fragment qualifies.
            if (child != null) {
                return child;
            }
            return f;
        }
        return null;
    }
}
