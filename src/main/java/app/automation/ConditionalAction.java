/*
 * Evaluates the rule tree of a SplitAction and reports which branch to follow as a matched flag
 * paired with the next step index. References are resolved first, then a ConditionNode built from
 * the rule is evaluated, and reset re-resolves that node.
 */
package app.automation;

import app.action2.SplitAction;
import app.conditions.ConditionNode;
import app.conditions.ConditionNodeFactory;
import app.flow.BaseUiElement;
import app.synotor.conditions.RuleNode;
import app.scheduler.TaskHandle;
import model.BoolIntPair;

public final class ConditionalAction implements StepAction {
    public ConditionNode conditionNode;

    @Override
    public long getDelayMillis() {
        return 0L;
    }

    @Override
    public int getPriority() {
        return 1;
    }

    @Override
    public void execute(BaseUiElement step, TaskHandle result) {
        boolean matched = false;
        Integer nextIndex;
        if (step instanceof SplitAction) {
            SplitAction split = (SplitAction) step;
            nextIndex = (Integer) split.branchTargets.get("yes");
            Integer noIndex = (Integer) split.branchTargets.get("no");
            RuleNode rule = split.branchRoot;
            if (rule != null) {
                ActionTreeResolver.resolveReferences(rule, result);
                // The node is built only when none is cached, so later runs reuse the node built
                // from the first rule seen.
                if (this.conditionNode == null) {
                    this.conditionNode = ConditionNodeFactory.create(rule);
                }
                ConditionNode conditionNode = this.conditionNode;
                if (conditionNode != null && conditionNode.evaluate()) {
                    matched = true;
                }
                if (!matched) {
                    nextIndex = noIndex;
                }
            } else {
                nextIndex = noIndex;
            }
        } else {
            nextIndex = null;
        }
        // Reports (true, yes index) on a match, (false, no index) otherwise, and (false, null) for
        // a step that isn't a SplitAction; either index is null when its key is missing from
        // branchTargets.
        result.reportResult(new BoolIntPair(matched, nextIndex));
    }

    @Override
    public void reset() {
        ConditionNode conditionNode = this.conditionNode;
        if (conditionNode != null) {
            conditionNode.resolve();
        }
    }
}
