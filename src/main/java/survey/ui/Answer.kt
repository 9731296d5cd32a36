package survey.ui

/**
 * A user's answer to one survey question; the subclasses hold the value.
 */
abstract class Answer
