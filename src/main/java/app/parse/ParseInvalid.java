/*
 * Immutable parse result for invalid input and the position where it ended. Equality depends only
 * on endPos, and the instanceof check means it never equals an aborted result with the same
 * position.
 */
package app.parse;

/**
 * Parse result for invalid input, ending at the given position.
 */
public final class ParseInvalid extends ParseResult {
    public final int endPos;

    public ParseInvalid(int endPos) {
        this.endPos = endPos;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ParseInvalid)) return false;
        ParseInvalid that = (ParseInvalid) other;
        return this.endPos == that.endPos;
    }

    public int hashCode() {
        return Integer.hashCode(endPos);
    }

    @Override
    public String toString() {
        return "Invalid(endPos=" + endPos + ")";
    }
}
