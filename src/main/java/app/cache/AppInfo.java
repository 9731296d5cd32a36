package app.cache;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import app.report.UserSourceType;

public final class AppInfo {
   /**
    * The appKey parameter is kept as token.
    */
   public AppInfo(Context context, String appKey) {
      this.token = appKey;
      this.osVersion = Build.VERSION.RELEASE;
      this.deviceModel = Build.MODEL;
      this.sourceType = UserSourceType.WMUserSourceTypeCache;
      Context context2 = context.getApplicationContext();
      context2.getPackageName();
      String versionName;
      try {
         // A missing versionName or a failed package lookup both give "".
         versionName = context2.getPackageManager().getPackageInfo(context2.getPackageName(), 0).versionName;
         if (versionName == null) {
            versionName = "";
         }
      } catch (Exception ignored) {
         versionName = "";
      }

      this.versionName = versionName;

      String appName;
      try {
         ApplicationInfo appInfo = context2.getApplicationInfo();
         // A label resource takes precedence over nonLocalizedLabel. If neither is set, or reading
         // them throws, the name is "".
         if (appInfo.labelRes != 0) {
            appName = context2.getString(appInfo.labelRes);
         } else {
            CharSequence nonLocalizedLabel = appInfo.nonLocalizedLabel;
            appName = nonLocalizedLabel != null ? nonLocalizedLabel.toString() : null;
            if (appName == null) {
               appName = "";
            }
         }
      } catch (Exception ignored) {
         appName = "";
      }

      this.appName = appName;
      DeviceInfo.getDeviceId();
      DeviceInfo.getDeviceName();
   }

   public UserSourceType sourceType;
   public String token;
   public final String osVersion;
   public final String versionName;
   public final String deviceModel;
   public final String appName;

   /** The end-user id is kept as token. */
   public final String getUserId() { return token; }

   public final void setUserId(String value) { token = value; }
}
