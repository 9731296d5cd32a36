/*
 * Holds a vertex and its direction, normalised when constructed. addTangent adds further
 * directions by vector addition, so a point's direction ends up between its incoming and outgoing
 * headings.
 */
package app.render

import kotlin.math.sqrt

/**
 * A marker position on a path with its direction (dx, dy), kept as a unit vector. smooth is set
 * when the incoming and outgoing directions are opposite, so the direction is ambiguous.
 */
class PathPoint(val x: Float, val y: Float, dx: Float, dy: Float) {
    var dx: Float = 0f
    var dy: Float = 0f
    var smooth: Boolean = false

    init {
        val len = sqrt(dx * dx + dy * dy)
        // A zero vector stays (0, 0), so a point with no known direction adds nothing when it is
        // combined with another.
        if (len != 0f) {
            this.dx = dx / len
            this.dy = dy / len
        }
    }

    /** Adds the direction from this point to (toX, toY). */
    fun addTangent(toX: Float, toY: Float) {
        var tx = toX - x
        var ty = toY - y
        val len = sqrt(tx * tx + ty * ty)
        if (len != 0f) {
            tx /= len
            ty /= len
        }
        combine(tx, ty)
    }

    fun addTangent(other: PathPoint) = combine(other.dx, other.dy)

    private fun combine(tx: Float, ty: Float) {
        // Exactly opposite directions would cancel to zero, so the perpendicular (-ty, tx) is used
        // instead. For example, tx = 1, ty = 0 gives (0, 1).
        if (tx == -dx && ty == -dy) {
            smooth = true
            dx = -ty
            dy = tx
        } else {
            dx += tx
            dy += ty
        }
    }
}
