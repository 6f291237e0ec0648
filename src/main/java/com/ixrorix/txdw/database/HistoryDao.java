/*
 * Declares the history table operations: inserting one item, observing all items, reading the
 * newest item and deleting every row.
 */
package com.ixrorix.txdw.database;

import androidx.lifecycle.LiveData;

import com.ixrorix.txdw.data.HistoryItem;

import java.util.List;

public abstract class HistoryDao {
    public abstract void insert(HistoryItem historyItem);

    public abstract LiveData<List<HistoryItem>> getAll();

    public abstract void clearAll();

    public abstract HistoryItem getLatest();
}
