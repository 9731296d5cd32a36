package app.parse;

/**
 * Singleton parse outcome marker.
 */
public final class ParseEndMarker extends ParseOutcome {
    /**
     * Shared instance; use it rather than creating further ParseEndMarker objects.
     */
    public static final ParseEndMarker instance = new ParseEndMarker();
}
