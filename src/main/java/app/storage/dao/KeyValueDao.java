/*
 * Reads and writes string values by key in the kv table. put is the entry point for writes: a
 * non-null value goes through upsertKeyValue and its insert adapter, and a null value goes through
 * delete. getValue returns the first stored value for a key, or null.
 */
package app.storage.dao;

import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.sqlite.SQLiteStatement;

import com.synotor.common.storage.db.WMDatabase_Impl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import app.model2.KeyValue;

import kotlin.Unit;

public final class KeyValueDao {
   public final RoomDatabase db;
   public final KeyValueInsertAdapter kvInsertAdapter;

   public KeyValueDao(@NotNull WMDatabase_Impl database) {
      super();
      this.db = (RoomDatabase)database;
      this.kvInsertAdapter = new KeyValueInsertAdapter();
   }

   /**
    * Uses INSERT OR REPLACE with a database-assigned id. An existing row for the same key is
    * replaced only if the table has a uniqueness constraint on kv_key; without one, a second row
    * for the key would be added.
    */
   public void upsertKeyValue(@NotNull final KeyValue kv) {
      DBUtil.performBlocking(this.db, false, true, (it -> {
         kvInsertAdapter.insert(it, kv);
         return Unit.INSTANCE;
      }));
   }

      /**
       * Removes every row whose kv_key equals key; a key that is not present is not an error.
       */
      public void delete(@NotNull final String key) {
         DBUtil.performBlocking(this.db, false, true, (it -> {
            final String _sql = "\n        DELETE FROM kv\n        WHERE kv_key = ?\n    ";
            final SQLiteStatement _stmt = it.prepare(_sql);

            try {
               {
                  int _argIndex = 1;
                  _stmt.bindText(_argIndex, key);
                  _stmt.step();
                  return Unit.INSTANCE;
               }
            } finally {
               _stmt.close();
            }
         }));
      }

      /**
       * Returns null both for an absent key and for a stored NULL value. Values written through
       * put are never NULL, so for them null means absent. LIMIT 1 keeps the first match if a key
       * occurs more than once.
       */
      @Nullable
      public String getValue(@NotNull final String key) {
         return (String)DBUtil.performBlocking(this.db, true, false, (it -> {
            final String _sql = "\n        SELECT value\n        FROM kv\n        WHERE kv_key = ?\n        LIMIT 1\n    ";
            final SQLiteStatement _stmt = it.prepare(_sql);

            try {
               {
                  int _argIndex = 1;
                  _stmt.bindText(_argIndex, key);
                  final String _result;
                  if (_stmt.step()) {
                     final String _tmp;
                     if (_stmt.isNull(0)) {
                        _tmp = null;
                     } else {
                        _tmp = _stmt.getText(0);
                     }

                     _result = (String) _tmp;
                  } else {
                     _result = null;
                  }

                  return (String) _result;
               }
            } finally {
               _stmt.close();
            }
         }));
      }

      // A null value removes the key.
      public void put(@NotNull final String key, @Nullable final String value) {
         // Both branches run inside this writable block, so the delete or the upsert happens
         // within one transaction body.
         DBUtil.performBlocking(this.db, false, true, it -> {
            if (value == null) {
               delete(key);
            } else {
               upsertKeyValue(new KeyValue(key, value));
            }
            return Unit.INSTANCE;
         });
      }

      
   }
