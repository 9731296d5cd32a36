/*
 * Extends the action parameters with a survey answer: ActionParams parses its fields first, then
 * the answer value, answer label and question id are read from the same funcArgs, each empty when
 * missing.
 */
package app.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class SurveyAnswerParams extends ActionParams {
    public String answerLabel;
    public String answerValue;
    public String questionId;

    public SurveyAnswerParams(final JSONObject rawData) throws JSONException {
        super(rawData);
        if (funcArgs != null) {
            answerValue = funcArgs.optString("AnswerValue");
            answerLabel = funcArgs.optString("AnswerLabel");
            questionId = funcArgs.optString("QuestionId");
            funcArgs.optString("QuestionLabel");
            funcArgs.optString("SurveyContextDeployableId");
        }
    }
}
