package app.menu

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

internal suspend fun collectState(view: LifecycleOwner, viewModel: MenuView2) {
    // Collects only while at least STARTED, cancelling on stop and restarting on return.
    view.repeatOnLifecycle(Lifecycle.State.STARTED) {
        viewModel.viewModel.state.collect(StateCollector(viewModel))
    }
}
