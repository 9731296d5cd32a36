/*
 * Reports every resumed fragment to the inspector as a screen transition.
 */
package app.inspector

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * A resumed fragment may change the screen name ("Activity#Fragment"), so it is reported as a
 * screen transition.
 */
class FragmentResumeListener(private val inspector: AppInspector) :
    FragmentManager.FragmentLifecycleCallbacks() {

    override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
        inspector.sendScreenTransition()
    }
}
