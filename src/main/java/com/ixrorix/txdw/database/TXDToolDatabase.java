package com.ixrorix.txdw.database;

import androidx.room.RoomDatabase;

public abstract class TXDToolDatabase extends RoomDatabase
{
    /**
     * Abstract here; TXDToolDatabase_Impl supplies the HistoryItemDao instance.
     */
    public abstract HistoryItemDao historyDao();

    // The services' names for historyDao.
    public HistoryItemDao fileSourceDao() { return historyDao(); }
    public HistoryItemDao importReportDao() { return historyDao(); }
}
