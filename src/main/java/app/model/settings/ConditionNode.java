/*
 * Pairs an element id and label with a ConditionsTree; the mutable enabled flag starts false.
 */
package app.model.settings;

import app.synotor.conditions.ConditionsTree;

public final class ConditionNode {
    public final int elementId;
    public boolean enabled;
    public final String label;
    public final ConditionsTree condition;

    public ConditionNode(int elementId, String label, ConditionsTree condition) {
        this.elementId = elementId;
        this.label = label;
        this.condition = condition;
    }
}
