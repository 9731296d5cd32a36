/*
 * Experience of kind 4 built from a JSON object that carries one survey, either as the first item
 * of a "Surveys" array or flattened into the object itself. The constructor parses that survey
 * with SurveyParser and records which shape it came in; toJson writes the survey back in that same
 * shape on top of the base class's JSON, emitting only non-null fields. A VisualDesign object is
 * passed on as the component definition.
 */
package app.survey;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tracking.ComponentDefinition;
import app.model3.Experience;
import app.comment.WMAnswerDto;
import app.comment.CustomPages;
import app.comment.IconSettingsDto;
import app.comment.WMQuestionDto;
import app.comment.WMQuestionSettingsDto;
import app.comment.WMSurveyDto;
import app.comment.SurveyParser;
import app.comment.SurveySettings;
import app.comment.ThankYouPageDto;

public final class SurveyConfig extends Experience {

    /**
     * Set to 4 by the constructor and returned by getKind.
     */
    public final int typeCode;
    /**
     * True when "Surveys" is a non-empty array; it decides both where the constructor reads the
     * survey and how toJson writes it back.
     */
    public final boolean hasSurveys;
    /**
     * Set to null when the first Surveys entry is not a JSON object; toJson then writes only the
     * base fields.
     */
    public final WMSurveyDto survey;

    public SurveyConfig(JSONObject obj) throws JSONException {
        // The base class reads its own fields from the same object first; the survey fields below
        // come from it too.
        super(obj);
        typeCode = 4;

        JSONArray jsonSurveys = obj.optJSONArray("Surveys");
        hasSurveys = jsonSurveys != null && jsonSurveys.length() > 0;

        JSONObject jsonSurvey;
        WMSurveyDto parsedSurvey;
        if (hasSurveys) {
            // Only index 0 is read, so from a Surveys array of three surveys just the first is
            // kept, and toJson writes back only that one.
            jsonSurvey = jsonSurveys.optJSONObject(0);
            if (jsonSurvey != null) {
                parsedSurvey = SurveyParser.parseSurvey(jsonSurvey);
            } else {
                parsedSurvey = null;
            }
        } else {
            // With no array, or an empty one, the object itself is treated as the survey, so its
            // survey keys sit beside the base class's keys.
            parsedSurvey = SurveyParser.parseSurvey(obj);
        }
        survey = parsedSurvey;
        // optJSONObject gives null when VisualDesign is missing or not an object, and that null is
        // handed to ComponentDefinition.
        setComponentDefinition(new ComponentDefinition(obj.optJSONObject("VisualDesign")));
    }

    @Override
    public int getKind() {
        return typeCode;
    }

    @Override
    public JSONObject toJson() {
        try {
            // Starts from the base class's JSON; every survey key is added on top of it.
            JSONObject result = super.toJson();

            WMSurveyDto s = survey;
            // With no survey the base JSON is returned unchanged and no Surveys key is written.
            if (s == null) return result;

            JSONObject jsonInstance = new JSONObject();

            Number id = s.id;
            if (id != null) jsonInstance.put("Id", id.longValue());
            if (s.name != null) jsonInstance.put("Name", s.name);

            SurveySettings settings = s.settings;
            if (settings != null) {
                JSONObject jsonSettings = new JSONObject();

                CustomPages customPages = settings.customPages;
                ThankYouPageDto thankYou = customPages != null ? customPages.thankYouPage : null;
                if (thankYou != null) {
                    // ThankYouPage, and the CustomPages around it, is written only when a title or
                    // description exists; a page with both null leaves no trace.
                    if (thankYou.title != null || thankYou.description != null) {
                        JSONObject thankYouJson = new JSONObject();
                        if (thankYou.title != null)
                            thankYouJson.put("title", thankYou.title);
                        if (thankYou.description != null)
                            thankYouJson.put("description", thankYou.description);
                        JSONObject customPagesJson = new JSONObject();
                        customPagesJson.put("ThankYouPage", thankYouJson);
                        jsonSettings.put("CustomPages", customPagesJson);
                    }
                }
                if (settings.headerColor != null) {
                    jsonSettings.put("HeaderColor", settings.headerColor);
                }
                if (settings.logoUrl != null) {
                    jsonSettings.put("LogoURL", settings.logoUrl);
                }
                if (settings.enableThankYouPage != null)
                    jsonSettings.put("enableThankYouPage", settings.enableThankYouPage.booleanValue());
                if (settings.isFullPage != null)
                    jsonSettings.put("isFullPage", settings.isFullPage.booleanValue());
                // Settings is written whenever the settings object exists, as {} when all its
                // fields are null.
                jsonInstance.put("Settings", jsonSettings);
            }

            // questions must be non-null; an empty list writes no Questions key at all, and
            // answers below follow the same rule.
            if (!s.questions.isEmpty()) {
                List<WMQuestionDto> questions = s.questions;
                // Kotlin's collectionSizeOrDefault returns the list's size here, so the buffer is
                // presized exactly; the 10 applies only to iterables that are not Collections.
                ArrayList<JSONObject> jsonQuestions = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(questions, 10));

                for (WMQuestionDto q : questions) {
                    JSONObject jsonQuestion = new JSONObject();

                    if (!q.answers.isEmpty()) {
                        List<WMAnswerDto> answers = q.answers;
                        ArrayList<JSONObject> jsonAnswers = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(answers, 10));

                        for (WMAnswerDto a : answers) {
                            JSONObject jsonAnswer = new JSONObject();

                            if (a.answerIndex != null) jsonAnswer.put("AnswerIndex", a.answerIndex.intValue());
                            if (a.id != null) jsonAnswer.put("Id", a.id.longValue());
                            if (a.subTitle != null) jsonAnswer.put("SubTitle", a.subTitle);
                            if (a.surveyQuestionId != null)
                                jsonAnswer.put("SurveyQuestionId", a.surveyQuestionId.longValue());
                            if (a.title != null) jsonAnswer.put("Title", a.title);

                            jsonAnswers.add(jsonAnswer);
                        }

                        jsonQuestion.put("Answers", new JSONArray(jsonAnswers));
                    }

                    if (q.highScoreText != null) jsonQuestion.put("HighScoreText", q.highScoreText);
                    if (q.id != null) jsonQuestion.put("Id", q.id.longValue());
                    if (q.isRequired != null) jsonQuestion.put("IsRequired", q.isRequired.booleanValue());
                    if (q.lowScoreText != null) jsonQuestion.put("LowScoreText", q.lowScoreText);
                    if (q.questionIndex != null) jsonQuestion.put("QuestionIndex", q.questionIndex.intValue());
                    // The question type is written through its value field.
                    if (q.questionType != null) jsonQuestion.put("QuestionType", q.questionType.value);

                    WMQuestionSettingsDto qSettings = q.settings;
                    if (qSettings != null) {
                        JSONObject jsonSettings = new JSONObject();

                        if (qSettings.scale != null) jsonSettings.put("scale", qSettings.scale);
                        IconSettingsDto icon = qSettings.icon;
                        if (icon != null) {
                            JSONObject jsonIcon = new JSONObject();
                            if (icon.color != null) jsonIcon.put("Color", icon.color);
                            if (icon.lineColor != null) jsonIcon.put("LineColor", icon.lineColor);
                            if (icon.type != null) jsonIcon.put("Type", icon.type);
                            if (icon.unselectedColor != null) jsonIcon.put("UnselectedColor", icon.unselectedColor);
                            if (icon.unselectedLineColor != null) jsonIcon.put("UnselectedLineColor", icon.unselectedLineColor);
                            jsonSettings.put("Icon", jsonIcon);
                        }
                        if (qSettings.multimediaSrc != null) jsonSettings.put("multimediaSrc", qSettings.multimediaSrc);
                        if (qSettings.multimediaType != null) jsonSettings.put("multimediaType", qSettings.multimediaType);

                        // Unlike the other settings, Comment is always written, with Enabled taken
                        // from qSettings.comment, which must be non-null.
                        JSONObject jsonComment = new JSONObject().put("Enabled", qSettings.comment.enabled);
                        jsonSettings.put("Comment", jsonComment);

                        if (qSettings.boldTitle != null) jsonSettings.put("boldTitle", qSettings.boldTitle);
                        if (qSettings.pageNumber != null) jsonSettings.put("pageNumber", qSettings.pageNumber);
                        if (qSettings.alignment != null) jsonSettings.put("alignment", qSettings.alignment);
                        if (qSettings.format != null) jsonSettings.put("format", qSettings.format);

                        jsonQuestion.put("Settings", jsonSettings);
                    }

                    if (q.subTitle != null) jsonQuestion.put("SubTitle", q.subTitle);
                    if (q.title != null) jsonQuestion.put("Title", q.title);

                    jsonQuestions.add(jsonQuestion);
                }

                jsonInstance.put("Questions", new JSONArray(jsonQuestions));
            }

            // Mirrors the constructor's input shape: a survey read from Surveys goes back as a
            // one-item Surveys array, while a flat survey's keys are copied into the top level.
            if (hasSurveys) {
                JSONArray surveysArray = new JSONArray();
                surveysArray.put(jsonInstance);
                result.put("Surveys", surveysArray);
            } else {
                Iterator<String> keys = jsonInstance.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // A survey key that matches a key from the base JSON overwrites the base value
                    // here.
                    result.put(key, jsonInstance.get(key));
                }
            }
            return result;
        } catch (JSONException e) {
            // toJson declares no checked exceptions, so a JSONException from put is rethrown
            // unchanged through sneakyThrow; the outer throw only marks this branch as ending.
            throw sneakyThrow(e);
        }
    }

    /** Rethrows a checked exception unchanged, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original checked exception leaves as it is and
        // this method never returns normally.
        throw (T) thrown;
    }
}
