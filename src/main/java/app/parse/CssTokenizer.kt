/*
 * Moves a cursor over trimmed text and reads CSS-style pieces from it: numbers, optional commas,
 * one-character flags, quoted strings, runs of text up to a delimiter, and length units. Each
 * reader starts at `position` and moves it only past what it accepts. Callers can chain reads and
 * stop on null, NaN or false. Number reads go through one shared NumberParser. That parser's stop
 * index is copied back only when the result is not NaN.
 */
package app.parse

import app.graphics.LengthUnit
import java.util.Locale

open class CssTokenizer(s: String) {

    @JvmField
    val input = s.trim()
    val length = input.length
    val numberParser = NumberParser()
    @JvmField
    var position = 0

    fun readCommaFloat(): Float {
        skipOptionalComma()
        val ret = numberParser.parseFloat(position, this.length, input)
        if (!ret.isNaN()) {
            position = numberParser.position
        }
        return ret
    }

    /**
     * Lets calls be chained: after an earlier read gives NaN, this returns NaN without moving, so
     * a whole sequence fails together.
     */
    fun readCommaFloatAfter(prev: Float): Float {
        if (prev.isNaN()) return Float.NaN
        skipOptionalComma()
        return readNumber()
    }

    /**
     * Reads one '0' or '1' as false or true. A null prev, the end of input or any other character
     * gives null, though a comma and whitespace before it may already have been skipped.
     */
    fun readFlag(prev: Any?): Boolean? {
        if (prev == null) return null
        skipOptionalComma()
        if (position == length) return null
        val c = input[position]
        if (c != '0' && c != '1') return null
        position++
        return c == '1'
    }

    /**
     * Moves past the current character and returns the code of the new one, or -1 at the end. At
     * the end it does not move.
     */
    fun advance(): Int {
        if (position == length) return -1
        position++
        return if (position < length) input[position].code else -1
    }

    /**
     * Returns the text from the cursor up to ch or the end, not including ch, and leaves the
     * cursor on ch. Unless fromStart is set, whitespace also ends the run and a leading space
     * gives null. For "abc)d" with ')' it returns "abc".
     */
    fun readUntil(ch: Char, fromStart: Boolean): String? {
        if (atEnd()) return null
        val start = input[position]
        if (!fromStart && isWhitespace(start.code)) return null
        if (start == ch) return null

        val startPos = position
        var c = advance()
        while (c != -1 && c != ch.code && (fromStart || !isWhitespace(c))) {
            c = advance()
        }
        return input.substring(startPos, position)
    }

    fun nextChar(): Int {
        if (position == length) return -1
        return input[position++].code
    }

    fun skipWhitespace() {
        while (position < length && isWhitespace(input[position].code)) {
            position++
        }
    }

    // Skips whitespace, then one comma with the whitespace after it, if present
    fun skipOptionalComma(): Boolean {
        skipWhitespace()
        if (position == length) return false
        if (input[position] != ',') return false
        position++
        skipWhitespace()
        return true
    }

    fun consumeChar(ch: Char): Boolean {
        if (position < length && input[position] == ch) {
            position++
            return true
        }
        return false
    }

    fun consumeString(value: String): Boolean {
        val end = position + value.length
        if (end <= length && input.substring(position, end) == value) {
            position = end
            return true
        }
        return false
    }

    fun atEnd(): Boolean {
        return position == length
    }

    /**
     * Reads the text between matching single or double quotes and leaves the cursor past the
     * closing quote. With no closing quote, the cursor goes back to the opening quote and null is
     * returned.
     */
    fun readQuotedString(): String? {
        if (atEnd()) return null
        val quote = input[position]
        if (quote != '\'' && quote != '"') return null
        val start = position
        var c: Int = advance()
        while (c != -1 && c != quote.code) {
            c = advance()
        }
        if (c == -1) {
            position = start
            return null
        }
        val endPos = position
        position++
        return input.substring(start + 1, endPos)
    }

    fun readNumber(): Float {
        val ret = numberParser.parseFloat(position, this.length, input)
        if (!ret.isNaN()) {
            position = numberParser.position
        }
        return ret
    }

    fun readUnit(): LengthUnit? {
        if (atEnd()) return null
        val c1 = input[position]
        if (c1 == '%') {
            position++
            return LengthUnit.PERCENT
        }
        // Apart from '%', a unit is exactly two characters, looked up lowercased. A failed lookup
        // leaves the cursor where it was.
        if (position > length - 2) return null
        val u = input.substring(position, position + 2)
        val unit = LengthUnit.UNITS_BY_NAME[u.lowercase(Locale.US)]
        if (unit == null) return null
        position += 2
        return unit
    }

    companion object {
        @JvmStatic
        fun isWhitespace(c: Int): Boolean {
            return c == ' '.code || c == '\n'.code || c == '\r'.code || c == '\t'.code
        }
    }
}
