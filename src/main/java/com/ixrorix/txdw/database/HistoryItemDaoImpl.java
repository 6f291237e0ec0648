/*
 * Runs the SQL behind each HistoryItemDao method against the HistoryItem table through a
 * RoomDatabase. Writes use statements built once in the constructor and run inside a transaction.
 * Reads map cursor columns by name back into HistoryItem objects and turn the textureList JSON
 * text into a list through HistoryTypeConverters. getAll returns LiveData that re-runs its query
 * whenever Room reports the table changed. insert, deleteAll and getLatest run synchronously and
 * refuse the main thread.
 */
package com.ixrorix.txdw.database;

import com.ixrorix.txdw.data.HistoryItem;
import app.txd2.ImportResult;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import android.database.Cursor;

import androidx.lifecycle.LiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class HistoryItemDaoImpl extends HistoryItemDao {
    // The database that every statement and transaction here goes through; TXDToolDatabase_Impl
    // passes itself in.
    private final RoomDatabase __db;

    // Built once and reused for every insert; it supplies the INSERT text and binds one entity's
    // fields to it.
    private final EntityInsertionAdapter __insertionAdapterOfHistoryItem;

    // Shared delete statement; the acquire and release calls in deleteAll let it be reused across
    // calls.
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public HistoryItemDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfHistoryItem = new EntityInsertionAdapter(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, so an item whose id is still 0 gets the
                // next AUTOINCREMENT key, e.g. 8 when the highest id ever used is 7. A nonzero id
                // is inserted as given, and OR ABORT makes a duplicate key throw, which rolls back
                // insert's transaction.
                return "INSERT OR ABORT INTO `HistoryItem` (`id`,`path`,`status`,`type`,`textureList`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            // Placeholders are numbered from 1 in column order. path and the JSON text are bound
            // with bindNull when null; the other columns are primitives.
            @Override
            public void bind(SupportSQLiteStatement statement, Object item) {
                final HistoryItem entity = (HistoryItem) item;
                statement.bindLong(1, entity.getId());
                if (entity.getPath() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getPath());
                }
                statement.bindLong(3, entity.getStatus());
                statement.bindLong(4, entity.getType());
                final String _tmp = HistoryTypeConverters.toJson(entity.getTextureList());
                if (_tmp == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, _tmp);
                }
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM historyitem";
                return _query;
            }
        };
    }

    @Override
    public void insert(final HistoryItem historyItem) {
        // Throws IllegalStateException on the main thread unless the database was built to allow
        // main-thread queries.
        __db.assertNotMainThread();
        __db.beginTransaction();
        try {
            // setTransactionSuccessful is reached only if the insert did not throw; endTransaction runs in
            // every case.
            __insertionAdapterOfHistoryItem.insert(historyItem);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        __db.assertNotMainThread();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            // The statement from acquire is handed back through release only after endTransaction
            // has run, whether or not the delete threw.
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public LiveData<List<HistoryItem>> getAll() {
        // Highest id first, so with generated ids the newest item leads the list.
        final String _sql = "SELECT * FROM historyitem ORDER BY id DESC";
        // This query object is acquired once and reused by every run of the callable below; it is
        // released only in finalize.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // The callable runs off the main thread while the LiveData is active, and again each time
        // the historyitem table is invalidated; false means it is not wrapped in a transaction.
        return __db.getInvalidationTracker().createLiveData(new String[]{"historyitem"}, false, new Callable<List<HistoryItem>>() {
            @Override
            public List<HistoryItem> call() {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Columns are found by name, so the order that SELECT * returns them in does
                    // not matter; a missing column throws.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
                    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    final int _cursorIndexOfTextureList = CursorUtil.getColumnIndexOrThrow(_cursor, "textureList");
                    final List<HistoryItem> _result = new ArrayList<HistoryItem>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final HistoryItem _item;
                        final String _tmpPath;
                        if (_cursor.isNull(_cursorIndexOfPath)) {
                            _tmpPath = null;
                        } else {
                            _tmpPath = _cursor.getString(_cursorIndexOfPath);
                        }
                        final int _tmpStatus;
                        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                        final int _tmpType;
                        _tmpType = _cursor.getInt(_cursorIndexOfType);
                        final List<ImportResult> _tmpTexture;
                        final String _tmp;
                        if (_cursor.isNull(_cursorIndexOfTextureList)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getString(_cursorIndexOfTextureList);
                        }
                        // A NULL textureList becomes an empty list through fromJson.
                        _tmpTexture = HistoryTypeConverters.fromJson(_tmp);
                        // The constructor takes no id, so the id is set afterwards from the row.
                        _item = new HistoryItem(_tmpPath, _tmpStatus, _tmpType, _tmpTexture);
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        _item.setId(_tmpId);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // Releasing the shared query here ties its lifetime to the callable, which lives as
            // long as the LiveData holds it.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public HistoryItem getLatest() {
        // LIMIT 1 with the highest id first reads only the newest row.
        final String _sql = "SELECT * FROM historyitem ORDER BY id DESC LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotMainThread();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
            final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfTextureList = CursorUtil.getColumnIndexOrThrow(_cursor, "textureList");
            final HistoryItem _result;
            // An empty table leaves moveToFirst false, so null is returned.
            if (_cursor.moveToFirst()) {
                final String _tmpPath;
                if (_cursor.isNull(_cursorIndexOfPath)) {
                    _tmpPath = null;
                } else {
                    _tmpPath = _cursor.getString(_cursorIndexOfPath);
                }
                final int _tmpStatus;
                _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                final List<ImportResult> _tmpTexture;
                final String _tmp;
                if (_cursor.isNull(_cursorIndexOfTextureList)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getString(_cursorIndexOfTextureList);
                }
                _tmpTexture = HistoryTypeConverters.fromJson(_tmp);
                _result = new HistoryItem(_tmpPath, _tmpStatus, _tmpType, _tmpTexture);
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                _result.setId(_tmpId);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            // Unlike in getAll, this query serves one call, so it is released right after the
            // cursor closes.
            _statement.release();
        }
    }

    // Lists no converter classes for Room to provide, because the conversions above call
    // HistoryTypeConverters' static methods directly; TXDToolDatabase_Impl maps the DAO to this
    // list.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
