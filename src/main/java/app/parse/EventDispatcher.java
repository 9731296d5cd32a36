package app.parse;

/** Base of the font tokens read from a font shorthand. */
public abstract class EventDispatcher {
}
