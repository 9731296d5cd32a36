/*
 * Turns a ConnectToFlowAction into a pair of target flow id and starting point. Any other step, or
 * one without a flow id, reports false.
 */
package app.automation;

import app.action2.ConnectToFlowAction;
import app.flow.BaseUiElement;
import app.scheduler.TaskHandle;
import model.IntPair;

public final class ValueCheckAction implements StepAction {
    @Override
    public long getDelayMillis() {
        return 0L;
    }

    @Override
    public int getPriority() {
        return 1;
    }

    @Override
    public void reset() {
    }

    @Override
    public void execute(BaseUiElement step, TaskHandle result) {
        IntPair pair;
        // Checking flowId for null first keeps intValue from being called on null.
        if (!(step instanceof ConnectToFlowAction) || ((ConnectToFlowAction) step).flowId == null) {
            pair = null;
        } else {
            Integer flowId = ((ConnectToFlowAction) step).flowId;
            pair = new IntPair(flowId.intValue(), ((ConnectToFlowAction) step).startingFrom);
        }
        if (pair != null) {
            result.reportResult(pair);
        } else {
            result.setResult(false);
        }
    }
}
