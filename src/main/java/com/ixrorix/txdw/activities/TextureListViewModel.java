/*
 * Exposes the stored history list from the app-wide database as LiveData and clears it off the
 * main thread. The database comes from the TXD_Tool singleton at construction. getHistory runs the
 * query once and caches the result, and clearHistory runs deleteAll in a background task.
 */
package com.ixrorix.txdw.activities;

import android.os.AsyncTask;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.ixrorix.txdw.TXD_Tool;
import com.ixrorix.txdw.data.HistoryItem;
import com.ixrorix.txdw.database.TXDToolDatabase;

import java.util.List;

public class TextureListViewModel extends ViewModel
{
    private TXDToolDatabase database;
    private LiveData<List<HistoryItem>> history;

    class ClearCacheTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            database.historyDao().deleteAll();
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
        }
    }

    public TextureListViewModel()
    {
        super();
        database = TXD_Tool.getInstance().getDatabase();
    }

    public LiveData<List<HistoryItem>> getHistory()
    {
        // Querying only on the first call means repeated calls return the same LiveData, so all
        // observers share one query.
        if (history == null)
            history = database.historyDao().getAll();

        return history;
    }

    public void clearHistory()
    {
        // A new task is built on each call because an AsyncTask instance can be executed only
        // once.
        ClearCacheTask task = new ClearCacheTask();
        task.execute();
    }
}
