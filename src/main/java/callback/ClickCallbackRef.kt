/*
 * Adapts a function that takes an element name into a click handler bound to one ElementTracker,
 * marking that element's state as interacted with.
 */
package callback

import app.element2.ElementTracker

class ClickCallbackRef(private val receiver: ElementTracker) : Function1<String, Unit> {
    override fun invoke(elementName: String) {
        elementClickedCallback(elementName)
    }

    private fun elementClickedCallback(elementName: String) {
        val e = receiver

        // Unknown names are ignored; otherwise the wall-clock time of the latest click replaces
        // any earlier one.
        val state = e.states[elementName]
        if (state != null) {
            state.lastInteractionTime = System.currentTimeMillis()
            // This path never clears wasInteracted, so once set it stays true.
            state.wasInteracted = true
        }
    }
}
