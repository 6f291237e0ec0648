/*
 * Shows the images and folders of external storage in a grid and returns the files the user
 * selects. Each folder change sets currentDir, shows a blocking spinner and starts an
 * ImageLoadTask, which lists and sorts the folder off the UI thread. Its onPostExecute hands the
 * items to the adapter, dismisses the spinner and invalidates the menu, so Done and Unselect all
 * follow the item count. Done returns the selected files as image0, image1 and onward, and saves
 * the folder under "chooseimage", which onCreate restores next time.
 */
package com.ixrorix.txdw.activities;

import texture2.ImageLoaders;
import texture2.Logger;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.ixrorix.txdw.R;

import config.ImageConfig;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.txd2.FileItem;
import app.txd2.FileItemComparator;
import app.texture.ui.ImageAdapter;

public class ChooseImageActivity extends BaseActivity implements ImageAdapter.FolderListener {

    ImageAdapter adapter;

    RecyclerView recyclerView;

    String workingPath = "";

    SharedPreferences prefs;

    File currentDir = Environment.getExternalStorageDirectory();

    private ProgressDialog progressDialog;

    String[] imageExtensions = {"png", "jpeg",  "jpg", "bmp", "PNG", "JPG", "JPEG", "BMP" };

    /**
     * Divides the screen width in dp by 120 and truncates. For example, 1080 px at density 3.0 is
     * 360 dp, giving 3 columns, and 1440 px at 3.5 is about 411 dp, also giving 3.
     */
    public static int getGridColumns(Context context) {

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        float screenWidthInDP = displayMetrics.widthPixels / displayMetrics.density;

        int columnWidthInDP = 120;

        return (int) (screenWidthInDP / columnWidthInDP);

    }

    public boolean isStorageMounted() {

        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

    }

    /**
     * Called through ImageAdapter.FolderListener. The new spinner replaces the progressDialog
     * field, and the task started here dismisses it through that field.
     */
    @Override
    public void setFolder(String folder) {
        currentDir = new File(folder);
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
        new ChooseImageActivity.ImageLoadTask().execute();
    }

    /**
     * Lists currentDir in doInBackground and publishes the result in onPostExecute. images belongs
     * to each task instance, so every navigation builds a fresh list.
     */
    class ImageLoadTask extends AsyncTask<Void, Void, Void> {

        private List<FileItem> images = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... params) {

            // When storage is unmounted the list stays empty, but onPostExecute still runs, so the
            // spinner is dismissed behind the error dialog.
            if (!isStorageMounted()) {

                // The dialog is shown on the UI thread; this runs in the background.
                runOnUiThread(new Runnable() { public void run() {
                MaterialAlertDialogBuilder alertBuilder = ImageLoaders.createDialogBuilder(ChooseImageActivity.this);

                alertBuilder.setTitle(R.string.error_title).setCancelable(false)

                        .setMessage(R.string.storage_not_mounted).setPositiveButton(R.string.ok,

                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });

                Dialog alert = alertBuilder.create();

                alert.show();
                } });

                return null;

            }

            File[] files = currentDir.listFiles();

            // listFiles returns null for an unreadable folder, which also leads to an empty grid.
            if (files != null) {
                for (File file : files) {

                    try {

                        // Folders are always listed so the user can keep navigating. Files must
                        // pass both the extension check and FileItem.isRegularFile.
                        if (file.isDirectory()) {

                            images.add(new FileItem(file));

                        } else {

                            // lastIndexOf takes the last dot, so "a.b.png" gives "png". A name
                            // with no dot gives -1 + 1 = 0, which is the whole path and matches no
                            // extension.
                            String extension = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf(".") + 1);
                            // The extension is lowercased before the check, so "Photo.JPG" yields
                            // "jpg" and matches.
                            if (Arrays.asList(imageExtensions).contains(extension.toLowerCase()))
                            {
                                FileItem addFileItem = new FileItem(file);

                                if (addFileItem.isRegularFile()) {

                                    images.add(addFileItem);

                                }
                            }


                        }

                    } catch (Exception e) {

                        // A file that fails is logged and skipped without stopping the listing.
                        Logger.logMessage("Unable to process file in choose image activity");

                        Logger.logException(e);

                    }
                }
                if (images.size() > 0) {

                    FileItemComparator comparator = new FileItemComparator();

                    // The order comes entirely from FileItemComparator.
                    Collections.sort(images, comparator);

                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            ChooseImageActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.setItems(images);
                    progressDialog.dismiss();
                    // Rebuilds the menu so onCreateOptionsMenu sees the new item count.
                    ChooseImageActivity.this.invalidateOptionsMenu();
                }
            });

        }

    }

    /**
     * Matches the toolbar navigation: at the root it closes, and elsewhere it climbs one level and
     * reloads.
     */
    @Override
    public void onBackPressed() {
        if (currentDir.getAbsolutePath().toString().equals(Environment.getExternalStorageDirectory().toString())) {
            finish();
        } else {
            currentDir = currentDir.getParentFile();
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setCancelable(false);
            progressDialog.show();
            new ChooseImageActivity.ImageLoadTask().execute();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setTitle(R.string.choose_image_title);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        setContentView(R.layout.activity_choose_image);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentDir.getAbsolutePath().toString().equals(Environment.getExternalStorageDirectory().toString())) {
                    finish();
                } else {
                    currentDir = currentDir.getParentFile();
                    progressDialog = new ProgressDialog(ChooseImageActivity.this);
                    progressDialog.setIndeterminate(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(getString(R.string.loading));
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    new ChooseImageActivity.ImageLoadTask().execute();
                }

            }
        });

        recyclerView = findViewById(R.id.image_list);

        // The column count is computed once, from the screen at creation.
        int columns = getGridColumns(getApplicationContext());

        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(this, columns);

        recyclerView.setLayoutManager(mLayoutManager);

        adapter = new ImageAdapter(ImageConfig.from(this));

        recyclerView.setAdapter(adapter);
        adapter.setFolderListener(this);

        // Restores the folder saved by the last Done. A folder that no longer exists falls back to
        // the storage root.
        String lastChoosePath = prefs.getString("chooseimage", Environment.getExternalStorageDirectory().toString());
        try {
            currentDir = new File(lastChoosePath);
        } catch (Exception e) {
            currentDir = Environment.getExternalStorageDirectory();
        }
        if (!currentDir.exists()) {
            currentDir = Environment.getExternalStorageDirectory();
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

        new ChooseImageActivity.ImageLoadTask().execute();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.choose_image, menu);

        MenuItem unselectAllMenuItem = menu.findItem(R.id.unselect_all);
        MenuItem doneMenuItem = menu.findItem(R.id.done);

        // Done and Unselect all appear only when the adapter holds items, so an empty folder hides
        // them.
        if (adapter.getItemCount() > 0) {

            unselectAllMenuItem.setVisible(true);
            doneMenuItem.setVisible(true);

        } else {

            unselectAllMenuItem.setVisible(false);
            doneMenuItem.setVisible(false);

        }

        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.done) {

            Intent resultData = new Intent();

            // imageCount grows only after a successful putExtra. A file that fails is skipped, and keys
            // stay contiguous from image0.
            int imageCount = 0;

            // Only selected items are returned, in the adapter's order.
            for (FileItem fileItem : adapter.getItems()) {

                if (fileItem.isSelected()) {

                    try {

                        Uri uri = Uri.fromFile(fileItem.getFile());

                        resultData.putExtra("image" + String.valueOf(imageCount), uri.toString());

                        imageCount++;

                    } catch (Throwable e) {

                        Logger.logException(e);

                    }

                }

            }

            // With nothing selected, Done does nothing. The folder is saved and the activity
            // closes only when at least one URI was added.
            if (imageCount > 0) {

                SharedPreferences.Editor prefsEditor = prefs.edit();

                prefsEditor.putString("chooseimage", currentDir.getAbsolutePath());

                prefsEditor.apply();

                setResult(Activity.RESULT_OK, resultData);

                finish();

            }

        }

        if (id == R.id.unselect_all) {

            adapter.unselectAll();

        }

        return super.onOptionsItemSelected(item);

    }

}
