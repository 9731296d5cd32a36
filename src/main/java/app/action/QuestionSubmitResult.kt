package app.action

import app.report.EventPayloadBuilder

/**
 * Answer values may hold null entries; events and offset travel together.
 */
internal data class QuestionSubmitResult(
    val events: List<EventPayloadBuilder>,
    val answerValues: List<List<String>?>,
    val extraIndexOffset: Int,
)
