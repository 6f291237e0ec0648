package com.ixrorix.txdw.database;

import app.txd2.FileSource;

import androidx.lifecycle.LiveData;

import java.util.List;

public abstract class HistoryItemDao {

    public abstract void insert(FileSource fileItem);

    public abstract LiveData<List<FileSource>> getAll();

    /**
     * Returns null when HistoryItem has no rows.
     */
    public abstract FileSource getLatest();

    public abstract void deleteAll();
}
