/*
 * Evaluates the wait condition of a WaitForAction and reports success only when it holds.
 * References in the rule are resolved on each run, the ConditionNode is built once and then
 * reused, and reset re-resolves it.
 */
package app.automation;

import app.action2.WaitForAction;
import app.conditions.ConditionNode;
import app.conditions.ConditionNodeFactory;
import app.flow.BaseUiElement;
import app.synotor.conditions.RuleNode;
import app.scheduler.TaskHandle;

public final class WaitForConditionAction implements StepAction {
    public ConditionNode conditionNode;

    @Override
    public long getDelayMillis() {
        return 500L;
    }

    @Override
    public int getPriority() {
        return 600;
    }

    @Override
    public void execute(BaseUiElement step, TaskHandle result) {
        RuleNode waitCondition = null;
        if (step instanceof WaitForAction) {
            waitCondition = ((WaitForAction) step).waitCondition;
        }
        RuleNode rule = waitCondition;
        if (rule != null) {
            ActionTreeResolver.resolveReferences(rule, result);
            // Built only when none is cached, so later runs reuse the node built from the first
            // rule seen.
            if (this.conditionNode == null) {
                this.conditionNode = ConditionNodeFactory.create(rule);
            }
            ConditionNode conditionNode = this.conditionNode;
            // True when a node exists and evaluates to true; only then is null reported as
            // success, and every other case, including a missing rule, reports false.
            if ((conditionNode == null || !conditionNode.evaluate()) == false) {
                result.reportResult(null);
                return;
            }
            result.setResult(false);
            return;
        }
        result.setResult(false);
    }

    @Override
    public void reset() {
        ConditionNode conditionNode = this.conditionNode;
        if (conditionNode != null) {
            conditionNode.resolve();
        }
    }
}
