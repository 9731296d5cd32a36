/*
 * Walks an SVG tree depth-first and draws it on an android Canvas, applying each element's style
 * onto a current ElementRenderState. Every child is drawn between save() and restore(). These push
 * a clone of the state, a canvas save and a copy of the top matrix, so the style and transforms
 * one element sets are gone before its sibling is drawn. Shapes become android Paths and text is
 * drawn run by run. Clip paths, opacity and masks use canvas clips and offscreen layers that
 * finishLayer composites, and the element bounds computed while drawing feed clips in bounding-box
 * units and masks.
 */
package app.render

import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import app.graphics.Box
import app.graphics.Color2
import app.graphics.FillRule
import app.graphics.Length
import app.graphics.LengthUnit
import app.graphics.StyleDefaults
import app.graphics.TextAnchor
import app.graphics.VectorEffect
import app.svg.AlignMode
import app.svg.AspectRatio
import app.svg.MeetOrSlice
import app.svg.ReferenceResolver
import app.svg.dom.NotDrawn
import app.svg.dom.PathElement
import app.svg.dom.SvgCircle
import app.svg.dom.SvgClipPath
import app.svg.dom.SvgContainer
import app.svg.dom.SvgDocument
import app.svg.dom.SvgElement
import app.svg.dom.SvgEllipse
import app.svg.dom.SvgGroupBase
import app.svg.dom.SvgLine
import app.svg.dom.SvgNode
import app.svg.dom.SvgPolygon
import app.svg.dom.SvgPolyline
import app.svg.dom.SvgRect
import app.svg.dom.SvgSymbol
import app.svg.dom.SvgText
import app.svg.dom.SvgUse
import app.svg.dom.SvgViewport
import app.svg.dom.TextContent
import app.svg.dom.TextPathNode
import java.util.Stack

/**
 * Draws a parsed SVG document on a canvas. The state of the element being drawn is currentState();
 * save() and restore() push and pop it together with the canvas state.
 */
class RenderState(canvas: Canvas, private val document: ReferenceResolver) {
    @JvmField
    val canvas = CanvasBinder(canvas)

    val binder: CanvasBinder
        get() = canvas

    /**
     * The state the current element applies its style onto; save swaps a clone in here.
     */
    private var state = ElementRenderState()
    private val stateStack = Stack<ElementRenderState>()

    /** Replaces the current state (with one made by pushElement). */
    var elementState: ElementRenderState
        get() = state
        set(value) { state = value }

    fun currentState(): ElementRenderState = state

    fun current(): ElementRenderState = state

    fun referenceResolver(): ReferenceResolver = document

    /**
     * The old state object is pushed and a clone becomes current, so any edits made before restore
     * touch only the copy. Every save must be matched by one restore.
     */
    fun save() {
        canvas.canvas.save()
        stateStack.push(state)
        state = state.clone()
        // The top matrix is copied, so later concat calls change only the new entry.
        canvas.matrixStack.push(Matrix(canvas.matrixStack.peek()))
    }

    fun restore() {
        // This pops the canvas, the state and the matrix in the same way save pushed them. Popping
        // an empty Stack throws.
        canvas.canvas.restore()
        state = stateStack.pop()
        canvas.matrixStack.pop()
    }

    /** The state element inherits from its ancestors, as used to draw referenced content. */
    fun pushElement(element: SvgNode): ElementRenderState {
        // Starts from the defaults and replays every ancestor's style from the root down, so
        // referenced content gets the style of its own place in the tree rather than that of the
        // element referencing it.
        val inherited = ElementRenderState()
        PaintApplier.applyStyle(this, inherited, StyleDefaults.create())
        val ancestors = ArrayList<SvgElement>()
        var parent = element.parent
        while (parent is SvgElement) {
            // Inserting at index 0 puts the root first.
            ancestors.add(0, parent)
            parent = parent.parent
        }
        for (ancestor in ancestors) applyNodeStyle(inherited, ancestor)
        // The boxes come from the element being drawn now, not from the tree, so percentages
        // resolve against the current viewport.
        inherited.viewBox = state.viewBox
        inherited.viewPort = state.viewPort
        return inherited
    }

    /** Resets the properties that do not inherit, then applies the element's own style. */
    fun applyNodeStyle(target: ElementRenderState, element: SvgElement) {
        val style = target.style
        style.display = true
        // overflowVisible is true only for an element without a parent, so nested svg and symbol
        // viewports clip by default.
        style.overflowVisible = element.parent == null
        style.clipPath = null
        style.clipPathRef = null
        style.opacity = 1f
        style.stopColor = Color2.BLACK
        style.stopOpacity = 1f
        style.maskRef = null
        style.solidColor = null
        style.solidOpacity = 1f
        style.viewportFill = null
        style.viewportFillOpacity = 1f
        style.vectorEffect = VectorEffect.NONE
        // The element's own style is applied last, so it overrides both the reset values and
        // anything inherited.
        PaintApplier.applyStyle(this, target, element.style)
    }

    /** Text is measured only while visible. */
    fun shouldMeasure(): Boolean = visible()

    /**
     * A null display or visibility counts as shown; only an explicit false hides the element.
     */
    private fun display() = state.style.display != false

    private fun visible() = state.style.visibility != false

    // ---------------------------------------------------------------- document

    fun renderDocument(root: SvgDocument, viewport: Box) {
        // Starts from a fresh state, so nothing left over from an earlier render carries into this
        // one.
        state = ElementRenderState()
        PaintApplier.applyStyle(this, state, StyleDefaults.create())
        state.viewPort = viewport
        // The save and restore pair leaves the canvas transform and clip as they were before
        // rendering.
        save()
        renderSvg(root, viewportOf(root, viewport))
        restore()
    }

    private fun viewportOf(svg: SvgDocument, outer: Box): Box {
        val full = Length(100f, LengthUnit.PERCENT)
        // x and widths resolve horizontally, y and heights vertically. A missing width or height
        // means 100% of the current viewport.
        val x = svg.x?.toPixels(this) ?: 0f
        val y = svg.y?.resolveHeight(this) ?: 0f
        val w = (svg.width ?: full).toPixels(this)
        val h = (svg.height ?: full).resolveHeight(this)
        // Only an svg without a parent is offset by the outer viewport's origin; a nested one is
        // placed in its parent's user space.
        return Box(if (svg.parent == null) outer.x + x else x, if (svg.parent == null) outer.y + y else y, w, h)
    }

    private fun renderSvg(svg: SvgDocument, viewport: Box) {
        // A zero-sized viewport draws nothing.
        if (viewport.width == 0f || viewport.height == 0f) return
        applyNodeStyle(state, svg)
        if (!display()) return
        state.viewPort = viewport
        // The clip is set before the viewBox transform, so it is in the parent's coordinates.
        if (state.style.overflowVisible != true) clipTo(viewport)
        applyClipPath(svg)
        val viewBox = svg.viewBox
        if (viewBox != null) {
            concat(viewBoxTransform(viewport, viewBox, svg.aspectRatio ?: AspectRatio.X_MID_Y_MID))
            state.viewBox = viewBox
        } else {
            // Without a viewBox, the content's origin moves to the viewport's corner.
            concat(Matrix().apply { setTranslate(viewport.x, viewport.y) })
        }
        // The layer starts after the transform and clip are set and before anything is drawn, so
        // it captures the background and all the children.
        val layer = needsLayer()
        PaintApplier.drawBackground(this)
        renderNode(svg, true)
        if (layer) finishLayer(svg, svg.bounds)
    }

    /** Maps viewBox into viewport as preserveAspectRatio says (missing meetOrSlice means meet). */
    fun viewBoxTransform(viewport: Box, viewBox: Box, ratio: AspectRatio): Matrix {
        val m = Matrix()
        // A null align or an empty viewBox gives the identity matrix.
        if (ratio.align == null || viewBox.width == 0f || viewBox.height == 0f) return m
        val sx = viewport.width / viewBox.width
        val sy = viewport.height / viewBox.height
        var ox = -viewBox.x
        var oy = -viewBox.y
        // Each pre call applies to points before the calls made earlier, so a point is first
        // offset by (ox, oy), then scaled, then moved to the viewport corner.
        m.preTranslate(viewport.x, viewport.y)
        // NONE scales each axis separately, so the aspect ratio is not kept.
        if (ratio.align == AlignMode.NONE) {
            m.preScale(sx, sy)
            m.preTranslate(ox, oy)
            return m
        }
        // Example: a 200×100 viewport with viewBox 0 0 100 100 and X_MID_Y_MID meet gives sx = 2,
        // sy = 1, scale 1 and imageW = 200. ox becomes 50, so the content is centred horizontally.
        val scale = if (ratio.meetOrSlice == MeetOrSlice.SLICE) maxOf(sx, sy) else minOf(sx, sy)
        val imageW = viewport.width / scale
        val imageH = viewport.height / scale
        when (ratio.align) {
            AlignMode.X_MID_Y_MIN, AlignMode.X_MID_Y_MID, AlignMode.X_MID_Y_MAX -> ox -= (viewBox.width - imageW) / 2
            AlignMode.X_MAX_Y_MIN, AlignMode.X_MAX_Y_MID, AlignMode.X_MAX_Y_MAX -> ox -= viewBox.width - imageW
            else -> {}
        }
        when (ratio.align) {
            AlignMode.X_MIN_Y_MID, AlignMode.X_MID_Y_MID, AlignMode.X_MAX_Y_MID -> oy -= (viewBox.height - imageH) / 2
            AlignMode.X_MIN_Y_MAX, AlignMode.X_MID_Y_MAX, AlignMode.X_MAX_Y_MAX -> oy -= viewBox.height - imageH
            else -> {}
        }
        m.preScale(scale, scale)
        m.preTranslate(ox, oy)
        return m
    }

    // ---------------------------------------------------------------- elements

    /** Draws the children of node; with updateBounds, node's bounds become the union of theirs. */
    fun renderNode(node: SvgContainer, updateBounds: Boolean) {
        // All children are drawn before their bounds are read, because drawing is what sets those
        // bounds.
        for (child in node.children) render(child)
        if (updateBounds && node is SvgElement) {
            var union: RectF? = null
            for (child in node.children) {
                val b = (child as? SvgElement)?.bounds ?: continue
                val r = RectF(b.x, b.y, b.x + b.width, b.y + b.height)
                // Each child's box is mapped through the child's own transform into this node's
                // coordinates; mapRect keeps the axis-aligned box of the result.
                child.transform?.mapRect(r)
                if (union == null) union = r else union.union(r)
            }
            // If no child has bounds, node keeps the bounds it had before.
            union?.let { node.bounds = Box(it.left, it.top, it.width(), it.height()) }
        }
    }

    private fun render(node: SvgNode) {
        // Elements that are not drawn and raw text runs are skipped here; renderText draws the
        // runs.
        if (node is NotDrawn || node is TextContent) return
        // Each node is drawn inside its own save and restore, so early returns in the render
        // functions need no cleanup.
        save()
        // Branches are tried in order, so the more specific types must stay above SvgGroupBase and
        // SvgElement.
        when (node) {
            is SvgDocument -> renderSvg(node, viewportOf(node, state.viewPort!!))
            is SvgUse -> renderUse(node)
            is SvgText -> renderText(node)
            is TextPathNode -> {}
            is SvgGroupBase -> renderGroup(node)
            is SvgElement -> renderShape(node)
        }
        restore()
    }

    private fun renderGroup(group: SvgGroupBase) {
        applyNodeStyle(state, group)
        if (!display()) return
        group.transform?.let { concat(it) }
        applyClipPath(group)
        val layer = needsLayer()
        renderNode(group, true)
        if (layer) finishLayer(group, group.bounds)
    }

    private fun renderUse(use: SvgUse) {
        applyNodeStyle(state, use)
        if (!display()) return
        // An href that is missing or does not resolve draws nothing.
        val ref = use.href?.let { document.resolveReference(it) } ?: return
        use.transform?.let { concat(it) }
        val x = use.x?.toPixels(this) ?: 0f
        val y = use.y?.resolveHeight(this) ?: 0f
        // The use's x and y are applied after its transform, so they are measured in the
        // transformed space.
        concat(Matrix().apply { setTranslate(x, y) })
        applyClipPath(use)
        val layer = needsLayer()
        val full = Length(100f, LengthUnit.PERCENT)
        when (ref) {
            is SvgDocument -> {
                // The nested save is popped before finishLayer, which reads the mask from the
                // state needsLayer pushed and must not see the referenced content's clip or
                // viewBox transform.
                save()
                // The use's own size wins, then the svg's own size, then 100%.
                val w = (use.width ?: ref.width ?: full).toPixels(this)
                val h = (use.height ?: ref.height ?: full).resolveHeight(this)
                renderSvg(ref, Box(0f, 0f, w, h))
                restore()
            }
            is SvgSymbol -> {
                save()
                renderSymbol(ref, (use.width ?: full).toPixels(this), (use.height ?: full).resolveHeight(this))
                restore()
            }
            else -> render(ref)
        }
        // The use takes the referenced element's bounds, so a mask on the use is sized to that
        // content.
        use.bounds = ref.bounds
        if (layer) finishLayer(use, use.bounds)
    }

    private fun renderSymbol(symbol: SvgSymbol, width: Float, height: Float) {
        // A zero width or height draws nothing.
        if (width == 0f || height == 0f) return
        applyNodeStyle(state, symbol)
        val viewport = Box(0f, 0f, width, height)
        state.viewPort = viewport
        if (state.style.overflowVisible != true) clipTo(viewport)
        symbol.viewBox?.let {
            concat(viewBoxTransform(viewport, it, symbol.aspectRatio ?: AspectRatio.X_MID_Y_MID))
            state.viewBox = it
        }
        renderNode(symbol, true)
    }

    private fun renderShape(shape: SvgElement) {
        applyNodeStyle(state, shape)
        if (!display() || !visible()) return
        // With neither fill nor stroke, nothing is drawn and the bounds stay unset.
        if (!state.fillEnabled && !state.strokeEnabled) return
        shape.transform?.let { concat(it) }
        val path = shapePath(shape) ?: return
        val rect = RectF()
        // The bounds are taken from the path in the shape's own coordinates, without its
        // transform; renderNode maps them through that transform.
        path.computeBounds(rect, true)
        shape.bounds = Box(rect.left, rect.top, rect.width(), rect.height())
        // The bounds must be set before applyClipPath, which reads them for clips in bounding-box
        // units.
        GradientPainter.applyFillAndStroke(this, shape)
        applyClipPath(shape)
        val layer = needsLayer()
        val c = canvas.canvas
        if (state.fillEnabled) {
            // The fill type comes from the current style and matters only for the fill; stroking
            // ignores it.
            path.fillType = if (state.style.fillRule == FillRule.EVEN_ODD) Path.FillType.EVEN_ODD else Path.FillType.WINDING
            c.drawPath(path, state.fillPaint)
        }
        if (state.strokeEnabled) c.drawPath(path, state.strokePaint)
        if (shape is PathElement || shape is SvgLine || shape is SvgPolyline) MarkerRenderer.drawMarkers(this, shape)
        if (layer) finishLayer(shape, shape.bounds)
    }

    /** The outline of a basic shape or path in its own user space; null when there is none to draw. */
    private fun shapePath(shape: SvgElement): Path? {
        val path = Path()
        when (shape) {
            is PathElement -> {
                // Without path data the element draws nothing.
                if (shape.pathData == null) return null
                return AndroidPathConverter(shape.path).path
            }
            is SvgRect -> {
                // A missing width or height, or one that is not positive, means there is no rect.
                val w = shape.width?.toPixels(this) ?: return null
                val h = shape.height?.resolveHeight(this) ?: return null
                if (w <= 0f || h <= 0f) return null
                val x = shape.x?.toPixels(this) ?: 0f
                val y = shape.y?.resolveHeight(this) ?: 0f
                // A missing radius takes the other one; both are capped at half the side.
                var rx = shape.rx?.toPixels(this) ?: -1f
                var ry = shape.ry?.resolveHeight(this) ?: -1f
                if (rx < 0f) rx = maxOf(ry, 0f)
                if (ry < 0f) ry = rx
                path.addRoundRect(RectF(x, y, x + w, y + h), minOf(rx, w / 2), minOf(ry, h / 2), Path.Direction.CW)
            }
            is SvgCircle -> {
                val r = shape.r?.resolveWidth(this) ?: return null
                if (r <= 0f) return null
                path.addCircle(shape.cx?.toPixels(this) ?: 0f, shape.cy?.resolveHeight(this) ?: 0f, r, Path.Direction.CW)
            }
            is SvgEllipse -> {
                val rx = shape.rx?.toPixels(this) ?: return null
                val ry = shape.ry?.resolveHeight(this) ?: return null
                if (rx <= 0f || ry <= 0f) return null
                val cx = shape.cx?.toPixels(this) ?: 0f
                val cy = shape.cy?.resolveHeight(this) ?: 0f
                path.addOval(RectF(cx - rx, cy - ry, cx + rx, cy + ry), Path.Direction.CW)
            }
            is SvgLine -> {
                path.moveTo(shape.x1?.toPixels(this) ?: 0f, shape.y1?.resolveHeight(this) ?: 0f)
                path.lineTo(shape.x2?.toPixels(this) ?: 0f, shape.y2?.resolveHeight(this) ?: 0f)
            }
            is SvgPolyline -> {
                val p = shape.points
                // points holds x,y pairs one after another; fewer than two values means there is
                // no vertex.
                if (p.size < 2) return null
                path.moveTo(p[0], p[1])
                for (i in 2 until p.size step 2) path.lineTo(p[i], p[i + 1])
                // A polygon is a polyline closed back to its first point.
                if (shape is SvgPolygon) path.close()
            }
            else -> return null
        }
        return path
    }

    private fun renderText(text: SvgText) {
        applyNodeStyle(state, text)
        if (!display()) return
        text.transform?.let { concat(it) }
        val x = text.x?.toPixels(this) ?: 0f
        val y = text.y?.resolveHeight(this) ?: 0f
        // Text takes two passes: the first measures the whole run to find the anchor offset, and
        // the second draws from the shifted start.
        val measure = TextBoundsCollector(this, x, y)
        walkText(text, measure)
        val width = measure.currentX - x
        // Example: x = 100 with a measured width of 40 starts at 80 for MIDDLE and at 60 for END.
        val startX = when (state.style.textAnchor) {
            TextAnchor.MIDDLE -> x - width / 2
            TextAnchor.END -> x - width
            else -> x
        }
        val b = measure.bounds
        // The measured bounds are shifted horizontally by the anchor offset only.
        text.bounds = Box(b.left + startX - x, b.top, b.width(), b.height())
        GradientPainter.applyFillAndStroke(this, text)
        applyClipPath(text)
        val layer = needsLayer()
        walkText(text, object : TextVisitor() {
            var currentX = startX
            override fun visitText(text: String) {
                // Hidden runs still advance currentX, so the visible runs after them stay in
                // place.
                if (visible()) {
                    if (state.fillEnabled) canvas.canvas.drawText(text, currentX, y, state.fillPaint)
                    if (state.strokeEnabled) canvas.canvas.drawText(text, currentX, y, state.strokePaint)
                }
                // The advance uses the fill paint's metrics for both fill and stroke.
                currentX += state.fillPaint.measureText(text)
            }
        })
        if (layer) finishLayer(text, text.bounds)
    }

    /** Feeds the text runs of container, and its nested text elements under their own style, to visitor. */
    private fun walkText(container: SvgContainer, visitor: TextVisitor) {
        for (child in container.children) {
            if (child is TextContent) {
                visitor.visitText(child.text)
            } else if (visitor.visitNode(child) && child is SvgGroupBase) {
                save()
                applyNodeStyle(state, child)
                // A nested element whose display is off hides its runs from both measuring and
                // drawing.
                if (display()) walkText(child, visitor)
                restore()
            }
        }
    }

    // ---------------------------------------------------------------- clipping and layers

    private fun clipTo(box: Box) {
        canvas.canvas.clipRect(box.x, box.y, box.x + box.width, box.y + box.height)
    }

    private fun concat(matrix: Matrix) {
        canvas.canvas.concat(matrix)
        // Every transform goes through here, so the canvas and the top of the matrix stack both
        // receive it.
        canvas.matrixStack.peek().postConcat(matrix)
    }

    /** Clips to the clipPath the element's clip-path names, if it resolves. */
    private fun applyClipPath(element: SvgElement) {
        // With no clip-path, or one that does not resolve to a clipPath element, drawing is not
        // clipped.
        val ref = state.style.clipPathRef ?: return
        val clip = document.resolveReference(ref) as? SvgClipPath ?: return
        val combined = Path()
        save()
        // The clip's children take the style of the clipPath's own place in the tree, not that of
        // the clipped element.
        state = pushElement(clip)
        for (child in clip.children) {
            val part = clipOutline(child) ?: continue
            // Children are unioned, so a point is inside the clip when any child covers it.
            combined.op(part, Path.Op.UNION)
        }
        // restore must come before clipPath, because a clip set inside this save would be undone
        // by the restore.
        restore()
        // The clipPath's own transform is applied before the bounding-box mapping.
        clip.transform?.let { combined.transform(it) }
        if (clip.userSpaceOnUse == false) {
            // objectBoundingBox units need the element's box, which groups do not have yet.
            val b = element.bounds ?: return
            // Unit-square coordinates are scaled to the box. With bounds (10, 20, 50, 40), the
            // point (0.5, 0.5) becomes (35, 40).
            combined.transform(Matrix().apply { preTranslate(b.x, b.y); preScale(b.width, b.height) })
        }
        canvas.canvas.clipPath(combined)
    }

    private fun clipOutline(node: SvgNode): Path? {
        val element = node as? SvgElement ?: return null
        save()
        // Each child's own style decides display, visibility and clip-rule.
        applyNodeStyle(state, element)
        val path = if (element is SvgUse) {
            val ref = element.href?.let { document.resolveReference(it) }
            // A use inside a clip adds the referenced element's outline, offset by the use's x and
            // y.
            ref?.let { clipOutline(it) }?.also {
                it.offset(element.x?.toPixels(this) ?: 0f, element.y?.resolveHeight(this) ?: 0f)
            }
        } else if (display() && visible()) {
            shapePath(element)?.also {
                it.fillType = if (state.style.clipRule == FillRule.EVEN_ODD) Path.FillType.EVEN_ODD else Path.FillType.WINDING
            }
        } else null
        restore()
        // The child's transform maps its outline into the clipPath's coordinates.
        element.transform?.let { path?.transform(it) }
        return path
    }

    /**
     * Starts an offscreen layer when the element has an opacity below 1 or a mask; the layer is
     * composited by finishLayer.
     */
    fun needsLayer(): Boolean {
        // A null opacity counts as fully opaque.
        val opacity = state.style.opacity ?: 1f
        val mask = state.style.maskRef
        if (opacity >= 1f && mask == null) return false
        // The opacity is scaled to an alpha and clamped to 0..255; 0.5 gives 128.
        canvas.canvas.saveLayerAlpha(null, (opacity * 256f).toInt().coerceIn(0, 255))
        // The layer gets its own pushed state and matrix, as in save, so the restore in
        // finishLayer pops them together with the layer.
        stateStack.push(state)
        state = state.clone()
        canvas.matrixStack.push(Matrix(canvas.matrixStack.peek()))
        // A mask that does not resolve to a viewport element is dropped, so finishLayer applies
        // only the opacity.
        if (mask != null && document.resolveReference(mask) !is SvgViewport) state.style.maskRef = null
        return true
    }

    /** Applies the mask, if any, to the layer needsLayer started, and composites it. */
    fun finishLayer(element: SvgElement, bounds: Box?) {
        val maskRef = state.style.maskRef
        if (maskRef != null && bounds != null) {
            val c = canvas.canvas
            // DST_IN keeps the element's layer only where the mask layer has alpha, scaled by that
            // alpha.
            c.saveLayer(null, Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN) })
            // The mask's luminance becomes its alpha.
            val luminance = ColorMatrix(floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0.2127f, 0.7151f, 0.0722f, 0f, 0f))
            // The inner layer draws the mask through the colour filter. The two restores composite
            // it into the DST_IN layer and then onto the element's layer.
            c.saveLayer(null, Paint().apply { colorFilter = ColorMatrixColorFilter(luminance) })
            NestedSvgRenderer.drawNestedSvg(this, document.resolveReference(maskRef) as SvgViewport, element, bounds)
            c.restore()
            c.restore()
        }
        // Pops the layer started by needsLayer, compositing it with its alpha, along with the
        // state pushed there.
        restore()
    }
}
