/*
 * Keeps per-user string attributes for each system in the UserAttributes table, one row per user
 * id, system guid and attribute key. Attributes are read as a list for a user and system, written
 * through the shared replacing insert adapter, removed one key at a time, or copied wholesale from
 * one user to another with a single INSERT ... SELECT. saveAttribute chooses delete or insert by
 * whether the value is null. It calls deleteAttribute or insertAttribute from inside its own write
 * block, so their performBlocking calls nest in it.
 */
package app.storage.dao;

import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import app.interaction.NullChecks;
import app.model2.UserAttributeEntity;

import com.synotor.common.storage.db.WMDatabase_Impl;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class UserAttributesDao {

    /**
     * Database every method passes to DBUtil.performBlocking; set once in the constructor.
     */
    public final RoomDatabase __db;
    /**
     * Single adapter reused by every insertAttribute call.
     */
    public final UserAttributeInsertAdapter __insertAdapterOfUserAttributeEntity = new UserAttributeInsertAdapter();

    public UserAttributesDao(WMDatabase_Impl __db) {
        this.__db = __db;
    }

    // Copies every attribute of fromUserId in the given system to toUserId, keeping attributes toUserId already has.
    public final void copyAttributes(final String fromUserId, final String toUserId, final String systemGuid) {
        // The checks run before any connection is opened.
        NullChecks.requireAllNotNull(fromUserId, toUserId, systemGuid);
        DBUtil.performBlocking(this.__db, false, true, new Function1<SQLiteConnection, Unit>() {
            @Override
            public Unit invoke(SQLiteConnection _connection) {
                // toUserId fills the first placeholder in the SELECT list, so every copied row
                // belongs to it, while system guid, key and value come from the source row. With
                // OR IGNORE, a copied row that breaks a unique constraint is dropped instead of
                // failing the statement. For example, copying keys x and y onto a user who already
                // has x adds only y when the constraint covers user, system and key.
                final String _sql = "\n        INSERT OR IGNORE INTO UserAttributes (user_id, system_guid, attr_key, attr_value)\n        SELECT ?, system_guid, attr_key, attr_value\n        FROM UserAttributes\n        WHERE user_id = ? AND system_guid = ?\n    ";
                SQLiteStatement _stmt = _connection.prepare(_sql);
                try {
                    // Binding follows placeholder order: target user, then source user, then
                    // system.
                    _stmt.bindText(1, toUserId);
                    _stmt.bindText(2, fromUserId);
                    _stmt.bindText(3, systemGuid);
                    // A single step executes the whole copy; nothing is read back.
                    _stmt.step();
                    return Unit.INSTANCE;
                } finally {
                    // Closed in finally so the statement is released even if binding or stepping
                    // throws.
                    _stmt.close();
                }
            }
        });
    }

    /**
     * Deletes only the row matching all three values; when none matches, nothing changes.
     */
    public final void deleteAttribute(final String userId, final String systemGuid, final String key) {
        DBUtil.performBlocking(this.__db, false, true, new Function1<SQLiteConnection, Unit>() {
            @Override
            public Unit invoke(SQLiteConnection _connection) {
                final String _sql = "\n        DELETE FROM UserAttributes\n        WHERE user_id = ?\n          AND system_guid = ?\n          AND attr_key = ?\n    ";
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

    // A null value deletes the attribute instead of storing it.
    public final void saveAttribute(final String userId, final String systemGuid, final String key, final String value) {
        // value is not checked because null means delete.
        NullChecks.requireAllNotNull(userId, systemGuid, key);
        // The connection parameter is unused; the nested calls start their own performBlocking
        // blocks inside this write block.
        DBUtil.performBlocking(this.__db, false, true, new Function1<SQLiteConnection, Unit>() {
            @Override
            public Unit invoke(SQLiteConnection connection) {
                if (value == null) {
                    deleteAttribute(userId, systemGuid, key);
                } else {
                    insertAttribute(new UserAttributeEntity(userId, systemGuid, key, value));
                }
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * The adapter's INSERT OR REPLACE means a row clashing on a unique constraint is overwritten
     * rather than duplicated or rejected.
     */
    public final void insertAttribute(final UserAttributeEntity attribute) {
        DBUtil.performBlocking(this.__db, false, true, new Function1<SQLiteConnection, Unit>() {
            @Override
            public Unit invoke(SQLiteConnection __connection) {
                __insertAdapterOfUserAttributeEntity.insert(__connection, attribute);
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Returns an empty list rather than null when the user has no attributes in that system;
     * without ORDER BY, the row order is not fixed.
     */
    public final List<UserAttributeEntity> getAttributes(final String userId, final String systemGuid) {
        return (List) DBUtil.performBlocking(this.__db, true, false, new Function1<SQLiteConnection, List<? extends UserAttributeEntity>>() {
            @Override
            public List<? extends UserAttributeEntity> invoke(SQLiteConnection _connection) {
                final String _sql = "\n        SELECT *\n        FROM UserAttributes\n        WHERE user_id = ?\n          AND system_guid = ?\n    ";
                SQLiteStatement _stmt = _connection.prepare(_sql);
                try {
                    _stmt.bindText(1, userId);
                    _stmt.bindText(2, systemGuid);
                    // Positions are looked up by name before stepping, so a missing column throws
                    // before any row is mapped.
                    int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "user_id");
                    int _columnIndexOfSystemGuid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "system_guid");
                    int _columnIndexOfAttrKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "attr_key");
                    int _columnIndexOfAttrValue = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "attr_value");
                    List<UserAttributeEntity> _result = new ArrayList<>();
                    // Each row becomes one UserAttributeEntity with its fields in column order;
                    // the loop ends when step returns false.
                    while (_stmt.step()) {
                        String _tmpUserId = _stmt.getText(_columnIndexOfUserId);
                        String _tmpSystemGuid = _stmt.getText(_columnIndexOfSystemGuid);
                        String _tmpAttrKey = _stmt.getText(_columnIndexOfAttrKey);
                        String _tmpAttrValue = _stmt.getText(_columnIndexOfAttrValue);
                        UserAttributeEntity _item = new UserAttributeEntity(_tmpUserId, _tmpSystemGuid, _tmpAttrKey, _tmpAttrValue);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Released in finally whether mapping succeeds or throws.
                    _stmt.close();
                }
            }
        });
    }
}
