/*
 * Serves steps from a map keyed by integer step index and ignores every reported result.
 */
package app.registry;

import app.automation.StepContext;
import app.flow.BaseUiElement;
import app.scheduler.ValueHolder;

import java.util.HashMap;

public final class MapBackedRegistry implements StepContext {
    public final HashMap map;

    public MapBackedRegistry(HashMap map) {
        this.map = map;
    }

    @Override
    public final BaseUiElement getStep(int i) {
        // The int is boxed to an Integer key; a missing index returns null.
        return (BaseUiElement) map.get(i);
    }

    @Override
    public final void setResult(boolean z) {
    }

    @Override
    public final void reportResult(ValueHolder valueHolder) {
    }
}
