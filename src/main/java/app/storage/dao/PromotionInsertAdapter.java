/*
 * Binds a Promotion into the six-column INSERT OR ABORT that PromotionDao.insertPromotion runs.
 */
package app.storage.dao;

import androidx.room.EntityInsertAdapter;
import androidx.sqlite.SQLiteStatement;

import org.jetbrains.annotations.NotNull;

import app.model2.Promotion;

public final class PromotionInsertAdapter extends EntityInsertAdapter<Promotion> {
       @Override
       public void bind(@NotNull SQLiteStatement statement, @NotNull Promotion entity) {
           // A uid of 0 passes through nullif in the query, so it reaches the table as NULL rather
           // than 0.
           statement.bindLong(1, entity.uid);
           statement.bindLong(2, entity.promotionId);
           statement.bindLong(3, entity.deployableType);
           statement.bindText(4, entity.revisionId);
           statement.bindText(5, entity.content);
           statement.bindText(6, entity.settings);
       }

       @Override
       @NotNull
       public String createQuery() {
           // OR ABORT makes a constraint conflict throw instead of replacing the stored row.
           return "INSERT OR ABORT INTO `Promotion` (`uid`,`promotion_id`,`deployableType`,`revision_id`,`content`,`settings`) VALUES (nullif(?, 0),?,?,?,?,?)";
       }
   }
