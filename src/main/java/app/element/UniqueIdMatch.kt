/*
 * The private constructor leaves instance as the only object, so callers can compare by identity.
 */
package app.element

/**
 * Id search: the id is unique on screen, so the path and class checks decide.
 */
class UniqueIdMatch private constructor() {
    companion object {
        @JvmField
        val instance = UniqueIdMatch()
    }
}
