/*
 * Requests server-side evaluated conditions for the current end user and hands the parsed JSON, or
 * null on failure, to a callback. getEvaluatedConditions checks the session config field by field,
 * picks the API base URL, builds the JSON request and posts it through HttpHelper. onResponse is
 * the completion handler that parses the body. Each early exit logs an error and invokes the
 * callback with null before returning.
 */
package app.conditions;

import java.util.Map;

import app.cache.AppInfo;
import app.cache.SessionInfo;
import synotor.core.ErrorFormatter;
import app.logging.SdkLogger;
import app.net.HttpHelper;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ConditionsRepository {
    public static void getEvaluatedConditions(SessionInfo config, Function1<? super JSONObject, Unit> callback) throws JSONException {
        String dataCenter = config.dataCenter;
        if (dataCenter == null) {
            SdkLogger.error("WMConditionsRepository: dataCenter is null");
            callback.invoke(null);
            return;
        }
        String userGuid = config.systemGuid;
        if (userGuid == null) {
            SdkLogger.error("WMConditionsRepository: userGUID is null");
            callback.invoke(null);
            return;
        }
        AppInfo appInfo = config.appInfo;
        String userId = appInfo != null ? appInfo.endUserId : null;
        if (userId == null) {
            SdkLogger.error("WMConditionsRepository: userId is null");
            callback.invoke(null);
            return;
        }
        String customUrl = config.playerApiServer;
        // A non-blank playerApiServer overrides the data-center table; a blank or whitespace-only
        // one falls through to it.
        String baseUrl = (customUrl != null && !StringsKt.isBlank(customUrl)) ? customUrl : null;
        if (baseUrl == null) {
            baseUrl = "eu01".equals(dataCenter) ? "https://papi-eu01.cloud.sdkvendor.example" : "us01".equals(dataCenter) ? "https://papi-us01.cloud.sdkvendor.example" : "prod".equals(dataCenter) ? "https://papi.sdkvendor.example" : "eu".equals(dataCenter) ? "https://eu-papi.sdkvendor.example" : "qa".equals(dataCenter) ? "https://papi.qa.sdkvendor.example" : "dev".equals(dataCenter) ? "https://papi.dev.sdkvendor.example" : null;
        }
        // Only the six listed data-center codes map to a host, so a code outside that set, such as
        // "staging", ends here.
        if (baseUrl == null) {
            SdkLogger.error("WMConditionsRepository: no PAPI URL for dataCenter=".concat(dataCenter));
            callback.invoke(null);
            return;
        }
        String url = baseUrl.concat("/conditions/v2/evaluatedConditions");
        Integer sequence = config.environmentId;
        String environmentId;
        // The environment id is sent as its decimal string, so 7 becomes "7".
        if (sequence == null || (environmentId = sequence.toString()) == null) {
            SdkLogger.error("WMConditionsRepository: environmentId is null");
            callback.invoke(null);
            return;
        }
        JSONObject requestBody = new JSONObject();
        requestBody.put("accountGuid", userGuid);
        requestBody.put("endUserId", userId);
        requestBody.put("source", "mobile_sdk");
        requestBody.put("environment", environmentId);
        OkHttpClient okHttpClient = HttpHelper.INSTANCE.getClient();
        Map headers = MapsKt.mapOf(TuplesKt.to("Content-Type", "application/json"));
        // The handler adapts HttpHelper's (body, success) completion to onResponse, keeping the
        // caller's callback.
        Function2<String, Boolean, Unit> responseHandler = (body, success) -> onResponse(callback, body, success);
        HttpHelper.INSTANCE.postJson(url, requestBody, headers, responseHandler);
    }

    public static final Unit onResponse(Function1<? super JSONObject, Unit> callback, String body, boolean success) {
        // A failed request and a null body both report null. A body that isn't a valid JSON object
        // is logged and also reported as null.
        if (success && body != null) {
            try {
                callback.invoke(new JSONObject(body));
            } catch (Exception e) {
                SdkLogger.error(ErrorFormatter.formatMessage(e, new StringBuilder("WMConditionsRepository: failed to parse response: ")));
                callback.invoke(null);
            }
            // Unit is returned so this method matches the Kotlin Function2 handler type.
            return Unit.INSTANCE;
        }
        SdkLogger.error("WMConditionsRepository: getEvaluatedConditions failed");
        callback.invoke(null);
        return Unit.INSTANCE;
    }
}
