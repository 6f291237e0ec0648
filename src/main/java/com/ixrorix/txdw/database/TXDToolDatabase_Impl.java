package com.ixrorix.txdw.database;

import Q.f_2;
import Q.n_2;
import Q.v_2;

import U.g_2;
import U.h_2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TXDToolDatabase_Impl extends TXDToolDatabase
{
    // volatile so the unlocked first check in historyDao sees a fully constructed instance.
    private volatile HistoryItemDao history_dao;

    @Override
    protected h_2 h(f_2 configuration)
    {
        final v_2 _openCallback =
                new v_2(configuration, new v_2.b_2(1)
                {
                    @Override
                    public void a(g_2 db)
                    {
                        // Columns and nullability here must match the expected schema built in g
                        // below, or the comparison there fails.
                        db.t("CREATE TABLE IF NOT EXISTS `HistoryItem` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `path` TEXT, `status` INTEGER NOT NULL, `type` INTEGER NOT NULL, `textureList` TEXT)");
                        db.t("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                        // This hash string is the same as the first one passed alongside this
                        // callback; change both together or not at all.
                        db.t("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'acb09479470e919516b0eca64da2788f')");
                    }

                    @Override
                    public void b(g_2 db)
                    {
                        db.t("DROP TABLE IF EXISTS `HistoryItem`");
                        // A registered callback ends here with a NullPointerException
                        if (TXDToolDatabase_Impl.this.h != null && TXDToolDatabase_Impl.this.h.size() > 0)
                        {
                            android.support.v4.media.session.b_2.a(TXDToolDatabase_Impl.this.h.get(0));
                            throw null;
                        }
                    }

                    @Override
                    public void c(g_2 db)
                    {
                        if (TXDToolDatabase_Impl.this.h != null && TXDToolDatabase_Impl.this.h.size() > 0)
                        {
                            android.support.v4.media.session.b_2.a(TXDToolDatabase_Impl.this.h.get(0));
                            throw null;
                        }
                    }

                    @Override
                    public void d(g_2 db)
                    {
                        TXDToolDatabase_Impl.this.a = db;
                        TXDToolDatabase_Impl.this.v(db);
                        if (TXDToolDatabase_Impl.this.h != null && TXDToolDatabase_Impl.this.h.size() > 0)
                        {
                            android.support.v4.media.session.b_2.a(TXDToolDatabase_Impl.this.h.get(0));
                            throw null;
                        }
                    }

                    @Override
                    public void e(g_2 db)
                    {
                    }

                    @Override
                    public void f(g_2 db)
                    {
                        S.b_2.a(db);
                    }

                    @Override
                    public v_2.c_2 g(g_2 db)
                    {
                        // Expected schema: the third argument is true exactly for the NOT NULL
                        // columns (id, status, type), and the fourth is 1 only for the primary key
                        // id.
                        final HashMap<String, S.d_2.a_2> _columnsHistoryItem = new HashMap<String, S.d_2.a_2>(5);
                        _columnsHistoryItem.put("id", new S.d_2.a_2("id", "INTEGER", true, 1, null, 1));
                        _columnsHistoryItem.put("path", new S.d_2.a_2("path", "TEXT", false, 0, null, 1));
                        _columnsHistoryItem.put("status", new S.d_2.a_2("status", "INTEGER", true, 0, null, 1));
                        _columnsHistoryItem.put("type", new S.d_2.a_2("type", "INTEGER", true, 0, null, 1));
                        _columnsHistoryItem.put("textureList", new S.d_2.a_2("textureList", "TEXT", false, 0, null, 1));
                        // The expected table has no foreign keys and no indices.
                        final HashSet _foreignKeysHistoryItem = new HashSet(0);
                        final HashSet _indicesHistoryItem = new HashSet(0);
                        final S.d_2 _infoHistoryItem = new S.d_2("HistoryItem", _columnsHistoryItem, _foreignKeysHistoryItem, _indicesHistoryItem);
                        final S.d_2 _existingHistoryItem = S.d_2.a(db, "HistoryItem");
                        // On mismatch, both the expected and the found descriptions go into the
                        // message, so a schema drift shows which column differs.
                        if (!_infoHistoryItem.equals(_existingHistoryItem))
                        {
                            return new v_2.c_2(false, "HistoryItem(com.ixrorix.txdw.models.HistoryItem).\n"
                                    + " Expected:\n" + _infoHistoryItem + "\n"
                                    + " Found:\n" + _existingHistoryItem);
                        }
                        return new v_2.c_2(true, null);
                    }
                }, "acb09479470e919516b0eca64da2788f", "2601debb7a6b33d71b1b1dfefb572fb8");
        final h_2.b_2 _sqliteConfig = h_2.b_2.a(configuration.a).c(configuration.b).b(_openCallback).a();
        final h_2 _helper = configuration.c.a(_sqliteConfig);
        return _helper;
    }

    @Override
    protected n_2 g()
    {
        // No shadow tables or views; HistoryItem is the only table passed.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new n_2(this, _shadowTablesMap, _viewTables, "HistoryItem");
    }

    @Override
    public HistoryItemDao historyDao()
    {
        // Double-checked locking: the lock is taken only while history_dao is null, and the inner
        // check keeps one instance when two threads race.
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
    protected Map<Class<?>, List<Class<?>>> p() {
        // Maps each DAO to the converter classes it needs; HistoryItemDaoImpl lists none.
        HashMap<Class<?>, List<Class<?>>> map = new HashMap();
        map.put(HistoryItemDao.class, HistoryItemDaoImpl.getRequiredConverters());
        return map;
    }

    @Override
    public Set o() {
        return new HashSet();
    }

    @Override
    public List j(Map map) {
        return Arrays.asList(new R.a_2[0]);
    }
}
