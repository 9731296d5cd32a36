/*
 * Reads LanguageName from the inherited funcArgs; an absent key gives an empty string, and a null
 * funcArgs leaves it null.
 */
package app.model;

import app.synotor.conditions.RuleNode;

import org.json.JSONException;
import org.json.JSONObject;

public final class LanguageParams extends RuleNode {
    public String languageName;

    public LanguageParams(final JSONObject rawData) throws JSONException {
        super(rawData);
        if (funcArgs != null) {
            languageName = funcArgs.optString("LanguageName");
        }
    }
}
