/*
 * Surface a step reports into: steps by index, a value or a boolean.
 */
package app.automation;

import app.flow.BaseUiElement;
import app.scheduler.ValueHolder;

public interface StepContext {
    BaseUiElement getStep(int i);

    void reportResult(ValueHolder result);

    void setResult(boolean z);
}
