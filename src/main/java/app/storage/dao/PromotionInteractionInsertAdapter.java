/*
 * Turns a PromotionInteraction into one row of the PromotionInteraction table for Room. Room takes
 * the SQL text from createQuery and calls bind for each entity, so the placeholder positions 1 to
 * 13 used in bind must follow the column order in that SQL.
 */
package app.storage.dao;

import androidx.room.EntityInsertAdapter;
import androidx.sqlite.SQLiteStatement;
import app.model2.PromotionInteraction;

public final class PromotionInteractionInsertAdapter extends EntityInsertAdapter {
    @Override // androidx.room.EntityInsertAdapter
    public final void bind(SQLiteStatement statement, Object entity) {
        PromotionInteraction interaction = (PromotionInteraction) entity;
        // The nullif(?, 0) in the query turns an id of 0 into NULL, which lets SQLite pick a new
        // row id: id 0 gets a generated id, while id 7 is kept.
        statement.bindLong(1, interaction.id);
        statement.bindLong(2, interaction.promotionId);
        statement.bindText(3, interaction.userId);
        statement.bindText(4, interaction.systemGuid);
        statement.bindText(5, interaction.environment);
        statement.bindText(6, interaction.sessionId);
        statement.bindText(7, interaction.actionType);
        String actionId = interaction.actionId;
        if (actionId == null) {
            // A null field is bound as SQL NULL; positions 9 through 12 repeat this pattern.
            statement.bindNull(8);
        } else {
            statement.bindText(8, actionId);
        }
        String actionName = interaction.actionName;
        if (actionName == null) {
            statement.bindNull(9);
        } else {
            statement.bindText(9, actionName);
        }
        Integer stepId = interaction.stepId;
        if (stepId == null) {
            statement.bindNull(10);
        } else {
            // The Integer is unboxed and widened to a long for bindLong.
            statement.bindLong(10, stepId.intValue());
        }
        Integer questionId = interaction.questionId;
        if (questionId == null) {
            statement.bindNull(11);
        } else {
            statement.bindLong(11, questionId.intValue());
        }
        String answer = interaction.answer;
        if (answer == null) {
            statement.bindNull(12);
        } else {
            statement.bindText(12, answer);
        }
        statement.bindLong(13, interaction.timestamp);
    }

    @Override // androidx.room.EntityInsertAdapter
    public final String createQuery() {
        // With OR ABORT, a constraint conflict makes the insert fail and undoes that statement's
        // changes instead of replacing the row.
        return "INSERT OR ABORT INTO `PromotionInteraction` (`id`,`promotion_id`,`user_id`,`system_guid`,`environment`,`session_id`,`action_type`,`action_id`,`action_name`,`step_id`,`question_id`,`answer`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
    }
}
