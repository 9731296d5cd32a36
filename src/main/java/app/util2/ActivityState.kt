package app.util2

import android.app.Activity

/**
 * True while the activity can still be tracked: neither finishing nor destroyed. (The inspector
 * goes on only when this is true.)
 */
fun Activity.isAlive(): Boolean = !isFinishing && !isDestroyed
