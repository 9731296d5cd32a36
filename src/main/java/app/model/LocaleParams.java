/*
 * Reads LocaleInput from the inherited funcArgs, storing null instead of an empty or
 * whitespace-only value, and null when funcArgs is null.
 */
package app.model;

import app.synotor.conditions.RuleNode;

import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocaleParams extends RuleNode {
    public String locale;

    public LocaleParams(final JSONObject rawData) throws JSONException {
        super(rawData);
        if (funcArgs != null) {
            String localeInput = funcArgs.optString("LocaleInput");
            locale = !StringsKt.isBlank(localeInput) ? localeInput : null;
        }
    }
}
