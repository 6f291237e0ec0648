/*
 * Lets the user browse external storage and pick one of a fixed set of game text files, then
 * returns it together with the URIs of any complete texture sets lying beside it. loadEntries
 * lists folders and known text files for currentDir. onItemClick either navigates or calls
 * returnSelectedFile, which scans the chosen file's folder, builds the result Intent and finishes
 * only when at least one dxt, etc or pvr file was found. The folder of the last pick is kept under
 * "choosefile" and restored by onCreate. Each reload replaces the adapter with a new one rather
 * than notifying it.
 */
package com.ixrorix.txdw.activities;

import texture2.ImageLoaders;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.ixrorix.txdw.R;
import app.txd2.ArchiveEntry;
import app.texture.ui.EntryAdapter;

/**
 * Picks a game text file by exact name. Names in saNames are type 1 and are returned with game
 * "SA"; names in vcNames are type 0 and are returned with game "VC". Sibling texture sets
 * from the same folder are attached to the result.
 */
public class ChooseFileActivity extends BaseActivity implements EntryAdapter.ItemClickListener {

    EntryAdapter adapter;

    /**
     * Shown while reloadEntries rebuilds the list. It is assigned only at the end of onCreate, so
     * reloadEntries must not run before that.
     */
    ProgressBar progressBar;

    RecyclerView recyclerView;

    String workingPath = "";

    SharedPreferences prefs;

    List<ArchiveEntry> entries = new ArrayList<>();

    File currentDir = Environment.getExternalStorageDirectory();

    /**
     * menu.txt appears in both arrays, so one menu.txt file produces two rows: an SA row of type 1
     * and a VC row of type 0, each labeled with its own suffix string.
     */
    String[] vcNames = {"gamemisc.txt", "gta3hi.txt", "gta3img.txt",  "hud.txt", "menu.txt"};

    String[] saNames = {"cutscene.txt", "gta_int.txt", "gta3.txt", "menu.txt", "mobile.txt", "player.txt", "playerhi.txt", "txd.txt", "samp.txt", "gui.txt"};

    /**
     * Builds rows in this order: go-back (type 3) when off the root, sorted folders (type 2), SA
     * text files (type 1), then VC text files (type 0). Names must match exactly, including case.
     * If storage is unmounted, it shows a dialog whose OK finishes the activity, and at most the
     * go-back row is left.
     */
    private void loadEntries() {

        if (!isStorageMounted()) {

            MaterialAlertDialogBuilder alertBuilder = ImageLoaders.createDialogBuilder(ChooseFileActivity.this);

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
        // Scanning the files once per sorted name keeps each group in case-insensitive name order.
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);

        //add goback directory if not in the root directory
        if(!currentDir.getAbsolutePath().toString().equals(Environment.getExternalStorageDirectory().toString())) {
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
                if (Arrays.asList(saNames).contains(file.getName())){

                    if (file.getName().equals(name)) {
                        // The suffix tells the two menu.txt rows apart; both rows share the same
                        // path and differ only in type.
                        if(name.equals("menu.txt")){
                            entries.add(new ArchiveEntry(name+" "+getString(R.string.menu_sa), file.getAbsolutePath().toString(), R.drawable.file, 1));
                        }else{
                            entries.add(new ArchiveEntry(name, file.getAbsolutePath().toString(), R.drawable.file, 1));
                        }
                    }

                }

            }
        }
        for (String name : names) {
            for (File file : files) {
                if (Arrays.asList(vcNames).contains(file.getName())){
                    if (file.getName().equals(name)) {
                        if(name.equals("menu.txt")){
                            entries.add(new ArchiveEntry(name+" "+getString(R.string.menu_vc), file.getAbsolutePath().toString(), R.drawable.file, 0));
                        }else{
                            entries.add(new ArchiveEntry(name, file.getAbsolutePath().toString(), R.drawable.file, 0));
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads synchronously on the UI thread, then binds a fresh adapter to the refilled entries
     * list and registers this activity as its click listener again.
     */
    private void reloadEntries() {
        recyclerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        loadEntries();
        adapter = new EntryAdapter(this, entries);
        recyclerView.setAdapter(adapter);
        adapter.setItemClickListener(this);
        recyclerView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Groups the sibling files of path by the text after their first dot and adds them to the
     * result as file URIs. A set is attached only when its counter is exactly 3, which one each of
     * .dat, .tmb and .toc gives; unc needs a single .tmb. The text file URI, its name and the game
     * tag are always added. If no dxt, etc or pvr file was counted, an error dialog is shown and
     * the picker stays open, even when a unc file exists.
     */
    private void returnSelectedFile(final String path, final String game) {

        final Intent returnIntent = new Intent();

        File file = new File(path);

        File filesArray[] = file.getParentFile().listFiles();

        int etcc = 0, dxtc = 0, pvrc = 0, uncc = 0;

        String etcdat = "", etctmb = "", etctoc = "";

        String dxtdat = "", dxttmb = "", dxttoc = "";

        String pvrdat = "", pvrtmb = "", pvrtoc = "";

        String unctmb = "";

        for (File current : filesArray) {

            // Example: "texdb.dxt.toc" gives "dxt.toc", while "my.texdb.dxt.toc" gives
            // "texdb.dxt.toc", which matches no case and is ignored.
            String extension = current.getName().substring(current.getName().indexOf(".") + 1, current.getName().length());

            switch (extension) {

                case "dxt.dat":
                    dxtdat = Uri.fromFile(current).toString();
                    dxtc++;
                    break;

                case "dxt.tmb":
                    dxttmb = Uri.fromFile(current).toString();
                    dxtc++;
                    break;

                case "dxt.toc":
                    dxttoc = Uri.fromFile(current).toString();
                    dxtc++;
                    break;

                case "etc.dat":
                    etcdat = Uri.fromFile(current).toString();
                    etcc++;
                    break;

                case "etc.tmb":
                    etctmb = Uri.fromFile(current).toString();
                    etcc++;
                    break;

                case "etc.toc":
                    etctoc = Uri.fromFile(current).toString();
                    etcc++;
                    break;

                case "pvr.dat":
                    pvrdat = Uri.fromFile(current).toString();
                    pvrc++;
                    break;

                case "pvr.tmb":
                    pvrtmb = Uri.fromFile(current).toString();
                    pvrc++;
                    break;

                case "pvr.toc":
                    pvrtoc = Uri.fromFile(current).toString();
                    pvrc++;
                    break;

                // As the final case it needs no break; it only records unctmb and bumps its
                // counter.
                case "unc.tmb":
                    unctmb = Uri.fromFile(current).toString();
                    uncc++;

            }
        }

        if (dxtc == 3) {
            returnIntent.putExtra("dxtdat", dxtdat);
            returnIntent.putExtra("dxttmb", dxttmb);
            returnIntent.putExtra("dxttoc", dxttoc);
        }

        if (etcc == 3) {
            returnIntent.putExtra("etcdat", etcdat);
            returnIntent.putExtra("etctmb", etctmb);
            returnIntent.putExtra("etctoc", etctoc);
        }

        if (pvrc == 3) {
            returnIntent.putExtra("pvrdat", pvrdat);
            returnIntent.putExtra("pvrtmb", pvrtmb);
            returnIntent.putExtra("pvrtoc", pvrtoc);
        }

        if (uncc == 1) {
            returnIntent.putExtra("unctmb", unctmb);
        }
        Uri uri = Uri.fromFile(file);

        returnIntent.putExtra("txt", uri.toString());

        returnIntent.putExtra("txtname", file.getName());

        returnIntent.putExtra("game", game);

        // This check counts files and does not test for complete sets. For example, two of the
        // three dxt files avoid the error, yet the result carries no dxt extras because dxtc is 2,
        // not 3.
        if ((dxtc == 0) && (etcc == 0) && (pvrc == 0)) {

            MaterialAlertDialogBuilder alertBuilder = ImageLoaders.createDialogBuilder(this);

            alertBuilder

                    .setTitle(R.string.error_title)

                    .setCancelable(false)

                    .setMessage(getString(R.string.archives_not_found))

                    .setPositiveButton(R.string.ok,

                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.dismiss();

                                }


                            });

            Dialog alert = alertBuilder.create();

            alert.show();

        } else {

            setResult(Activity.RESULT_OK, returnIntent);

            finish();

        }

    }

    public boolean isStorageMounted() {

        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.choose_file_title);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        setContentView(R.layout.activity_choose_file);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Restores the folder of the last pick. A folder that no longer exists falls back to the
        // storage root.
        String lastChoosePath = prefs.getString("choosefile", Environment.getExternalStorageDirectory().toString());
        try {
            currentDir = new File(lastChoosePath);
        } catch (Exception e) {
            currentDir = Environment.getExternalStorageDirectory();
        }
        if (!currentDir.exists()) {
            currentDir = Environment.getExternalStorageDirectory();
        }

        // Fills entries before the RecyclerView is looked up, so the adapter created next receives
        // the already filled list.
        loadEntries();

        recyclerView = findViewById(R.id.file_list);

        // set up the RecyclerView

        adapter = new EntryAdapter(this, entries);

        recyclerView.setAdapter(adapter);

        adapter.setItemClickListener(this);

        recyclerView.setVisibility(View.VISIBLE);
        // Assigned after the first load, which does not use it; later reloads toggle it.
        progressBar = findViewById(R.id.progress_bar);

        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(int position) {
        entries.get(position).getIcon();
        int entryType = entries.get(position).getType();
        switch (entryType){
            // Type 0 rows return with game "VC" and type 1 rows with "SA". Both save the folder
            // first, so it is restored next time even if returnSelectedFile then shows its error
            // dialog.
            case 0:
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putString("choosefile", currentDir.getAbsolutePath());
                prefsEditor.apply();
                returnSelectedFile(entries.get(position).getPath(), "VC");
                break;
            case 1:
                SharedPreferences.Editor prefsEditor1 = prefs.edit();
                prefsEditor1.putString("choosefile", currentDir.getAbsolutePath());
                prefsEditor1.apply();
                returnSelectedFile(entries.get(position).getPath(), "SA");
                break;
            case 2:
                currentDir = new File(entries.get(position).getPath());
                reloadEntries();
                break;
            // Type 3 climbs with getParentFile; the row's stored path is not used.
            case 3:
                currentDir = currentDir.getParentFile();
                reloadEntries();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // At the root Back closes the picker. Elsewhere it climbs one level and reloads.
        if (currentDir.getAbsolutePath().toString().equals(Environment.getExternalStorageDirectory().toString())) {
            finish();
        } else {
            currentDir = currentDir.getParentFile();
            reloadEntries();
        }
    }
}
