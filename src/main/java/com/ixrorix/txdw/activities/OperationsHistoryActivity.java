/*
 * Shows the stored history of past operations in a list, opens any entry in a details dialog, and
 * can clear the whole history after a confirmation. onCreate wires the toolbar, a refresh spinner,
 * the adapter and its click handler, and then subscribes to the view model's history. Each list it
 * emits stops the spinner and replaces the adapter's items. The menu's delete-all item goes
 * through confirmDeleteAll, which calls viewModel.clearHistory() only when the user chooses Yes.
 */
package com.ixrorix.txdw.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixrorix.txdw.R;
import com.ixrorix.txdw.data.HistoryItem;
import com.ixrorix.txdw.dialog.ResultDialog;
import com.ixrorix.txdw.list.HistoryAdapter;
import texture2.ImageLoaders;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;

public class OperationsHistoryActivity extends BaseActivity {
    private TextureListViewModel viewModel;
    private HistoryAdapter historyAdapter;
    private SwipeRefreshLayout refresher;

    /**
     * The dialog is not cancelable, so Back or a tap outside cannot close it. The user must pick
     * Cancel, which only dismisses, or Yes, which clears the history first.
     */
    private void confirmDeleteAll() {
        MaterialAlertDialogBuilder dialogBuilder = ImageLoaders.createDialogBuilder(this);

        dialogBuilder.setCancelable(false).
                setTitle(
                    getString(R.string.deleteallhistory) + "?").
                setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).
                setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        viewModel.clearHistory();
                        dialog.dismiss();
                    }
                });

        dialogBuilder.create().show();
    }

    /**
     * A new ResultDialog is made for each click and given the tapped item. It is shown under the
     * fragment tag "details".
     */
    private void showDetails(HistoryItem item) {
        ResultDialog resultDialog = new ResultDialog();
        resultDialog.setHistoryItem(item);

        resultDialog.show(getSupportFragmentManager(), "details");
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.title_activity_operations_history);
        setContentView(R.layout.activity_operations_history);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        refresher = findViewById(R.id.refresher);
        // The spinner shows from the moment the screen opens until the first history list reaches
        // the observer below.
        refresher.setRefreshing(true);

        historyAdapter = new HistoryAdapter(this);
        historyAdapter.setOnItemClickListener(new HistoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(HistoryItem item) {
                showDetails(item);
            }
        });

        RecyclerView historyRecyclerView = findViewById(R.id.historylist);
        historyRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        historyRecyclerView.setAdapter(historyAdapter);

        // ViewModelProviders.of(this) scopes the view model to this activity, so it outlives
        // configuration changes. The observer is bound to this activity's lifecycle.
        viewModel = ViewModelProviders.of(this).get(TextureListViewModel.class);
        viewModel.getHistory().observe(this, new Observer<List<HistoryItem>>() {
            @Override
            public void onChanged(List<HistoryItem> items) {
                // The refresher is stopped and also disabled, so a swipe cannot start it again.
                // Later emissions repeat these calls harmlessly.
                refresher.setRefreshing(false);
                refresher.setEnabled(false);

                historyAdapter.setItems(items);
            }
        });

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.history_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The delete-all item only opens the confirmation dialog. Nothing is removed until the
        // positive button is pressed.
        if (id == R.id.deleteall) {
            confirmDeleteAll();
        }

        // Every item, delete-all included, is still passed on to the base class.
        return super.onOptionsItemSelected(item);
    }
}
