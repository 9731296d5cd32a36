package app.parse;

/** Base of the exponent parse results of NumberParser. */
public abstract class ParseResult {
}
