/*
 * Gathers device details and serializes them as a client description: OS release, app name and
 * version, timezone offset, a fixed mobile flag and screen size. The timezone and screen size are
 * fixed when the object is built, from the default time zone and the given SessionInfo. The app
 * name and version are read in toJson from the SessionInfo that the service locator resolves
 * lazily.
 */
package app.device;

import android.os.Build;

import java.util.Calendar;
import java.util.TimeZone;

import app.cache.AppInfo;
import app.cache.SessionInfo;

import org.json.JSONException;
import org.json.JSONObject;

public final class ClientInfo {
    /**
     * The screen dimensions stay 0 when the session carries no value for them.
     */
    public int screenWidth;
    public int screenHeight;
    public final long timezoneOffset;
    public final ServiceLocator serviceLocator = new ServiceLocator();

    public final JSONObject toJson() throws JSONException {
        String appName;
        JSONObject json = new JSONObject();
        JSONObject osJson = new JSONObject();
        osJson.put("name", "android");
        osJson.put("version", Build.VERSION.RELEASE);
        json.put("os", osJson);
        ServiceLocator locator = this.serviceLocator;
        JSONObject browserJson = new JSONObject();
        // This SessionInfo comes from the locator, not from the constructor argument. With a null
        // appInfo, name and version are put as null, which org.json treats as removing the key.
        AppInfo appInfo = ((SessionInfo) locator.sessionInfo.getValue()).appInfo;
        String versionName = null;
        if (appInfo != null) {
            appName = appInfo.appName;
        } else {
            appName = null;
        }
        browserJson.put("name", appName);
        AppInfo appInfo2 = ((SessionInfo) locator.sessionInfo.getValue()).appInfo;
        if (appInfo2 != null) {
            versionName = appInfo2.versionName;
        }
        browserJson.put("version", versionName);
        json.put("browser", browserJson);
        json.put("mobile", true);
        json.put("timezone", this.timezoneOffset);
        JSONObject screenJson = new JSONObject();
        screenJson.put("width", this.screenWidth);
        screenJson.put("height", this.screenHeight);
        json.put("screen", screenJson);
        return json;
    }

    public ClientInfo(SessionInfo sessionInfo) {
        // The offset is taken at the current instant. Example: UTC+5:30 is 19,800,000 ms, integer
        // division gives 5, and -5 is stored, so the half hour is dropped.
        TimeZone timeZone = TimeZone.getDefault();
        // Negated offset from UTC in whole hours
        this.timezoneOffset = -(timeZone.getOffset(Calendar.getInstance(timeZone).getTimeInMillis()) / 3600000);
        Number width = sessionInfo.screenWidth;
        if (width != null) {
            this.screenWidth = width.intValue();
        }
        Number height = sessionInfo.screenHeight;
        if (height != null) {
            this.screenHeight = height.intValue();
        }
    }
}
