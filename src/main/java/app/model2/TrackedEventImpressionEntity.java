/*
 * Holds an impression tally keyed by event ID, user ID, system GUID, environment and session ID,
 * together with the time of the last impression. Every field is public, final and set once by the
 * constructor, and there is no other behaviour.
 */
package app.model2;

/**
 * A row of the tracked_event_impressions table: how often one tracked event was reached by one
 * user, system and environment in one session, and when last.
 */
public final class TrackedEventImpressionEntity {
    public final int eventId;
    public final String userId;
    public final String systemGuid;
    public final String environment;
    public final String sessionId;
    /**
     * The count is a plain int, and nothing here enforces a range, so zero or negative values pass
     * through unchanged.
     */
    public final int impressionCount;
    public final long lastImpressionAt;

    public TrackedEventImpressionEntity(int eventId, String userId, String systemGuid, String environment,
            String sessionId, int impressionCount, long lastImpressionAt) {
        this.eventId = eventId;
        this.userId = userId;
        this.systemGuid = systemGuid;
        this.environment = environment;
        this.sessionId = sessionId;
        this.impressionCount = impressionCount;
        this.lastImpressionAt = lastImpressionAt;
    }
}
