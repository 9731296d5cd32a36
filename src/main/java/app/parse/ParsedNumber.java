package app.parse;

// Parsed value and the position just past its last digit.
public final class ParsedNumber {
    /**
     * DigitParser only fills this with values from 0 to Integer.MAX_VALUE.
     */
    public final long value;
    public final int endPos;

    public ParsedNumber(long value, int endPos) { this.value = value; this.endPos = endPos; }
}
