package survey.ui

/**
 * One row a survey page shows: a question or an info block.
 */
sealed interface RatingBase
