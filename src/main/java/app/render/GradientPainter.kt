/*
 * Turns SVG paint-server references in fill and stroke into Android Paint settings.
 * applyFillAndStroke hands each referenced paint to applyPaintServer, which looks up the target
 * element. For linear and radial gradients it first merges inherited attributes along the href
 * chain with resolveGradientHref, then builds colors and offsets with createGradientStops. It then
 * sets a LinearGradient or RadialGradient shader on the current fill or stroke Paint. Solid-color
 * elements instead copy their color and opacity into the current style. Everything mutates the
 * RenderState's current state, and gradient styling runs between save and restore so the element's
 * own state is left as it was.
 */
package app.render

import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.RadialGradient
import app.graphics.Box
import app.graphics.Color2
import app.graphics.LabeledElement
import app.graphics.Length
import app.graphics.LengthUnit
import app.graphics.SpreadMethod
import app.logging.DebugLogger
import app.svg.dom.SvgElement
import app.svg.dom.GradientElement
import app.svg.dom.LinearGradientElement
import app.svg.dom.RadialGradientElement
import app.svg.dom.SvgStopElement
import app.svg.dom.SolidColorElement

/**
 * Stateless; every method works only on the RenderState and elements passed in.
 */
object GradientPainter {
    /**
     * Fills in only the attributes the gradient leaves null, and its stops only when it has none,
     * from each referenced gradient in turn, so the nearest definition wins. For example, if A
     * links to B, which links to C, and A sets x1, B sets x1 and x2, and C sets y1, then A keeps
     * its own x1, takes x2 from B and takes y1 from C. The gradient is changed in place, so later
     * reads see the merged values.
     */
    fun resolveGradientHref(
        renderState: RenderState,
        gradient: GradientElement,
        href: String,
        visited: MutableSet<GradientElement> = HashSet(),
    ) {
        // The lookup uses the gradient's own resolver, not the render state's resolver.
        val resolved = gradient.resolver.resolveReference(href)
        if (resolved == null) {
            DebugLogger.debug("Gradient reference '$href' not found")
            return
        }
        if (resolved !is GradientElement) {
            DebugLogger.debug("Gradient href attributes must point to other gradient elements")
            return
        }
        // visited.add returns false for a gradient already seen in this chain. That check,
        // together with the identity check, ends loops such as A to B to A. The starting gradient
        // is never added to visited, which is why it is compared separately.
        if (resolved === gradient || !visited.add(resolved)) {
            DebugLogger.debug("Circular reference in gradient href attribute '$href'")
            return
        }
        if (gradient.userSpaceOnUse == null) {
            gradient.userSpaceOnUse = resolved.userSpaceOnUse
        }
        if (gradient.gradientTransform == null) {
            gradient.gradientTransform = resolved.gradientTransform
        }
        if (gradient.spreadMethod == null) {
            gradient.spreadMethod = resolved.spreadMethod
        }
        // Stops are taken as a whole: a gradient with at least one stop of its own keeps only
        // those and never mixes in the referenced ones.
        if (gradient.stops.isEmpty()) {
            gradient.stops.addAll(resolved.stops)
        }
        // Coordinates are copied only between gradients of the same kind. A linear gradient that
        // references a radial one inherits units, transform, spread and stops, but not geometry.
        if (gradient is LinearGradientElement && resolved is LinearGradientElement) {
            if (gradient.x1 == null) {
                gradient.x1 = resolved.x1
            }
            if (gradient.y1 == null) {
                gradient.y1 = resolved.y1
            }
            if (gradient.x2 == null) {
                gradient.x2 = resolved.x2
            }
            if (gradient.y2 == null) {
                gradient.y2 = resolved.y2
            }
        } else if (gradient is RadialGradientElement && resolved is RadialGradientElement) {
            if (gradient.cx == null) {
                gradient.cx = resolved.cx
            }
            if (gradient.cy == null) {
                gradient.cy = resolved.cy
            }
            if (gradient.radius == null) {
                gradient.radius = resolved.radius
            }
            if (gradient.focusX == null) {
                gradient.focusX = resolved.focusX
            }
            if (gradient.focusY == null) {
                gradient.focusY = resolved.focusY
            }
        }
        // The recursion keeps the original gradient as its target and the gradients already
        // visited, so a chain that leads back to any of them ends at the check above.
        if (resolved.href != null) {
            resolveGradientHref(renderState, gradient, resolved.href!!, visited)
        }
    }

    /**
     * Returns null when the gradient has no stops, and callers treat null as no paint. The two
     * arrays are index-aligned, with one color and one position per stop, in list order.
     */
    fun createGradientStops(
        renderState: RenderState,
        gradient: GradientElement,
    ): GradientStops? {
        val stopCount = gradient.stops.size
        if (stopCount == 0) {
            return null
        }
        val colors = IntArray(stopCount)
        val positions = FloatArray(stopCount)
        var previous = -1f
        var index = 0
        for (node in gradient.stops) {
            // Every entry in stops must be an SvgStopElement; the cast throws ClassCastException
            // otherwise.
            val stop = node as SvgStopElement
            // A stop without an offset counts as 0.
            val rawOffset = stop.offset ?: 0f
            // Offsets are forced to be non-decreasing: each one below its predecessor is raised to
            // that predecessor. For example, 0, 0.6, 0.4, 1 becomes 0, 0.6, 0.6, 1. The first stop
            // keeps its raw value.
            val position = if (index == 0 || rawOffset >= previous) rawOffset else previous
            previous = position
            positions[index] = position
            // The stop's style is applied inside save and restore, so its stop color and opacity
            // do not leak into the element's state.
            renderState.save()
            renderState.applyNodeStyle(renderState.currentState(), stop)
            val stopColor = renderState.currentState().style.stopColor
            // Stop paints that are not a Color2 fall back to black. The stop's alpha is scaled by
            // stop opacity, which must already be set.
            val baseColor = if (stopColor is Color2) stopColor else Color2.BLACK
            colors[index] = PaintApplier.scaleAlpha(baseColor.argb, renderState.currentState().style.stopOpacity!!)
            renderState.restore()
            index++
        }
        return GradientStops(colors, positions)
    }

    /**
     * Fill is handled before stroke. Each is handled only when the current style's paint is a
     * LabeledElement reference, and plain colors are left untouched here. Both use the element's
     * bounds as the box for bounding-box units.
     */
    fun applyFillAndStroke(
        renderState: RenderState,
        element: SvgElement,
    ) {
        val fillPaint = renderState.currentState().style.fill
        if (fillPaint is LabeledElement) {
            applyPaintServer(
                renderState = renderState,
                fill = true,
                box = element.bounds,
                ref = fillPaint,
            )
        }
        val strokePaint = renderState.currentState().style.stroke
        if (strokePaint is LabeledElement) {
            applyPaintServer(
                renderState = renderState,
                fill = false,
                box = element.bounds,
                ref = strokePaint,
            )
        }
    }

    /**
     * Applies the paint server named by ref to the current fill or stroke Paint, as chosen by
     * fill. Linear and radial gradients become shaders, and solid-color elements update the style.
     * Any other resolved element type is ignored. box is dereferenced for gradients in
     * bounding-box units, so it must be non-null for them.
     */
    fun applyPaintServer(
        renderState: RenderState,
        fill: Boolean,
        box: Box?,
        ref: LabeledElement,
    ) {
        // This lookup uses the render state's resolver, unlike the href chain, which uses each
        // gradient's resolver.
        val resolved = renderState.referenceResolver().resolveReference(ref.text)
        if (resolved == null) {
            DebugLogger.debug("${if (fill) "Fill" else "Stroke"} reference '${ref.text}' not found")
            // When the reference cannot be found, the fallback paint carried with it is applied.
            // Without a fallback, the fill or stroke is switched off entirely.
            val fallbackElement = ref.element
            if (fallbackElement != null) {
                PaintApplier.applyPaintColor(renderState, renderState.currentState(), fill, fallbackElement)
            } else if (fill) {
                renderState.currentState().hasFill = false
            } else {
                renderState.currentState().hasStroke = false
            }
            return
        }
        if (resolved is LinearGradientElement) {
            if (resolved.href != null) {
                // Resolving href fills in the null attributes of resolved, so it must run before
                // the coordinates below are read.
                resolveGradientHref(renderState, resolved, resolved.href!!)
            }
            // Null gradientUnits counts as bounding-box units.
            val userSpaceOnUse: Boolean = resolved.userSpaceOnUse == true
            val defaultX1: Float = 0f
            val defaultY1: Float = 0f
            val defaultX2: Float = 1f
            val defaultY2: Float = 0f
            val x1: Float
            val y1: Float
            val x2: Float
            val y2: Float
            // In user space, lengths resolve to pixels. A missing y1 or y2 becomes 0, and a
            // missing x2 becomes the width of the state's bounding box, or of its viewport box
            // when there is no bounding box, so the default line runs horizontally.
            if (userSpaceOnUse) {
                val objectBounds = if (renderState.currentState().boundingBox != null) {
                    renderState.currentState().boundingBox!!
                } else {
                    renderState.currentState().viewportBox
                }
                x1 = if (resolved.x1 != null) resolved.x1!!.toPixels(renderState) else defaultX1
                y1 = if (resolved.y1 != null) resolved.y1!!.resolveHeight(renderState) else defaultY1
                x2 = if (resolved.x2 != null) resolved.x2!!.toPixels(renderState) else objectBounds!!.width
                y2 = if (resolved.y2 != null) resolved.y2!!.resolveHeight(renderState) else defaultY1
            } else {
                // Values are resolved against a reference of 1, so they stay in unit-box terms
                // that the matrix below scales. The defaults give a left-to-right line from (0,0)
                // to (1,0).
                x1 = if (resolved.x1 != null) resolved.x1!!.resolveAgainst(renderState, 1f) else defaultX1
                y1 = if (resolved.y1 != null) resolved.y1!!.resolveAgainst(renderState, 1f) else defaultY1
                x2 = if (resolved.x2 != null) resolved.x2!!.resolveAgainst(renderState, 1f) else defaultX2
                y2 = if (resolved.y2 != null) resolved.y2!!.resolveAgainst(renderState, 1f) else defaultY2
            }
            // save comes before pushElement so that the gradient's pushed state, used while
            // styling the stops, is discarded by the restore on every path below.
            renderState.save()
            renderState.elementState = renderState.pushElement(resolved)
            val gradientTransform = resolved.gradientTransform
            val finalMatrix = Matrix()
            // The matrix maps the unit square onto the box. With x=10, y=20, width 100 and height
            // 50, the point (1,0) becomes (100,0) after scaling and (110,20) after translating.
            // preConcat applies gradientTransform first, in unit-box coordinates.
            if (!userSpaceOnUse) {
                finalMatrix.preTranslate(box!!.x, box.y)
                finalMatrix.preScale(box.width, box.height)
            }
            if (gradientTransform != null) {
                finalMatrix.preConcat(gradientTransform)
            }
            // Null stop data means there are still no stops after href resolution, so the fill or
            // stroke is disabled.
            val stopData = createGradientStops(renderState, resolved)
            if (stopData == null) {
                renderState.restore()
                if (fill) {
                    renderState.currentState().hasFill = false
                } else {
                    renderState.currentState().hasStroke = false
                }
                return
            }
            val stopCount = stopData.colors.size
            // A zero-length vector or a single stop paints one flat color, the last stop's color.
            // For example, stops red then blue with identical endpoints paint blue.
            if ((x1 == x2 && y1 == y2) || stopCount == 1) {
                renderState.restore()
                val lastIndex = stopCount - 1
                val color = stopData.colors[lastIndex]
                val targetPaint = if (fill) renderState.currentState().fillPaint else renderState.currentState().strokePaint
                targetPaint.color = color
                return
            }
            // restore runs before the target paint is chosen, so the paint belongs to the
            // element's state rather than to the gradient's pushed one.
            renderState.restore()
            val targetPaint = if (fill) renderState.currentState().fillPaint else renderState.currentState().strokePaint
            val shader = LinearGradient(
                x1,
                y1,
                x2,
                y2,
                stopData.colors,
                stopData.positions,
                when (resolved.spreadMethod) {
                    // This maps SVG spreadMethod onto Android tile modes: reflect becomes MIRROR,
                    // repeat becomes REPEAT, and pad or null becomes CLAMP.
                    SpreadMethod.REFLECT -> android.graphics.Shader.TileMode.MIRROR
                    SpreadMethod.REPEAT -> android.graphics.Shader.TileMode.REPEAT
                    else -> android.graphics.Shader.TileMode.CLAMP
                },
            )
            // The local matrix positions the gradient, so the coordinates given to the shader
            // above stay in their own units.
            shader.setLocalMatrix(finalMatrix)
            targetPaint.shader = shader
            // Opacity is scaled by 256 and clamped, so 1.0 gives 256 and then 255, and 0.5 gives
            // 128. The matching fillOpacity or strokeOpacity must be non-null at this point.
            targetPaint.alpha = (256f * (if (fill) renderState.currentState().style.fillOpacity else renderState.currentState().style.strokeOpacity)!!).toInt().coerceIn(0, 255)
            return
        }
        if (resolved is RadialGradientElement) {
            if (resolved.href != null) {
                // As in the linear branch, href merging must happen before cx, cy and radius are
                // read.
                resolveGradientHref(renderState, resolved, resolved.href!!)
            }
            val userSpaceOnUse: Boolean = resolved.userSpaceOnUse == true
            // A missing centre or radius defaults to 50%.
            val defaultPercent: Float = 50f
            val defaultLength: Length = Length(defaultPercent, LengthUnit.PERCENT)
            val geometry: RadialGradientGeometry
            if (userSpaceOnUse) {
                // In user space, a missing cx, cy or radius resolves the 50% default length the
                // same way a given length would be resolved.
                val cx = if (resolved.cx != null) resolved.cx!!.toPixels(renderState) else defaultLength.toPixels(renderState)
                val cy = if (resolved.cy != null) resolved.cy!!.resolveHeight(renderState) else defaultLength.resolveHeight(renderState)
                val radius = if (resolved.radius != null) resolved.radius!!.resolveWidth(renderState) else defaultLength.resolveWidth(renderState)
                geometry = RadialGradientGeometry(cx, cy, radius)
            } else {
                // In bounding-box units, the defaults of 0.5 make a circle inscribed in the unit
                // square. The box matrix stretches it into an ellipse when the width and height
                // differ.
                val cxFraction: Float = if (resolved.cx != null) resolved.cx!!.resolveAgainst(renderState, 1f) else 0.5f
                val cyFraction: Float = if (resolved.cy != null) resolved.cy!!.resolveAgainst(renderState, 1f) else 0.5f
                val radiusFraction: Float = if (resolved.radius != null) resolved.radius!!.resolveAgainst(renderState, 1f) else 0.5f
                geometry = RadialGradientGeometry(cxFraction, cyFraction, radiusFraction)
            }
            // The save, push and restore order matches the linear branch, so stop styling does not
            // leak into the element's state.
            renderState.save()
            renderState.elementState = renderState.pushElement(resolved)
            val gradientTransform = resolved.gradientTransform
            val finalMatrix = Matrix()
            if (!userSpaceOnUse) {
                finalMatrix.preTranslate(box!!.x, box.y)
                finalMatrix.preScale(box.width, box.height)
            }
            if (gradientTransform != null) {
                finalMatrix.preConcat(gradientTransform)
            }
            val stopData = createGradientStops(renderState, resolved)
            if (stopData == null) {
                renderState.restore()
                if (fill) {
                    renderState.currentState().hasFill = false
                } else {
                    renderState.currentState().hasStroke = false
                }
                return
            }
            val stopCount = stopData.colors.size
            // A zero radius or a single stop gives the last stop's flat color instead of a shader.
            if (geometry.radius == 0f || stopCount == 1) {
                renderState.restore()
                val lastIndex = stopCount - 1
                val color = stopData.colors[lastIndex]
                val targetPaint = if (fill) renderState.currentState().fillPaint else renderState.currentState().strokePaint
                targetPaint.color = color
                return
            }
            renderState.restore()
            val targetPaint = if (fill) renderState.currentState().fillPaint else renderState.currentState().strokePaint
            val shader = RadialGradient(
                geometry.cx,
                geometry.cy,
                geometry.radius,
                stopData.colors,
                stopData.positions,
                when (resolved.spreadMethod) {
                    SpreadMethod.REFLECT -> android.graphics.Shader.TileMode.MIRROR
                    SpreadMethod.REPEAT -> android.graphics.Shader.TileMode.REPEAT
                    else -> android.graphics.Shader.TileMode.CLAMP
                },
            )
            shader.setLocalMatrix(finalMatrix)
            targetPaint.shader = shader
            // Alpha uses the same 256 scaling and 0 to 255 clamp as the linear branch.
            targetPaint.alpha = (256f * (if (fill) renderState.currentState().style.fillOpacity else renderState.currentState().style.strokeOpacity)!!).toInt().coerceIn(0, 255)
            return
        }
        // A solid-color element sets style values rather than a shader, and it does so only for
        // the properties its style marks as set.
        if (resolved is SolidColorElement) {
            val style = resolved.style
            // Property bit masks of the element's style
            if (fill) {
                // Copies the referenced element's solidColor and solidOpacity into the current fill
                // only when its style marks them as set.
                if (PaintApplier.hasProperty(style, 2147483648L)) {
                    // hasFill follows whether a solidColor exists, so a null color turns the fill
                    // off.
                    renderState.currentState().style.fill = style.solidColor
                    renderState.currentState().hasFill = style.solidColor != null
                }
                if (PaintApplier.hasProperty(style, 4294967296L)) {
                    renderState.currentState().style.fillOpacity = style.solidOpacity
                }
                if (PaintApplier.hasProperty(style, 6442450944L)) {
                    PaintApplier.applyPaintColor(renderState, renderState.currentState(), fill, renderState.currentState().style.fill)
                }
            } else {
                // The stroke branch mirrors the fill branch using stroke, strokeOpacity and
                // hasStroke.
                if (PaintApplier.hasProperty(style, 2147483648L)) {
                    renderState.currentState().style.stroke = style.solidColor
                    renderState.currentState().hasStroke = style.solidColor != null
                }
                if (PaintApplier.hasProperty(style, 4294967296L)) {
                    renderState.currentState().style.strokeOpacity = style.solidOpacity
                }
                if (PaintApplier.hasProperty(style, 6442450944L)) {
                    // fill is false on this path, so applyPaintColor is called for the stroke with
                    // the updated stroke paint.
                    PaintApplier.applyPaintColor(renderState, renderState.currentState(), fill, renderState.currentState().style.stroke)
                }
            }
        }
    }
}
