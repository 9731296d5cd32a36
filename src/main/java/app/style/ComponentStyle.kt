/*
 * Groups a component's opacity, background, corner radius, font and border as Gson reads them.
 * Setters are private and nothing in the class assigns them, so values come from deserialization,
 * with opacity starting at 1.
 */
package app.style

import app.adapter.BorderData
import com.google.gson.annotations.SerializedName

class ComponentStyle {
    @SerializedName("opacity")
    var opacity = 1f
        private set

    @SerializedName("background")
    var background: String? = null
        private set

    @SerializedName("cornerRadius")
    var cornerRadius: CornerRadiusStyle? = null
        private set

    @SerializedName("font")
    var font: FontStyle? = null
        private set

    @SerializedName("border")
    var border: BorderData? = null
        private set
}
