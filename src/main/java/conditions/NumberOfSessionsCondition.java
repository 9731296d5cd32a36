/*
 * Compares the session count held by the EventDispatcher with an integer threshold from the rule,
 * using the comparison named by funcName.
 */
package conditions;

import app.conditions.ConditionNode;
import app.interaction.EventDispatcher;
import app.model.NumberOfSessionsParams;
import app.synotor.conditions.RuleNode;

import com.synotor.common.di.WMKoinComponent;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.text.StringsKt;

import org.koin.core.Koin;
import org.koin.mp.KoinPlatformTools;

public final class NumberOfSessionsCondition extends ConditionNode implements WMKoinComponent {

    /**
     * Lazily computed EventDispatcher, read only for its sessionCount when evaluate runs.
     */
    public final Lazy sessionService;

    public NumberOfSessionsCondition(RuleNode ruleNode) {
        super(ruleNode);
        this.sessionService = LazyKt.lazy(KoinPlatformTools.INSTANCE.defaultLazyMode(), new NumberOfSessionsInjector(this));
    }

    @Override
    public Koin getKoin() {
        return WMKoinComponent.super.getKoin();
    }

    @Override
    public final boolean evaluate() {
        if (this.condition instanceof NumberOfSessionsParams) {
            int sessionCount = ((EventDispatcher) this.sessionService.getValue()).sessionCount;
            RuleNode ruleNode = this.condition;
            String numberOfSessionsVar = ((NumberOfSessionsParams) ruleNode).numberOfSessionsVar;
            Integer threshold = null;
            if (numberOfSessionsVar != null) {
                // toIntOrNull rejects decimals and blanks, so "3.5" or "" leaves the threshold
                // null.
                threshold = StringsKt.toIntOrNull(numberOfSessionsVar);
            }
            // A null threshold makes every function false, NotEquals included. With sessionCount
            // 4, Bigger "3" is true, Bigger "4" is false, Smaller "5" is true and Equals "4" is
            // true. Unrecognised names give false.
            switch (ruleNode.funcName) {
                case "NumberOfSessionsSmaller":
                    return threshold != null && sessionCount < threshold.intValue();
                case "NumberOfSessionsNotEquals":
                    return threshold != null && sessionCount != threshold.intValue();
                case "NumberOfSessionsBigger":
                    return threshold != null && sessionCount > threshold.intValue();
                case "NumberOfSessionsEquals":
                    return threshold != null && sessionCount == threshold.intValue();
                default:
                    return false;
            }
        }
        // A rule that isn't NumberOfSessionsParams never matches.
        return false;
    }
}
