package app.parse;

/**
 * Singleton parse outcome marker.
 */
public final class ParseSkipMarker extends ParseOutcome {
    /**
     * Shared instance; use it rather than creating further ParseSkipMarker objects.
     */
    public static final ParseSkipMarker instance = new ParseSkipMarker();
}
