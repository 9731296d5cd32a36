/*
 * Runs survey state collection only while the owner is at least STARTED; it is cancelled below
 * that and restarted fresh on return.
 */
package app.overlay

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

internal class LifecycleSurveyLauncher(
   private val lifecycleOwner: LifecycleOwner,
   private val owner: SurveyView,
) { suspend fun run() { lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) { val job = SurveyStateCollectJob(owner); job.run() } } }
