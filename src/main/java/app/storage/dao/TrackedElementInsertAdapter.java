/*
 * Tells Room how to write one TrackedElement into tracked_elements, binding the id as a long and
 * the name and data as text, and replacing any clashing row.
 */
package app.storage.dao;

import androidx.room.EntityInsertAdapter;
import androidx.sqlite.SQLiteStatement;

import app.model2.TrackedElement;

public final class TrackedElementInsertAdapter extends EntityInsertAdapter<TrackedElement> {
    @Override
    public final String createQuery() {
        return "INSERT OR REPLACE INTO `tracked_elements` (`elementId`,`name`,`data`) VALUES (?,?,?)";
    }

    /**
     * Indexes 1 to 3 must match the column order in createQuery.
     */
    @Override
    public final void bind(SQLiteStatement statement, TrackedElement entity) {
        statement.bindLong(1, entity.elementId);
        statement.bindText(2, entity.name);
        statement.bindText(3, entity.data);
    }
}
