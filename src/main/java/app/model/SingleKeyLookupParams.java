/*
 * Stores the value under whichever key the funcArgs key iterator yields first, whatever its name;
 * an empty funcArgs makes SequencesKt.first throw NoSuchElementException.
 */
package app.model;

import app.synotor.conditions.RuleNode;

import kotlin.sequences.SequencesKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class SingleKeyLookupParams extends RuleNode {
    public String singleKeyLookup;

    public SingleKeyLookupParams(final JSONObject rawData) throws JSONException {
        super(rawData);
        if (funcArgs != null) {
            singleKeyLookup = funcArgs.optString(SequencesKt.first(SequencesKt.asSequence(funcArgs.keys())));
        }
    }
}
