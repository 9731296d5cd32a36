package app.svg

import android.graphics.Canvas
import app.graphics.Box
import app.graphics.LengthUnit
import app.render.RenderState
import app.svg.dom.SvgContainer
import app.svg.dom.SvgDocument
import app.svg.dom.SvgElement
import app.svg.style.StyleContext

/**
 * Resolves SVG element references ("#id") and viewport geometry.
 *
 * Maintains a cache of previously resolved elements.
 */
class ReferenceResolver {

    var document: SvgDocument? = null
    val styleContext = StyleContext()

    /**
     * Missing ids are cached as null, so a failed lookup is not repeated on later calls.
     */
    val elementCache = HashMap<String, SvgElement?>()

    val emptyMessage: String = "SVG document is empty"

    companion object {
        /**
         * Recursively searches [container] and its descendants for an [SvgElement]
         * whose [SvgElement.id] matches [targetId].
         */
        @JvmStatic
        fun findElementById(container: SvgContainer, targetId: String): SvgElement? {
            // The container itself is checked first, so a matching root is returned before any
            // child.
            if (targetId == (container as SvgElement).id) return container
            for (child in container.children) {
                if (child !is SvgElement) continue
                if (targetId == child.id) return child
                if (child is SvgContainer) {
                    val found = findElementById(child, targetId)
                    if (found != null) return found
                }
            }
            return null
        }
    }

    fun resolveReference(reference: String?): SvgElement? {
        if (reference == null) return null

        // Strip quotes
        val cleaned = when {
            reference.startsWith("\"") && reference.endsWith("\"") ->
                reference.substring(1, reference.length - 1).replace("\\\"", "\"")
            reference.startsWith("'") && reference.endsWith("'") ->
                reference.substring(1, reference.length - 1).replace("\\'", "'")
            else -> reference
        }.replace("\\\n", "").replace("\\A", "\n")

        // A usable reference is "#" followed by at least one character.
        if (cleaned.length <= 1 || !cleaned.startsWith("#")) return null

        val id = cleaned.substring(1)
        if (id.isEmpty()) return null

        // The document must be set before resolving; otherwise this throws.
        val doc = document!!
        // The document's own id is matched before the cache or tree is consulted.
        if (id == doc.id) return doc

        // containsKey is needed because a cached null means the id was already searched for and
        // not found.
        if (elementCache.containsKey(id)) {
            return elementCache[id]
        }

        val element = findElementById(doc, id)
        elementCache[id] = element
        return element
    }

    /**
     * Returns the effective SVG viewbox for use as an offscreen canvas size.
     *
     * If any dimension is zero or relative (percent, em, ex), all values are set to
     * -1 to indicate the size could not be determined.
     */
    fun getViewBox(): Box {
        val doc = document!!
        val width = doc.width
        val height = doc.height
        if (width == null || width.isZero()) return Box(-1f, -1f, -1f, -1f)

        val widthPx: Float
        val heightPx: Float

        when (width.unit) {
            LengthUnit.PERCENT, LengthUnit.EM, LengthUnit.EX -> return Box(-1f, -1f, -1f, -1f) // Relative units not supported
            else -> {}
        }

        widthPx = width.toPx()

        if (height != null) {
            if (height.isZero()) return Box(-1f, -1f, -1f, -1f)
            when (height.unit) {
                LengthUnit.PERCENT, LengthUnit.EM, LengthUnit.EX -> return Box(-1f, -1f, -1f, -1f) // Relative units not supported
                else -> {}
            }
            heightPx = height.toPx()
        } else {
            val viewBox = doc.viewBox
            // The viewBox aspect ratio gives the height: a 200x100 viewBox with width 400px gives
            // height 200px.
            heightPx = if (viewBox != null) {
                (viewBox.height * widthPx) / viewBox.width
            } else {
                // Without a height or viewBox, the canvas is square.
                widthPx
            }
        }

        return Box(0f, 0f, widthPx, heightPx)
    }

    /**
     * Draws the document on canvas. The viewport is the context's document box, or else the
     * canvas clip bounds.
     */
    fun render(canvas: Canvas, context: SvgContext) {
        val doc = document ?: throw IllegalArgumentException(emptyMessage)
        val viewport = context.document ?: canvas.clipBounds.let {
            Box(it.left.toFloat(), it.top.toFloat(), it.width().toFloat(), it.height().toFloat())
        }
        RenderState(canvas, this).renderDocument(doc, viewport)
    }
}
