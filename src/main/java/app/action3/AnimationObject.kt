/*
 * Pairs an optional entry and exit AnimationInfo, as mapped by Gson, comparing and hashing through
 * both.
 */
package app.action3

import com.google.gson.annotations.SerializedName

class AnimationObject {
    @SerializedName("inInfo")
    var inInfo: AnimationInfo? = null

    @SerializedName("outInfo")
    var outInfo: AnimationInfo? = null


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AnimationObject) return false

        if (inInfo != other.inInfo) return false
        if (outInfo != other.outInfo) return false

        return true
    }

    override fun hashCode(): Int {
        // Kotlin's hashCode on a null receiver yields 0, so an object with neither info hashes to
        // 0.
        return inInfo.hashCode() * 31 + outInfo.hashCode()
    }

    override fun toString(): String {
        return "WMViewAnimationObject(inInfo=$inInfo, outInfo=$outInfo)"
    }

}
