/*
 * Counts impressions in tracked_event_impressions, with one row per event, user, system guid,
 * environment and session, each holding a count and the last impression time. recordImpression is
 * the write path: it looks the row up with findImpression, then either increments it or inserts a
 * fresh row through TrackedEventImpressionInsertAdapter. Reads return a single count, a whole row,
 * or sums over sessions, and a bulk copy moves a user's rows to another user id. Every public
 * method is one DBUtil.performBlocking call around a static helper that prepares, binds in
 * placeholder order, steps and closes one statement.
 */
package app.storage.dao;

import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import app.interaction.NullChecks;
import app.model2.TrackedEventImpressionEntity;

import com.synotor.common.storage.db.WMDatabase_Impl;

import kotlin.Unit;

/**
 * Per-session impression counters for tracked events.
 *
 * Semantics:
 * - {@link #recordImpression} inserts a new row with count=1 if absent,
 * else bumps count by 1 and updates {@code last_impression_at}.
 * - {@link #getTotalImpressions} ignores session_id for aggregate reads.
 * - {@link #copyImpressionsForUser} copies the rows of one user into
 * another user's scope for the same system.
 */
public final class TrackedEventImpressionDao {
   public final RoomDatabase database;
   /**
    * Built once in the constructor and reused by every upsert call.
    */
   public final TrackedEventImpressionInsertAdapter insertAdapter;

   public TrackedEventImpressionDao(WMDatabase_Impl database) {
      this.database = database;
      insertAdapter = new TrackedEventImpressionInsertAdapter();
   }

   /**
    * Copies rows of every environment and session for fromUserId under systemGuid, keeping their
    * counts and timestamps, so the target starts with the same totals. Where a copied row
    * conflicts with an existing one, INSERT OR IGNORE keeps the existing row.
    */
   public void copyImpressionsForUser(String fromUserId, String toUserId, String systemGuid) {
      NullChecks.checkNotNull(fromUserId, toUserId, systemGuid);
      DBUtil.performBlocking(database, false, true,
            connection -> executeCopy("\n        INSERT OR IGNORE INTO tracked_event_impressions (\n            event_id, user_id, system_guid, environment,\n            session_id, impression_count, last_impression_at\n        )\n        SELECT event_id, ?, system_guid, environment,\n               session_id, impression_count, last_impression_at\n        FROM tracked_event_impressions\n        WHERE user_id = ? AND system_guid = ?\n    ",
            toUserId, fromUserId, systemGuid, connection));
   }

   /**
    * Returns the count for one session's row, or null when that row does not exist, unlike the sum
    * queries below, which return 0.
    */
   public Integer getImpressionCount(int eventId, String userId, String systemGuid, String environment, String sessionId) {
      return DBUtil.performBlocking(database, true, false,
            connection -> queryImpressionCount("\n        SELECT impression_count\n        FROM tracked_event_impressions\n        WHERE event_id = ?\n          AND user_id = ?\n          AND system_guid = ?\n          AND environment = ?\n          AND session_id = ?\n    ",
            eventId, userId, systemGuid, environment, sessionId, connection));
   }

   /**
    * Returns the full row for the five-part key, or null when it is absent; recordImpression uses
    * this null to choose between increment and insert.
    */
   public TrackedEventImpressionEntity findImpression(int eventId, String userId, String systemGuid, String environment, String sessionId) {
      return DBUtil.performBlocking(database, true, false,
            connection -> queryImpression("\n        SELECT * FROM tracked_event_impressions\n        WHERE event_id = ?\n          AND user_id = ?\n          AND system_guid = ?\n          AND environment = ?\n          AND session_id = ?\n    ",
            eventId, userId, systemGuid, environment, sessionId, connection));
   }

   public static Integer queryImpressionCount(String sql, int eventId, String userId, String systemGuid, String environment, String sessionId,
         SQLiteConnection connection) {
      SQLiteStatement _stmt = connection.prepare(sql);

      Integer result;
      try {
         int _argIndex = 1;
         // event_id is the only integer key part; the other four bind as text in WHERE order.
         _stmt.bindLong(_argIndex, (long)eventId);
         _argIndex = 2;
         _stmt.bindText(_argIndex, userId);
         _argIndex = 3;
         _stmt.bindText(_argIndex, systemGuid);
         _argIndex = 4;
         _stmt.bindText(_argIndex, environment);
         _argIndex = 5;
         _stmt.bindText(_argIndex, sessionId);
         // No row gives null; the count column, stored as a 64-bit value, is narrowed to int.
         if (_stmt.step() && !_stmt.isNull(0)) {
            result = (int)_stmt.getLong(0);
         } else {
            result = null;
         }
      } finally {
         _stmt.close();
      }

      return result;
   }

   public static TrackedEventImpressionEntity queryImpression(String sql, int eventId, String userId, String systemGuid, String environment,
         String sessionId, SQLiteConnection connection) {
      SQLiteStatement _stmt = connection.prepare(sql);

      TrackedEventImpressionEntity result;
      try {
         _stmt.bindLong(1, (long)eventId);
         _stmt.bindText(2, userId);
         _stmt.bindText(3, systemGuid);
         _stmt.bindText(4, environment);
         _stmt.bindText(5, sessionId);
         // Column indexes are resolved by name because of SELECT *, and a missing column throws.
         int eventIdIndex = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "event_id");
         int userIdIndex = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "user_id");
         int systemGuidIndex = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "system_guid");
         int environmentIndex = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "environment");
         int sessionIdIndex = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "session_id");
         int impressionCountIndex = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "impression_count");
         int lastImpressionAtIndex = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_impression_at");
         // Only the first row is read; step() returning false means no match and a null result.
         if (_stmt.step()) {
            int rowEventId = (int) _stmt.getLong(eventIdIndex);
            String rowUserId = _stmt.getText(userIdIndex);
            String rowSystemGuid = _stmt.getText(systemGuidIndex);
            String rowEnvironment = _stmt.getText(environmentIndex);
            String rowSessionId = _stmt.getText(sessionIdIndex);
            int impressionCount = (int) _stmt.getLong(impressionCountIndex);
            long lastImpressionAt = _stmt.getLong(lastImpressionAtIndex);
            result = new TrackedEventImpressionEntity(rowEventId, rowUserId, rowSystemGuid, rowEnvironment, rowSessionId, impressionCount,
                  lastImpressionAt);
         } else {
            result = null;
         }
      } finally {
         _stmt.close();
      }

      return result;
   }

   /**
    * Adds 1 to the count and sets last_impression_at to now for that one session's row. When no
    * row matches, the UPDATE changes nothing and no row is created.
    */
   public void incrementImpressionCount(int eventId, String userId, String systemGuid, String environment, String sessionId, long now) {
      DBUtil.performBlocking(database, false, true,
            connection -> executeIncrement("\n        UPDATE tracked_event_impressions\n        SET impression_count = impression_count + 1,\n            last_impression_at = ?\n        WHERE event_id = ?\n          AND user_id = ?\n          AND system_guid = ?\n          AND environment = ?\n          AND session_id = ?\n    ",
            now, eventId, userId, systemGuid, environment, sessionId, connection));
   }

   /**
    * Sums counts over every session of the event in this scope. SUM over no rows is NULL, and
    * COALESCE turns that into 0, so an unseen event returns 0, not null. With sessions s1 at 3 and
    * s2 at 2, the result is 5.
    */
   public Integer getTotalImpressions(int eventId, String userId, String systemGuid, String environment) {
      NullChecks.checkNotNull(userId, systemGuid, environment);
      return DBUtil.performBlocking(database, true, false,
            connection -> queryTotalImpressions("\n        SELECT COALESCE(SUM(impression_count), 0)\n        FROM tracked_event_impressions\n        WHERE event_id = ?\n          AND user_id = ?\n          AND system_guid = ?\n          AND environment = ?\n    ",
            eventId, userId, systemGuid, environment, connection));
   }

   /**
    * INSERT OR REPLACE overwrites the whole row, count and timestamp included, when the key
    * conflicts.
    */
   public void upsert(TrackedEventImpressionEntity entity) {
      DBUtil.performBlocking(database, false, true, connection -> upsertOnConnection(this, entity, connection));
   }

   public static Unit upsertOnConnection(TrackedEventImpressionDao dao, TrackedEventImpressionEntity entity, SQLiteConnection connection) {
      dao.insertAdapter.insert(connection, entity);
      return Unit.INSTANCE;
   }

   public void recordImpression(int eventId, String sessionId, String userId, String systemGuid, String environment, long now) {
      DBUtil.performBlocking(database, false, true,
            connection -> recordImpressionOnConnection(this, eventId, sessionId, userId, systemGuid, environment, now, connection));
   }

   // Bumps the existing row, or inserts a new one with a count of 1.
   public static Unit recordImpressionOnConnection(TrackedEventImpressionDao dao, int eventId, String sessionId, String userId, String systemGuid,
         String environment, long now, SQLiteConnection connection) {
      // The lookup matches all five key parts, so the same event in a new session starts its own
      // row at 1. findImpression, incrementImpressionCount and upsert each run their own
      // performBlocking call, and the connection passed in is not used.
      if (dao.findImpression(eventId, userId, systemGuid, environment, sessionId) != null) {
         dao.incrementImpressionCount(eventId, userId, systemGuid, environment, sessionId, now);
      } else {
         dao.upsert(new TrackedEventImpressionEntity(eventId, userId, systemGuid, environment, sessionId, 1, now));
      }
      return Unit.INSTANCE;
   }

   public static Integer queryTotalImpressions(String sql, int eventId, String userId, String systemGuid, String environment,
         SQLiteConnection connection) {
      SQLiteStatement _stmt = connection.prepare(sql);

      Integer result;
      try {
         int _argIndex = 1;
         _stmt.bindLong(_argIndex, (long)eventId);
         _argIndex = 2;
         _stmt.bindText(_argIndex, userId);
         _argIndex = 3;
         _stmt.bindText(_argIndex, systemGuid);
         _argIndex = 4;
         _stmt.bindText(_argIndex, environment);
         if (_stmt.step() && !_stmt.isNull(0)) {
            // The (int) cast keeps the low 32 bits, so a sum beyond Integer.MAX_VALUE would come
            // back wrapped.
            result = (int)_stmt.getLong(0);
         } else {
            result = null;
         }
      } finally {
         _stmt.close();
      }

      return result;
   }

   /**
    * Gives the same sum as getTotalImpressions but excludes sessionId; with s1 at 3 and s2 at 2,
    * passing s1 gives 2. Rows whose session_id is NULL never satisfy !=, so they are left out of
    * this sum.
    */
   public Integer getOtherSessionImpressions(int eventId, String userId, String systemGuid, String environment, String sessionId) {
      return DBUtil.performBlocking(database, true, false,
            connection -> queryOtherSessionImpressions("\n        SELECT COALESCE(SUM(impression_count), 0)\n        FROM tracked_event_impressions\n        WHERE event_id = ?\n          AND user_id = ?\n          AND system_guid = ?\n          AND environment = ?\n          AND session_id != ?\n    ",
            eventId, userId, systemGuid, environment, sessionId, connection));
   }

   public static Integer queryOtherSessionImpressions(String sql, int eventId, String userId, String systemGuid, String environment,
         String sessionId, SQLiteConnection connection) {
      SQLiteStatement _stmt = connection.prepare(sql);

      Integer result;
      try {
         int _argIndex = 1;
         _stmt.bindLong(_argIndex, (long)eventId);
         _argIndex = 2;
         _stmt.bindText(_argIndex, userId);
         _argIndex = 3;
         _stmt.bindText(_argIndex, systemGuid);
         _argIndex = 4;
         _stmt.bindText(_argIndex, environment);
         _argIndex = 5;
         _stmt.bindText(_argIndex, sessionId);
         if (_stmt.step() && !_stmt.isNull(0)) {
            result = (int)_stmt.getLong(0);
         } else {
            result = null;
         }
      } finally {
         _stmt.close();
      }

      return result;
   }

   /**
    * now is bound first because the SET clause's placeholder comes before the five in the WHERE
    * clause.
    */
   public static Unit executeIncrement(String sql, long now, int eventId, String userId, String systemGuid, String environment, String sessionId,
         SQLiteConnection connection) {
      SQLiteStatement _stmt = connection.prepare(sql);

      try {
         int _argIndex = 1;
         _stmt.bindLong(_argIndex, now);
         _argIndex = 2;
         _stmt.bindLong(_argIndex, (long)eventId);
         _argIndex = 3;
         _stmt.bindText(_argIndex, userId);
         _argIndex = 4;
         _stmt.bindText(_argIndex, systemGuid);
         _argIndex = 5;
         _stmt.bindText(_argIndex, environment);
         _argIndex = 6;
         _stmt.bindText(_argIndex, sessionId);
         _stmt.step();
      } finally {
         _stmt.close();
      }

      return Unit.INSTANCE;
   }

   // The target user id fills the SELECT's placeholder, so it is bound first.
   public static Unit executeCopy(String sql, String toUserId, String fromUserId, String systemGuid, SQLiteConnection connection) {
      SQLiteStatement _stmt = connection.prepare(sql);

      try {
         int _argIndex = 1;
         _stmt.bindText(_argIndex, toUserId);
         _argIndex = 2;
         _stmt.bindText(_argIndex, fromUserId);
         _argIndex = 3;
         _stmt.bindText(_argIndex, systemGuid);
         // One step runs the whole INSERT ... SELECT, copying every matching row.
         _stmt.step();
      } finally {
         _stmt.close();
      }

      return Unit.INSTANCE;
   }
}
