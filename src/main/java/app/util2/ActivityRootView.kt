/*
 * Extension form that passes the receiver activity to a one-argument getActivityRootView.
 */
package app.util2

import android.app.Activity
import android.view.View

fun Activity.getActivityRootView(): View? = getActivityRootView(this)
