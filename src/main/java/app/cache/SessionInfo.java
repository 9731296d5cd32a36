/*
 * Holds the state of one SDK session: customer, environment and data-center keys, app info, screen
 * size, languages, settings and launch data JSON. init must run first; it fills the keys and
 * AppInfo, then calls updateSession, which stores the session id and start time. The session
 * reaches the remote logger only once every key and the end-user id are known. Later updateSession
 * or restoreSession calls replace the id and start time. Several getter and setter pairs are
 * aliases over one field, such as customer id and app id over systemGuid.
 */
package app.cache;

import android.content.ContextWrapper;
import android.graphics.Point;

import synotor.config.Language;
import synotor.config.SettingsConfig;

import synotor.core.ErrorFormatter;

import app.logging.SdkLogger;

import app.logging2.DataDogLogger;
import app.logging2.LogSessionInfo;

import app.util2.PopupRoots;

import app.interaction.EventDispatcher;
import app.interaction.SessionData;

import java.util.List;

import kotlin.collections.CollectionsKt;

import org.json.JSONObject;

public final class SessionInfo {
   /**
    * Stores the keys, builds AppInfo with the dispatcher's end-user id, then
    * pushes the session to the remote logger.
    */
   public final void init(ContextWrapper context, String systemGuid, String environment, String dataCenter, EventDispatcher dispatcher, SessionData session) {
      this.systemGuid = systemGuid;
      this.environment = environment;
      this.sdkVersion = "1.2.4";
      String endUserId = dispatcher.getUserId();
      dispatcher.getSdkCoreVersion();
      // AppInfo takes the dispatcher's end-user id as it is at this moment; if it is null,
      // updateSession will not reach the logger until appInfo.endUserId is set.
      this.appInfo = new AppInfo(context, endUserId);
      this.dataCenter = dataCenter;

      // A screen-size failure is logged and not rethrown; screenWidth and screenHeight then stay
      // null and init goes on to the session step.
      try {
         Point windowSize = PopupRoots.getWindowSize();
         this.screenWidth = windowSize.x;
         this.screenHeight = windowSize.y;
      } catch (Exception e) {
         String message = ErrorFormatter.formatMessage(e, new StringBuilder("Failed to get screen size: "));
         SdkLogger.error(message);
      }

      this.sessionId = session.sessionId;
      this.startTime = session.sessionStartedTimestamp;
      // Called last so the logger sees every key stored above.
      this.updateSession(this.startTime, this.sessionId);
   }

   /**
    * sessionId and startTime are always stored. The logger's session info changes only when
    * appInfo, its endUserId, systemGuid, environment and dataCenter are all non-null; otherwise the
    * earlier value stays.
    */
   public final void updateSession(long startTime, String sessionId) {
      this.sessionId = sessionId;
      this.startTime = startTime;
      AppInfo appInfo = this.appInfo;
      if (appInfo != null && (appInfo.endUserId != null) && this.systemGuid != null && this.environment != null && this.dataCenter != null) {
         LogSessionInfo info = new LogSessionInfo(sessionId, this.systemGuid, this.environment, this.dataCenter, appInfo.endUserId);
         DataDogLogger logger = (DataDogLogger)SdkLogger.remoteLogger.getValue();
         logger.setSessionInfo(info);
      }
   }

   /**
    * Defaults to construction time and is replaced by the session's start timestamp in init.
    */
   public long startTime = System.currentTimeMillis();
   public Integer environmentId;
   /**
    * Empty until init or updateSession stores a real id.
    */
   public String sessionId = "";
   public AppInfo appInfo;
   public String systemGuid;
   public String environment;
   public String dataCenter;
   public String sdkVersion;
   public String playerApiServer;
   public Language currentLanguage = new Language();
   public List<Language> languages = CollectionsKt.emptyList();
   public String locale;
   public Integer screenWidth;
   public Integer screenHeight;
   public SettingsConfig settingsConfig;
   public String playerServer;
   public JSONObject dataFileJson;
   public String extVersion;

   // Other names under which the fields above are read and written.

   public final String getCustomerId() { return systemGuid; }

   public final void setCustomerId(String value) { systemGuid = value; }

   /**
    * Reads the same field as getCustomerId; there is no matching setter.
    */
   public final String getAppId() { return systemGuid; }

   public final String getEnvironment() { return environment; }

   public final void setEnvironment(String value) { environment = value; }

   public final String getDataCenter() { return dataCenter; }

   public final void setDataCenter(String value) { dataCenter = value; }

   public final long getSessionStartTime() { return startTime; }

   /**
    * Delegates to updateSession, so restoring also pushes the session to the logger when all keys
    * are present.
    */
   public final void restoreSession(long startTime, String sessionId) { updateSession(startTime, sessionId); }

   public final SettingsConfig getSettingsConfig() { return settingsConfig; }

   public final void setSettingsConfig(SettingsConfig value) { settingsConfig = value; }

   public final SettingsConfig getSettings() { return settingsConfig; }

   public final List<Language> getLanguages() { return languages; }

   public final void setLanguages(List<Language> value) { languages = value; }

   public final Language getCurrentLanguage() { return currentLanguage; }

   public final void setCurrentLanguage(Language value) { currentLanguage = value; }

   public final JSONObject getDataFileJson() { return dataFileJson; }

   public final void setDataFileJson(JSONObject value) { dataFileJson = value; }

   /**
    * Reads the same field as getDataFileJson, under another name.
    */
   public final JSONObject getLaunchData() { return dataFileJson; }

   public final void setLaunchData(JSONObject value) { dataFileJson = value; }
}
