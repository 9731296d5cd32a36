/*
 * Pairs a background style with an action, read by Gson from the capitalized Style and Action keys
 * or given through the second constructor.
 */
package app.style

import app.action3.ActionConfig
import com.google.gson.annotations.SerializedName

class StyleAndAction {
    @SerializedName("Style")
    var style: BackgroundStyle? = null
        private set

    @SerializedName("Action")
    var action: ActionConfig? = null
        private set

    constructor()
    constructor(style: BackgroundStyle?, action: ActionConfig?) {
        this.style = style
        this.action = action
    }
}
