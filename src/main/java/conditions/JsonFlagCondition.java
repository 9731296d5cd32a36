/*
 * Evaluates a leaf condition against a flag in the session's data-file JSON, with the session
 * config fetched lazily.
 */
package conditions;

import app.cache.SessionInfo;
import app.conditions.ConditionNode;
import app.model.IdParams;
import app.synotor.conditions.RuleNode;

import com.synotor.common.di.WMKoinComponent;

import kotlin.Lazy;
import kotlin.LazyKt;

import org.json.JSONObject;
import org.koin.core.Koin;
import org.koin.mp.KoinPlatformTools;

/**
 * True only when the session's data-file JSON holds the rule's key with a value read as true.
 */
public final class JsonFlagCondition extends ConditionNode implements WMKoinComponent {

    /**
     * Computed on first getValue() by JsonFlagInjector; evaluate casts it to SessionInfo.
     */
    public final Lazy configLazy;

    public JsonFlagCondition(RuleNode ruleNode) {
        super(ruleNode);
        this.configLazy = LazyKt.lazy(KoinPlatformTools.INSTANCE.defaultLazyMode(), new JsonFlagInjector(this));
    }

    @Override
    public Koin getKoin() {
        return WMKoinComponent.super.getKoin();
    }

    @Override
    public final boolean evaluate() {
        RuleNode ruleNode = this.condition;
        IdParams idParams = ruleNode instanceof IdParams ? (IdParams) ruleNode : null;
        // A missing id parameter, a null or empty key, or no data-file JSON all give false.
        if (idParams == null) {
            return false;
        }
        String key = idParams.argId;
        if (key == null) {
            return false;
        }
        if (key.length() == 0) {
            return false;
        }
        JSONObject extras = ((SessionInfo) this.configLazy.getValue()).dataFileJson;
        if (extras == null) {
            return false;
        }
        // optBoolean accepts a JSON true or the string "true" in any case. A number such as 1, or
        // any other value, reads as false.
        return extras.has(key) && extras.optBoolean(key);
    }
}
