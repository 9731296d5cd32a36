/*
 * Binds a TagEntity's id, name and condition tree to an INSERT OR REPLACE on Tags, so inserting a
 * tag whose row conflicts replaces the stored name and condition tree.
 */
package app.storage.dao;

import androidx.room.EntityInsertAdapter;
import androidx.sqlite.SQLiteStatement;

import app.model2.TagEntity;

import org.jetbrains.annotations.NotNull;

public final class TagInsertAdapter extends EntityInsertAdapter {
   @NotNull
   @Override
   public String createQuery() {
      return "INSERT OR REPLACE INTO `Tags` (`tag_id`,`name`,`condition_tree`) VALUES (?,?,?)";
   }

   @Override
   public void bind(@NotNull SQLiteStatement statement, @NotNull Object entity) {
      TagEntity value = (TagEntity) entity;
      statement.bindLong(1, (long)value.tagId);
      statement.bindText(2, value.name);
      statement.bindText(3, value.conditionTree);
   }
}
