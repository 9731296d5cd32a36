/*
 * Replays recorded path commands into an android Path and tracks the current point and the start
 * of the current subpath. Elliptical arcs are converted from endpoint form to centre form and
 * emitted as cubic Béziers, because Path has no endpoint-arc call. The PathBuilder is replayed in
 * the constructor, so path is complete as soon as the object exists. Every command sets
 * lastX/lastY to its endpoint, arcTo reads them as the arc's start, and close resets them to the
 * subpath start.
 */
package app.render

import android.graphics.Path
import app.graphics.PathBuilder
import app.graphics.PathConsumer
import app.parse.PathDataParser
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/** Converts recorded path data to an android Path; elliptical arcs become cubic curves. */
class AndroidPathConverter(data: PathBuilder) : PathConsumer {
    /**
     * The finished path. It is filled entirely during construction and nothing in this class
     * resets it afterwards.
     */
    @JvmField
    val path = Path()
    /**
     * The current point, which arcTo uses as the start of the arc.
     */
    private var lastX = 0f
    private var lastY = 0f
    /**
     * The start of the current subpath, set by moveTo so that close can move the current point
     * back to it.
     */
    private var startX = 0f
    private var startY = 0f

    /** Parses SVG path data (a d attribute) first. */
    constructor(d: String) : this(PathDataParser.parse(d))

    init {
        // This block runs after the property initialisers above it, so path and the tracking
        // fields already exist when replay calls back into this object.
        data.replay(this)
    }

    override fun moveTo(x: Float, y: Float) {
        path.moveTo(x, y); lastX = x; lastY = y; startX = x; startY = y
    }

    override fun lineTo(x: Float, y: Float) {
        path.lineTo(x, y); lastX = x; lastY = y
    }

    override fun cubicTo(x1: Float, y1: Float, x2: Float, y2: Float, x: Float, y: Float) {
        path.cubicTo(x1, y1, x2, y2, x, y); lastX = x; lastY = y
    }

    override fun quadTo(x1: Float, y1: Float, x: Float, y: Float) {
        path.quadTo(x1, y1, x, y); lastX = x; lastY = y
    }

    override fun close() {
        path.close(); lastX = startX; lastY = startY
    }

    /** The endpoint-to-centre conversion of SVG 1.1 appendix F.6, in segments of at most 90 degrees. */
    override fun arcTo(rx: Float, ry: Float, rotation: Float, largeArc: Boolean, sweep: Boolean, x: Float, y: Float) {
        val x0 = lastX
        val y0 = lastY
        // A zero-length arc draws nothing and leaves the current point where it is.
        if (x0 == x && y0 == y) return
        // A zero radius makes the arc a straight line to the endpoint.
        if (rx == 0f || ry == 0f) {
            lineTo(x, y)
            return
        }
        var rX = abs(rx).toDouble()
        var rY = abs(ry).toDouble()
        val angle = Math.toRadians((rotation % 360f).toDouble())
        val cosA = cos(angle)
        val sinA = sin(angle)
        // Half the chord, rotated by the negative rotation into the ellipse's axis frame; (x1, y1)
        // is the start point measured from the chord midpoint.
        val dx2 = (x0 - x) / 2.0
        val dy2 = (y0 - y) / 2.0
        val x1 = cosA * dx2 + sinA * dy2
        val y1 = -sinA * dx2 + cosA * dy2
        // Radii too small for the endpoints are scaled up.
        val radiiCheck = (x1 * x1) / (rX * rX) + (y1 * y1) / (rY * rY)
        // Example: going from (0,0) to (10,0) with rx = ry = 2 gives x1 = -5 and radiiCheck = 25/4
        // = 6.25. Both radii grow by sqrt(6.25) = 2.5 to become 5, which makes the chord a
        // diameter.
        if (radiiCheck > 1) {
            rX *= sqrt(radiiCheck)
            rY *= sqrt(radiiCheck)
        }
        // There are two candidate centres; the sign picks the one that matches the requested
        // large-arc and sweep combination.
        val sign = if (largeArc == sweep) -1 else 1
        var sq = ((rX * rX * rY * rY) - (rX * rX * y1 * y1) - (rY * rY * x1 * x1)) /
            ((rX * rX * y1 * y1) + (rY * rY * x1 * x1))
        // After the radii have just been scaled up, rounding can push sq slightly below zero.
        // Clamping it puts the centre on the chord midpoint.
        if (sq < 0) sq = 0.0
        val coef = sign * sqrt(sq)
        val cx1 = coef * ((rX * y1) / rY)
        val cy1 = coef * -((rY * x1) / rX)
        val cx = (x0 + x) / 2.0 + (cosA * cx1 - sinA * cy1)
        val cy = (y0 + y) / 2.0 + (sinA * cx1 + cosA * cy1)
        // u and v are the unit vectors from the centre to the start and to the end, in the
        // ellipse's normalised frame.
        val ux = (x1 - cx1) / rX
        val uy = (y1 - cy1) / rY
        val vx = (-x1 - cx1) / rX
        val vy = (-y1 - cy1) / rY
        val startAngle = vectorAngle(1.0, 0.0, ux, uy)
        var sweepAngle = vectorAngle(ux, uy, vx, vy)
        // atan2 returns a value between -π and π, so the sweep is forced into the direction the
        // flag asks for. For example, -π/2 with sweep set becomes 3π/2.
        if (!sweep && sweepAngle > 0) sweepAngle -= 2 * PI
        else if (sweep && sweepAngle < 0) sweepAngle += 2 * PI

        // The arc is split into pieces of at most 90 degrees; a 3π/2 sweep gives 3 segments of
        // π/2. coerceAtLeast keeps one segment when the sweep is 0.
        val segments = ceil(abs(sweepAngle) / (PI / 2)).toInt().coerceAtLeast(1)
        val delta = sweepAngle / segments
        // This is the control-point distance for a circular arc of angle delta on the unit circle;
        // for 90 degrees it is about 0.5523.
        val k = 4.0 / 3.0 * tan(delta / 4)
        var a = startAngle
        for (i in 0 until segments) {
            val cosS = cos(a); val sinS = sin(a)
            val cosE = cos(a + delta); val sinE = sin(a + delta)
            // Unit-circle control points, then scaled, rotated and moved to the centre.
            val p = doubleArrayOf(
                cosS - k * sinS, sinS + k * cosS,
                cosE + k * sinE, sinE - k * cosE,
                cosE, sinE,
            )
            val out = FloatArray(6)
            for (j in 0 until 3) {
                val px = p[j * 2] * rX
                val py = p[j * 2 + 1] * rY
                out[j * 2] = (cosA * px - sinA * py + cx).toFloat()
                out[j * 2 + 1] = (sinA * px + cosA * py + cy).toFloat()
            }
            // The last segment ends exactly on the requested endpoint, so rounding in cos and sin
            // leaves no gap before the next command.
            if (i == segments - 1) {
                out[4] = x
                out[5] = y
            }
            path.cubicTo(out[0], out[1], out[2], out[3], out[4], out[5])
            a += delta
        }
        // The curves go to path directly rather than through cubicTo, so the current point is
        // updated once, here.
        lastX = x
        lastY = y
    }

    /**
     * The signed angle from u to v, computed as atan2 of the cross product and the dot product, in
     * the range -π to π.
     */
    private fun vectorAngle(ux: Double, uy: Double, vx: Double, vy: Double): Double =
        Math.atan2(ux * vy - uy * vx, ux * vx + uy * vy)
}
