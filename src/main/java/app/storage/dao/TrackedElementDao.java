/*
 * Stores named elements, each with an integer id and a string payload, in the tracked_elements
 * table. Inserts go through the shared adapter and replace a clashing row. Reads either list every
 * row or fetch one by name, mapping columns to TrackedElement by looked-up position, and deleteAll
 * empties the table. Every method blocks on DBUtil.performBlocking: writes run in a transaction on
 * a writable connection, and reads run on a read-only one without a transaction.
 */
package app.storage.dao;

import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import app.model2.TrackedElement;

import com.synotor.common.storage.db.WMDatabase_Impl;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class TrackedElementDao {
    /**
     * Database every method passes to DBUtil.performBlocking.
     */
    public final RoomDatabase __db;
    /**
     * Shared adapter used by insertElement to prepare and bind the insert.
     */
    public final TrackedElementInsertAdapter __insertAdapterOfTrackedElement = new TrackedElementInsertAdapter();

    public TrackedElementDao(WMDatabase_Impl __db) {
        this.__db = __db;
    }

    /**
     * An element clashing with an existing row on a unique constraint replaces that row.
     */
    public final void insertElement(final TrackedElement element) {
        DBUtil.performBlocking(this.__db, false, true, new Function1<SQLiteConnection, Unit>() {
            @Override
            public Unit invoke(SQLiteConnection _connection) {
                __insertAdapterOfTrackedElement.insert(_connection, element);
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Returns every row in the table, or an empty list when it has none; order is not fixed, since
     * the query has no ORDER BY.
     */
    public final List<TrackedElement> getAllElements() {
        return (List) DBUtil.performBlocking(this.__db, true, false, new Function1<SQLiteConnection, List<? extends TrackedElement>>() {
            @Override
            public List<? extends TrackedElement> invoke(SQLiteConnection _connection) {
                final String _sql = "SELECT * FROM tracked_elements";
                SQLiteStatement _stmt = _connection.prepare(_sql);
                try {
                    // Column positions come from names once per query, so a renamed column throws
                    // here before any row is read.
                    int _columnIndexOfElementId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "elementId");
                    int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
                    int _columnIndexOfData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "data");
                    List<TrackedElement> _result = new ArrayList<>();
                    while (_stmt.step()) {
                        // The id is read as a long and cast, so a stored value outside int range
                        // wraps to a different int.
                        int _tmpElementId = (int) _stmt.getLong(_columnIndexOfElementId);
                        String _tmpName = _stmt.getText(_columnIndexOfName);
                        String _tmpData = _stmt.getText(_columnIndexOfData);
                        // The constructor takes the name first and the id second, unlike the
                        // column order.
                        TrackedElement _item = new TrackedElement(_tmpName, _tmpElementId, _tmpData);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _stmt.close();
                }
            }
        });
    }

    /**
     * Returns null when no row has the name; if several do, only the first row stepped is mapped.
     */
    public final TrackedElement getElementByName(final String name) {
        return (TrackedElement) DBUtil.performBlocking(this.__db, true, false, new Function1<SQLiteConnection, TrackedElement>() {
            @Override
            public TrackedElement invoke(SQLiteConnection _connection) {
                final String _sql = "SELECT * FROM tracked_elements WHERE name = ?";
                SQLiteStatement _stmt = _connection.prepare(_sql);
                try {
                    _stmt.bindText(1, name);
                    int _columnIndexOfElementId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "elementId");
                    int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
                    int _columnIndexOfData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "data");
                    TrackedElement _result = null;
                    if (_stmt.step()) {
                        int _tmpElementId = (int) _stmt.getLong(_columnIndexOfElementId);
                        String _tmpName = _stmt.getText(_columnIndexOfName);
                        String _tmpData = _stmt.getText(_columnIndexOfData);
                        _result = new TrackedElement(_tmpName, _tmpElementId, _tmpData);
                    }
                    return _result;
                } finally {
                    _stmt.close();
                }
            }
        });
    }

    /**
     * Removes every row in one statement inside a write transaction; an empty table is left
     * unchanged.
     */
    public final void deleteAll() {
        DBUtil.performBlocking(this.__db, false, true, new Function1<SQLiteConnection, Unit>() {
            @Override
            public Unit invoke(SQLiteConnection _connection) {
                final String _sql = "DELETE FROM tracked_elements";
                SQLiteStatement _stmt = _connection.prepare(_sql);
                try {
                    _stmt.step();
                    return Unit.INSTANCE;
                } finally {
                    _stmt.close();
                }
            }
        });
    }
}
