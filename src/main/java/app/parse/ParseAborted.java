/*
 * Immutable parse result that records where parsing stopped early. Equality and hash depend only
 * on endPos, so two aborted results with the same position compare as equal values.
 */
package app.parse;

/**
 * Parse result that stopped early at the given end position.
 */
public final class ParseAborted extends ParseResult {
    public final int endPos;

    public ParseAborted(int endPos) {
        this.endPos = endPos;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ParseAborted)) return false;
        ParseAborted that = (ParseAborted) other;
        return this.endPos == that.endPos;
    }

    public int hashCode() {
        return Integer.hashCode(endPos);
    }

    public String toString() {
        return "Aborted(endPos=" + endPos + ")";
    }
}
