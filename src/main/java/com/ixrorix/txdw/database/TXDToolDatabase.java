/*
 * Room database whose only DAO is the one for history items.
 */
package com.ixrorix.txdw.database;

import androidx.room.RoomDatabase;

public abstract class TXDToolDatabase extends RoomDatabase
{
    public abstract HistoryItemDao historyDao();
}
