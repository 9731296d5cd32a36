/*
 * Names the three input-ending events a Text trigger can wait for.
 */
package app.gesture

/**
 * What ended the text input that a Text trigger waits for.
 */
enum class KeyboardEvent {
    FocusLost,
    KeyboardEnterTapped,
    KeyboardClosed
}
