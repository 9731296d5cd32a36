/*
 * Binds a Promotion into the UPDATE OR ABORT that PromotionDao.updatePromotion runs, overwriting
 * all six columns of the row found by uid.
 */
package app.storage.dao;

import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.sqlite.SQLiteStatement;

import org.jetbrains.annotations.NotNull;

import app.model2.Promotion;

public final class PromotionUpdateAdapter extends EntityDeleteOrUpdateAdapter<Promotion> {
       @Override
       public void bind(@NotNull SQLiteStatement statement, @NotNull Promotion entity) {
           statement.bindLong(1, entity.uid);
           statement.bindLong(2, entity.promotionId);
           statement.bindLong(3, entity.deployableType);
           statement.bindText(4, entity.revisionId);
           statement.bindText(5, entity.content);
           statement.bindText(6, entity.settings);
           // uid is bound twice: at position 1 as the value written back and at position 7 as the
           // WHERE key. The row therefore keeps its uid while the other fields are replaced in
           // place.
           statement.bindLong(7, entity.uid);
       }

       @Override
       @NotNull
       public String createQuery() {
           return "UPDATE OR ABORT `Promotion` SET `uid` = ?,`promotion_id` = ?,`deployableType` = ?,`revision_id` = ?,`content` = ?,`settings` = ? WHERE `uid` = ?";
       }
   }
