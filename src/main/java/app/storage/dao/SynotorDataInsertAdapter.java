/*
 * Tells Room how to write one SynotorDataEntity: the SQL to prepare and how to bind the entity's
 * four string fields, replacing any row that clashes on a unique constraint.
 */
package app.storage.dao;

import androidx.room.EntityInsertAdapter;
import androidx.sqlite.SQLiteStatement;

import app.model2.SynotorDataEntity;

public final class SynotorDataInsertAdapter extends EntityInsertAdapter<SynotorDataEntity> {
    @Override
    public final String createQuery() {
        return "INSERT OR REPLACE INTO `SynotorData` (`user_id`,`system_guid`,`synotor_key`,`synotor_value`) VALUES (?,?,?,?)";
    }

    /**
     * Indexes 1 to 4 follow the column list in createQuery, so the two must change together.
     */
    @Override
    public final void bind(SQLiteStatement statement, SynotorDataEntity entity) {
        statement.bindText(1, entity.userId);
        statement.bindText(2, entity.systemGuid);
        statement.bindText(3, entity.synotorKey);
        statement.bindText(4, entity.synotorValue);
    }
}
