/*
 * Stores per-promotion impression counters in the Impression table, and every query keys them by
 * promotion id, user id, system guid and environment. recordImpression is the main entry point.
 * Inside one writable transaction block it looks the row up with getImpression, then either bumps
 * it through updateImpression or builds a first row with a count of 1. That first row takes its
 * deployable type from PromotionDao and is saved with insertImpression. copyImpressionsToUser
 * duplicates one user's rows for a system guid under another user id, and the getters read single
 * columns or whole rows. Reads run through DBUtil.performBlocking as read-only without a
 * transaction, and writes run writable inside one.
 */
package app.storage.dao;

import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import com.synotor.common.storage.db.WMDatabase_Impl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import app.interaction.NullChecks;
import app.model2.Impression;

import kotlin.Unit;

public final class ImpressionDao {
   /**
    * Room database that every query passes to DBUtil.performBlocking, for reads and writes alike.
    */
   public final RoomDatabase db;
   /**
    * Single adapter reused by every insertImpression call; it supplies the INSERT OR ABORT
    * statement and binds an Impression's eight fields.
    */
   public final ImpressionInsertAdapter impressionInsertAdapter;

   public ImpressionDao(@NotNull WMDatabase_Impl database) {
      super();
      this.db = (RoomDatabase)database;
      this.impressionInsertAdapter = new ImpressionInsertAdapter();
   }

   
   /**
    * Records one impression for the key (promotionId, userId, systemGuid, environment) at time now
    * and stores lastSessionId on the row. Example: a first call for promotion 7 inserts a row with
    * count 1, and a second call with the same key finds that row and raises it to 2 with the new
    * session id and time. promotionDao is consulted only when no row exists yet.
    */
   public void recordImpression(
      final int promotionId,
      @NotNull final String lastSessionId,
      @Nullable final String userId,
      @NotNull final String systemGuid,
      @NotNull final String environment,
      @NotNull PromotionDao promotionDao,
      final long now
   ) {
      NullChecks.requireAllNotNull(lastSessionId, systemGuid, environment);

      // Bumps an existing row, otherwise creates one using the promotion's deployable type.
      DBUtil.performBlocking(
         this.db,
         false,
         true,
         it -> {
            // A null userId is stored and looked up as the empty string. Anonymous impressions
            // therefore share one key per promotion, guid and environment, and updateImpression,
            // which takes a non-null user id, can still match them.
            String effectiveUserId = (userId != null) ? userId : "";
            // The lookup runs inside the same writable block as the following update or insert, so
            // the check and the write belong to one transaction body.
            Impression existingImpression = getImpression(promotionId, effectiveUserId, systemGuid, environment);

            if (existingImpression != null) {
               updateImpression(promotionId, effectiveUserId, systemGuid, environment, lastSessionId, now);
            } else {
               // Null here covers both a missing Promotion row and a NULL deployableType column.
               // Either way the exception below ends the block, and because the block runs in a
               // transaction nothing from this call is written.
               Integer deployableType = promotionDao.getDeployableType(promotionId);
               if (deployableType == null) {
                  throw new IllegalStateException("Promotion " + promotionId + " not found");
               }

               // A brand-new row starts at 1 because this call is itself the first impression for
               // the key.
               int impressionCount = 1;
               Impression newImpression = new Impression(
                  promotionId,
                  effectiveUserId,
                  systemGuid,
                  environment,
                  deployableType,
                  impressionCount,
                  lastSessionId,
                  now
               );
               insertImpression(newImpression);
            }
            return Unit.INSTANCE;
         }
      );
   }

      /**
       * Adds one to impression_count and overwrites last_session_id and last_impression_at for the
       * matching row, so a count of 3 becomes 4. It does not check that the row exists: if no row
       * matches the four key columns, step() changes nothing and raises no error. That is why
       * recordImpression calls it only after getImpression has found a row.
       */
      public void updateImpression(
         final int promotionId,
         @NotNull final String userId,
         @NotNull final String systemGuid,
         @NotNull final String environment,
         @NotNull final String lastSessionId,
         final long now
      ) {
         DBUtil.performBlocking(this.db, false, true, (it) -> {
            final String _sql = "\n        UPDATE Impression\n        SET impression_count = impression_count + 1,\n            last_session_id = ?,\n            last_impression_at = ?\n        WHERE promotion_id = ?\n          AND user_id = ?\n          AND system_guid = ?\n          AND environment = ?\n    ";
            final SQLiteStatement _stmt = it.prepare(_sql);

            try {
               {
                  // Bind order follows the placeholders in the SQL text: the two SET values first,
                  // then the four WHERE columns in order.
                  int _argIndex = 1;
                  _stmt.bindText(_argIndex, lastSessionId);
                  ++_argIndex;
                  _stmt.bindLong(_argIndex, now);
                  ++_argIndex;
                  _stmt.bindLong(_argIndex, (long) promotionId);
                  ++_argIndex;
                  _stmt.bindText(_argIndex, userId);
                  ++_argIndex;
                  _stmt.bindText(_argIndex, systemGuid);
                  ++_argIndex;
                  _stmt.bindText(_argIndex, environment);
                  _stmt.step();
                  return Unit.INSTANCE;
               }
            } finally {
               // Closing in finally releases the prepared statement even when binding or stepping
               // throws.
               _stmt.close();
            }
         });
      }

      /**
       * Copies every Impression row of sourceUserId for systemGuid, across all promotions and
       * environments, into new rows under targetUserId. The copies keep the counts, session id and
       * timestamp, and the source rows stay in place. With OR IGNORE, a copied row that would
       * violate a table constraint is skipped instead of failing the whole statement, and rows the
       * target already has are never overwritten.
       */
      public void copyImpressionsToUser(@NotNull final String sourceUserId, @NotNull final String targetUserId, @NotNull final String systemGuid) {
         NullChecks.requireAllNotNull(sourceUserId, targetUserId, systemGuid);

         DBUtil.performBlocking(this.db, false, true, (it -> {
            final String _sql = "\n        INSERT OR IGNORE INTO Impression (\n            promotion_id, user_id, system_guid, environment,\n            deployableType, impression_count, last_session_id, last_impression_at\n        )\n        SELECT promotion_id, ?, system_guid, environment,\n               deployableType, impression_count, last_session_id, last_impression_at\n        FROM Impression\n        WHERE user_id = ? AND system_guid = ?\n    ";
            final SQLiteStatement _stmt = it.prepare(_sql);

            try {
               {
                  int _argIndex = 1;
                  // targetUserId is bound first because its placeholder sits in the SELECT list,
                  // ahead of the two WHERE placeholders.
                  _stmt.bindText(_argIndex, targetUserId);
                  ++_argIndex;
                  _stmt.bindText(_argIndex, sourceUserId);
                  ++_argIndex;
                  _stmt.bindText(_argIndex, systemGuid);
                  _stmt.step();
                  return Unit.INSTANCE;
               }
            } finally {
               _stmt.close();
            }
         }));
      }

      /**
       * Returns the stored count for one key. It returns null both when no row matches and when
       * the column is NULL, so a caller cannot tell those cases apart. Only the first result row
       * is read.
       */
      @Nullable
      public Integer getImpressionCount(final int promotionId, @NotNull final String userId, @NotNull final String systemGuid, @NotNull final String environment) {
         NullChecks.requireAllNotNull(userId, systemGuid, environment);

         return (Integer)DBUtil.performBlocking(this.db, true, false, (it -> {
            final String _sql = "\n        SELECT impression_count\n        FROM Impression\n        WHERE promotion_id = ?\n          AND user_id = ?\n          AND system_guid = ?\n          AND environment = ?\n    ";
            final SQLiteStatement _stmt = it.prepare(_sql);

            try {
               {
                  int _argIndex = 1;
                  _stmt.bindLong(_argIndex, (long) promotionId);
                  ++_argIndex;
                  _stmt.bindText(_argIndex, userId);
                  ++_argIndex;
                  _stmt.bindText(_argIndex, systemGuid);
                  ++_argIndex;
                  _stmt.bindText(_argIndex, environment);
                  final Integer _result;
                  if (_stmt.step()) {
                     final Integer _tmp;
                     if (_stmt.isNull(0)) {
                        _tmp = null;
                     } else {
                        // SQLite hands back a long; the cast keeps its low 32 bits, matching the
                        // int used for counts in Impression.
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
       * Same lookup as getImpressionCount but for last_impression_at, the now value last written
       * by recordImpression or an update. Null means no matching row or a NULL column.
       */
      @Nullable
      public Long getLastImpressionAt(final int promotionId, @NotNull final String userId, @NotNull final String systemGuid, @NotNull final String environment) {
         NullChecks.requireAllNotNull(userId, systemGuid, environment);

         return (Long)DBUtil.performBlocking(this.db, true, false, (it -> {
            final String _sql = "\n        SELECT last_impression_at\n        FROM Impression\n        WHERE promotion_id = ?\n          AND user_id = ?\n          AND system_guid = ?\n          AND environment = ?\n    ";
            final SQLiteStatement _stmt = it.prepare(_sql);

            try {
               {
                  int _argIndex = 1;
                  _stmt.bindLong(_argIndex, (long) promotionId);
                  ++_argIndex;
                  _stmt.bindText(_argIndex, userId);
                  ++_argIndex;
                  _stmt.bindText(_argIndex, systemGuid);
                  ++_argIndex;
                  _stmt.bindText(_argIndex, environment);
                  final Long _result;
                  if (_stmt.step()) {
                     final Long _tmp;
                     if (_stmt.isNull(0)) {
                        _tmp = null;
                     } else {
                        _tmp = _stmt.getLong(0);
                     }

                     _result = (Long) _tmp;
                  } else {
                     _result = null;
                  }

                  return (Long) _result;
               }
            } finally {
               _stmt.close();
            }
         }));
      }

      /**
       * Loads the whole row for one key as an Impression, or null if none matches. Column
       * positions are resolved by name after SELECT *, so the table's column order does not
       * matter. A renamed or missing column makes getColumnIndexOrThrow throw.
       */
      @Nullable
      public Impression getImpression(final int promotionId, @NotNull final String userId, @NotNull final String systemGuid, @NotNull final String environment) {
         NullChecks.requireAllNotNull(userId, systemGuid, environment);

         return (Impression)DBUtil.performBlocking(this.db, true, false, (it -> {
            final String _sql = "\n        SELECT * FROM Impression\n        WHERE promotion_id = ?\n          AND user_id = ?\n          AND system_guid = ?\n          AND environment = ?\n    ";
            final SQLiteStatement _stmt = it.prepare(_sql);

            try {
               _stmt.bindLong(1, (long) promotionId);
               _stmt.bindText(2, userId);
               _stmt.bindText(3, systemGuid);
               _stmt.bindText(4, environment);
               final int _columnIndexOfPromotionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "promotion_id");
               final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "user_id");
               final int _columnIndexOfSystemGuid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "system_guid");
               final int _columnIndexOfEnvironment = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "environment");
               final int _columnIndexOfDeployableType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deployableType");
               final int _columnIndexOfImpressionCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "impression_count");
               final int _columnIndexOfLastSessionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_session_id");
               final int _columnIndexOfLastImpressionAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_impression_at");
               final Impression _result;
               // Only one step is taken, so if several rows matched the key, only the first would
               // be returned.
               if (_stmt.step()) {
                  final int _promotionId = (int) _stmt.getLong(_columnIndexOfPromotionId);
                  final String _userId = _stmt.getText(_columnIndexOfUserId);
                  final String _systemGuid = _stmt.getText(_columnIndexOfSystemGuid);
                  final String _environment = _stmt.getText(_columnIndexOfEnvironment);
                  final int _deployableType = (int) _stmt.getLong(_columnIndexOfDeployableType);
                  final int _impressionCount = (int) _stmt.getLong(_columnIndexOfImpressionCount);
                  final String _lastSessionId = _stmt.getText(_columnIndexOfLastSessionId);
                  final long _lastImpressionAt = _stmt.getLong(_columnIndexOfLastImpressionAt);
                  _result = new Impression(_promotionId, _userId, _systemGuid, _environment, _deployableType, _impressionCount, _lastSessionId, _lastImpressionAt);
               } else {
                  _result = null;
               }

               return _result;
            } finally {
               _stmt.close();
            }
         }));
      }

      /**
       * Inserts a full Impression through the shared adapter. Its INSERT OR ABORT makes a
       * constraint conflict throw rather than replace, so recordImpression checks for an existing
       * row first.
       */
      public void insertImpression(@NotNull final Impression impression) {
         DBUtil.performBlocking(this.db, false, true, (it -> {
            impressionInsertAdapter.insert(it, impression);
            return Unit.INSTANCE;
         }));
      }

      
   }
