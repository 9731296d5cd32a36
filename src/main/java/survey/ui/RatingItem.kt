package survey.ui

data class RatingItem(
    val questionId: Long,
    val title: String,
    val subtitle: String?,
    val scale: Int,
    val lowScoreText: String?,
    val highScoreText: String?,
    val selectedColor: String?,
    val unselectedColor: String?,
    val media: MediaUiModel?,
    val isRequired: Boolean
) : RatingBase {
    /**
     * Prints "Rating(...)" instead of the generated "RatingItem(...)"; keep the field list in step
     * with the constructor.
     */
    override fun toString(): String =
        "Rating(questionId=$questionId, title=$title, subtitle=$subtitle, scale=$scale, " +
            "lowScoreText=$lowScoreText, highScoreText=$highScoreText, selectedColor=$selectedColor, " +
            "unselectedColor=$unselectedColor, media=$media, isRequired=$isRequired)"
}
