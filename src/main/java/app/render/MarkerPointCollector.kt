/*
 * Replays a path and collects one PathPoint per vertex, each holding the direction the path takes
 * through it, for placing markers. Each segment completes the previous vertex by adding its
 * outgoing direction, then leaves a new pending vertex in last with its incoming direction. The
 * pending vertex is added to points when the next subpath starts or when replay ends. For a closed
 * subpath, the end vertex takes in the start's direction and replaces it.
 */
package app.render

import app.graphics.PathBuilder
import app.graphics.PathConsumer

/** The marker positions of a path: each vertex with the direction of the path through it. */
class MarkerPointCollector(path: PathBuilder) : PathConsumer {
    val points = ArrayList<PathPoint>()
    private var last: PathPoint? = null
    private var startX = 0f
    private var startY = 0f
    /**
     * The index in points where the current subpath's first vertex lands; it is -1 before any
     * moveTo.
     */
    private var subpathStart = -1
    private var closed = false

    init {
        path.replay(this)
        // Adds the final pending vertex, then merges the subpath if the last command closed it.
        last?.let { points.add(it) }
        if (closed) joinClose()
    }

    override fun moveTo(x: Float, y: Float) {
        // A close is merged only when the next subpath begins, because the end vertex is still
        // pending until then.
        if (closed) joinClose()
        last?.let { points.add(it) }
        startX = x
        startY = y
        last = PathPoint(x, y, 0f, 0f)
        subpathStart = points.size
    }

    override fun lineTo(x: Float, y: Float) = segment(x, y, x, y, x, y)

    override fun cubicTo(x1: Float, y1: Float, x2: Float, y2: Float, x: Float, y: Float) = segment(x1, y1, x2, y2, x, y)

    override fun quadTo(x1: Float, y1: Float, x: Float, y: Float) = segment(x1, y1, x1, y1, x, y)

    // The chord gives the direction at both ends of an arc.
    override fun arcTo(rx: Float, ry: Float, rotation: Float, largeArc: Boolean, sweep: Boolean, x: Float, y: Float) =
        segment(x, y, last?.x ?: x, last?.y ?: y, x, y)

    override fun close() {
        lineTo(startX, startY)
        closed = true
    }

    /** Leaves the point, heading to (outX, outY), and arrives at (x, y) from (inX, inY). */
    private fun segment(outX: Float, outY: Float, inX: Float, inY: Float, x: Float, y: Float) {
        val from = last ?: PathPoint(startX, startY, 0f, 0f)
        from.addTangent(outX, outY)
        points.add(from)
        last = PathPoint(x, y, x - inX, y - inY)
        // When the incoming control point coincides with the endpoint, as for lines and curves
        // with a degenerate control point, the direction comes from the previous vertex instead.
        if (inX == x && inY == y) last = PathPoint(x, y, x - from.x, y - from.y)
    }

    /** At a closed subpath the start and end points share both directions. */
    private fun joinClose() {
        closed = false
        val end = last ?: return
        // Guards against a subpath whose first vertex was never added to points.
        if (subpathStart in points.indices) {
            end.addTangent(points[subpathStart])
            points[subpathStart] = end
        }
    }
}
