/*
 * Keeps per-user string entries for each system in the SynotorData table, one row per user id,
 * system guid and key. Reads map each result row to a SynotorDataEntity by looking up column
 * positions by name. Writes either run plain SQL or hand an entity to the shared insert adapter,
 * whose statement replaces a clashing row. saveEntry picks deleteEntry or insertEntry from inside
 * its own write block, so their performBlocking calls nest inside it. copyEntries moves a user's
 * whole set in one INSERT ... SELECT statement.
 */
package app.storage.dao;

import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import app.interaction.NullChecks;
import app.model2.SynotorDataEntity;

import com.synotor.common.storage.db.WMDatabase_Impl;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Data access for the SynotorData table. Every method blocks the calling thread until its work
 * finishes. Writes pass (false, true) to performBlocking for a writable connection in a
 * transaction. Reads pass (true, false) for a read-only connection with no transaction.
 */
public final class SynotorDataDao {

    /**
     * Database every operation runs against through DBUtil.performBlocking; set once in the
     * constructor.
     */
    public final RoomDatabase __db;
    /**
     * One adapter instance serves every insertEntry call, supplying the SQL and binding the
     * entity's fields.
     */
    public final SynotorDataInsertAdapter __insertAdapterOfSynotorDataEntity = new SynotorDataInsertAdapter();

    /**
     * Takes the concrete WMDatabase_Impl but keeps it only as a RoomDatabase.
     */
    public SynotorDataDao(WMDatabase_Impl __db) {
        this.__db = __db;
    }

    // Copies every entry of fromUserId in the given system to toUserId, keeping entries toUserId already has.
    public final void copyEntries(final String fromUserId, final String toUserId, final String systemGuid) {
        // The checks run before any connection is taken.
        NullChecks.requireAllNotNull(fromUserId, toUserId, systemGuid);
        DBUtil.performBlocking(this.__db, false, true, new Function1<SQLiteConnection, Unit>() {
            @Override
            public Unit invoke(SQLiteConnection _connection) {
                // The first placeholder sits in the SELECT list, so each copied row gets toUserId
                // while the other two filter the source rows. OR IGNORE drops any copied row that
                // breaks a unique constraint instead of failing the whole statement. For example,
                // with such a constraint on user, system and key, if fromUserId has keys a and b
                // and toUserId already has a, only b is added and toUserId's value for a stays.
                final String _sql = "\n        INSERT OR IGNORE INTO SynotorData (user_id, system_guid, synotor_key, synotor_value)\n        SELECT ?, system_guid, synotor_key, synotor_value\n        FROM SynotorData\n        WHERE user_id = ? AND system_guid = ?\n    ";
                SQLiteStatement _stmt = _connection.prepare(_sql);
                try {
                    // Bind order follows placeholder order, so toUserId comes first even though
                    // the source filter is fromUserId.
                    _stmt.bindText(1, toUserId);
                    _stmt.bindText(2, fromUserId);
                    _stmt.bindText(3, systemGuid);
                    // One step executes the whole insert; nothing is read back.
                    _stmt.step();
                    return Unit.INSTANCE;
                } finally {
                    // Closing in finally frees the prepared statement even when a bind or step
                    // throws.
                    _stmt.close();
                }
            }
        });
    }

    /**
     * Removes only the row matching all three values; when none matches, the statement changes
     * nothing and raises no error.
     */
    public final void deleteEntry(final String userId, final String systemGuid, final String key) {
        DBUtil.performBlocking(this.__db, false, true, new Function1<SQLiteConnection, Unit>() {
            @Override
            public Unit invoke(SQLiteConnection _connection) {
                final String _sql = "DELETE FROM SynotorData WHERE user_id = ? AND system_guid = ? AND synotor_key = ?";
                SQLiteStatement _stmt = _connection.prepare(_sql);
                try {
                    _stmt.bindText(1, userId);
                    _stmt.bindText(2, systemGuid);
                    _stmt.bindText(3, key);
                    _stmt.step();
                    return Unit.INSTANCE;
                } finally {
                    _stmt.close();
                }
            }
        });
    }

    /**
     * Returns null when no row matches the three values.
     */
    public final SynotorDataEntity getEntry(final String userId, final String systemGuid, final String key) {
        NullChecks.requireAllNotNull(userId, systemGuid, key);
        return (SynotorDataEntity) DBUtil.performBlocking(this.__db, true, false, new Function1<SQLiteConnection, SynotorDataEntity>() {
            @Override
            public SynotorDataEntity invoke(SQLiteConnection _connection) {
                // LIMIT 1 means at most one row is read, even if several share the same three
                // values.
                final String _sql = "SELECT * FROM SynotorData WHERE user_id = ? AND system_guid = ? AND synotor_key = ? LIMIT 1";
                SQLiteStatement _stmt = _connection.prepare(_sql);
                try {
                    _stmt.bindText(1, userId);
                    _stmt.bindText(2, systemGuid);
                    _stmt.bindText(3, key);
                    // Positions are looked up by column name once, before stepping, so a missing
                    // column throws before any row is read.
                    int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "user_id");
                    int _columnIndexOfSystemGuid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "system_guid");
                    int _columnIndexOfSynotorKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "synotor_key");
                    int _columnIndexOfSynotorValue = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "synotor_value");
                    SynotorDataEntity _result = null;
                    // A false step means no row, leaving the result null.
                    if (_stmt.step()) {
                        String _tmpUserId = _stmt.getText(_columnIndexOfUserId);
                        String _tmpSystemGuid = _stmt.getText(_columnIndexOfSystemGuid);
                        String _tmpSynotorKey = _stmt.getText(_columnIndexOfSynotorKey);
                        String _tmpSynotorValue = _stmt.getText(_columnIndexOfSynotorValue);
                        _result = new SynotorDataEntity(_tmpUserId, _tmpSystemGuid, _tmpSynotorKey, _tmpSynotorValue);
                    }
                    return _result;
                } finally {
                    _stmt.close();
                }
            }
        });
    }

    // A null value deletes the entry instead of storing it.
    public final void saveEntry(final String userId, final String systemGuid, final String key, final String value) {
        // value is left out of the check because null is a valid request to delete.
        NullChecks.requireAllNotNull(userId, systemGuid, key);
        // The connection given here is unused. deleteEntry and insertEntry each start their own
        // performBlocking call nested inside this write block.
        DBUtil.performBlocking(this.__db, false, true, new Function1<SQLiteConnection, Unit>() {
            @Override
            public Unit invoke(SQLiteConnection connection) {
                if (value == null) {
                    deleteEntry(userId, systemGuid, key);
                } else {
                    insertEntry(new SynotorDataEntity(userId, systemGuid, key, value));
                }
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Relies on the adapter's INSERT OR REPLACE, so a row clashing on a unique constraint is
     * replaced rather than causing an error.
     */
    public final void insertEntry(final SynotorDataEntity entry) {
        DBUtil.performBlocking(this.__db, false, true, new Function1<SQLiteConnection, Unit>() {
            @Override
            public Unit invoke(SQLiteConnection __connection) {
                __insertAdapterOfSynotorDataEntity.insert(__connection, entry);
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Returns an empty list, not null, when nothing matches; row order is whatever SQLite yields,
     * since the query has no ORDER BY.
     */
    public final List<SynotorDataEntity> getEntries(final String userId, final String systemGuid) {
        // The lambda produces List<? extends SynotorDataEntity>, hence the raw List cast back to
        // the declared return type.
        return (List) DBUtil.performBlocking(this.__db, true, false, new Function1<SQLiteConnection, List<? extends SynotorDataEntity>>() {
            @Override
            public List<? extends SynotorDataEntity> invoke(SQLiteConnection _connection) {
                final String _sql = "SELECT * FROM SynotorData WHERE user_id = ? AND system_guid = ?";
                SQLiteStatement _stmt = _connection.prepare(_sql);
                try {
                    _stmt.bindText(1, userId);
                    _stmt.bindText(2, systemGuid);
                    int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "user_id");
                    int _columnIndexOfSystemGuid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "system_guid");
                    int _columnIndexOfSynotorKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "synotor_key");
                    int _columnIndexOfSynotorValue = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "synotor_value");
                    List<SynotorDataEntity> _result = new ArrayList<>();
                    // Each step moves to the next row and returns false after the last one, ending
                    // the loop.
                    while (_stmt.step()) {
                        String _tmpUserId = _stmt.getText(_columnIndexOfUserId);
                        String _tmpSystemGuid = _stmt.getText(_columnIndexOfSystemGuid);
                        String _tmpSynotorKey = _stmt.getText(_columnIndexOfSynotorKey);
                        String _tmpSynotorValue = _stmt.getText(_columnIndexOfSynotorValue);
                        SynotorDataEntity _item = new SynotorDataEntity(_tmpUserId, _tmpSystemGuid, _tmpSynotorKey, _tmpSynotorValue);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _stmt.close();
                }
            }
        });
    }
}
