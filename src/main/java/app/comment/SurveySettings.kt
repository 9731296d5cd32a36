package app.comment

data class SurveySettings(
    val customPages: CustomPages?,
    val headerColor: String?,
    val logoUrl: String?,
    val enableThankYouPage: Boolean?,
    val isFullPage: Boolean?
) {
    /**
     * This is written by hand, so any property added to the class must be added here too.
     */
    override fun toString(): String {
        return "WMSurveySettingsDto(customPages=$customPages, headerColor=$headerColor, logoUrl=$logoUrl, enableThankYouPage=$enableThankYouPage, isFullPage=$isFullPage)"
    }
}
