/*
 * Bound to an ElementTracker; each call stores the reported visibility for the named element and
 * remembers whether it was ever shown.
 */
package app.element2

import kotlin.jvm.internal.FunctionReferenceImpl

internal class VisibilityCallbackRef3(tracker: ElementTracker) : FunctionReferenceImpl(2, tracker, ElementTracker::class.java, "elementVisibilityCallback",
    "elementVisibilityCallback(Ljava/lang/String;Z)V", 0), Function2<String, Boolean, Unit> {
    override fun invoke(elementName: String, isVisible: Boolean) {
        elementVisibilityCallback(elementName, isVisible)
    }

    private fun elementVisibilityCallback(elementName: String, isVisible: Boolean) {
        val e = receiver as ElementTracker

        val state = e.states[elementName]
        if (state != null) {
            state.isVisible = isVisible
            // A false report updates isVisible but leaves wasVisible as it was, so the flag stays
            // set.
            if (isVisible) {
                state.wasVisible = true
            }
        }
    }
}
