/*
 * Lets the user browse folders on external storage and select several files of one extension, then
 * returns the selected file entries to the caller. onCreate reads the extension from the launching
 * intent and the start folder from the saved "choosearchive" preference. loadFileList then fills
 * the entries list that the adapter displays. Clicks on folder or parent entries change currentDir
 * and call refreshList, which reloads entries, redraws the list and rebuilds the menu. The Done
 * item returns the selection in indexed extras and saves the folder, so the next launch opens
 * there.
 */
package com.ixrorix.txdw.activities;

import texture2.ImageLoaders;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.FileListAdapter;
import app.txd2.TxdEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.ixrorix.txdw.R;

public class ChooseMultipleFilesActivity extends BaseActivity implements FileListAdapter.OnItemClickListener {
    FileListAdapter adapter;
    RecyclerView recyclerView;
    String prefix = "";
    private int allSelected = 0;
    SharedPreferences prefs;
    String extension = "txd";
    /**
     * loadFileList clears and refills this same list object rather than assigning a new one, and
     * refreshList then notifies the adapter that was given it in onCreate.
     */
    List entries = new ArrayList<String>();
    File currentDir = Environment.getExternalStorageDirectory();
    private int txdCount = 0;

    /**
     * Rebuilds entries for currentDir in display order: the parent entry (below the storage root
     * only), then folders, then files whose last dot-separated part equals extension, each group
     * in case-insensitive name order. It also recounts txdCount, which the options menu uses to
     * decide whether Select All and Done are shown.
     */
    private void loadFileList() {
        // When storage is not mounted, the dialog closes the activity on OK, but the method still
        // runs on; names then stays empty, so at most the parent entry is listed.
        if (!isStorageMounted()) {
            MaterialAlertDialogBuilder builder = ImageLoaders.createDialogBuilder(this);
            builder.setTitle(R.string.error_title)
                    .setCancelable(false)
                    .setMessage(R.string.storage_not_mounted)
                    .setNegativeButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        }

        entries.clear();
        txdCount = 0;

        // Listando os arquivos da pasta
        File[] files = currentDir.listFiles();
        // an unreadable directory lists as null
        if (files == null) {
            files = new File[0];
        }
        ArrayList<String> names = new ArrayList<>();
        if (isStorageMounted()) {
            for (File file : files) {
                names.add(file.getName());
            }
        }
        // The entries are ordered by sorting the names and then scanning the files once per name,
        // whatever order listFiles returned them in; e.g. names B, a, c come out as a, B, c.
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);

        if (!currentDir.getAbsolutePath().toString().equals(Environment.getExternalStorageDirectory().toString())) {
            // The parent entry is added only below the storage root, so browsing cannot climb
            // above it. The last constructor argument is the entry kind read back through
            // getOffset(): 3 is the parent, 2 a folder and 1 a file.
            entries.add(new TxdEntry(getString(R.string.go_back), currentDir.getAbsolutePath().toString(), R.drawable.folder_up, 3));
        }
        // Folders come first; each sorted name is matched against every file, so the work grows
        // with the square of the folder size.
        for (String name : names) {
            for (File file : files) {
                if (file.isDirectory()) {
                    if (file.getName().equals(name))
                        entries.add(new TxdEntry(name, file.getAbsolutePath().toString(), R.drawable.folder, 2));
                }
            }
        }
        for (String name : names) {
            for (File file : files) {
                if (!file.isDirectory()) {
                    // Only the text after the last dot is compared, and exactly: "car.txd" matches
                    // the default extension, while "car.TXD" and "car.txd.bak" do not, and a
                    // dot-less file named just "txd" does, because split then returns the whole
                    // name.
                    String[] splitNames = file.getName().split("\\.");
                    if (splitNames[splitNames.length - 1].equals(extension)) {
                        if (file.getName().equals(name)) {
                            entries.add(new TxdEntry(name, file.getAbsolutePath().toString(), R.drawable.file, 1));
                            // Counts only extension matches, never folders or the parent entry.
                            txdCount++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Must follow any change of currentDir, because invalidateOptionsMenu makes
     * onCreateOptionsMenu run again so the menu tracks the new txdCount.
     */
    private void refreshList() {
        loadFileList();
        adapter.notifyDataSetChanged();
        invalidateOptionsMenu();
    }

    public boolean isStorageMounted() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        return false;
    }

    // Lidar com o clique em um item na lista
    @Override
    public void onItemClick(int position) {
        ((TxdEntry) entries.get(position)).getPath();
        // The entry kind decides the action: file entries do nothing here, folder entries build a
        // File from the entry's getName() value and reload, and the parent entry moves currentDir
        // one level up and reloads.
        int type = ((TxdEntry) entries.get(position)).getOffset();
        switch (type) {
            case 1:
                break;
            case 2:
                currentDir = new File(((TxdEntry) entries.get(position)).getName());
                refreshList();
                break;
            case 3:
                currentDir = currentDir.getParentFile();
                refreshList();
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.chooseFilesTitle);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.choose_multiple_files);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without a "FILE_KEY" mapping the default "txd" stays.
            extension = extras.getString("FILE_KEY", extension);
        }

        // Prepare list view
        recyclerView = findViewById(R.id.fileList);
        adapter = new FileListAdapter(this, entries);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);

        // Starts in the folder saved by the last successful Done, or at the storage root when
        // nothing was saved.
        String path = prefs.getString("choosearchive", Environment.getExternalStorageDirectory().toString());

        try {
            currentDir = new File(path);
        } catch (Exception e) {
            currentDir = Environment.getExternalStorageDirectory();
        }
        // A saved folder that no longer exists falls back to the storage root.
        if (!currentDir.exists()) {
            currentDir = Environment.getExternalStorageDirectory();
        }
        loadFileList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.choose_multiple_files, menu);
        MenuItem selectAll = menu.findItem(R.id.selectAll);
        MenuItem done = menu.findItem(R.id.done);
        // Select All and Done appear only when the current folder lists at least one matching
        // file.
        if (txdCount > 0) {
            selectAll.setVisible(true);
            done.setVisible(true);
        } else {
            selectAll.setVisible(false);
            done.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.done) {
            Intent returnIntent = new Intent();
            int selectedIndex = 0;

            // Only selected file entries are returned, under consecutive keys starting at "txd0";
            // e.g. two selected files plus a selected folder give txd0 and txd1 only.
            for (TxdEntry entry : (List<TxdEntry>) entries) {
                if (entry.isSelected()) {
                    if (entry.getOffset() == 1) {
                        returnIntent.putExtra("txd" + String.valueOf(selectedIndex), entry.getName());
                        selectedIndex++;
                    }
                }
            }
            // With nothing selected, the screen stays open and neither the folder nor a result is
            // saved.
            if (selectedIndex > 0) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("choosearchive", currentDir.getAbsolutePath());
                editor.apply();

                setResult(RESULT_OK, returnIntent);
                finish();
            }
        }
        if (id == R.id.selectAll) {
            int count = 0;
            for (TxdEntry entry : (List<TxdEntry>) entries) {
                if (entry.isSelected()) {
                    count++;
                }
            }
            // The toggle compares against all entries, parent and folder entries included. With 5
            // entries of which 3 are selected, all 5 become selected, and only when all 5 already
            // are does it clear them.
            allSelected = count == entries.size() ? 1 : 0;
            if (allSelected == 0) {
                for (TxdEntry entry : (List<TxdEntry>) entries) {
                    entry.setSelected(true);
                }
                allSelected = 1;
            } else {
                for (TxdEntry entry : (List<TxdEntry>) entries) {
                    entry.setSelected(false);
                }
                allSelected = 0;
            }
            adapter.notifyDataSetChanged();
        }
        return super.onOptionsItemSelected(item);
    }

}
