/*
 * Defines an immutable rating question shown to the user, including its scale, end labels,
 * colours, optional media and whether an answer is required.
 */
package survey.ui

data class RatingItem(
    @JvmField val questionId: Long,
    @JvmField val title: String,
    @JvmField val subtitle: String?,
    @JvmField val scale: Int,
    @JvmField val lowScoreText: String?,
    @JvmField val highScoreText: String?,
    @JvmField val selectedColor: String?,
    @JvmField val unselectedColor: String?,
    @JvmField val media: MediaUiModel?,
    @JvmField val isRequired: Boolean
) : RatingBase {
    /**
     * Replaces the generated form so the output begins with `Rating(` rather than the class name.
     */
    override fun toString(): String =
        "Rating(questionId=$questionId, title=$title, subtitle=$subtitle, scale=$scale, " +
            "lowScoreText=$lowScoreText, highScoreText=$highScoreText, selectedColor=$selectedColor, " +
            "unselectedColor=$unselectedColor, media=$media, isRequired=$isRequired)"
}
