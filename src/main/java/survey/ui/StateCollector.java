/*
 * Receives each loaded survey from a flow and publishes it to the view model's state as a new
 * SurveyUiState built from that survey's answers and page.
 */
package survey.ui;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

public final class StateCollector implements FlowCollector {
    public final SurveyViewModel viewModel;

    public StateCollector(SurveyViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public final Object emit(Object value, Continuation continuation) {
        LoadedSurvey loaded = (LoadedSurvey) value;
        this.viewModel.state.setValue(new SurveyUiState(loaded.answers, loaded.page, 6));
        return Unit.INSTANCE;
    }
}
