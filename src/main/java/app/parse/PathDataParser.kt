/*
 * Walks the path string one segment at a time through a CssTokenizer and turns each segment into
 * an absolute moveTo, lineTo, cubicTo, quadTo, arcTo or close call on the builder. Several loop
 * variables carry over from one segment to the next: the command, the current point, the subpath
 * start, the last control point and the previous command. Because of this, a number with no letter
 * before it repeats the current command. A NaN coordinate or a bad arc flag is reported to SvgLog
 * and ends the parse, and an unknown letter ends it silently.
 */
package app.parse

import app.graphics.PathBuilder

/**
 * Parses SVG path data (the d attribute) into a PathBuilder, with relative and shorthand commands
 * made absolute. Parsing stops at the first bad segment, keeping what came before it.
 */
object PathDataParser {
    @JvmStatic
    fun parse(d: String): PathBuilder {
        val path = PathBuilder()
        val t = CssTokenizer(d)
        // The command stays '?' until a letter is read, so data that starts with a number gives an
        // empty path.
        var cmd = '?'
        var x = 0f; var y = 0f          // current point
        var sx = 0f; var sy = 0f        // subpath start
        var cx = 0f; var cy = 0f        // last control point, for S and T
        // Holds the command of the segment just finished; S and T use it to decide whether to
        // reflect a control point.
        var prev = '?'
        t.skipWhitespace()
        while (!t.atEnd()) {
            val c = t.input[t.position]
            // A letter is consumed as the new command. Any other character is left for the number
            // readers, and the current command repeats.
            if (c.isLetter()) {
                cmd = c
                t.position++
            } else if (cmd == '?' || cmd == 'Z' || cmd == 'z') {
                return path
            } else if (cmd == 'M') {
                cmd = 'L'       // coordinates after a moveto are implicit linetos
            } else if (cmd == 'm') {
                cmd = 'l'
            }
            val rel = cmd.isLowerCase()
            // Relative commands add the current point as it stood before this segment; for a
            // leading m that point is the origin.
            val ox = if (rel) x else 0f
            val oy = if (rel) y else 0f
            when (cmd.uppercaseChar()) {
                'M', 'L' -> {
                    val nx = t.readCommaFloat(); val ny = t.readCommaFloat()
                    if (ny.isNaN()) { SvgLog.reportBadPathCoord(cmd.code); return path }
                    x = nx + ox; y = ny + oy
                    if (cmd.uppercaseChar() == 'M') { path.moveTo(x, y); sx = x; sy = y } else path.lineTo(x, y)
                    cx = x; cy = y
                }
                'H', 'V' -> {
                    val v = t.readCommaFloat()
                    if (v.isNaN()) { SvgLog.reportBadPathCoord(cmd.code); return path }
                    if (cmd.uppercaseChar() == 'H') x = v + ox else y = v + oy
                    path.lineTo(x, y)
                    cx = x; cy = y
                }
                'C', 'S' -> {
                    var x1: Float; var y1: Float
                    if (cmd.uppercaseChar() == 'C') {
                        x1 = t.readCommaFloat() + ox; y1 = t.readCommaFloat() + oy
                    } else {
                        // The first control point reflects the previous curve's second one.
                        val smooth = prev.uppercaseChar() == 'C' || prev.uppercaseChar() == 'S'
                        // Example: a current point of (10,10) and a previous second control point
                        // of (8,6) give (12,14). After any other command, the control point is the
                        // current point itself.
                        x1 = if (smooth) 2 * x - cx else x; y1 = if (smooth) 2 * y - cy else y
                    }
                    val x2 = t.readCommaFloat() + ox; val y2 = t.readCommaFloat() + oy
                    val ex = t.readCommaFloat() + ox; val ey = t.readCommaFloat() + oy
                    // NaN survives the addition of ox or oy, so checking the sums catches every
                    // coordinate that failed to read.
                    if (ey.isNaN() || x1.isNaN() || y1.isNaN() || x2.isNaN() || y2.isNaN() || ex.isNaN()) {
                        SvgLog.reportBadPathCoord(cmd.code); return path
                    }
                    path.cubicTo(x1, y1, x2, y2, ex, ey)
                    cx = x2; cy = y2; x = ex; y = ey
                }
                'Q', 'T' -> {
                    val x1: Float; val y1: Float
                    if (cmd.uppercaseChar() == 'Q') {
                        x1 = t.readCommaFloat() + ox; y1 = t.readCommaFloat() + oy
                    } else {
                        val smooth = prev.uppercaseChar() == 'Q' || prev.uppercaseChar() == 'T'
                        // This is the same reflection as for S, applied to the quadratic's single
                        // control point, which is kept in cx and cy after each Q or T.
                        x1 = if (smooth) 2 * x - cx else x; y1 = if (smooth) 2 * y - cy else y
                    }
                    val ex = t.readCommaFloat() + ox; val ey = t.readCommaFloat() + oy
                    if (ey.isNaN() || x1.isNaN() || y1.isNaN() || ex.isNaN()) { SvgLog.reportBadPathCoord(cmd.code); return path }
                    path.quadTo(x1, y1, ex, ey)
                    cx = x1; cy = y1; x = ex; y = ey
                }
                'A' -> {
                    val rx = t.readCommaFloat(); val ry = t.readCommaFloat(); val rot = t.readCommaFloat()
                    // readFlag yields null for a bad large-arc or sweep flag, and both flags are
                    // checked together with the numbers below.
                    val large = t.readFlag(rot); val sweep = t.readFlag(large)
                    val ex = t.readCommaFloat() + ox; val ey = t.readCommaFloat() + oy
                    if (ey.isNaN() || ex.isNaN() || large == null || sweep == null || rx.isNaN() || ry.isNaN() || rot.isNaN()) {
                        SvgLog.reportBadPathCoord(cmd.code); return path
                    }
                    path.arcTo(rx, ry, rot, large, sweep, ex, ey)
                    x = ex; y = ey; cx = x; cy = y
                }
                'Z' -> {
                    path.close()
                    // Closing moves the current point back to the start of the last moveto, so a
                    // following relative command is measured from there.
                    x = sx; y = sy; cx = x; cy = y
                }
                else -> return path
            }
            prev = cmd
            // Skips one optional comma between segments before the next character is examined.
            t.skipOptionalComma()
        }
        return path
    }
}
