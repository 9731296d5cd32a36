/*
 * Bound to an ElementTracker, this marks the named element's state as interacted and stamps the
 * current time when invoked.
 */
package app.element2

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ClickCallbackRef2(tracker: ElementTracker) : FunctionReferenceImpl(1, tracker, ElementTracker::class.java, "elementClickedCallback", "elementClickedCallback(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(elementName: String) {
        elementClickedCallback(elementName)
    }

    private fun elementClickedCallback(elementName: String) {
        val e = receiver as ElementTracker

        val state = e.states[elementName]
        // Names with no entry in the tracker's states map are silently ignored.
        if (state != null) {
            state.lastInteractionTime = System.currentTimeMillis()
            state.wasInteracted = true
        }
    }
}
