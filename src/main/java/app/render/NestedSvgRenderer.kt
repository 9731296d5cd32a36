/*
 * Renders an SvgViewport's content into a box, sizing it either in absolute units or as fractions
 * of the box, with opacity forced to 1 on the pushed state. If a layer is needed, it is finished
 * against the masked element and the box.
 */
package app.render

import app.graphics.Box
import app.svg.dom.SvgElement
import app.svg.dom.SvgViewport

object NestedSvgRenderer {
    fun drawNestedSvg(state: RenderState, mask: SvgViewport, maskedElement: SvgElement, viewport: Box) {
        val width: Float
        val height: Float
        if (mask.absoluteSize == true) {
            width = mask.width?.toPixels(state) ?: viewport.width
            height = mask.height?.resolveHeight(state) ?: viewport.height
        } else {
            // Relative sizes scale the box, defaulting to 1.2; a box 100 wide with no width gives
            // 120.
            width = viewport.width * (mask.width?.resolveAgainst(state, 1f) ?: 1.2f)
            height = viewport.height * (mask.height?.resolveAgainst(state, 1f) ?: 1.2f)
        }
        // A zero size returns before any state is saved.
        if (width == 0f || height == 0f) return

        state.save()
        val newElState = state.pushElement(mask)
        state.elementState = newElState
        state.currentState().style.opacity = 1f
        val layer = state.needsLayer()

        val canvas = state.binder.canvas
        // The saved count is restored in finally, so the content transform is undone even if
        // rendering throws.
        val count = canvas.save()
        try {
            // Unless isRoot is false, no mapping is applied. Otherwise content units map onto the
            // box: with x 10 and width 50, content x 0.5 lands at 35.
            if (mask.isRoot == false) {
                canvas.translate(viewport.x, viewport.y)
                canvas.scale(viewport.width, viewport.height)
            }
            state.renderNode(mask, false)
        } finally {
            canvas.restoreToCount(count)
        }

        if (layer) state.finishLayer(maskedElement, viewport)
        state.restore()
    }
}
