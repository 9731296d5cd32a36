/*
 * Turns a survey DTO into the page-based UI model. Questions are sorted with OrderComparator,
 * grouped into pages by their parsed page number in ascending order, and converted by question
 * type into UI items; questions with no id or an unhandled type are dropped. Pages get consecutive
 * indexes from 1, whatever their raw numbers. Every page carries one shared total, which also
 * counts the optional thank-you page added last. Media kind comes from the URL's extension first,
 * then from the numeric multimedia type.
 */
package survey.ui

import app.comment.QuestionType
import app.comment.WMSurveyDto

/**
 * Maps a WMSurveyDto to a SurveyUiModel:
 * - groups questions by `pageNumber`
 * - adds an optional Thank You page at the end
 */
object SurveyMapper {

    /**
     * Matched with contains against the lowercased URL, not only as a suffix, so an extension
     * followed by a query string still counts; the video list is checked before the image list.
     */
    val VIDEO_EXTENSIONS = listOf(".mp4", ".m3u8", ".webm", ".mov", ".mkv")
    val IMAGE_EXTENSIONS = listOf(".jpg", ".jpeg", ".png", ".gif", ".webp", ".bmp", ".heic")

    fun buildSurvey(dto: WMSurveyDto): SurveyUiModel {
        // A missing survey id becomes 0.
        val surveyId = dto.id ?: 0L
        val settings = dto.settings

        val theme = SurveyThemeUiModel(
            headerColor = settings?.headerColor,
            logoUrl = settings?.logoUrl,
        )

        // Sorting comes before grouping, and groupBy keeps encounter order, so items within a page
        // keep the comparator's order.
        val orderedQuestions = dto.questions
            .sortedWith(OrderComparator())

        // Group by page number; questions without a valid page number go to page 4.
        val pagesByNumber = orderedQuestions.groupBy { q ->
            q.settings?.pageNumber?.toIntOrNull() ?: 4
        }.toSortedMap()

        // Because the map is sorted by number, a non-numeric page value such as "2a" falls to the
        // default bucket and merges with any question that explicitly names that page.
        val hasThankYou = settings?.enableThankYouPage == true
        // Example: questions on pages 1 and 3, plus one with no usable page number, give keys {1,
        // 3, 4}, so 3 pages plus the thank-you page makes 4.
        val totalPages = pagesByNumber.size + if (hasThankYou) 1 else 0

        val pageInfos = mutableListOf<PageInfo>()
        // The index ignores gaps in the raw numbers: keys 1, 3, 4 become pageIndex 1, 2, 3, and
        // the thank-you page takes 4.
        var idx = 1
        for ((_, qs) in pagesByNumber) {
            // A page can end up with an empty item list when all its questions are dropped (no id,
            // a rating without a scale, or an unhandled type). It is still added and still counted
            // in totalPages.
            val ui = qs.mapNotNull { q ->
                val qid = q.id ?: return@mapNotNull null
                val title = q.title ?: ""
                val subtitle = q.subTitle
                val questionSettings = q.settings
                val iconSettings = questionSettings?.icon
                // Trimming comes before the blank check, so a source that is only whitespace gives
                // no media.
                val multimedia = questionSettings?.multimediaSrc?.trim().orEmpty()
                val media = if (multimedia.isBlank()) {
                    null
                } else {
                    val multimediaType = questionSettings?.multimediaType?.toIntOrNull()
                    val urlLower = multimedia.lowercase()
                    // Example: "clip.MOV?x=1" lowercases to contain ".mov", so it is VIDEO even
                    // when multimediaType is 1. A URL with no known extension is VIDEO for type 3
                    // and IMAGE when the type is null.
                    val kind = when {
                        VIDEO_EXTENSIONS.any { urlLower.contains(it) } -> MediaKind.VIDEO
                        IMAGE_EXTENSIONS.any { urlLower.contains(it) } -> MediaKind.IMAGE
                        multimediaType == 2 || multimediaType == 3 || multimediaType == 4 -> MediaKind.VIDEO
                        else -> MediaKind.IMAGE
                    }
                    // Keeps the trimmed URL in its original case, not the lowercased copy.
                    MediaUiModel(multimedia, multimediaType, kind)
                }
                // A null flag counts as not required.
                val isRequired = (q.isRequired == true)

                when {
                    q.questionType == QuestionType.FREE_TEXT -> FreeTextQuestion(
                        questionId = qid,
                        title = title,
                        subtitle = subtitle,
                        media = media,
                        isRequired = isRequired,
                    )

                    q.questionType == QuestionType.SINGLE_CHOICE -> {
                        // Answers without an id are skipped, and a null answer title becomes an
                        // empty string.
                        val options = q.answers.mapNotNull { ans ->
                            val oid = ans.id ?: return@mapNotNull null
                            OptionUiModel(optionId = oid, title = ans.title ?: "")
                        }
                        OptionsQuestion(
                            questionId = qid,
                            title = title,
                            subtitle = subtitle,
                            options = options as java.util.ArrayList<OptionUiModel>,
                            multiSelect = false,
                            media = media,
                            isRequired = isRequired,
                        )
                    }

                    q.questionType == QuestionType.BOOLEAN -> BooleanQuestion(
                        questionId = qid,
                        title = title,
                        subtitle = subtitle,
                        selectedColor = ColorUtils2.resolveColor(iconSettings?.color),
                        unselectedColor = ColorUtils2.resolveColor(iconSettings?.unselectedColor),
                        media = media,
                        isRequired = isRequired,
                    )

                    q.questionType == QuestionType.INFO -> {
                        // This is an exact, case-sensitive match, so "true" or "TRUE" gives false.
                        val bold = questionSettings?.boldTitle == "True"
                        // INFO items carry no question id and no required flag.
                        InfoQuestion(
                            title = title,
                            subtitle = subtitle,
                            bold = bold,
                            media = media,
                        )
                    }

                    q.questionType == QuestionType.MULTI_CHOICE -> {
                        val options = q.answers.mapNotNull { ans ->
                            val oid = ans.id ?: return@mapNotNull null
                            OptionUiModel(optionId = oid, title = ans.title ?: "")
                        }
                        OptionsQuestion(
                            questionId = qid,
                            title = title,
                            subtitle = subtitle,
                            options = options as java.util.ArrayList<OptionUiModel>,
                            multiSelect = true,
                            media = media,
                            isRequired = isRequired,
                        )
                    }

                    q.questionType == QuestionType.RATING -> {
                        // A missing or non-numeric scale drops the whole rating question instead
                        // of using a default.
                        val scale = questionSettings?.scale?.toIntOrNull()
                        if (scale != null) {
                            RatingItem(
                                questionId = qid,
                                title = title,
                                subtitle = subtitle,
                                scale = scale,
                                lowScoreText = q.lowScoreText,
                                highScoreText = q.highScoreText,
                                selectedColor = ColorUtils2.resolveColor(iconSettings?.color),
                                unselectedColor = ColorUtils2.resolveColor(iconSettings?.unselectedColor),
                                media = media,
                                isRequired = isRequired,
                            )
                        } else null
                    }

                    // Mark questions use a fixed range from 1 to 10
                    q.questionType == QuestionType.MARK -> MarkQuestion(
                        questionId = qid,
                        title = title,
                        subtitle = subtitle,
                        range = 1..10,
                        lowScoreText = q.lowScoreText,
                        highScoreText = q.highScoreText,
                        media = media,
                        isRequired = isRequired,
                    )

                    else -> null
                }
            }

            pageInfos += PageInfo(
                pageIndex = idx,
                totalPages = totalPages,
                items = ui,
            )
            idx += 1
        }

        // After the loop, idx already equals the number of question pages plus one, so the
        // thank-you page is numbered last.
        if (hasThankYou) {
            val custom = settings?.customPages?.thankYouPage
            // Title and message fall back separately, so a custom title with no description still
            // gets the default message.
            val title = custom?.title ?: "Thank you!"
            val message = custom?.description ?: "Your response has been recorded."
            pageInfos += PageInfo(
                pageIndex = idx,
                totalPages = totalPages,
                items = listOf(
                    InfoQuestion(
                        title = title,
                        subtitle = message,
                        bold = true,
                        media = null,
                    )
                ),
            )
        }

        // The DTO name is passed through unchanged, with no fallback.
        return SurveyUiModel(
            id = surveyId,
            title = dto.name,
            theme = theme,
            pages = pageInfos,
        )
    }
}
