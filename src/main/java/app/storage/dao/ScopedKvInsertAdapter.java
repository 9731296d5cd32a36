/*
 * Supplies Room's EntityInsertAdapter with the INSERT OR REPLACE statement for scoped_kv, and
 * binds a StringRecord's five fields to its placeholders in column order.
 */
package app.storage.dao;

import androidx.room.EntityInsertAdapter;
import androidx.sqlite.SQLiteStatement;

import app.model2.StringRecord;

import org.jetbrains.annotations.NotNull;

public final class ScopedKvInsertAdapter extends EntityInsertAdapter {
   @NotNull
   @Override
   public String createQuery() {
      return "INSERT OR REPLACE INTO `scoped_kv` (`user_id`,`system_guid`,`environment`,`kv_key`,`value`) VALUES (?,?,?,?,?)";
   }

   @Override
   public void bind(@NotNull SQLiteStatement statement, @NotNull Object entity) {
      // The cast throws ClassCastException if anything other than a StringRecord is passed.
      StringRecord value = (StringRecord) entity;
      statement.bindText(1, value.userId);
      statement.bindText(2, value.systemGuid);
      statement.bindText(3, value.environment);
      statement.bindText(4, value.key);
      statement.bindText(5, value.value);
   }
}
