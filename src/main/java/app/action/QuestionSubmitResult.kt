package app.action

import app.report.EventPayloadBuilder

/**
 * Answer values are plain texts; events and offset travel together.
 */
internal data class QuestionSubmitResult(
    val events: List<EventPayloadBuilder>,
    val answerValues: List<String>,
    val extraIndexOffset: Int,
)
