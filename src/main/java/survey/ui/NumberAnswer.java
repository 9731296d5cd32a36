/*
 * Immutable numeric answer, checked for rating and mark questions. Equality and hash code depend
 * only on the long value, so two NumberAnswer(3) instances are equal.
 */
package survey.ui;

public final class NumberAnswer extends Answer {
    public final long value;

    public NumberAnswer(long value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else {
            return !(other instanceof NumberAnswer) ? false : this.value == ((NumberAnswer)other).value;
        }
    }

    @Override
    public int hashCode() {
        return Long.hashCode(this.value);
    }

    @Override
    public String toString() {
        return "NumberAnswer(value=" + this.value + ")";
    }
}
