/*
 * Turns one survey answer into an action payload, with the survey as owner and the question as the
 * object, tagged with answer types and the caller's index.
 */
package app.action;

import app.comment.WMQuestionDto;
import app.comment.QuestionType;
import app.event.ActionEventPayload;
import app.event.AppTypeSurvey;
import app.survey.SurveyConfig;

public abstract class SurveyEventFactory {
    public static ActionEventPayload create(SurveyConfig surveyConfig, WMQuestionDto question, int n) {
        ActionEventPayload actionEventPayload = new ActionEventPayload(AppTypeSurvey.WMEventAppTypeQuestion, null);
        actionEventPayload.ownerName = surveyConfig.name;
        actionEventPayload.ownerId = (long) surveyConfig.experienceId;
        actionEventPayload.ownerType = "survey";
        actionEventPayload.objectId = String.valueOf(question.id);
        actionEventPayload.objectName = question.title;
        actionEventPayload.actionType = "answer";
        actionEventPayload.appType = "answer";
        QuestionType questionType = question.questionType;
        // A question without a type gives a null objectType rather than a default code.
        actionEventPayload.objectType = questionType != null ? Integer.valueOf(questionType.code) : null;
        // The index is stored exactly as the caller passes it, with no range check.
        actionEventPayload.index = n;
        return actionEventPayload;
    }
}
