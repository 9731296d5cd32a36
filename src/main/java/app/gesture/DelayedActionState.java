/*
 * Bundles an action with an optional condition built from a trigger's root rule, a main-thread
 * Handler and a RetryTask that points back at this state. The pending flag starts false, and
 * RetryTask does nothing until something sets it.
 */
package app.gesture;

import android.os.Handler;
import android.os.Looper;

import app.condition.CustomTriggerCondition;
import app.conditions.ConditionNode;
import app.conditions.ConditionNodeFactory;
import app.synotor.conditions.RuleNode;

import kotlin.jvm.functions.Function0;

public final class DelayedActionState {
    public final Function0 action;
    public final ConditionNode condition;
    public final Handler handler;
    public final RetryTask retryTask;
    public boolean pending;

    public DelayedActionState(CustomTriggerCondition trigger, Function0 action) {
        this.action = action;
        RuleNode rootCondition = trigger.customTriggerRoot;
        // A null root rule gives no condition, which RetryTask treats as already satisfied.
        this.condition = rootCondition != null ? ConditionNodeFactory.create(rootCondition) : null;
        Handler main = new Handler(Looper.getMainLooper());
        this.handler = main;
        this.retryTask = new RetryTask(this);
    }
}
