/*
 * While the owner is at least STARTED, feeds every menu state into a StateCollector for menuView,
 * restarting after each stop.
 */
package app.menu

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

internal suspend fun collectState(owner: LifecycleOwner, menuView: MenuView2) {
    owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
        menuView.viewModel.state.collect(StateCollector(menuView))
    }
}
