/*
 * Compares the current session time from the EventDispatcher with a non-negative numeric threshold
 * parsed from the rule, using the comparison named by funcName.
 */
package conditions;

import app.conditions.ConditionNode;
import app.interaction.EventDispatcher;
import app.model.SessionTimeParams;
import app.synotor.conditions.RuleNode;

import com.synotor.common.di.WMKoinComponent;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.text.StringsKt;

import org.koin.core.Koin;
import org.koin.mp.KoinPlatformTools;

public final class SessionTimeCondition extends ConditionNode implements WMKoinComponent {

    public final Lazy sessionService;

    public SessionTimeCondition(RuleNode ruleNode) {
        super(ruleNode);
        this.sessionService = LazyKt.lazy(KoinPlatformTools.INSTANCE.defaultLazyMode(), new SessionTimeInjector(this));
    }

    @Override
    public Koin getKoin() {
        return WMKoinComponent.super.getKoin();
    }

    @Override
    public final boolean evaluate() {
        RuleNode ruleNode = this.condition;
        SessionTimeParams sessionTimeParams = ruleNode instanceof SessionTimeParams ? (SessionTimeParams) ruleNode : null;
        if (sessionTimeParams == null) {
            return false;
        }
        String sessionTimeVar = sessionTimeParams.sessionTimeVar;
        if (sessionTimeVar == null) {
            return false;
        }
        Double parsed = StringsKt.toDoubleOrNull(sessionTimeVar);
        if (parsed == null) {
            return false;
        }
        double threshold = parsed.doubleValue();
        // only finite, non-negative thresholds are accepted
        if (!(Math.abs(threshold) <= Double.MAX_VALUE && threshold >= 0.0d)) {
            return false;
        }
        // Session time is read only after the threshold is known to be valid, so an invalid rule
        // never computes it.
        double sessionTime = ((EventDispatcher) this.sessionService.getValue()).getSessionTime();
        // Equals and NotEquals compare doubles exactly, so "30" equals only a time of exactly
        // 30.0. With a time of 45.5, Bigger "30" is true and Smaller "30" is false. Unknown names
        // give false.
        switch (sessionTimeParams.funcName) {
            case "SessionTimeBigger":
                return sessionTime > threshold;
            case "SessionTimeEquals":
                return sessionTime == threshold;
            case "SessionTimeSmaller":
                return sessionTime < threshold;
            case "SessionTimeNotEquals":
                return sessionTime != threshold;
            default:
                return false;
        }
    }
}
