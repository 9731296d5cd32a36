/*
 * Converts decimal text within a range of a string to a Float without taking a substring. It
 * leaves in `position` the index where reading stopped, so callers can continue from there. Digits
 * build a Long mantissa and a separate power-of-ten exponent, which the decimal point and an
 * optional e/E part adjust. The mantissa is then scaled through the float power tables. Malformed
 * or out-of-range input gives NaN.
 */
package app.parse

class NumberParser {

    var position: Int = 0

    fun parseFloat(start: Int, end: Int, s: String): Float {
        position = start
        if (start >= end) {
            return Float.NaN
        }

        var cur = start
        var isNegative = false
        when (s[cur]) {
            '+' -> cur++
            '-' -> {
                isNegative = true
                cur++
            }
        }
        // the decimal point offset is counted from the first character after the sign
        val numberStart = cur

        var mantissa = 0L
        var leadingZeros = 0
        var exponent = 0
        var digitCount = 0
        var decimalSeen = 0
        var decimalPos = 0
        var cc: Int

        while (cur < end) {
            cc = s[cur].code
            val action: ParseOutcome = when {
                // Zeros before the first nonzero digit count only as leading zeros. Later zeros
                // are held back in exponent, so "100" ends with mantissa 1 and exponent 2.
                cc == 48 -> {
                    if (digitCount == 0) leadingZeros++ else exponent++
                    ParseStartMarker.instance
                }
                cc in 49..57 -> {
                    cc -= 48
                    // A nonzero digit that follows held-back zeros first multiplies them into the
                    // mantissa and counts them as digits.
                    digitCount += exponent
                    while (exponent > 0) {
                        if (mantissa > 922337203685477580L) {
                            position = cur
                            return Float.NaN
                        }
                        mantissa *= 10L
                        exponent--
                    }
                    var valid = true
                    // A mantissa already past the limit makes this digit invalid, and the action
                    // switch below turns that into NaN.
                    if (mantissa > 922337203685477580L) {
                        valid = false
                    } else {
                        mantissa = mantissa * 10L + cc
                        if (mantissa < 0L) valid = false
                    }
                    if (valid) {
                        digitCount++
                        ParseStartMarker.instance
                    } else {
                        ParseSkipMarker.instance
                    }
                }
                // A second decimal point ends the number rather than failing. "1.2.3" reads as
                // 1.2, with the cursor on the second point.
                cc == 46 -> {
                    if (decimalSeen != 0) {
                        ParseEndMarker.instance
                    } else {
                        decimalPos = cur - numberStart
                        decimalSeen = 1
                        ParseStartMarker.instance
                    }
                }
                else -> ParseEndMarker.instance
            }

            when (action) {
                ParseStartMarker.instance -> {
                    cur++
                }
                ParseEndMarker.instance -> {
                    break
                }
                else -> {
                    position = cur
                    return Float.NaN
                }
            }
        }

        position = cur
        if (decimalSeen != 0 && cur == decimalPos + 1) {
            return Float.NaN
        }
        // A run of only zeros such as "000" counts as one digit and parses as 0. With no digits at
        // all, the result is NaN.
        if (digitCount == 0) {
            if (leadingZeros == 0) {
                return Float.NaN
            }
            digitCount = 1
        }
        // With a point, exponent becomes the digits before the point minus the significant digits.
        // For "0.05", decimalPos 1, leadingZeros 2 and digitCount 1 give -2, so the value is 5 ×
        // 10^-2. Held-back trailing zeros are dropped, so "1.50" gives 15 with exponent -1.
        if (decimalSeen != 0) {
            exponent = (decimalPos - leadingZeros) - digitCount
        }

        // An e or E followed by anything other than a sign or digit is not consumed, so "2em"
        // leaves the cursor on the e. An e at the end, or a sign with no digits after it, gives
        // NaN.
        if (cur < end && (s[cur] == 'E' || s[cur] == 'e')) {
            val startExp = cur
            cur++
            if (cur == end) {
                position = cur
                return Float.NaN
            }

            val parseResult: ParseResult = when {
                s[cur] == '-' -> {
                    var isNegExp = true
                    cur++
                    parseExponent(cur, end, s, isNegExp)
                }
                s[cur] == '+' -> {
                    cur++
                    parseExponent(cur, end, s, false)
                }
                s[cur] in '0'..'9' -> {
                    parseExponent(cur, end, s, false)
                }
                else -> ParseAborted(startExp)
            }

            when (parseResult) {
                is ParseAborted -> {
                    cur = parseResult.endPos
                }
                is ParseInvalid -> {
                    position = parseResult.endPos
                    return Float.NaN
                }
                is ParseSuccess -> {
                    if (parseResult.isNegative) {
                        exponent -= parseResult.value
                    } else {
                        exponent += parseResult.value
                    }
                    cur = parseResult.endPos
                }
            }
        }

        position = cur
        // For "12.5e1", the point gives exponent -1 and e1 adds 1, so the total is 3 digits plus
        // 0. Totals outside -44..39 give NaN.
        val totalExp = digitCount + exponent
        if (totalExp > 39 || totalExp < -44) {
            return Float.NaN
        }

        var res = mantissa.toFloat()
        if (mantissa != 0L) {
            when {
                exponent > 0 -> {
                    res *= POSITIVE_POWERS_OF_TEN[exponent]
                }
                exponent < 0 -> {
                    // Exponents below the table's range are first raised in steps of 1e-20, so
                    // that the final lookup stays inside NEGATIVE_POWERS_OF_TEN.
                    while (exponent < -38) {
                        res *= 1.0E-20f
                        exponent += 20
                    }
                    res *= NEGATIVE_POWERS_OF_TEN[-exponent]
                }
            }
        }
        return if (isNegative) -res else res
    }

    // Reads the exponent digits starting at [from]
    private fun parseExponent(from: Int, end: Int, s: String, negative: Boolean): ParseResult {
        // Gathers consecutive digits from `from`. The result carries the end index for the
        // caller's cursor and the sign it was given. If no digit is found, it returns
        // ParseInvalid.
        var pos = from
        var value = 0
        while (pos < end && s[pos] in '0'..'9') {
            if (value > 922337203685477580L) {
                return ParseInvalid(pos)
            }
            value = value * 10 + (s[pos] - '0')
            pos++
        }
        if (pos == from) {
            return ParseInvalid(pos)
        }
        return ParseSuccess(value, pos, negative)
    }

    companion object {
        /**
         * Entry i holds 10^i, for i from 0 to 38.
         */
        val POSITIVE_POWERS_OF_TEN = floatArrayOf(1e0f, 1e1f, 1e2f, 1e3f, 1e4f, 1e5f, 1e6f, 1e7f, 1e8f, 1e9f, 1e10f, 1e11f, 1e12f, 1e13f, 1e14f, 1e15f, 1e16f, 1e17f, 1e18f, 1e19f, 1e20f, 1e21f, 1e22f, 1e23f, 1e24f, 1e25f, 1e26f, 1e27f, 1e28f, 1e29f, 1e30f, 1e31f, 1e32f, 1e33f, 1e34f, 1e35f, 1e36f, 1e37f, 1e38f)
        val NEGATIVE_POWERS_OF_TEN = floatArrayOf(1f, 1e-1f, 1e-2f, 1e-3f, 1e-4f, 1e-5f, 1e-6f, 1e-7f, 1e-8f, 1e-9f, 1e-10f, 1e-11f, 1e-12f, 1e-13f, 1e-14f, 1e-15f, 1e-16f, 1e-17f, 1e-18f, 1e-19f, 1e-20f, 1e-21f, 1e-22f, 1e-23f, 1e-24f, 1e-25f, 1e-26f, 1e-27f, 1e-28f, 1e-29f, 1e-30f, 1e-31f, 1e-32f, 1e-33f, 1e-34f, 1e-35f, 1e-36f, 1e-37f, 1e-38f)
    }
}
