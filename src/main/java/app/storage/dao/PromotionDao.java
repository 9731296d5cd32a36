/*
 * Gives access to the Promotion table: single-row insert and update through the two entity
 * adapters, lookups by promotion id, bulk reads split by deployableType, and a full delete. Three
 * queries filter on the deployableType value 2, which two of them name
 * TREE_SETTINGS_PROMOTION_DEPLOYABLE_TYPE. getPromotionsOfType and getPromotionSettingsOfType
 * select that value, getPromotionsNotOfType selects everything else, and getPromotionSettingsNotIn
 * takes the excluded values from its caller. ImpressionDao also calls getDeployableType when it
 * creates a first impression row.
 */
package app.storage.dao;

import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.SQLiteStatement;

import com.synotor.common.storage.db.WMDatabase_Impl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import app.model2.Promotion;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

public final class PromotionDao {
   public final RoomDatabase db;
   /**
    * Insert adapter; it binds all six columns and turns a uid of 0 into NULL through nullif.
    */
   public final PromotionInsertAdapter insertAdapter;
   /**
    * Update adapter; it rewrites every column of the row whose uid equals the entity's uid.
    */
   public final PromotionUpdateAdapter updateAdapter;

   public PromotionDao(@NotNull WMDatabase_Impl database) {
      super();
      this.db = (RoomDatabase)database;
      this.insertAdapter = new PromotionInsertAdapter();
      this.updateAdapter = new PromotionUpdateAdapter();
   }

   /**
    * Inserts with OR ABORT, so a row that conflicts on a table constraint throws instead of being
    * replaced.
    */
   public void insertPromotion(@NotNull final Promotion promo) {
      DBUtil.performBlocking(this.db, false, true, (it) -> {
         insertAdapter.insert(it, promo);
         return Unit.INSTANCE;
      });
   }

      /**
       * Matches the stored row by uid only. handle() reports how many rows changed, but that count
       * is dropped here, so an unknown uid silently updates nothing.
       */
      public void updatePromotion(@NotNull final Promotion promo) {
         DBUtil.performBlocking(this.db, false, true, (it) -> {
            updateAdapter.handle(it, promo);
            return Unit.INSTANCE;
         });
      }

      /**
       * Returns the deployableType of the first Promotion row with this promotion id. It returns
       * null when no row exists or when the column is NULL, and ImpressionDao treats that null as
       * a missing promotion.
       */
      @Nullable
      public Integer getDeployableType(final int promotionId) {
         return (Integer)DBUtil.performBlocking(this.db, true, false, (it -> {
            final String _sql = "\n        SELECT deployableType\n        FROM Promotion\n        WHERE promotion_id = ?\n        LIMIT 1\n    ";
            final SQLiteStatement _stmt = it.prepare(_sql);

            try {
               {
                  int _argIndex = 1;
                  _stmt.bindLong(_argIndex, (long) promotionId);
                  final Integer _result;
                  if (_stmt.step()) {
                     final Integer _tmp;
                     if (_stmt.isNull(0)) {
                        _tmp = null;
                     } else {
                        _tmp = (int) _stmt.getLong(0);
                     }

                     _result = (Integer) _tmp;
                  } else {
                     _result = null;
                  }

                  return (Integer) _result;
               }
            } finally {
               _stmt.close();
            }
         }));
      }

      /**
       * Returns every Promotion whose deployableType is 2. When none match, the result is an empty
       * list, never null.
       */
      @NotNull
      public List<Promotion> getPromotionsOfType() {
         return (List) DBUtil.performBlocking(this.db, true, false, (it) -> {
            final String _sql = "SELECT * FROM Promotion WHERE deployableType = ?";
            final SQLiteStatement _stmt = it.prepare(_sql);

            try {
               // The literal 2 is the same value the next two methods bind through
               // TREE_SETTINGS_PROMOTION_DEPLOYABLE_TYPE, so the three must be changed together.
               _stmt.bindLong(1, 2);
               // Columns are found by name after SELECT *, so a renamed column throws here before
               // any row is read.
               final int _columnIndexOfUid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uid");
               final int _columnIndexOfPromotionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "promotion_id");
               final int _columnIndexOfDeployableType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deployableType");
               final int _columnIndexOfRevisionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "revision_id");
               final int _columnIndexOfContent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "content");
               final int _columnIndexOfSettings = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "settings");
               final List<Promotion> _result = new ArrayList<>();
               // Each row becomes one Promotion; the int fields come from getLong with a cast that
               // keeps the low 32 bits.
               while (_stmt.step()) {
                  final int _uid = (int) _stmt.getLong(_columnIndexOfUid);
                  final int _promotionId = (int) _stmt.getLong(_columnIndexOfPromotionId);
                  final int _deployableType = (int) _stmt.getLong(_columnIndexOfDeployableType);
                  final String _revisionId = _stmt.getText(_columnIndexOfRevisionId);
                  final String _content = _stmt.getText(_columnIndexOfContent);
                  final String _settings = _stmt.getText(_columnIndexOfSettings);
                  _result.add(new Promotion(_uid, _promotionId, _deployableType, _revisionId, _content, _settings));
               }
               return _result;
            } finally {
               _stmt.close();
            }
         });
      }
      
      /**
       * Lighter form of getPromotionsOfType that returns only promotion_id and settings per row,
       * as PromotionSettingsRow values.
       */
      @NotNull
      public List<PromotionSettingsRow> getPromotionSettingsOfType() {
         int TREE_SETTINGS_PROMOTION_DEPLOYABLE_TYPE = 2;

         return DBUtil.performBlocking(this.db, true, false, (it) -> {
            final String _sql = "\n        SELECT promotion_id, settings\n        FROM Promotion WHERE deployableType = ?\n    ";
            SQLiteStatement _stmt = it.prepare(_sql);

            try {
               _stmt.bindLong(1, (long) TREE_SETTINGS_PROMOTION_DEPLOYABLE_TYPE);
               List<PromotionSettingsRow> results = new ArrayList<>();
               while (_stmt.step()) {
                  // Columns are read by position, and 0 and 1 follow the order of the SELECT list,
                  // so reordering that list would swap the fields.
                  int promotionId = (int) _stmt.getLong(0);
                  String settings = _stmt.getText(1);
                  results.add(new PromotionSettingsRow(promotionId, settings));
               }
               return results;
            } finally {
               _stmt.close();
            }
         });
      }

      /**
       * Returns every Promotion whose deployableType differs from 2. Under SQL comparison rules, a
       * row with a NULL deployableType matches neither this query nor the = query, so it appears
       * in neither result.
       */
      @NotNull
      public List<Promotion> getPromotionsNotOfType() {
         int TREE_SETTINGS_PROMOTION_DEPLOYABLE_TYPE = 2;

         return (List) DBUtil.performBlocking(this.db, true, false, (it) -> {
            final String _sql = "SELECT * FROM Promotion WHERE deployableType != ?";
            final SQLiteStatement _stmt = it.prepare(_sql);

            try {
               _stmt.bindLong(1, TREE_SETTINGS_PROMOTION_DEPLOYABLE_TYPE);
               final int _columnIndexOfUid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uid");
               final int _columnIndexOfPromotionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "promotion_id");
               final int _columnIndexOfDeployableType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deployableType");
               final int _columnIndexOfRevisionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "revision_id");
               final int _columnIndexOfContent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "content");
               final int _columnIndexOfSettings = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "settings");
               final List<Promotion> _result = new ArrayList<>();
               while (_stmt.step()) {
                  final int _uid = (int) _stmt.getLong(_columnIndexOfUid);
                  final int _promotionId = (int) _stmt.getLong(_columnIndexOfPromotionId);
                  final int _deployableType = (int) _stmt.getLong(_columnIndexOfDeployableType);
                  final String _revisionId = _stmt.getText(_columnIndexOfRevisionId);
                  final String _content = _stmt.getText(_columnIndexOfContent);
                  final String _settings = _stmt.getText(_columnIndexOfSettings);
                  _result.add(new Promotion(_uid, _promotionId, _deployableType, _revisionId, _content, _settings));
               }
               return _result;
            } finally {
               _stmt.close();
            }
         });
      }
      
      /**
       * Builds the SQL with one placeholder per list element, then binds the elements in list
       * order. Example: deployableTypes [1, 3] gives NOT IN (?,?) with 1 at position 1 and 3 at
       * position 2, and the query returns the settings of every promotion whose type is neither.
       * The list is read twice, once for its size and once for binding, so its size must not
       * change in between. It must also hold no null, since each element is unboxed for bindLong.
       */
      @NotNull
      public List<PromotionSettingsRow> getPromotionSettingsNotIn(@NotNull List<Integer> deployableTypes) {
         StringBuilder builder = new StringBuilder();
         builder.append("\n        SELECT promotion_id, settings\n        FROM Promotion WHERE deployableType NOT IN (");
         StringUtil.appendPlaceholders(builder, deployableTypes.size());
         builder.append(")").append("\n").append("    ");
         String _sql = builder.toString();

         return DBUtil.performBlocking(db, true, false, (it) -> {
            SQLiteStatement _stmt = it.prepare(_sql);
            try {
               int _argIndex = 1;
               for (Integer deployableType : deployableTypes) {
                  _stmt.bindLong(_argIndex, deployableType);
                  _argIndex++;
               }

               List<PromotionSettingsRow> results = new ArrayList<>();
               while (_stmt.step()) {
                  int promotionId = (int) _stmt.getLong(0);
                  String settings = _stmt.getText(1);
                  results.add(new PromotionSettingsRow(promotionId, settings));
               }
               return results;
            } finally {
               _stmt.close();
            }
         });
      }

      /**
       * Returns a list with at most one Promotion because of LIMIT 1, or an empty list when the id
       * is unknown. The lowercase table name refers to the same Promotion table, since SQLite
       * table names are not case-sensitive.
       */
      @NotNull
      public List<Promotion> getPromotionsByPromotionId(final int promotionId) {
         return (List) DBUtil.performBlocking(this.db, true, false, (it) -> {
            final String _sql = "SELECT * FROM promotion WHERE promotion_id = ? LIMIT 1";
            final SQLiteStatement _stmt = it.prepare(_sql);

            try {
               _stmt.bindLong(1, (long) promotionId);
               final int _columnIndexOfUid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uid");
               final int _columnIndexOfPromotionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "promotion_id");
               final int _columnIndexOfDeployableType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deployableType");
               final int _columnIndexOfRevisionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "revision_id");
               final int _columnIndexOfContent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "content");
               final int _columnIndexOfSettings = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "settings");
               final List<Promotion> _result = new ArrayList<>();
               while (_stmt.step()) {
                  final int _uid = (int) _stmt.getLong(_columnIndexOfUid);
                  final int _promotionId = (int) _stmt.getLong(_columnIndexOfPromotionId);
                  final int _deployableType = (int) _stmt.getLong(_columnIndexOfDeployableType);
                  final String _revisionId = _stmt.getText(_columnIndexOfRevisionId);
                  final String _content = _stmt.getText(_columnIndexOfContent);
                  final String _settings = _stmt.getText(_columnIndexOfSettings);
                  _result.add(new Promotion(_uid, _promotionId, _deployableType, _revisionId, _content, _settings));
               }
               return _result;
            } finally {
               _stmt.close();
            }
         });
      }

      /**
       * Removes every Promotion row in one statement inside a writable transaction.
       */
      public void deleteAllPromotions() {
         DBUtil.performBlocking(this.db, false, true, (it) -> {
            final String _sql = "DELETE FROM Promotion";
            final SQLiteStatement _stmt = it.prepare(_sql);

            try {
               _stmt.step();
               return Unit.INSTANCE;
            } finally {
               _stmt.close();
            }
         });
      }

      
   }
