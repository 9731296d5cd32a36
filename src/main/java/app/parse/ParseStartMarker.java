package app.parse;

/**
 * Singleton parse outcome marker.
 */
public final class ParseStartMarker extends ParseOutcome {
    /**
     * Shared instance; use it rather than creating further ParseStartMarker objects.
     */
    public static final ParseStartMarker instance = new ParseStartMarker();
}
