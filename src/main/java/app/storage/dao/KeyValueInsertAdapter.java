/*
 * Binds a KeyValue into the kv INSERT OR REPLACE statement that KeyValueDao.upsertKeyValue runs.
 */
package app.storage.dao;

import androidx.room.EntityInsertAdapter;
import androidx.sqlite.SQLiteStatement;

import org.jetbrains.annotations.NotNull;

import app.model2.KeyValue;

public final class KeyValueInsertAdapter extends EntityInsertAdapter<KeyValue> {
       @Override
       public void bind(@NotNull SQLiteStatement statement, @NotNull KeyValue entity) {
           // 0 becomes NULL through nullif(), so SQLite assigns the id.
           statement.bindLong(1, 0L);
           // Key and value fill positions 2 and 3, matching kv_key and value in createQuery.
           statement.bindText(2, entity.key);
           statement.bindText(3, entity.value);
       }

       @Override
       @NotNull
       public String createQuery() {
           // OR REPLACE deletes any row that conflicts on a constraint and inserts the new one,
           // which then receives a fresh id.
           return "INSERT OR REPLACE INTO `kv` (`id`,`kv_key`,`value`) VALUES (nullif(?, 0),?,?)";
       }
   }
