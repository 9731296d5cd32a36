/*
 * Takes the value of the first key that funcArgs' key iterator returns, regardless of its name;
 * SequencesKt.first throws NoSuchElementException when funcArgs has no keys.
 */
package app.model;

import app.synotor.conditions.RuleNode;

import kotlin.sequences.SequencesKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class SingleKeyNameParams extends RuleNode {
    public String singleKeyName;

    public SingleKeyNameParams(final JSONObject rawData) throws JSONException {
        super(rawData);
        if (funcArgs != null) {
            singleKeyName = funcArgs.optString(SequencesKt.first(SequencesKt.asSequence(funcArgs.keys())));
        }
    }
}
