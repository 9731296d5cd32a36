package survey.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.comment.WMSurveyDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SurveyViewModel(
    val stateHolder: StateHolder
) : ViewModel() {

    /**
     * The one survey state; the view reads it as answerFlow and writes page changes to stateFlow.
     */
    val stateFlow = MutableStateFlow(SurveyState())
    val state: MutableStateFlow<SurveyState> get() = stateFlow
    val answerFlow: StateFlow<SurveyState> get() = stateFlow

    init {
        viewModelScope.launch {
            // Each emission replaces the whole state, resetting selections and page index; a null
            // model (no config or survey) gives an empty placeholder survey.
            flow<LoadedSurvey?> { SurveyItemCollector(stateHolder).collect(this) }
                .catch { emit(null) }
                .collect { model ->
                    stateFlow.value = SurveyState(
                        survey = model?.ui ?: SurveyUiModel(
                            id = 0L,
                            title = null,
                            theme = SurveyThemeUiModel(headerColor = null, logoUrl = null),
                            pages = emptyList()
                        ),
                        surveyDto = model?.dto ?: WMSurveyDto()
                    )
                }
        }
    }
    fun putAnswer(questionId: Long, answer: Answer) {
        // update retries if state changes concurrently; copying the map leaves the previous
        // state's map untouched.
        stateFlow.update { current ->
            current.copy(answers = current.answers.toMutableMap().apply { put(questionId, answer) })
        }
    }

}
