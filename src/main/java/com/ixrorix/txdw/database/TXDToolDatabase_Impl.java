/*
 * Implements TXDToolDatabase on Room. It opens SQLite through a helper whose delegate creates,
 * validates and drops the single HistoryItem table at schema version 1, and it hands out one
 * lazily created HistoryItemDaoImpl. Room calls the protected factory methods while it builds the
 * database. onOpen then stores the open database and starts the invalidation tracker that getAll's
 * LiveData relies on. clearAllTables empties the table and then compacts the file.
 */
package com.ixrorix.txdw.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TXDToolDatabase_Impl extends TXDToolDatabase
{
    // Volatile, so the unlocked read in historyDao sees a fully constructed DAO that another
    // thread published.
    private volatile HistoryItemDao history_dao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration)
    {
        // The identity hash written into room_master_table must equal the first hash passed to
        // RoomOpenHelper; Room compares them on open and refuses a mismatch.
        final RoomOpenHelper _openCallback =
                new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1)
                {
                    @Override
                    public void createAllTables(SupportSQLiteDatabase db)
                    {
                        // Columns and nullability here must match the expected schema built in
                        // onValidateSchema below, or the comparison there fails.
                        db.execSQL("CREATE TABLE IF NOT EXISTS `HistoryItem` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `path` TEXT, `status` INTEGER NOT NULL, `type` INTEGER NOT NULL, `textureList` TEXT)");
                        // room_master_table keeps a single row holding the identity hash, and
                        // INSERT OR REPLACE keeps it single.
                        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'acb09479470e919516b0eca64da2788f')");
                    }

                    @Override
                    public void dropAllTables(SupportSQLiteDatabase db)
                    {
                        // Used for destructive migration; once the table is gone, each registered
                        // callback gets onDestructiveMigration.
                        db.execSQL("DROP TABLE IF EXISTS `HistoryItem`");
                        if (TXDToolDatabase_Impl.this.mCallbacks != null)
                        {
                            for (int _i = 0, _size = TXDToolDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++)
                                TXDToolDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(db);
                        }
                    }

                    @Override
                    public void onCreate(SupportSQLiteDatabase db)
                    {
                        // Runs only when the file is first created, after createAllTables, so
                        // callbacks see the new table.
                        if (TXDToolDatabase_Impl.this.mCallbacks != null)
                        {
                            for (int _i = 0, _size = TXDToolDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++)
                                TXDToolDatabase_Impl.this.mCallbacks.get(_i).onCreate(db);
                        }
                    }

                    @Override
                    public void onOpen(SupportSQLiteDatabase db)
                    {
                        // The database and the tracker are set before the callbacks run, so a
                        // callback's queries and observers find both ready.
                        TXDToolDatabase_Impl.this.mDatabase = db;
                        TXDToolDatabase_Impl.this.internalInitInvalidationTracker(db);
                        if (TXDToolDatabase_Impl.this.mCallbacks != null)
                        {
                            for (int _i = 0, _size = TXDToolDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++)
                                TXDToolDatabase_Impl.this.mCallbacks.get(_i).onOpen(db);
                        }
                    }

                    @Override
                    public void onPostMigrate(SupportSQLiteDatabase db)
                    {
                    }

                    @Override
                    public void onPreMigrate(SupportSQLiteDatabase db)
                    {
                        // Clears Room's full-text sync triggers before the migration steps run.
                        DBUtil.dropFtsSyncTriggers(db);
                    }

                    @Override
                    public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db)
                    {
                        // The arguments are name, type, not-null flag, primary-key position,
                        // default and origin. id is primary-key column 1, status and type are NOT
                        // NULL, and path and textureList may be NULL, as the CREATE TABLE
                        // declares.
                        final HashMap<String, TableInfo.Column> _columnsHistoryItem = new HashMap<String, TableInfo.Column>(5);
                        _columnsHistoryItem.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                        _columnsHistoryItem.put("path", new TableInfo.Column("path", "TEXT", false, 0, null, 1));
                        _columnsHistoryItem.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, 1));
                        _columnsHistoryItem.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
                        _columnsHistoryItem.put("textureList", new TableInfo.Column("textureList", "TEXT", false, 0, null, 1));
                        final HashSet _foreignKeysHistoryItem = new HashSet(0);
                        final HashSet _indicesHistoryItem = new HashSet(0);
                        final TableInfo _infoHistoryItem = new TableInfo("HistoryItem", _columnsHistoryItem, _foreignKeysHistoryItem, _indicesHistoryItem);
                        // Reads the live table's columns, keys and indices from SQLite; any
                        // difference, such as a missing column, fails validation.
                        final TableInfo _existingHistoryItem = TableInfo.read(db, "HistoryItem");
                        if (!_infoHistoryItem.equals(_existingHistoryItem))
                        {
                            // A false result makes Room fail the open or the migration with this
                            // message, which lists the expected and found schema.
                            return new RoomOpenHelper.ValidationResult(false, "HistoryItem(com.ixrorix.txdw.models.HistoryItem).\n"
                                    + " Expected:\n" + _infoHistoryItem + "\n"
                                    + " Found:\n" + _existingHistoryItem);
                        }
                        return new RoomOpenHelper.ValidationResult(true, null);
                    }
                }, "acb09479470e919516b0eca64da2788f", "2601debb7a6b33d71b1b1dfefb572fb8");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker()
    {
        // There are no shadow tables and no views, so only HistoryItem is tracked, the table that
        // getAll's LiveData watches.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "HistoryItem");
    }

    @Override
    public HistoryItemDao historyDao()
    {
        // Double-checked locking: the fast path skips the lock once the DAO exists, and the second
        // check under the lock stops two threads from each creating one.
        if (history_dao != null)
        {
            return history_dao;
        } else
        {
            synchronized (this)
            {
                if (history_dao == null)
                {
                    history_dao = new HistoryItemDaoImpl(this);
                }
                return history_dao;
            }
        }
    }

    @Override
    public void clearAllTables() {
        // Throws on the main thread unless main-thread queries are allowed.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // The delete runs inside Room's transaction, so table observers are notified once it
            // ends.
            _db.execSQL("DELETE FROM `HistoryItem`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // A full WAL checkpoint writes the log back into the main file; its cursor is closed
            // at once because only the side effect matters.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite cannot VACUUM inside a transaction, so the VACUUM is skipped when this call
            // was nested in an outer one.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Maps the DAO to its empty converter list, so Room has no converter instances to supply.
        HashMap<Class<?>, List<Class<?>>> map = new HashMap();
        map.put(HistoryItemDao.class, HistoryItemDaoImpl.getRequiredConverters());
        return map;
    }

    // No auto-migrations are declared, so both the specs and the migrations are empty.
    @Override
    public Set getRequiredAutoMigrationSpecs() {
        return new HashSet();
    }

    @Override
    public List getAutoMigrations(Map map) {
        return Arrays.asList(new Migration[0]);
    }
}
