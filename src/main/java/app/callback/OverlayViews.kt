/*
 * Holds one view shared by every presenter, read whenever an overlay is attached.
 */
package app.callback

import android.view.View

/**
 * The overlay that must stay above a re-attached launcher.
 */
object OverlayViews {
    @JvmField
    var frontView: View? = null
}
