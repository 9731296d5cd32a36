/*
 * Captures a snapshot of the host app and device for session reporting. The constructor reads the
 * OS release and model from Build, the version name from the package manager and the app label
 * from the application info. When either lookup fails or yields null, that field falls back to an
 * empty string. The end-user id is the only string field left mutable, read and written through
 * getUserId and setUserId.
 */
package app.cache;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import app.report.UserSourceType;

public final class AppInfo {
   /**
    * The end-user id is kept as given.
    */
   public AppInfo(Context context, String endUserId) {
      this.endUserId = endUserId;
      this.osVersion = Build.VERSION.RELEASE;
      this.deviceModel = Build.MODEL;
      // Source type is fixed to the cache value for every instance built by this constructor.
      this.sourceType = UserSourceType.WMUserSourceTypeCache;
      Context appContext = context.getApplicationContext();
      appContext.getPackageName();
      String versionName;
      try {
         versionName = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
         if (versionName == null) {
            versionName = "";
         }
      } catch (Exception ignored) {
         versionName = "";
      }

      this.versionName = versionName;

      String appName;
      try {
         ApplicationInfo appInfo = appContext.getApplicationInfo();
         // A non-zero labelRes is a string resource id, so the label is resolved through
         // resources; otherwise the literal nonLocalizedLabel is used.
         if (appInfo.labelRes != 0) {
            appName = appContext.getString(appInfo.labelRes);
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
   public String endUserId;
   public final String osVersion;
   public final String versionName;
   public final String deviceModel;
   public final String appName;

   /** The end-user id is kept as endUserId. */
   public final String getUserId() { return endUserId; }

   public final void setUserId(String value) { endUserId = value; }
}
