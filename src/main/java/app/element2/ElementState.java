/*
 * Holds the visibility and interaction flags recorded for one tracked element as a mutable value
 * type. Its equality, hash and text form all cover the same four fields.
 */
package app.element2;

import app.element.HashCombiner;

public final class ElementState {
    /**
     * Fields are public and mutable, and equals and hashCode read them, so a state must not change
     * while it is a key in a hashed collection.
     */
    public boolean isVisible;
    public boolean wasVisible;
    public boolean wasInteracted;
    public long lastInteractionTime;

    public ElementState(boolean isVisible, boolean wasVisible) {
        this.isVisible = isVisible;
        this.wasVisible = wasVisible;
        this.wasInteracted = false;
        // A new state starts with no interaction recorded: the flag false and the time -1.
        this.lastInteractionTime = -1;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ElementState)) {
            return false;
        }
        ElementState wMHybridElementState = (ElementState) obj;
        if (this.isVisible != wMHybridElementState.isVisible) {
            return false;
        }
        if (this.wasVisible != wMHybridElementState.wasVisible) {
            return false;
        }
        if (this.wasInteracted != wMHybridElementState.wasInteracted) {
            return false;
        }
        return this.lastInteractionTime == wMHybridElementState.lastInteractionTime;
    }

    public final int hashCode() {
        // Built from the same four fields that equals compares, starting from isVisible's hash
        // times 31.
        return Long.hashCode(this.lastInteractionTime) + HashCombiner.combineHash(HashCombiner.combineHash(Boolean.hashCode(this.isVisible) * 31, 31, this.wasVisible), 31, this.wasInteracted);
    }

    public final String toString() {
        return "WMHybridElementState(isVisible=" + this.isVisible + ", wasVisible=" + this.wasVisible + ", wasInteracted=" + this.wasInteracted + ", lastInteractionTime=" + this.lastInteractionTime + ')';
    }
}
