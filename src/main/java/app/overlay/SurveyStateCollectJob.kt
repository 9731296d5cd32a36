/*
 * Passes each state the survey store emits to bindState while collection runs.
 */
package app.overlay

internal class SurveyStateCollectJob(private val owner: SurveyView) { suspend fun run() { owner.surveyStore.state.collect { state -> owner.bindState(state) } } }
