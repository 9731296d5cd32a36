/*
 * Parses action-rule arguments from the inherited funcArgs, keeping the session scope, target
 * deployable id and an action id; all stay null when funcArgs is null.
 */
package app.model;

import app.synotor.conditions.RuleNode;

import app.util2.HtmlUtils;

import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionParams extends RuleNode {
    public String actionId;
    public String sessionScope;
    public String targetDeployableId;

    public ActionParams(final JSONObject rawData) throws JSONException {
        super(rawData);

        if (funcArgs != null) {
            // optString yields an empty string, not null, for a missing key.
            sessionScope = funcArgs.optString("SessionScope");
            targetDeployableId = funcArgs.optString("TargetDeployableId");
            funcArgs.optString("TargetDeployableName");
            funcArgs.optString("ActionName");
            String rawActionId = funcArgs.optString("ActionId");
            // A non-empty "type" from the decoded JSON replaces the raw id; otherwise the raw id is kept.
            actionId = Optional.ofNullable(rawActionId)
                    .filter(str -> str.length() != 0)
                    .map(HtmlUtils::fromHtmlToText)
                    .map(str -> {
                        try {
                            // If the converted text is not a JSON object, the null result empties
                            // the Optional and orElse falls back to the raw id; an empty raw id
                            // stays empty.
                            return new JSONObject(str).optString("type");
                        } catch (Exception ex) {
                            return null;
                        }
                    })
                    .map(value -> value.length() > 0 ? value : null)
                    .orElse(rawActionId);
            funcArgs.optString("ActionContextDeployableId");
        }
    }
}
