/*
 * Reads which captured element a rule targets and builds its element description from the
 * inherited funcArgs.
 */
package app.model;

import app.synotor.conditions.RuleNode;

import app.elementdesc.ElementDescription;
import app.elementdesc.ElementWrapper;

import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

public final class ElementParams extends RuleNode {
    public String capturedElementId;
    public ElementWrapper elementDescriptor;

    public ElementParams(final JSONObject rawData) throws JSONException {
        super(rawData);
        capturedElementId = funcArgs != null ? funcArgs.optString("CapturedElementId") : null;
        // An empty CapturedElementId falls back to StepElementId; a null funcArgs leaves the id
        // null.
        if (capturedElementId != null && capturedElementId.length() == 0) {
            capturedElementId = funcArgs != null ? funcArgs.optString("StepElementId") : null;
        }
        JSONObject feFlags = Optional.ofNullable(funcArgs)
                .map(jsonObj -> jsonObj.optJSONObject("IdentifySettings"))
                .map(jsonObj -> jsonObj.optJSONObject("fe_flags"))
                .orElse(null);
        // The ElementDescription and fe_flags objects both sit under IdentifySettings; if
        // IdentifySettings or ElementDescription is absent, elementDescriptor stays null, while a
        // missing fe_flags just passes null.
        Optional.ofNullable(funcArgs)
                .map(jsonObj -> jsonObj.optJSONObject("IdentifySettings"))
                .map(jsonObj -> jsonObj.optJSONObject("ElementDescription"))
                .map(jsonObject -> new ElementDescription(jsonObject, feFlags))
                .map(ElementWrapper::new)
                .ifPresent(value -> this.elementDescriptor = value);
    }
}
