/*
 * Pairs an array of action strings with a weakly held listener, replacing the data-class equality
 * and hashing with hand-written versions that compare and hash both fields.
 */
package app.broadcast

import java.lang.ref.WeakReference

data class Holder(val actions: Array<String>, val listener: WeakReference<*>) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Holder) return false
        if (actions != other.actions) return false
        if (listener != other.listener) return false
        return true
    }

    override fun hashCode(): Int {
        var result = actions.contentHashCode()
        result = 31 * result + listener.hashCode()
        return result
    }
}
