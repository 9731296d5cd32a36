package app.parse;

/** Base of the per-character outcome markers of NumberParser. */
public abstract class ParseOutcome {
}
