/*
 * Keeps string values in the scoped_kv table, addressed by user id, system guid, environment and
 * key, and offers reads, upserts, deletes and a bulk copy between users. Each public method makes
 * one DBUtil.performBlocking call. Its lambda hands the connection to a static helper that
 * prepares, binds, steps and closes a single statement. Reads ask for a read-only connection
 * without a transaction, and writes ask for a writable one inside a transaction. setValue chooses
 * between a delete and an upsert through the shared ScopedKvInsertAdapter, depending on whether
 * the value is null.
 */
package app.storage.dao;

import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import app.interaction.NullChecks;
import app.model2.StringRecord;

import com.synotor.common.storage.db.WMDatabase_Impl;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Scoped key-value store, partitioned by (user, system, environment).
 *
 * A {@code null} value passed to {@link #setValue} deletes the entry.
 */
public final class ScopedKvDao {
   public final RoomDatabase database;
   /**
    * Built once here and reused by every upsert on this dao.
    */
   public final ScopedKvInsertAdapter insertAdapter;

   public ScopedKvDao(WMDatabase_Impl database) {
      this.database = database;
      insertAdapter = new ScopedKvInsertAdapter();
   }

   /**
    * Duplicates every row of fromUserId under systemGuid, across all environments and keys, with
    * user_id set to toUserId. Where a copied row conflicts with an existing one, INSERT OR IGNORE
    * keeps the existing row rather than overwriting it.
    */
   public void copyKvForUser(String fromUserId, String toUserId, String systemGuid) {
      NullChecks.checkNotNull(fromUserId, toUserId, systemGuid);
      DBUtil.performBlocking(database, false, true,
            connection -> executeCopy("\n        INSERT OR IGNORE INTO scoped_kv (user_id, system_guid, environment, kv_key, value)\n        SELECT ?, system_guid, environment, kv_key, value\n        FROM scoped_kv\n        WHERE user_id = ? AND system_guid = ?\n    ",
            toUserId, fromUserId, systemGuid, connection));
   }

   /**
    * Returns the value for the exact four-part key, or null when no row matches or the stored
    * value is NULL. LIMIT 1 means only the first matching row is read.
    */
   public String getValue(String userId, String systemGuid, String environment, String key) {
      return DBUtil.performBlocking(database, true, false,
            connection -> queryValue("\n        SELECT value\n        FROM scoped_kv\n        WHERE user_id = ?\n          AND system_guid = ?\n          AND environment = ?\n          AND kv_key = ?\n        LIMIT 1\n    ",
            userId, systemGuid, environment, key, connection));
   }

   /**
    * Binds the four key parts in the order of the WHERE clause and steps once to run the DELETE. A
    * key with no row simply deletes nothing.
    */
   public static Unit executeDelete(String sql, String userId, String systemGuid, String environment, String key, SQLiteConnection connection) {
      SQLiteStatement _stmt = connection.prepare(sql);

      try {
         int _argIndex = 1;
         _stmt.bindText(_argIndex, userId);
         _argIndex = 2;
         _stmt.bindText(_argIndex, systemGuid);
         _argIndex = 3;
         _stmt.bindText(_argIndex, environment);
         _argIndex = 4;
         _stmt.bindText(_argIndex, key);
         _stmt.step();
      } finally {
         // Closing in finally releases the statement even when a bind or step throws.
         _stmt.close();
      }
      return Unit.INSTANCE;
   }

   public static Unit upsertOnConnection(ScopedKvDao dao, StringRecord entity, SQLiteConnection connection) {
      dao.insertAdapter.insert(connection, entity);
      return Unit.INSTANCE;
   }

   public static String queryValue(String sql, String userId, String systemGuid, String environment, String key, SQLiteConnection connection) {
      SQLiteStatement _stmt = connection.prepare(sql);

      try {
         int _argIndex = 1;
         _stmt.bindText(_argIndex, userId);
         _argIndex = 2;
         _stmt.bindText(_argIndex, systemGuid);
         _argIndex = 3;
         _stmt.bindText(_argIndex, environment);
         _argIndex = 4;
         _stmt.bindText(_argIndex, key);
         // step() is false when no row matched, and the isNull check keeps a NULL column from
         // reaching getText. Both cases return null.
         if (_stmt.step() && !_stmt.isNull(0)) {
            return _stmt.getText(0);
         } else {
            return null;
         }
      } finally {
         _stmt.close();
      }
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
         // One step runs the whole INSERT ... SELECT, so all matching rows are copied by this
         // single call.
         _stmt.step();
      } finally {
         _stmt.close();
      }
      return Unit.INSTANCE;
   }

   /**
    * Through the adapter's INSERT OR REPLACE, a row that conflicts with an existing one replaces
    * it instead of failing.
    */
   public void upsert(StringRecord entity) {
      DBUtil.performBlocking(database, false, true, connection -> upsertOnConnection(this, entity, connection));
   }

   public void setValue(@NotNull String userId, @NotNull String systemGuid, @NotNull String environment, @NotNull String key, @Nullable String value) {
      DBUtil.performBlocking(database, false, true,
            connection -> setValueOnConnection(this, userId, systemGuid, environment, key, value, connection));
   }

   /**
    * Its connection argument is not used: both branches call this dao's public methods, and each
    * of those opens its own performBlocking call. For example, setValue(u, s, e, k, null) runs
    * deleteValue(u, s, e, k) and removes the entry, while a non-null value builds a StringRecord
    * and upserts it.
    */
   public static Unit setValueOnConnection(ScopedKvDao dao, String userId, String systemGuid, String environment, String key, String value,
         SQLiteConnection connection) {
      if (value == null) {
         dao.deleteValue(userId, systemGuid, environment, key);
      } else {
         dao.upsert(new StringRecord(userId, systemGuid, environment, key, value));
      }
      return Unit.INSTANCE;
   }

   public void deleteValue(String userId, String systemGuid, String environment, String key) {
      DBUtil.performBlocking(database, false, true,
            connection -> executeDelete("\n        DELETE FROM scoped_kv\n        WHERE user_id = ?\n          AND system_guid = ?\n          AND environment = ?\n          AND kv_key = ?\n    ",
            userId, systemGuid, environment, key, connection));
   }
}
