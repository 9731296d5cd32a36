/*
 * Runs its owner's action once the owner's condition holds, re-checking every second on the
 * owner's Handler until then. Nothing happens while pending is false.
 */
package app.gesture;

import app.conditions.ConditionNode;

public final class RetryTask implements Runnable {
    public final DelayedActionState owner;

    public RetryTask(DelayedActionState owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        DelayedActionState state = this.owner;
        if (state.pending) {
            ConditionNode condition = state.condition;
            if (condition != null && !condition.evaluate()) {
                // The condition is still false, so this same task is re-posted to check again in
                // 1000 ms.
                this.owner.handler.postDelayed(this, 1000L);
                return;
            }
            this.owner.action.invoke();
            // Clearing pending and removing queued copies of the task stops further runs before
            // the condition is resolved.
            state.pending = false;
            state.handler.removeCallbacks(state.retryTask);
            if (condition != null) {
                condition.resolve();
            }
        }
    }
}
