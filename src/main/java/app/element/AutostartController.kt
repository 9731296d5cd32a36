/*
 * Holds a marker object that equals only itself and signals an ambiguous id match.
 */
package app.element

/**
 * Id search: zero or several views share the id, so the type search decides.
 */
object AutostartController {
    @JvmField
    val ambiguous = Any()
}
