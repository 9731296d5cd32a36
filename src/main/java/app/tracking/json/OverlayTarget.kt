/*
 * Implementers receive the element's latest descriptor on each layout change, and onDismiss once
 * the element is gone.
 */
package app.tracking.json

import app.elementdesc.ElemDescriptor

/**
 * An overlay anchored to an element inside a host view (WebView, Compose, Flutter): it follows the
 * element's frame and goes away when the element does.
 */
interface OverlayTarget {
    fun updateLayout(elemDescriptor: ElemDescriptor)

    fun onDismiss()
}
