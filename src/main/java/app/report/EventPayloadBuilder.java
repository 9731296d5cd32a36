/*
 * Pairs an analytics event with context captured at construction and serializes the two into a
 * JSON body. The constructor records the time and builds client, user and version wrappers from
 * one cached session object, plus a fresh page-context object. toJson writes these under fixed
 * keys. Any exception during serialization is logged, and an empty JSON object is returned
 * instead.
 */
package app.report;

import app.device.ClientInfo;
import app.device.ScopeInstanceProvider;
import app.event.ActionEventPayload;
import app.logging.SdkLogger;
import app.registry2.UserInfoPayload;
import app.session.SessionInfo;
import app.session2.SessionWrapper;

import com.synotor.common.di.WMKoinComponent;

import kotlin.Lazy;
import kotlin.LazyKt;

import org.json.JSONObject;
import org.koin.core.Koin;
import org.koin.mp.KoinPlatformTools;

/**
 * EventPayloadBuilder class for constructing the final JSON body payload
 */
public final class EventPayloadBuilder implements WMKoinComponent {
    public final AnalyticsEventType eventKind;
    public final ActionEventPayload eventData;
    public final long startTime;
    public final ClientInfo envInfo;
    public final UserInfoPayload wmInfo;
    public final SessionInfo pageContext;
    public final SessionWrapper versionInfo;
    public final String sessionId;


    public EventPayloadBuilder(AnalyticsEventType eventKind, ActionEventPayload actionEvent) {
        this.eventKind = eventKind;
        this.eventData = actionEvent;

        // Resolves the cached session info through ScopeInstanceProvider on the first getValue; the four
        // reads below reuse that one object.
        final Lazy sessionInfo = LazyKt.lazy(KoinPlatformTools.INSTANCE.defaultLazyMode(), new ScopeInstanceProvider(this));

        // The time is taken when the builder is created, not when toJson runs, so "time" reflects
        // when the event was built.
        startTime = System.currentTimeMillis();

        sessionId = ((app.cache.SessionInfo)sessionInfo.getValue()).sessionId;
        envInfo = new ClientInfo((app.cache.SessionInfo)sessionInfo.getValue());
        wmInfo = new UserInfoPayload((app.cache.SessionInfo)sessionInfo.getValue());
        pageContext = new SessionInfo();
        versionInfo = new SessionWrapper((app.cache.SessionInfo)sessionInfo.getValue());


    }

    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("time", this.startTime);
            json.put("type", this.eventKind.toString());
            json.put("data", this.eventData.toJson());
            json.put("env", this.envInfo.toJson());

            JSONObject version = new JSONObject();
            // The version object always carries lib, and gets ext only when the session supplies
            // one.
            version.put("lib", "Android");
            String extVersion = this.versionInfo.sessionInfo.extVersion;
            if (extVersion != null) {
                version.put("ext", extVersion);
            }
            json.put("version", version);

            json.put("wm", this.wmInfo.toJson());

            // ctx is always written, as an empty object when neither label is set.
            JSONObject ctx = new JSONObject();
            String title = this.pageContext.primaryLabel;
            if (title != null) {
                ctx.put("title", title);
            }
            String referrer = this.pageContext.secondaryLabel;
            if (referrer != null) {
                ctx.put("referrer", referrer);
            }
            json.put("ctx", ctx);

            // JSONObject.put with a null value removes the key, so a null sessionId leaves sId
            // out.
            json.put("sId", this.sessionId);

            return json;
        } catch (Exception e) {
            SdkLogger.error(e.getMessage());
            return new JSONObject();
        }
    }

    @Override
    public Koin getKoin() {
        // Delegates to the interface's default getKoin.
        return WMKoinComponent.super.getKoin();
    }
}
