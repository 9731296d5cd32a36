/*
 * OverlayPresenter calls onShown after attaching, and hands the listener to its view factory.
 */
package app.callback

/**
 * Hears when a presenter's overlay is shown and when its view is dismissed.
 */
interface OverlayListener {
    fun onShown()

    fun onDismissed()
}
