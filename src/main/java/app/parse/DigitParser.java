package app.parse;

/**
 * Static helper for parsing decimal digit runs; being abstract it cannot be instantiated directly.
 */
public abstract class DigitParser {

    /**
     * Parses a run of decimal digits in [startPos, endExclusive). Returns null when there is no digit
     * at startPos or the value would exceed Integer.MAX_VALUE.
     */
    public static ParsedNumber parseDigits(int startPos, int endExclusive, String str) {
        str.getClass();
        if (startPos >= endExclusive) {
            return null;
        }

        long value = 0;
        int pos = startPos;
        while (pos < endExclusive) {
            char ch = str.charAt(pos);
            // ':' follows '9', so this stops at the first non-digit character.
            if ('0' > ch || ch >= ':') {
                break;
            }
            int digit = ch - '0';

            // value never exceeds Integer.MAX_VALUE, so this fits a long; 214748364 followed by
            // '8' gives 2147483648 and returns null.
            long next = (value * 10) + digit;
            Long candidate = (next > Integer.MAX_VALUE) ? null : next;
            if (candidate == null) {
                return null;
            }
            value = candidate.longValue();
            pos++;
        }

        if (pos == startPos) {
            return null;
        }
        return new ParsedNumber(value, pos);
    }
}
