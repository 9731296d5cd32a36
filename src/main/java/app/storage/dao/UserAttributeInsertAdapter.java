/*
 * Binds a UserAttributeEntity's user id, system guid, key and value as text to an INSERT OR
 * REPLACE on UserAttributes, so a conflicting row has its stored value replaced.
 */
package app.storage.dao;

import androidx.room.EntityInsertAdapter;
import androidx.sqlite.SQLiteStatement;

import app.model2.UserAttributeEntity;

import org.jetbrains.annotations.NotNull;

public final class UserAttributeInsertAdapter extends EntityInsertAdapter {
   @NotNull
   @Override
   public String createQuery() {
      return "INSERT OR REPLACE INTO `UserAttributes` (`user_id`,`system_guid`,`attr_key`,`attr_value`) VALUES (?,?,?,?)";
   }

   @Override
   public void bind(@NotNull SQLiteStatement statement, @NotNull Object entity) {
      // The cast throws ClassCastException for any other entity type.
      UserAttributeEntity value = (UserAttributeEntity) entity;
      statement.bindText(1, value.userId);
      statement.bindText(2, value.systemGuid);
      statement.bindText(3, value.attrKey);
      statement.bindText(4, value.attrValue);
   }
}
