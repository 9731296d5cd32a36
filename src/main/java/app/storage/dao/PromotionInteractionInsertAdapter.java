package app.storage.dao;

import androidx.room.EntityInsertAdapter;
import androidx.sqlite.SQLiteStatement;
import app.model2.PromotionInteraction;

public final class PromotionInteractionInsertAdapter extends EntityInsertAdapter {
    @Override // androidx.room.EntityInsertAdapter
    public final void bind(SQLiteStatement statement, Object entity) {
        PromotionInteraction entity2 = (PromotionInteraction) entity;
        // Parameter positions 1 to 13 follow the column list in createQuery, so reordering either
        // side means changing both.
        statement.bindLong(1, entity2.id);
        statement.bindLong(2, entity2.promotionId);
        statement.bindText(3, entity2.userId);
        statement.bindText(4, entity2.systemGuid);
        statement.bindText(5, entity2.environment);
        statement.bindText(6, entity2.sessionId);
        statement.bindText(7, entity2.actionType);
        String str = entity2.actionId;
        // Nullable fields are bound as SQL NULL instead of being skipped, so every parameter gets
        // a value.
        if (str == null) {
            statement.bindNull(8);
        } else {
            statement.bindText(8, str);
        }
        String str2 = entity2.actionName;
        if (str2 == null) {
            statement.bindNull(9);
        } else {
            statement.bindText(9, str2);
        }
        Integer num = entity2.stepId;
        if (num == null) {
            statement.bindNull(10);
        } else {
            statement.bindLong(10, num.intValue());
        }
        Integer num2 = entity2.questionId;
        if (num2 == null) {
            statement.bindNull(11);
        } else {
            statement.bindLong(11, num2.intValue());
        }
        String str3 = entity2.answer;
        if (str3 == null) {
            statement.bindNull(12);
        } else {
            statement.bindText(12, str3);
        }
        statement.bindLong(13, entity2.timestamp);
    }

    @Override // androidx.room.EntityInsertAdapter
    public final String createQuery() {
        // nullif(?, 0) stores an id of 0 as NULL. OR ABORT makes a constraint conflict fail the
        // statement rather than replace the existing row.
        return "INSERT OR ABORT INTO `PromotionInteraction` (`id`,`promotion_id`,`user_id`,`system_guid`,`environment`,`session_id`,`action_type`,`action_id`,`action_name`,`step_id`,`question_id`,`answer`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
    }
}
