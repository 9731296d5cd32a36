/*
 * Adds a Gson-mapped, publicly settable icon style to ElementStyle.
 */
package app.style

import com.google.gson.annotations.SerializedName

class IconContainer : ElementStyle() {
    @SerializedName("icon")
    var icon: IconStyle? = null
}
