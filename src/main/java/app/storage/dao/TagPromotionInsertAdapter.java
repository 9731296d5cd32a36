/*
 * Binds a TagPromotionEntity's tag id and promotion id to an INSERT OR IGNORE on TagPromotion.
 * Inserting a link that conflicts with a stored one leaves the stored row in place and raises no
 * error.
 */
package app.storage.dao;

import androidx.room.EntityInsertAdapter;
import androidx.sqlite.SQLiteStatement;

import app.model2.TagPromotionEntity;

import org.jetbrains.annotations.NotNull;

public final class TagPromotionInsertAdapter extends EntityInsertAdapter {
   @NotNull
   @Override
   public String createQuery() {
      return "INSERT OR IGNORE INTO `TagPromotion` (`tag_id`,`promotion_id`) VALUES (?,?)";
   }

   @Override
   public void bind(@NotNull SQLiteStatement statement, @NotNull Object entity) {
      TagPromotionEntity value = (TagPromotionEntity) entity;
      statement.bindLong(1, (long)value.tagId);
      statement.bindLong(2, (long)value.promotionId);
   }
}
