package app.automation;

import app.flow.UiFlowItem;
import app.scheduler.TaskHandle;

/**
 * Handler for one step type; execute reports its outcome through result.
 */
public interface StepAction {
    void execute(UiFlowItem step, TaskHandle result);

    long getDelayMillis();

    int getPriority();

    void reset();
}
