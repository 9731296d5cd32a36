/*
 * Immutable answer to a yes/no question. Equality and hash code depend only on the wrapped value,
 * so any two instances holding false are equal and hash alike.
 */
package survey.ui;

public final class BooleanAnswer extends Answer {
    public final boolean value;

    public BooleanAnswer(boolean value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else {
            return !(other instanceof BooleanAnswer) ? false : this.value == ((BooleanAnswer)other).value;
        }
    }

    @Override
    public int hashCode() {
        return Boolean.hashCode(this.value);
    }

    @Override
    public String toString() {
        return "BooleanAnswer(value=" + this.value + ")";
    }
}
