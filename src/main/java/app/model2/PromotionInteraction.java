/*
 * Immutable holder for one interaction row; the constructor sets every field once, in field order,
 * and nothing changes them afterwards. The row ties an action to its promotion, user, system guid,
 * environment and session, so queries can filter by any of these.
 */
package app.model2;

/**
 * A row of the PromotionInteraction table: one recorded action on a promotion (a click, a survey
 * answer) of one user, system, environment and session. The nullable columns are boxed.
 */
public final class PromotionInteraction {
    /**
     * A primitive long, so this holder has no unset id.
     */
    public final long id;
    public final int promotionId;
    public final String userId;
    public final String systemGuid;
    public final String environment;
    public final String sessionId;
    public final String actionType;
    public final String actionId;
    public final String actionName;
    /**
     * Boxed, so a missing step or question stays null instead of becoming 0.
     */
    public final Integer stepId;
    public final Integer questionId;
    public final String answer;
    /**
     * A primitive long, so every row carries a time value.
     */
    public final long timestamp;

    public PromotionInteraction(long id, int promotionId, String userId, String systemGuid, String environment,
            String sessionId, String actionType, String actionId, String actionName, Integer stepId,
            Integer questionId, String answer, long timestamp) {
        this.id = id;
        this.promotionId = promotionId;
        this.userId = userId;
        this.systemGuid = systemGuid;
        this.environment = environment;
        this.sessionId = sessionId;
        this.actionType = actionType;
        this.actionId = actionId;
        this.actionName = actionName;
        this.stepId = stepId;
        this.questionId = questionId;
        this.answer = answer;
        this.timestamp = timestamp;
    }
}
