/*
 * Maps an Impression onto the eight-column INSERT OR ABORT used by ImpressionDao.insertImpression,
 * binding each field at its column's position in the statement.
 */
package app.storage.dao;

import androidx.room.EntityInsertAdapter;
import androidx.sqlite.SQLiteStatement;

import org.jetbrains.annotations.NotNull;

import app.model2.Impression;

public final class ImpressionInsertAdapter extends EntityInsertAdapter<Impression> {
       @Override
       public void bind(@NotNull SQLiteStatement statement, @NotNull Impression entity) {
           // Positions 1 to 8 must follow the column list in createQuery; swapping two binds would
           // store values in the wrong columns.
           statement.bindLong(1, entity.promotionId);
           statement.bindText(2, entity.userId);
           statement.bindText(3, entity.systemGuid);
           statement.bindText(4, entity.environment);
           statement.bindLong(5, entity.deployableType);
           statement.bindLong(6, entity.impressionCount);
           statement.bindText(7, entity.lastSessionId);
           statement.bindLong(8, entity.lastImpressionAt);
       }

       @Override
       @NotNull
       public String createQuery() {
           // OR ABORT makes a conflicting insert fail with an exception instead of replacing or
           // skipping the row.
           return "INSERT OR ABORT INTO `Impression` (`promotion_id`,`user_id`,`system_guid`,`environment`,`deployableType`,`impression_count`,`last_session_id`,`last_impression_at`) VALUES (?,?,?,?,?,?,?,?)";
       }
   }
