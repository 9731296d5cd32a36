/*
 * Wraps one packed ARGB integer; toString prints eight hex digits, e.g. BLACK gives #ff000000.
 */
package app.graphics

class Color2(@JvmField val argb: Int) : Element() {

    override fun toString(): String {
        return "#%08x".format(argb)
    }

    companion object {

        @JvmField
        val TRANSPARENT = Color2(0)
        @JvmField
        val BLACK = Color2(0xFF000000.toInt())

    }

}
