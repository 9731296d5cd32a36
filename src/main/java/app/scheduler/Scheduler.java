/*
 * Runs one step at a time. schedule picks a StepAction from the step's type ordinal and submits a
 * task that runs it after that action's delay. A generation counter is bumped on every cancel, so
 * a task that fires after a newer schedule or cancel sees the mismatch and does nothing.
 */
package app.scheduler;

import app.automation.ActionExecutor;
import app.automation.ConditionalAction;
import app.automation.NoOpAction;
import app.automation.StepAction;
import app.automation.TimedStoreAction;
import app.automation.ValueCheckAction;
import app.automation.WaitForConditionAction;
import app.automation.AutoStepTapAction;
import app.flow.ActionType;
import app.flow.BaseUiElement;
import app.logging.SdkLogger;
import app.registry.StepController;
import app.util2.TaskExecutor;

import java.util.concurrent.ThreadPoolExecutor;

import kotlin.Lazy;

public final class Scheduler {
    public final StepController listener;
    /**
     * Tasks capture this value when they are scheduled and compare it again when they run.
     */
    public long generation;
    public long delayMillis;
    public Runnable pendingTask;
    public int attempts;
    public StepAction strategy;

    public Scheduler(StepController listener) {
        this.listener = listener;
    }

    public static final void runIfCurrent(Scheduler scheduler, BaseUiElement step, long capturedGeneration) {
        // A task scheduled at generation 3 returns here without running if a cancel has since
        // raised the counter to 4.
        if (capturedGeneration != scheduler.generation) {
            return;
        }
        try {
            // The strategy is read again at run time, so a cancel that nulled it makes the task do
            // nothing.
            StepAction current = scheduler.strategy;
            if (current != null) {
                current.execute(step, new TaskHandle(scheduler, step, capturedGeneration));
                return;
            }
            return;
        } catch (Exception e) {
            Lazy remoteLogger = SdkLogger.remoteLogger;
            SdkLogger.error(e.toString());
        }
        return;
    }

    public final synchronized void schedule(BaseUiElement step) {
        // Cancelling first disarms any earlier task and resets the previous strategy before the
        // new generation is captured.
        cancel();
        long capturedGeneration = this.generation;
        this.strategy = strategyFor(step);
        // attempts takes the strategy's priority, or 1 when no strategy exists.
        this.attempts = this.strategy != null ? this.strategy.getPriority() : 1;
        StepAction current = this.strategy;
        this.delayMillis = current != null ? current.getDelayMillis() : 0L;
        // This step type has no strategy, so the controller is told to stop and nothing is queued.
        if (this.strategy == null) {
            this.listener.stop();
            return;
        }
        Runnable taskRunnable = () -> runIfCurrent(this, step, capturedGeneration);
        this.pendingTask = taskRunnable;
        TaskExecutor.executeParallelDelay(taskRunnable, this.delayMillis);
    }

    public final synchronized void cancel() {
        // Raising the generation is what disarms tasks already handed to the executor.
        this.generation += 1;
        this.pendingTask = null;
        this.attempts = 0;
        StepAction current = this.strategy;
        if (current != null) {
            current.reset();
        }
        this.strategy = null;
    }

    private static StepAction strategyFor(BaseUiElement step) {
        // Matched by ordinal; ordinal 4 and any other value have no strategy
        ActionType type = step.locatorType;
        switch (type.ordinal()) {
            case 0:
                return new WaitForConditionAction();
            case 1:
                return new ActionExecutor();
            case 2:
                return new TimedStoreAction();
            case 3:
                return new ConditionalAction();
            case 5:
                return new ValueCheckAction();
            case 6:
                return new NoOpAction();
            case 7:
                return new AutoStepTapAction();
            default:
                return null;
        }
    }
}
