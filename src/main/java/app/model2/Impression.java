/*
 * Immutable holder for one impression row; the constructor sets every field once and nothing
 * changes it afterwards. A row is identified by promotion, user, system guid and environment, and
 * carries a running count with the session and time of the latest impression.
 */
package app.model2;

/**
 * A row of the Impression table: how often one promotion was shown to one user of one system and
 * environment, and in which session and when it was last shown.
 */
public final class Impression {
    public final int promotionId;
    public final String userId;
    public final String systemGuid;
    public final String environment;
    public final int deployableType;
    /**
     * The running total for this promotion and user scope, not a count per session.
     */
    public final int impressionCount;
    /**
     * Only the latest session is kept, so earlier sessions of this promotion cannot be read from
     * the row.
     */
    public final String lastSessionId;
    public final long lastImpressionAt;

    public Impression(int promotionId, String userId, String systemGuid, String environment, int deployableType,
            int impressionCount, String lastSessionId, long lastImpressionAt) {
        this.promotionId = promotionId;
        this.userId = userId;
        this.systemGuid = systemGuid;
        this.environment = environment;
        this.deployableType = deployableType;
        this.impressionCount = impressionCount;
        this.lastSessionId = lastSessionId;
        this.lastImpressionAt = lastImpressionAt;
    }

    /**
     * Returns lastSessionId, the session of the most recent impression.
     */
    public String getSessionId() {
        return lastSessionId;
    }
}
