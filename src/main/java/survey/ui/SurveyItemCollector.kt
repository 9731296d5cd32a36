/*
 * Reads the survey from owner.config, maps it with SurveyMapper, and emits one LoadedSurvey
 * holding both. It throws when config or survey is null.
 */
package survey.ui

import kotlinx.coroutines.flow.FlowCollector

class SurveyItemCollector(
    private val owner:StateHolder
) {
    suspend fun collect(collector: FlowCollector<LoadedSurvey>) {
        val survey = owner.config?.survey ?: error("Survey Item is not found: ")
        collector.emit(LoadedSurvey(survey, SurveyMapper.buildSurvey(dto = survey)))
    }
}
