/*
 * Supplies SurveyViewModel instances to the lifecycle framework, and every instance is built from
 * the same StateHolder.
 */
package survey.ui;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public final class ViewModelFactory implements ViewModelProvider.Factory {
    public final StateHolder holder;

    public ViewModelFactory(StateHolder holder) {
        this.holder = holder;
    }

    @Override
    public ViewModel create(Class modelClass) {
        modelClass.getClass();
        // Accepts SurveyViewModel or any supertype of it. Any other requested class throws
        // IllegalStateException that names the class.
        if (modelClass.isAssignableFrom(SurveyViewModel.class)) {
            return new SurveyViewModel(this.holder);
        } else {
            throw new IllegalStateException("Unknown ViewModel class: " + modelClass);
        }
    }
}
