/*
 * Lets the user browse external storage and pick one file whose last dot-separated name part
 * equals the requested extension, then returns that file's path as the result. onCreate restores
 * the last folder from preferences. loadEntries rebuilds the entries list for currentDir, and
 * onItemClick either descends, climbs or finishes with the chosen path. The entries list is filled
 * in place, so the adapter built once in onCreate is refreshed with notifyDataSetChanged rather
 * than replaced. Picking a file stores its folder under "choosearchive", so the next launch opens
 * there.
 */
package com.ixrorix.txdw.activities;

import texture2.ImageLoaders;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.ixrorix.txdw.R;
import app.txd2.ArchiveEntry;
import app.texture.ui.EntryAdapter;

public class ChooseArchiveActivity extends BaseActivity implements EntryAdapter.ItemClickListener {

    EntryAdapter adapter;

    RecyclerView recyclerView;

    String workingPath = "";

    /**
     * Compared case-sensitively with the text after the last dot of each file name; onCreate may
     * replace it from the FILE_KEY extra.
     */
    String archiveExtension = "txd";

    SharedPreferences prefs;

    SharedPreferences.Editor prefsEditor;

    /**
     * The adapter receives this instance in onCreate, and loadEntries clears and refills it.
     * Reassigning the field would leave the adapter holding the old list.
     */
    List<ArchiveEntry> entries = new ArrayList<>();

    /**
     * Overwritten in onCreate by the saved folder. It drives every listing and the root check in
     * onBackPressed.
     */
    File currentDir = Environment.getExternalStorageDirectory();



    /**
     * Rebuilds entries for currentDir in display order: a go-back row (type 3) unless at the
     * storage root, then folders (type 2), then matching files (type 1), each group sorted by name
     * ignoring case. If storage is not mounted, it shows an error dialog whose OK finishes the
     * activity, and the listing still runs with no names, leaving at most the go-back row.
     */
    private void loadEntries() {

        if (!isStorageMounted()) {

            MaterialAlertDialogBuilder alertBuilder = ImageLoaders.createDialogBuilder(ChooseArchiveActivity.this);

            alertBuilder.setTitle(R.string.error_title).setCancelable(false)

                    .setMessage(R.string.storage_not_mounted).setPositiveButton(R.string.ok,

                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });

            Dialog alert = alertBuilder.create();

            alert.show();

        }

        entries.clear();
        File[] files = currentDir.listFiles();
        // an unreadable directory lists as null
        if (files == null) {
            files = new File[0];
        }
        ArrayList<String> names = new ArrayList<>();
        if (isStorageMounted()) {
            for(File file : files){
                names.add(file.getName());
            }
        }
        // Sorting the names and then scanning the files once per name is what orders the rows. A
        // name occurs once in a directory, so each file yields at most one row.
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);

        //add goback directory if not in the root directory
        if(!currentDir.getAbsolutePath().toString().equals(Environment.getExternalStorageDirectory().toString())) {
            // The go-back row stores currentDir as its path, but onItemClick climbs with
            // getParentFile and ignores that path.
            entries.add(new ArchiveEntry(getString(R.string.go_back),currentDir.getAbsolutePath().toString(), R.drawable.folder_up, 3));
        }
        for (String name : names) {
            for (File file : files) {
                if(file.isDirectory()) {
                    if (file.getName().equals(name)) {
                        entries.add(new ArchiveEntry(name, file.getAbsolutePath().toString(), R.drawable.folder, 2));
                    }
                }
            }
        }
        for (String name : names) {
            for (File file : files) {
                if(!file.isDirectory()) {
                    // Example: "cars.txd" splits into ["cars", "txd"] and matches the default
                    // extension, while "cars.txd.bak" ends in "bak" and is skipped.
                    String[] split = file.getName().split("\\.");
                    if(split[split.length-1].equals(archiveExtension)){
                        if (file.getName().equals(name)) {
                            entries.add(new ArchiveEntry(name, file.getAbsolutePath().toString(), R.drawable.file, 1));
                        }
                    }
                }
            }
        }
    }

    /**
     * loadEntries refills the list the adapter already holds in place; notifyDataSetChanged then
     * makes the RecyclerView rebind every row.
     */
    private void reloadEntries() {
        loadEntries();
        adapter.notifyDataSetChanged();
    }

    /**
     * Hands the chosen file path back to the caller under WORKING_PATH with RESULT_OK and closes
     * the activity.
     */
    private void returnSelectedPath(final String path) {

        final Intent returnIntent = new Intent();

        returnIntent.putExtra("WORKING_PATH", path);

        setResult(Activity.RESULT_OK, returnIntent);

        finish();

    }

    public boolean isStorageMounted() {

        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.choose_archive_title);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        setContentView(R.layout.activity_choose_archive);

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
            // A missing FILE_KEY keeps the current value, "txd".
            archiveExtension = extras.getString("FILE_KEY", archiveExtension);
        }

        recyclerView = findViewById(R.id.archive_list);

        // set up the RecyclerView

        adapter = new EntryAdapter(this, entries);

        recyclerView.setAdapter(adapter);

        adapter.setItemClickListener(this);

        // Restores the folder saved when a file was last picked. A saved folder that no longer
        // exists falls back to the storage root.
        String lastChoosePath = prefs.getString("choosearchive", Environment.getExternalStorageDirectory().toString());
        try {
            currentDir = new File(lastChoosePath);
        } catch (Exception e) {
            currentDir = Environment.getExternalStorageDirectory();
        }
        if (!currentDir.exists()) {
            currentDir = Environment.getExternalStorageDirectory();
        }
        loadEntries();

        // Shows tip 2 unless its "tip2" preference is already true.
        showTipIfNeeded(2);

    }

    /**
     * Shows a non-cancelable dialog with the raw text for tipId 1 or 2, and any other id falls
     * back to tip 1. Nothing is shown once the matching boolean preference is true. Ticking the
     * checkbox before pressing OK sets that preference so the tip stops appearing; OK without the
     * tick only dismisses it.
     */
    public void showTipIfNeeded(final int tipId) {

        int resId = R.raw.tip1;

        String pref = "tip1";

        if (tipId == 1) {
            resId = R.raw.tip1;
            pref = "tip1";
        } else if (tipId == 2) {
            resId = R.raw.tip2;
            pref = "tip2";
        }

        if (!prefs.getBoolean(pref, false)) {

            View v = ChooseArchiveActivity.this.getLayoutInflater().inflate(R.layout.tip_dialog, null);

            TextView text = v.findViewById(R.id.tiptext);

            final CheckBox checkbox = v.findViewById(R.id.tippass);

            MaterialAlertDialogBuilder alertBuilder = ImageLoaders.createDialogBuilder(ChooseArchiveActivity.this);

            final String finalPref = pref;

            alertBuilder

                    .setView(v)

                    .setCancelable(false)

                    .setTitle(getString(R.string.advice))

                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            if (checkbox.isChecked()) {

                                prefsEditor = prefs.edit();

                                prefsEditor.putBoolean(finalPref, true);

                                prefsEditor.apply();

                            }

                            dialogInterface.dismiss();

                        }

                    });

            Dialog helpDialog = alertBuilder.create();

            try {

                InputStream inputStream = getResources().openRawResource(resId);

                // available() is taken as the whole resource length, and one read fills the
                // buffer. The bytes are decoded with the platform default charset, and any
                // exception shows a fixed error text instead.
                byte[] b = new byte[inputStream.available()];

                inputStream.read(b);

                inputStream.close();

                text.setText(new String(b));

            } catch (Exception e) {

                text.setText("Error: can't show advice.");

            }

            helpDialog.show();
        }
    }

    @Override
    public void onItemClick(int position) {
        entries.get(position).getIcon();
        int entryType = entries.get(position).getType();
        switch (entryType){
            // Type 1 is a matching file. The current folder, not the file, is saved as the next
            // starting point before the path is returned.
            case 1:
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putString("choosearchive", currentDir.getAbsolutePath());
                prefsEditor.apply();
                returnSelectedPath(entries.get(position).getPath());
                break;
            // Type 2 descends into the tapped folder and relists it.
            case 2:
                currentDir = new File(entries.get(position).getPath());
                reloadEntries();
                break;
            // Type 3 climbs one level and relists.
            case 3:
                currentDir = currentDir.getParentFile();
                reloadEntries();
                break;
        }

    }

    @Override
    public void onBackPressed() {
        // At the storage root Back closes the picker. Elsewhere it climbs one folder, like the
        // go-back row.
        if (currentDir.getAbsolutePath().toString().equals(Environment.getExternalStorageDirectory().toString())) {
            finish();
        } else {
            currentDir = currentDir.getParentFile();
            reloadEntries();
        }
    }

}
