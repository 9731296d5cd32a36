/*
 * Carries the survey configuration that ViewModelFactory hands to each SurveyViewModel.
 */
package survey.ui;

import app.survey.SurveyConfig;

public final class StateHolder {
    public final SurveyConfig config;

    public StateHolder(SurveyConfig config) {
        super();
        this.config = config;
    }
}
