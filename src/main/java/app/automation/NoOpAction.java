/*
 * Step action that does nothing and at once reports a null result, with no delay and priority 1.
 */
package app.automation;

import app.flow.BaseUiElement;
import app.scheduler.TaskHandle;

public final class NoOpAction implements StepAction {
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
        result.reportResult(null);
    }
}
