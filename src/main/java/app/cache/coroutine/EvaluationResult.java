/*
 * Immutable pair of flags, shouldPlay and shouldRemove, with value equality: two results are equal
 * exactly when both flags match, and hashCode and toString are built from the same two fields.
 */
package app.cache.coroutine;

import androidx.annotation.NonNull;

/**
 * The result of an evaluation.
 *
 * @param shouldPlay   True if the step should play.
 * @param shouldRemove True if the entry should be removed.
 */
public final class EvaluationResult {
    public final boolean shouldPlay;
    public final boolean shouldRemove;


    public EvaluationResult(boolean shouldPlay, boolean shouldRemove) {
        this.shouldPlay = shouldPlay;
        this.shouldRemove = shouldRemove;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EvaluationResult)) {
            return false;
        }
        EvaluationResult other = (EvaluationResult) obj;
        return this.shouldPlay == other.shouldPlay &&
                this.shouldRemove == other.shouldRemove;
    }

    @Override
    public final int hashCode() {
        // Combines the flags with the usual 31 multiplier; shouldPlay true and shouldRemove false
        // give 31 * 1231 + 1237 = 39398, while the swapped flags give 39578, so order matters.
        int result = Boolean.hashCode(shouldPlay);
        result = 31 * result + Boolean.hashCode(shouldRemove);
        return result;
    }

    @NonNull
    @Override
    public final String toString() {
        return "EvaluationResult(shouldPlay=" + shouldPlay +", shouldRemove=" + shouldRemove + ")";
    }
}
