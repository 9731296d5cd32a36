/*
 * Picks one URL from a value that is either a plain string or a JSON object, returning null when
 * nothing non-empty is found.
 */
package synotor.config;

import java.util.Iterator;

import org.json.JSONObject;

public abstract class UrlResolver {

    public static String resolveMainUrl(Object sdkUrls) {
        if (sdkUrls instanceof String) {
            String value = (String) sdkUrls;
            return value.length() > 0 ? value : null;
        }
        if (sdkUrls instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) sdkUrls;
            // optString gives an empty string for a missing key, so a missing or empty "main" both
            // fall through to the fallback.
            String main = jsonObject.optString("main");
            main.getClass();
            String candidate = main.length() > 0 ? main : null;
            if (candidate != null) {
                return candidate;
            }

            // Fall back to the value under the first key only.
            Iterator<String> keys = jsonObject.keys();
            // Only one key is tried, so an empty value there ends the search with null. Values of
            // any other type, including null, also give null.
            if (keys.hasNext()) {
                String value = jsonObject.optString(keys.next());
                value.getClass();
                if (value.length() > 0) {
                    return value;
                }
            }
        }
        return null;
    }
}
