/*
 * Declares the history operations: insert, observe all, read the newest, delete all;
 * HistoryItemDaoImpl runs the SQL for each.
 */
package com.ixrorix.txdw.database;

import com.ixrorix.txdw.data.HistoryItem;

import androidx.lifecycle.LiveData;

import java.util.List;

public abstract class HistoryItemDao {

    public abstract void insert(HistoryItem historyItem);

    public abstract LiveData<List<HistoryItem>> getAll();

    public abstract HistoryItem getLatest();

    public abstract void deleteAll();
}
