/*
 * Immutable successful parse result holding the parsed value, the position after it and a sign
 * flag, compared and hashed as a value over all three fields.
 */
package app.parse;

import app.compose.tracking.IntHashCombiner;

/**
 * Successful parse.
 * Contains the parsed value, end position, and sign of the number.
 */
public final class ParseSuccess extends ParseResult {
    public final int value;
    public final int endPos;
    public final boolean isNegative;

    public ParseSuccess(int value, int endPos, boolean isNegative) {
        this.value = value;
        this.endPos = endPos;
        this.isNegative = isNegative;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ParseSuccess)) return false;
        ParseSuccess that = (ParseSuccess) other;
        if (this.value != that.value) return false;
        if (this.endPos != that.endPos) return false;
        // The sign is compared separately from value, so two results with equal value and endPos
        // but different isNegative are not equal.
        return this.isNegative == that.isNegative;
    }

    @Override
    public int hashCode() {
        // Starts from value's hash times 31 and passes it with endPos and multiplier 31 to
        // IntHashCombiner. The sign's Boolean hash is added last, so every field that equals
        // checks also feeds the hash.
        int result = Integer.hashCode(value);
        result = result * 31;
        int iHash = endPos;
        int iHash1 = result;
        result = IntHashCombiner.combineIntHash(iHash, iHash1, 31);
        return Boolean.hashCode(isNegative) + result;
    }

    @Override
    public String toString() {
        return "Parsed(value=" + value + ", endPos=" + endPos + ", isNegative=" + isNegative + ")";
    }
}
