/*
 * A one-method contract that a view implements to take part in back-key handling.
 */
package app.tracking.json

/** A view that handles the back key; true when it consumed it. */
interface BackPressListener {
    fun handleBackPress(): Boolean
}
