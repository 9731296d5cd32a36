/*
 * Turns a survey JSON object into a tree of DTOs by walking its nested objects and arrays with the
 * org.json opt accessors and the lenient reader extensions defined below. A nested object such as
 * Settings, CustomPages, ThankYouPage or Icon is built only when present and is null otherwise.
 * Missing Questions or Answers arrays become empty lists, and a missing Comment object becomes a
 * disabled CommentSettings. Array entries that are not JSON objects are dropped by mapNotNull
 * instead of failing the parse. The readers accept numbers, strings or booleans in loosely typed
 * fields, so an ID sent as the string "42" still parses as 42.
 */
package app.comment

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state, so each parseSurvey call depends only on the object passed in.
 */
object SurveyParser {

    /**
     * Parse a survey JSON object into a WMSurveyDto
     */
    @JvmStatic
    fun parseSurvey(obj: JSONObject): WMSurveyDto {
        // Keys are case-sensitive and mix styles. Most are PascalCase, but the thank-you page
        // fields, enableThankYouPage, isFullPage and several question settings are camelCase, so a
        // renamed key must match the payload exactly. Comment.Enabled is coerced inline the same
        // way booleanOrNull does it, except that an absent key or an unknown type gives false
        // instead of null: 2 gives true, "Yes" gives true, "on" gives false.
        // QuestionType.fromValue receives the possibly null result of getInteger.
        return WMSurveyDto(
            id = obj.longOrNull("Id"),
            name = obj.stringOrNull("Name"),
            settings = obj.optJSONObject("Settings")?.let { settingsObj ->
                SurveySettings(
                    customPages = settingsObj.optJSONObject("CustomPages")?.let { pagesObj ->
                        CustomPages(
                            thankYouPage = pagesObj.optJSONObject("ThankYouPage")?.let { thankYouObj ->
                                ThankYouPageDto(
                                    title = thankYouObj.stringOrNull("title"),
                                    description = thankYouObj.stringOrNull("description")
                                )
                            }
                        )
                    },
                    headerColor = settingsObj.stringOrNull("HeaderColor"),
                    logoUrl = settingsObj.stringOrNull("LogoURL"),
                    enableThankYouPage = settingsObj.booleanOrNull("enableThankYouPage"),
                    isFullPage = settingsObj.booleanOrNull("isFullPage")
                )
            },
            questions = obj.optJSONArray("Questions")?.let { questionsArray ->
                (0 until questionsArray.length()).mapNotNull { questionIndex ->
                    questionsArray.optJSONObject(questionIndex)?.let { questionObj ->
                        WMQuestionDto(
                            answers = questionObj.optJSONArray("Answers")?.let { answersArray ->
                                (0 until answersArray.length()).mapNotNull { answerIndex ->
                                    answersArray.optJSONObject(answerIndex)?.let { answerObj ->
                                        WMAnswerDto(
                                            answerIndex = answerObj.getInteger("AnswerIndex"),
                                            id = answerObj.longOrNull("Id"),
                                            subTitle = answerObj.stringOrNull("SubTitle"),
                                            surveyQuestionId = answerObj.longOrNull("SurveyQuestionId"),
                                            title = answerObj.stringOrNull("Title")
                                        )
                                    }
                                }
                            } ?: emptyList(),
                            highScoreText = questionObj.stringOrNull("HighScoreText"),
                            id = questionObj.longOrNull("Id"),
                            isRequired = questionObj.booleanOrNull("IsRequired"),
                            lowScoreText = questionObj.stringOrNull("LowScoreText"),
                            questionIndex = questionObj.getInteger("QuestionIndex"),
                            questionType = QuestionType.fromValue(questionObj.getInteger("QuestionType")),
                            settings = questionObj.optJSONObject("Settings")?.let { settingsObj ->
                                WMQuestionSettingsDto(
                                    scale = settingsObj.stringOrNull("scale"),
                                    icon = settingsObj.optJSONObject("Icon")?.let { iconObj ->
                                        IconSettingsDto(
                                            color = iconObj.stringOrNull("Color"),
                                            lineColor = iconObj.stringOrNull("LineColor"),
                                            type = iconObj.stringOrNull("Type"),
                                            unselectedColor = iconObj.stringOrNull("UnselectedColor"),
                                            unselectedLineColor = iconObj.stringOrNull("UnselectedLineColor")
                                        )
                                    },
                                    multimediaSrc = settingsObj.stringOrNull("multimediaSrc"),
                                    multimediaType = settingsObj.stringOrNull("multimediaType"),
                                    comment = settingsObj.optJSONObject("Comment")?.let { commentObj ->
                                        CommentSettings(
                                            commentObj.opt("Enabled")?.let { value ->
                                                when (value) {
                                                    is Boolean -> value
                                                    is Number -> value.toInt() != 0
                                                    is String -> value.equals("true", ignoreCase = true) || value == "1" || value.equals("yes", ignoreCase = true)
                                                    else -> false
                                                }
                                            } ?: false
                                        )
                                    } ?: CommentSettings(false),  // Provide a default value instead of null
                                    boldTitle = settingsObj.stringOrNull("boldTitle"),
                                    pageNumber = settingsObj.stringOrNull("pageNumber"),
                                    alignment = settingsObj.stringOrNull("alignment"),
                                    format = settingsObj.stringOrNull("format")
                                )
                            },
                            subTitle = questionObj.stringOrNull("SubTitle"),
                            title = questionObj.stringOrNull("Title")
                        )
                    }
                }
            } ?: emptyList()
        )
    }

    // Lenient readers that return null for missing, JSON-null or unusable values
    fun JSONObject.stringOrNull(key: String): String? {
        // optString gives an empty string for an absent key and turns any other value into text,
        // so the number 5 comes back as "5" and a JSON null as the text null. The next line
        // filters both of those cases.
        val value = optString(key)
        // An empty string and the text null in any case, such as "NULL", both read as absent, so
        // no field can carry those exact strings as a real value.
        return if (value.isEmpty() || value.equals("null", ignoreCase = true)) null else value
    }

    /**
     * Doubles are truncated by toInt, so 2.9 gives 2. Strings must be plain integers: "2" gives 2,
     * while "2.0" or " 2" give null. Booleans, objects and arrays give null.
     */
    fun JSONObject.getInteger(key: String): Int? {
        // The has and isNull checks come first so that get, which throws for a missing key, is
        // reached only for present, non-null values.
        return if (!has(key) || isNull(key)) null
        else when (val value = get(key)) {
            is Number -> value.toInt()
            is String -> value.toIntOrNull()
            else -> null
        }
    }

    /**
     * A string ID such as "123" parses, while "12a" gives null. A numeric string beyond the Long
     * range also gives null, because toLongOrNull rejects overflow.
     */
    fun JSONObject.longOrNull(key: String): Long? {
        // The guard order matches getInteger, keeping get from throwing on an absent key.
        return if (!has(key) || isNull(key)) null
        else when (val value = get(key)) {
            is Number -> value.toLong()
            is String -> value.toLongOrNull()
            else -> null
        }
    }

    /**
     * A number is true when its integer part is nonzero, so 0.5 gives false and -1 gives true.
     * Strings count as true only for true or yes in any case, or for exactly 1, so "0", "no" and
     * any other text give false rather than null. Only values that are not boolean, number or
     * string give null.
     */
    fun JSONObject.booleanOrNull(key: String): Boolean? {
        // An absent key and an explicit JSON null both give null, which keeps "not set" apart from
        // false.
        return if (!has(key) || isNull(key)) null
        else when (val value = get(key)) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> value.equals("true", ignoreCase = true) || value == "1" || value.equals("yes", ignoreCase = true)
            else -> null
        }
    }
}
