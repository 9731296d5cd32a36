package survey.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.comment.WMSurveyDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SurveyViewModel(
    private val repository: SurveyConfig
) : ViewModel() {

    private val _state = MutableStateFlow(WMSurveyState())
    val state: StateFlow<WMSurveyState> = _state

    init {
        viewModelScope.launch {
            // Each emission replaces the whole state, resetting selections and page index; a null
            // model gives an empty placeholder survey.
            repository
                .getSurvey()
                .collect { model ->
                    _state.value = WMSurveyState(
                        survey = model?.ui ?: WMSurveyUiModel(
                            surveyId = 0L,
                            name = null,
                            theme = WMSurveyThemeUiModel(headerColor = null, logoUrl = null),
                            pages = ArrayList<Any>()
                        ),
                        surveyDto = model?.dto ?: WMSurveyDto()
                    )
                }
        }
    }
    fun putAnswer(questionId: Long, answer: Answer) {
        // update retries if state changes concurrently; copying the map leaves the previous
        // state's map untouched.
        _state.update { current ->
            current.copy(selections = current.selections.toMutableMap().apply { put(questionId, answer) })
        }
    }

}
