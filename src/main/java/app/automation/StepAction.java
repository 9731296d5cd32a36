/*
 * Contract for step handlers: run a step, then report delay, priority and reset.
 */
package app.automation;

import app.flow.BaseUiElement;
import app.scheduler.TaskHandle;

public interface StepAction {
    void execute(BaseUiElement step, TaskHandle result);

    long getDelayMillis();

    int getPriority();

    void reset();
}
