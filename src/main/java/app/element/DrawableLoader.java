package app.element;

/**
 * Result of the finder's id search: a ViewDetachListener holding the view found, or the
 * NullViewListener meaning "no unique match, go on with the type search".
 */
public interface DrawableLoader {
}
