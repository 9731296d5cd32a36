/*
 * Holds the survey-level display options; every field is nullable because SurveyParser fills each
 * one only when its key is present.
 */
package app.comment

data class SurveySettings(
    @JvmField val customPages: CustomPages?,
    @JvmField val headerColor: String?,
    @JvmField val logoUrl: String?,
    @JvmField val enableThankYouPage: Boolean?,
    @JvmField val isFullPage: Boolean?
) {
    override fun toString(): String {
        return "WMSurveySettingsDto(customPages=$customPages, headerColor=$headerColor, logoUrl=$logoUrl, enableThankYouPage=$enableThankYouPage, isFullPage=$isFullPage)"
    }
}
