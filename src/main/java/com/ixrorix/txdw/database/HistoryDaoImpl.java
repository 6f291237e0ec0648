/*
 * Implements the history operations over SQLite through Room helpers. Writes go through either a
 * prepared insert adapter or a shared delete statement, each inside try/finally so the closing
 * database call runs even when the statement throws. Reads turn cursor rows back into HistoryItem
 * objects, and Converters rebuilds the textureList JSON column as a list. getAll returns a
 * LiveData whose Callable reruns the query, while getLatest queries once and returns directly.
 */
package com.ixrorix.txdw.database;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ixrorix.txdw.data.EntryResult;
import com.ixrorix.txdw.data.HistoryItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class HistoryDaoImpl extends HistoryDao {
  private final RoomDatabase database;

  private final EntityInsertionAdapter<HistoryItem> insertionAdapter;

  private final SharedSQLiteStatement clearAllStatement;

  public HistoryDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<HistoryItem>(database) {
      @Override
      public String d() {
        // The column order here fixes bind indices 1 to 5 below. nullif writes an id of 0 as NULL
        // rather than 0, and OR ABORT stops the statement on a constraint conflict.
        return "INSERT OR ABORT INTO `HistoryItem` (`id`,`path`,`status`,`type`,`textureList`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, HistoryItem entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getPath() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getPath());
        }
        statement.bindLong(3, entity.getStatus());
        statement.bindLong(4, entity.getType());
        // The texture list is stored as a JSON string in column 5.
        final String _tmp = Converters.toJson(entity.getTextureList());
        if (_tmp == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, _tmp);
        }
      }
    };
    this.clearAllStatement = new SharedSQLiteStatement(database) {
      @Override
      public String d() {
        final String query = "DELETE FROM historyitem";
        return query;
      }
    };
  }

  @Override
  public void insert(HistoryItem historyItem) {
    database.b();
    database.c();
    try {
      // The insert sits inside try, so the finally call runs even if the adapter throws, for
      // example on an aborted conflict.
      insertionAdapter.h(historyItem);
      database.t();
    } finally {
      database.g();
    }
  }

  @Override
  public void clearAll() {
    database.b();
    // The delete statement is taken from the shared holder before the try and handed back in
    // finally, after the other finally call, so it is returned even when execution fails.
    final SupportSQLiteStatement stmt = clearAllStatement.a();
    database.c();
    try {
      stmt.x();
      database.t();
    } finally {
      database.g();
      clearAllStatement.release(stmt);
    }
  }

  @Override
  public LiveData<List<HistoryItem>> getAll() {
    final String _sql = "SELECT * FROM historyitem ORDER BY id DESC";
    // This query object is acquired once and reused on every rerun of the Callable below; only the
    // Callable's finalize releases it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The LiveData is tied to the historyitem table name, and its Callable builds a fresh list
    // from a new cursor each time it is invoked.
    return database.i().createLiveData(new String[]{"historyitem"}, false, new Callable<List<HistoryItem>>() {
      @Override
      public List<HistoryItem> call() {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          // Column indices are looked up by name once per run, before the loop, so the column
          // order of SELECT * does not matter.
          final int _cursorIndexOfId = CursorUtil.b(_cursor, "id");
          final int _cursorIndexOfPath = CursorUtil.b(_cursor, "path");
          final int _cursorIndexOfStatus = CursorUtil.b(_cursor, "status");
          final int _cursorIndexOfType = CursorUtil.b(_cursor, "type");
          final int _cursorIndexOfTextureList = CursorUtil.b(_cursor, "textureList");
          final List<HistoryItem> _result = new ArrayList<HistoryItem>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final String _tmpPath;
            _tmpPath = _cursor.getString(_cursorIndexOfPath);
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final int _tmpType;
            _tmpType = _cursor.getInt(_cursorIndexOfType);
            final List<EntryResult> _tmpTextureList;
            final String _tmp = _cursor.getString(_cursorIndexOfTextureList);
            _tmpTextureList = Converters.fromJson(_tmp);
            final HistoryItem _item;
            // The constructor takes no id, so the id is read separately and set afterwards.
            _item = new HistoryItem(_tmpPath,_tmpStatus,_tmpType,_tmpTextureList);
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
        // Releases the shared query object only when the Callable itself is garbage-collected,
        // because every rerun needs it.
        _statement.q();
      }
    });
  }

  @Override
  public HistoryItem getLatest() {
    // Descending order with LIMIT 1 yields the row with the highest id, or no row when the table
    // is empty.
    final String _sql = "SELECT * FROM historyitem ORDER BY id DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.b();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.b(_cursor, "id");
      final int _cursorIndexOfPath = CursorUtil.b(_cursor, "path");
      final int _cursorIndexOfStatus = CursorUtil.b(_cursor, "status");
      final int _cursorIndexOfType = CursorUtil.b(_cursor, "type");
      final int _cursorIndexOfTextureList = CursorUtil.b(_cursor, "textureList");
      final HistoryItem _result;
      if(_cursor.moveToFirst()) {
        final String _tmpPath;
        _tmpPath = _cursor.getString(_cursorIndexOfPath);
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final List<EntryResult> _tmpTextureList;
        final String _tmp = _cursor.getString(_cursorIndexOfTextureList);
        _tmpTextureList = Converters.fromJson(_tmp);
        _result = new HistoryItem(_tmpPath,_tmpStatus,_tmpType,_tmpTextureList);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.setId(_tmpId);
      } else {
        // An empty table gives null, so callers must check the result.
        _result = null;
      }
      return _result;
    } finally {
      // Both the cursor and the query object are freed here, whether the mapping succeeded or
      // threw.
      _cursor.close();
      _statement.q();
    }
  }
}
