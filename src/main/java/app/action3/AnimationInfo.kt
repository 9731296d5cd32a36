/*
 * Gson-mapped animation settings with defaults for type, duration, delay and direction; equality
 * and hashing cover all four fields, so two instances with matching settings compare equal.
 */
package app.action3

import app.compose.tracking.IntHashCombiner
import com.google.gson.annotations.SerializedName

class AnimationInfo {
    @SerializedName("type")
    var type: AnimationType = AnimationType.Fade

    @SerializedName("duration")
    var duration: Int = 300

    @SerializedName("delay")
    var delay: Int = 0

    @SerializedName("direction")
    var direction: AnimationDirection = AnimationDirection.WMViewAnimationDirectionLeft


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AnimationInfo) return false

        if (type != other.type) return false
        if (duration != other.duration) return false
        if (delay != other.delay) return false
        if (direction != other.direction) return false

        return true
    }

    override fun hashCode(): Int {
        // Nests the combiner: the type hash times 31 is mixed with duration, that result is mixed
        // with delay, then direction's hash is added; keep this and equals on the same fields.
        return IntHashCombiner.combineIntHash(delay, IntHashCombiner.combineIntHash(duration, type.hashCode() * 31, 31), 31) + direction.hashCode()
    }

    override fun toString(): String {
        return "WMViewAnimationInfoObject(type=$type, duration=$duration, delay=$delay, direction=$direction)"
    }

}
