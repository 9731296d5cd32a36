/*
 * Keeps the value under the first key produced by iterating funcArgs' keys, ignoring the key's
 * name; with an empty funcArgs, SequencesKt.first throws NoSuchElementException.
 */
package app.model;

import app.synotor.conditions.RuleNode;

import kotlin.sequences.SequencesKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class SingleKeyParams extends RuleNode {
    public String singleKeyValue;

    public SingleKeyParams(final JSONObject rawData) throws JSONException {
        super(rawData);
        if (funcArgs != null) {
            singleKeyValue = funcArgs.optString(SequencesKt.first(SequencesKt.asSequence(funcArgs.keys())));
        }
    }
}
