/*
 * Finds the foreground activity by reading the framework's internal activity records through
 * reflection, and tests whether an activity shows an action bar. getCurrentActivity returns null
 * when reflection fails or no record is unpaused. isActionBarActivity checks the platform bar
 * first, then the AndroidX support bar, then any public getSupportActionBar method found by
 * reflection.
 */
package app.util2;

import android.app.ActionBar;
import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Field;
import java.util.Map;

import app.logging.SdkLogger;

public abstract class ActivityUtils {

    public static Activity getCurrentActivity() {
        Activity activity = null;
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);

            //noinspection rawtypes
            Map activities = (Map) activitiesField.get(activityThread);
            for (Object activityRecord : activities.values()) {
                if (activityRecord != null) {
                    Class activityRecordClass = activityRecord.getClass();
                    Field pausedField = activityRecordClass.getDeclaredField("paused");
                    pausedField.setAccessible(true);
                    if (!pausedField.getBoolean(activityRecord)) {
                        Field activityField = activityRecordClass.getDeclaredField("activity");
                        activityField.setAccessible(true);
                        activity = (Activity) activityField.get(activityRecord);
                        SdkLogger.debug("getActivity", "===getActivity  , activity found :" + activity);
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            SdkLogger.error("getActivity", "===ERR Failed getActivity  , msg : " + ex.getLocalizedMessage());
        }
        return activity;
    }


    public static boolean isActionBarActivity(Activity activity) {
        try {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                // A platform bar that has a custom view counts as no standard action bar.
                return actionBar.getCustomView() == null;
            } else if (activity instanceof AppCompatActivity) {
                // An AppCompatActivity without a support bar returns false here and never reaches
                // the reflective check below.
                return ((AppCompatActivity) activity).getSupportActionBar() != null;
            }
        } catch (Exception ex) {
            // A null activity also ends up here, through the getActionBar call.
            SdkLogger.error("WMActivityUtils", "==ERR isActionBarActivity " + ex.getLocalizedMessage());
            return false;
        }
        try {
            // Reached only when there is no platform bar and the activity is not an
            // AppCompatActivity. getMethod finds only public methods, so a non-public
            // getSupportActionBar is not detected.
            Object actionBarSupport = activity.getClass().getMethod("getSupportActionBar").invoke(activity);
            if (actionBarSupport != null) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }
} // ActivityUtils
