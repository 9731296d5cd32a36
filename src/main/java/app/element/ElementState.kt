/*
 * Mutable record of one element's visibility, interaction state, last interaction time and weakly
 * held view, compared by value across all five fields.
 */
package app.element

import java.lang.ref.WeakReference

class ElementState @JvmOverloads constructor(
    @JvmField val id: String,
    @JvmField var wasVisible: Boolean = false,
    @JvmField var wasInteracted: Boolean = false,
    @JvmField var lastInteractionTime: Long = -1,
    @JvmField var taggedView: WeakReference<*>? = null
) {
   override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ElementState) return false

        if (id != other.id) return false
        if (wasVisible != other.wasVisible) return false
        if (wasInteracted != other.wasInteracted) return false
        if (lastInteractionTime != other.lastInteractionTime) return false
        // WeakReference uses identity equality, so two states match here only when they share the
        // same reference object.
        if (taggedView != other.taggedView) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + wasVisible.hashCode()
        result = 31 * result + wasInteracted.hashCode()
        result = 31 * result + lastInteractionTime.hashCode()
        result = 31 * result + (taggedView?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "WMElementState(id=$id, wasVisible=$wasVisible, wasInteracted=$wasInteracted, lastInteractionTime=$lastInteractionTime, taggedView=$taggedView)"
    }
}
