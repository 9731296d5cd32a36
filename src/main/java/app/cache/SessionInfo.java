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
    * Stores the keys, builds AppInfo with the dispatcher's end-user id as its token, then
    * pushes the session to the remote logger.
    */
   public final void init(ContextWrapper context, String appKey, String userId, String apiKey, EventDispatcher dispatcher, SessionData session) {
      this.appKey = appKey;
      this.userId = userId;
      this.sdkVersion = "1.2.4";
      String cloudFrontSubdomain = dispatcher.getUserId();
      dispatcher.getSdkCoreVersion();
      this.appInfo = new AppInfo(context, cloudFrontSubdomain);
      this.apiKey = apiKey;

      // If the window size cannot be read, the error is only logged and screenWidth and
      // screenHeight stay null.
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
      // The fields are already set, so this call matters only for pushing the log session info.
      this.updateSession(this.startTime, this.sessionId);
   }

   /**
    * sessionId and startTime are always stored. The logger's session info changes only when
    * appInfo, its token, appKey, userId and apiKey are all non-null; otherwise the earlier value
    * stays.
    */
   public final void updateSession(long startTime, String sessionId) {
      this.sessionId = sessionId;
      this.startTime = startTime;
      AppInfo appInfo = this.appInfo;
      if (appInfo != null && (appInfo.token != null) && this.appKey != null && this.userId != null && this.apiKey != null) {
         LogSessionInfo info = new LogSessionInfo(sessionId, this.appKey, this.userId, this.apiKey, appInfo.token);
         // The cast requires the remote logger to be a DataDogLogger, or a ClassCastException is
         // thrown.
         DataDogLogger logger = (DataDogLogger)SdkLogger.remoteLogger.getValue();
         logger.setSessionInfo(info);
      }
   }

   public long startTime = System.currentTimeMillis();
   public Integer sequence;
   public String sessionId = "";
   public AppInfo appInfo;
   public String appKey;
   public String userId;
   public String apiKey;
   public String sdkVersion;
   public String token;
   public Language eventBuffer = new Language();
   public List<Language> pendingEvents = CollectionsKt.emptyList();
   public String locale;
   public Integer screenWidth;
   public Integer screenHeight;
   public SettingsConfig sourceType;
   public String region;
   public JSONObject extras;
   public String extVersion;

   // Other names under which the fields above are read and written.

   public final String getCustomerId() { return appKey; }

   public final void setCustomerId(String value) { appKey = value; }

   public final String getAppId() { return appKey; }

   public final String getEnvironment() { return userId; }

   public final void setEnvironment(String value) { userId = value; }

   public final String getDataCenter() { return apiKey; }

   public final void setDataCenter(String value) { apiKey = value; }

   public final long getSessionStartTime() { return startTime; }

   public final void restoreSession(long startTime, String sessionId) { updateSession(startTime, sessionId); }

   public final SettingsConfig getSettingsConfig() { return sourceType; }

   public final void setSettingsConfig(SettingsConfig value) { sourceType = value; }

   public final SettingsConfig getSettings() { return sourceType; }

   public final List<Language> getLanguages() { return pendingEvents; }

   public final void setLanguages(List<Language> value) { pendingEvents = value; }

   public final Language getCurrentLanguage() { return eventBuffer; }

   public final void setCurrentLanguage(Language value) { eventBuffer = value; }

   public final JSONObject getDataFileJson() { return extras; }

   public final void setDataFileJson(JSONObject value) { extras = value; }

   public final JSONObject getLaunchData() { return extras; }

   public final void setLaunchData(JSONObject value) { extras = value; }
}
