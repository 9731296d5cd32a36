/*
 * Draws SVG marker symbols at the vertices of paths, lines, polylines and polygons. drawMarkers
 * resolves the start, mid and end marker references from the current style and builds a list of
 * PathPoint positions, each with a direction vector. It then passes the first point, every
 * interior point and the last point to drawMarker. drawMarker saves the render state, builds a
 * transform from the point's position, orientation and stroke width, applies viewBox scaling,
 * alignment and clipping, renders the marker content and restores the state.
 */
package app.render

import android.graphics.Matrix
import kotlin.math.atan2
import logging.InternalLogger
import app.svg.AlignMode
import app.svg.AspectRatio
import app.svg.MeetOrSlice
import app.svg.dom.PathElement
import app.svg.dom.SvgLine
import app.svg.dom.SvgMarker
import app.svg.dom.SvgNode
import app.svg.dom.SvgPolygon
import app.svg.dom.SvgPolyline

object MarkerRenderer {
    /**
     * A null reference gives null without a lookup; a reference the resolver cannot find is logged
     * and also gives null.
     */
    fun findMarker(node: SvgNode, ref: String?): SvgMarker? {
        val value = ref ?: return null
        return node.resolver.resolveReference(value) as SvgMarker?
            ?: run {
                InternalLogger.logMessage("WMSvgMarker reference '$ref' not found")
                null
            }
    }

    fun drawMarkers(state: RenderState, node: SvgNode) {
        val elementState = state.currentState()
        val style = elementState.style
        // Returns before any lookup when the style names no marker at all.
        if (style.markerStart == null && style.markerMid == null && style.markerEnd == null) return

        val markerStart = findMarker(node, style.markerStart)
        val markerMid = findMarker(node, style.markerMid)
        val markerEnd = findMarker(node, style.markerEnd)

        val points = when (node) {
            is PathElement -> MarkerPointCollector(node.path).points
            is SvgLine -> {
                // Missing coordinates default to 0; x values resolve with toPixels and y values
                // with resolveHeight.
                val x1 = node.x1?.toPixels(state) ?: 0f
                val y1 = node.y1?.resolveHeight(state) ?: 0f
                val x2 = node.x2?.toPixels(state) ?: 0f
                val y2 = node.y2?.resolveHeight(state) ?: 0f
                ArrayList<PathPoint>(2).apply {
                    // Both endpoints share the direction of the whole line, so (0,0)→(3,4) gives
                    // (3,4) at each end and start and end markers point the same way.
                    add(PathPoint(x1, y1, x2 - x1, y2 - y1))
                    add(PathPoint(x2, y2, x2 - x1, y2 - y1))
                }
            }
            is SvgPolyline -> {
                val pts = node.points
                // pts is a flat x,y list; with fewer than two values the result is null and
                // drawMarkers returns.
                if (pts.size >= 2) {
                    val polyPoints = ArrayList<PathPoint>()
                    // The first vertex starts with a zero direction. Each pass hands the following
                    // vertex to addTangent, stores the current point, then starts the next one
                    // with its incoming segment as direction.
                    var point = PathPoint(pts[0], pts[1], 0f, 0f)
                    var i = 2
                    // nx and ny keep the last vertex after the loop for the polygon closing check.
                    var nx = 0f
                    var ny = 0f
                    while (i < pts.size) {
                        nx = pts[i]
                        ny = pts[i + 1]
                        point.addTangent(nx, ny)
                        polyPoints.add(point)
                        point = PathPoint(nx, ny, nx - point.x, ny - point.y)
                        i += 2
                    }
                    if (node is SvgPolygon) {
                        // Close the shape: the closing point also replaces the first one
                        if (nx != pts[0] || ny != pts[1]) {
                            nx = pts[0]
                            ny = pts[1]
                            point.addTangent(nx, ny)
                            polyPoints.add(point)
                            polyPoints.add(PathPoint(nx, ny, nx - point.x, ny - point.y).apply { addTangent(polyPoints[0]) })
                            // The closing point replaces index 0, so the start marker uses the
                            // closing point's direction.
                            polyPoints[0] = polyPoints.last()
                        }
                    } else {
                        // An open polyline's last vertex keeps only its incoming direction.
                        polyPoints.add(point)
                    }
                    polyPoints
                } else null
            }
            else -> null
        } ?: return

        // A path from which the collector gathers no points draws nothing.
        if (points.isEmpty()) return

        // The style's marker properties are cleared only after the three markers were resolved
        // above and the points are known.
        style.markerStart = null
        style.markerMid = null
        style.markerEnd = null

        if (markerStart != null) {
            drawMarker(state, markerStart, points.first())
        }

        // Mid markers need at least three points; the window p1, p2, p3 slides so p2 visits
        // indices 1 to size−2.
        if (markerMid != null && points.size > 2) {
            var p1 = points[0]
            var p2 = points[1]
            for (i in 1 until points.size - 1) {
                val p3 = points[i + 1]
                if (p2.smooth) {
                    // Turn the tangent of a smooth point to follow the direction of travel
                    val dx = p2.dx
                    val dy = p2.dy
                    // The sign of this dot product tells whether p2's direction agrees with the
                    // incoming segment; if it is 0, the outgoing segment decides. The direction is
                    // flipped when dot < 0, or when dot is 0 with dx ≤ 0 and dy < 0. Example:
                    // incoming segment (1,0), direction (−2,0) gives dot −2, so p2 becomes (2,0).
                    // The point is changed in place.
                    var dot = (p2.x - p1.x) * dx + (p2.y - p1.y) * dy
                    if (dot == 0f) {
                        dot = (p3.x - p2.x) * dx + (p3.y - p2.y) * dy
                    }
                    if (!(dot > 0f) && !(dot == 0f && (dx > 0f || dy >= 0f))) {
                        p2.dx = -dx
                        p2.dy = -dy
                    }
                }
                drawMarker(state, markerMid, p2)
                p1 = p2
                p2 = p3
            }
        }

        if (markerEnd != null) {
            drawMarker(state, markerEnd, points.last())
        }
    }

    fun drawMarker(state: RenderState, marker: SvgMarker, point: PathPoint) {
        state.save()
        // A missing orient means 0 degrees; NaN means the angle of the point's direction, e.g.
        // (0,1) gives 90, and a zero direction gives 0.
        val orient = marker.orient ?: 0f
        val dx = point.dx
        val dy = point.dy
        val orientAngle = if (orient.isNaN()) {
            if (dx != 0f || dy != 0f) Math.toDegrees(atan2(dy.toDouble(), dx.toDouble())).toFloat() else 0f
        } else {
            orient
        }

        // The stroke width is read from the path's state before the marker's state is pushed
        // below.
        val strokeWidth = if (marker.noStrokeScale) {
            1f
        } else {
            state.currentState().style.strokeWidth.toPx()
        }

        // refX, refY and the marker size resolve after the push, in the marker's own state; the
        // size defaults to 3 by 3.
        val newElState = state.pushElement(marker)
        state.elementState = newElState

        val refX = marker.refX?.toPixels(state) ?: 0f
        val refY = marker.refY?.resolveHeight(state) ?: 0f
        val markerWidth = marker.markerWidth?.toPixels(state) ?: 3f
        val markerHeight = marker.markerHeight?.resolveHeight(state) ?: 3f

        // Each pre-call applies before the earlier ones to marker coordinates, so content is first
        // offset by the reference point, then scaled by stroke width, rotated and finally moved to
        // the vertex.
        val matrix = Matrix()
        matrix.preTranslate(point.x, point.y)
        matrix.preRotate(orientAngle)
        matrix.preScale(strokeWidth, strokeWidth)
        val viewport = marker.viewBox
        if (viewport != null) {
            // Example: a 3×3 marker with a 6×12 viewBox gives 0.5 and 0.25; meet takes 0.25 for
            // both, slice takes 0.5, and NONE keeps them apart.
            var scaleX = markerWidth / viewport.width
            var scaleY = markerHeight / viewport.height
            val aspectRatio = marker.aspectRatio ?: AspectRatio.X_MID_Y_MID
            if (aspectRatio != AspectRatio.NONE) {
                if (aspectRatio.meetOrSlice == MeetOrSlice.SLICE) {
                    scaleX = maxOf(scaleX, scaleY)
                    scaleY = scaleX
                } else {
                    scaleX = minOf(scaleX, scaleY)
                    scaleY = scaleX
                }
            }
            // The reference point is in viewBox units, so it is scaled to land exactly on the
            // vertex.
            matrix.preTranslate(-refX * scaleX, -refY * scaleY)
            val binder = state.binder
            binder.canvas.concat(matrix)
            // The same matrix goes onto the canvas and the top of binder.matrixStack so both
            // transforms stay in step.
            binder.matrixStack.peek().postConcat(matrix)

            val width = viewport.width * scaleX
            val height = viewport.height * scaleY
            val alignX = when (aspectRatio.align) {
                // With the 6×12 viewBox at 0.25, width is 1.5, so a mid alignment gives −(3 −
                // 1.5)/2 = −0.75.
                AlignMode.X_MID_Y_MIN, AlignMode.X_MID_Y_MID, AlignMode.X_MID_Y_MAX -> -(markerWidth - width) / 2f
                AlignMode.X_MAX_Y_MIN, AlignMode.X_MAX_Y_MID, AlignMode.X_MAX_Y_MAX -> -(markerWidth - width)
                else -> 0f
            }
            val alignY = when (aspectRatio.align) {
                AlignMode.X_MID_Y_MID, AlignMode.X_MAX_Y_MID, AlignMode.X_MIN_Y_MID -> -(markerHeight - height) / 2f
                AlignMode.X_MID_Y_MAX, AlignMode.X_MAX_Y_MAX, AlignMode.X_MIN_Y_MAX -> -(markerHeight - height)
                else -> 0f
            }
            // Clipping happens only when overflowVisible is not true, so null clips, and it
            // happens before the viewBox scale so the clip box is in marker units.
            if (state.currentState().style.overflowVisible != true) {
                PaintApplier.clipToBounds(state, alignX, alignY, markerWidth, markerHeight)
            }

            val viewportMatrix = Matrix()
            viewportMatrix.preScale(scaleX, scaleY)
            binder.canvas.concat(viewportMatrix)
            binder.matrixStack.peek().postConcat(viewportMatrix)
        } else {
            // Without a viewBox the reference offset is unscaled and the clip box starts at the
            // origin.
            matrix.preTranslate(-refX, -refY)
            val binder = state.binder
            binder.canvas.concat(matrix)
            binder.matrixStack.peek().postConcat(matrix)
            if (state.currentState().style.overflowVisible != true) {
                PaintApplier.clipToBounds(state, 0f, 0f, markerWidth, markerHeight)
            }
        }
        // Checked before rendering; the layer is composited after the content.
        val layer = state.needsLayer()
        state.renderNode(marker, false)
        if (layer) state.finishLayer(marker, marker.bounds)
        // Pairs with the save at the start, undoing the pushed state and transforms.
        state.restore()
    }
}
