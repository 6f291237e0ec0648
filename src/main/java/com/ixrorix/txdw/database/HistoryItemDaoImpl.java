package com.ixrorix.txdw.database;

import app.txd2.FileSource;
import app.txd2.ImportResult;

import Q.C_2;
import Q.h_2;
import Q.t_2;
import Q.w_2;

import U.k_2;

import android.database.Cursor;

import androidx.lifecycle.LiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class HistoryItemDaoImpl extends HistoryItemDao {
    private final t_2 __db;

    private final h_2 __insertionAdapterOfFileSource;

    private final C_2 __preparedStmtOfDeleteAll;

    public HistoryItemDaoImpl(t_2 __db) {
        this.__db = __db;
        this.__insertionAdapterOfFileSource = new h_2(__db) {
            @Override
            public String e() {
                // nullif(?, 0) turns an id of 0 into NULL so AUTOINCREMENT assigns a fresh id; a
                // nonzero id is used as given, and an existing one aborts the insert.
                return "INSERT OR ABORT INTO `HistoryItem` (`id`,`path`,`status`,`type`,`textureList`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            public void i(k_2 statement, Object item) {
                final FileSource entity = (FileSource) item;
                // Parameter indexes are 1-based and follow the column order in the statement
                // above: id 1, path 2, status 3, type 4, textureList 5.
                statement.h0(1, entity.getId());
                if (entity.getPath() == null) {
                    statement.E(2);
                } else {
                    statement.u(2, entity.getPath());
                }
                statement.h0(3, entity.getStatus());
                statement.h0(4, entity.getType());
                // The texture list is stored as JSON text in the single textureList column.
                final String _tmp = HistoryTypeConverters.toJson(entity.getTextureList());
                if (_tmp == null) {
                    statement.E(5);
                } else {
                    statement.u(5, _tmp);
                }
            }
        };
        this.__preparedStmtOfDeleteAll = new C_2(__db) {
            @Override
            public String e() {
                // Lowercase historyitem names the HistoryItem table because SQLite table names are
                // case-insensitive.
                final String _query = "DELETE FROM historyitem";
                return _query;
            }
        };
    }

    @Override
    public void insert(final FileSource fileItem) {
        __db.d();
        __db.e();
        try {
            // A() is reached only if the insert did not throw; i() runs in every case.
            __insertionAdapterOfFileSource.j(fileItem);
            __db.A();
        } finally {
            __db.i();
        }
    }

    @Override
    public void deleteAll() {
        __db.d();
        final k_2 _stmt = __preparedStmtOfDeleteAll.b();
        __db.e();
        try {
            _stmt.z();
            __db.A();
        } finally {
            __db.i();
            // The statement from b() is handed back through h only after i() has run, whether or
            // not the delete threw.
            __preparedStmtOfDeleteAll.h(_stmt);
        }
    }

    @Override
    public LiveData<List<FileSource>> getAll() {
        // Newest first: AUTOINCREMENT ids only grow, so a higher id was inserted later.
        final String _sql = "SELECT * FROM historyitem ORDER BY id DESC";
        final w_2 _statement = w_2.j(_sql, 0);
        // _statement is released only in finalize, not after call, so every run of call reuses it.
        return __db.l().e(new String[]{"historyitem"}, false, new Callable<List<FileSource>>() {
            @Override
            public List<FileSource> call() {
                final Cursor _cursor = S.b_2.b(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = S.a_2.e(_cursor, "id");
                    final int _cursorIndexOfPath = S.a_2.e(_cursor, "path");
                    final int _cursorIndexOfStatus = S.a_2.e(_cursor, "status");
                    final int _cursorIndexOfType = S.a_2.e(_cursor, "type");
                    final int _cursorIndexOfTextureList = S.a_2.e(_cursor, "textureList");
                    // Sized to the row count; an empty table yields an empty list, not null.
                    final List<FileSource> _result = new ArrayList<FileSource>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final FileSource _item;
                        final String _tmpPath;
                        // path is nullable in the schema, so NULL is checked before reading the
                        // string.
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
                        // A NULL textureList becomes an empty list here rather than null.
                        _tmpTexture = HistoryTypeConverters.fromJson(_tmp);
                        _item = new FileSource(_tmpPath, _tmpStatus, _tmpType, _tmpTexture);
                        // The id is not a constructor argument, so it is set after construction.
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

            @Override
            protected void finalize() {
                _statement.s();
            }
        });
    }

    @Override
    public FileSource getLatest() {
        // DESC with LIMIT 1 returns only the row with the highest id, the most recent insert.
        final String _sql = "SELECT * FROM historyitem ORDER BY id DESC LIMIT 1";
        final w_2 _statement = w_2.j(_sql, 0);
        __db.d();
        final Cursor _cursor = S.b_2.b(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = S.a_2.e(_cursor, "id");
            final int _cursorIndexOfPath = S.a_2.e(_cursor, "path");
            final int _cursorIndexOfStatus = S.a_2.e(_cursor, "status");
            final int _cursorIndexOfType = S.a_2.e(_cursor, "type");
            final int _cursorIndexOfTextureList = S.a_2.e(_cursor, "textureList");
            final FileSource _result;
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
                _result = new FileSource(_tmpPath, _tmpStatus, _tmpType, _tmpTexture);
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                _result.setId(_tmpId);
            } else {
                // No rows: the caller gets null.
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            // Released here because, unlike in getAll, this statement serves a single query.
            _statement.s();
        }
    }

    public static List<Class<?>> getRequiredConverters() {
        // No type converters are registered for this DAO.
        return Collections.emptyList();
    }
}
