/*
 * Builds device identity strings from Build constants. getDeviceId joins the model and the secure
 * Android id with a hyphen, finding a context through the shared AppInspector instance, which it
 * creates on first use under AppInspector.lock. getDeviceName produces a readable name from
 * manufacturer and model, capitalising the first character.
 */
package app.cache;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

import app.inspector.AppInspector;

import kotlin.text.CharsKt;
import kotlin.text.StringsKt;

public abstract class DeviceInfo {
   public static String getDeviceId() {
      StringBuilder idBuilder = new StringBuilder();
      String model = Build.MODEL;
      idBuilder.append(model != null ? model : "");
      idBuilder.append('-');

      String androidId;
      try {
         // Double-checked initialisation: the unlocked read skips the lock once the instance
         // exists, and the second read under the lock keeps two threads from each creating one.
         AppInspector inspector = AppInspector.instance;
         if (inspector == null) {
            synchronized (AppInspector.lock) {
               inspector = AppInspector.instance;
               if (inspector == null) {
                  inspector = new AppInspector();
                  AppInspector.instance = inspector;
               }
            }
         }
         Context context = inspector.findCurrentActivity();
         // Without a current activity, or if any step throws, the id part is empty, so the result
         // is just the model followed by a hyphen.
         if (context != null) {
            androidId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
         } else {
            androidId = null;
         }
      } catch (Exception ignored) {
         androidId = null;
      }

      idBuilder.append(androidId != null ? androidId : "");
      return idBuilder.toString();
   }

   public static String getDeviceName() {
      String manufacturer = Build.MANUFACTURER;
      String capitalizedManufacturer = manufacturer.length() > 0 ? new StringBuilder()
            .append(Character.isLowerCase(manufacturer.charAt(0)) ? CharsKt.titlecase(manufacturer.charAt(0),
                  Locale.getDefault()) : String.valueOf(manufacturer.charAt(0))).append(manufacturer.substring(1)).toString() : manufacturer;
      String model = Build.MODEL;

      // Case-insensitive prefix test so the maker is not repeated: manufacturer "abc" with model
      // "ABC 1" gives "ABC 1", while model "Z1" gives "Abc Z1".
      if (StringsKt.startsWith(model, capitalizedManufacturer, true)) {
         return model.length() > 0 ? new StringBuilder()
               .append(Character.isLowerCase(model.charAt(0)) ? CharsKt.titlecase(model.charAt(0),
                     Locale.getDefault()) : String.valueOf(model.charAt(0))).append(model.substring(1)).toString() : model;
      }

      String result = capitalizedManufacturer + " " + model;
      return result.length() > 0 ? new StringBuilder()
            .append(Character.isLowerCase(result.charAt(0)) ? CharsKt.titlecase(result.charAt(0),
                  Locale.getDefault()) : String.valueOf(result.charAt(0))).append(result.substring(1)).toString() : result;
   }
}
