/*
 * Mutable Gson model of spacing before and after, each defaulting to zero.
 */
package app.answers.list

import com.google.gson.annotations.SerializedName

data class WMSpacingObject(
    @SerializedName("after") var after: Int = 0,
    @SerializedName("before") var before: Int = 0
)
