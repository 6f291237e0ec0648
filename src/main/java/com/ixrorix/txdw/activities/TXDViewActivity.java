/*
 * Lists the textures inside a TXD archive and exports them. A file arrives from an OPEN intent
 * carrying a URI or from the picker (request codes 1 and 11), and each load runs TXDLoadTask in
 * the background behind a spinner, then fills the adapter, title and subtitle. Tapping a texture
 * or choosing export-all sets pendingTarget, asks the picker for a folder and runs TXDConvertTask,
 * which reports the saved count in a Snackbar. finishOnFailure closes the activity when the first
 * pick is cancelled or the first load fails.
 */
package com.ixrorix.txdw.activities;

import app.texture.ui.TextureAdapter;
import app.filepicker.FilePicker;
import app.filepicker.FilePickerProvider;
import app.filepicker.FilePickerResultParser;
import app.texture2.TXDTexture;
import app.texture2.TextureArchive;
import app.txd3.TxdRepository;
import texture2.CacheLookup;
import texture2.ImageExtensionsKt;
import texture2.ImageLoaders;
import texture2.Logger;
import texture2.UriUtils;

import kotlin.Unit;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.ixrorix.txdw.R;

import java.util.ArrayList;
import java.util.List;


public class TXDViewActivity extends BaseActivity {

    private TextureAdapter adapter;
    private Uri fileUri;
    private String fileName;
    /**
     * Obtained from CacheLookup in onCreate; it both reads archives and writes the exports.
     */
    private TxdRepository txdLoader;
    /**
     * Archive from the last load, written on the background thread and read by TXDConvertTask;
     * null until a load returns one.
     */
    private TextureArchive txdFile;
    private RecyclerView recyclerView;
    private ProgressDialog progressDialog;
    /**
     * True until a file has been picked or loaded; while true, a cancelled pick or failed load
     * finishes the activity instead of leaving an empty list.
     */
    private boolean finishOnFailure = true;
    /**
     * Image format name from the "format" preference, defaulting to "PNG", handed to the loader's
     * export calls.
     */
    private String format = "";
    private final FilePicker filePicker = FilePickerProvider.getPicker();
    private final FilePickerResultParser fileResultHelper = new FilePickerResultParser();
    /**
     * Texture waiting for an export folder; null means the whole archive. It is set before the
     * picker opens and cleared once the conversion has started.
     */
    private TXDTexture pendingTarget = null;

    private void clearSubtitle() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle("");
        }
    }

    /**
     * pendingTarget must be set before chooseCache, because exportToFile reads it when the picker
     * reports a folder.
     */
    private void requestExport(TXDTexture tex) {
        pendingTarget = tex;
        filePicker.chooseCache(this, this::exportToFile);
    }

    private void requestExportToDefault() {
        // A null target makes runConversion export every texture in the archive rather than one.
        pendingTarget = null;
        filePicker.chooseCache(this, this::exportToDefault);
    }

    /**
     * runConversion copies the target into its task's final field, so clearing pendingTarget right
     * after does not affect the export already started.
     */
    private Unit exportToFile(DocumentFile dir) {
        runConversion(pendingTarget, dir);
        pendingTarget = null;
        return null;
    }

    private Unit exportToDefault(DocumentFile dir) {
        runConversion(pendingTarget, dir);
        pendingTarget = null;
        return null;
    }

    private void onNavigationClick(View view) {
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 returns string extras file0 and name0 with the picked URI and its display
        // name.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // clear previous subtitle when starting a new picker/import flow
                clearSubtitle();
                progressDialog = new ProgressDialog(TXDViewActivity.this);
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.setCancelable(false);
                progressDialog.show();
                fileUri = Uri.parse(data.getStringExtra("file0"));
                fileName = data.getStringExtra("name0");
                getSupportActionBar().setTitle(fileName);
                // A file has been chosen, so later cancellations leave the activity open.
                finishOnFailure = false;
                new TXDLoadTask().execute();
            } else {
                // Cancelled: close only when nothing has been loaded yet.
                if (finishOnFailure) {
                    finish();
                }
            }
        }
        if(requestCode == 11){
            // Results for 11 and 20 are turned into URIs by FilePickerResultParser; a null URI
            // means nothing usable was picked.
            onOpenResult(fileResultHelper.getTxdUri(this, resultCode, data));
        }
        if(requestCode == 20){
            onExportResult(fileResultHelper.getExportUri(this, resultCode, data));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_txd_view);

        txdLoader = CacheLookup.INSTANCE.findCache(getApplicationContext());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        format = prefs.getString("format", "PNG");

        setContentView(R.layout.activity_view_txd);
        Toolbar toolbar = findViewById(R.id.toolbar_txdview);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));

        recyclerView = findViewById(R.id.recyclerview_txd);
        // Each row tap exports just that texture through requestExport.
        adapter = new TextureAdapter(texture -> requestExport(texture));

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // An OPEN action with data loads that URI at once; otherwise the picker opens and loading
        // waits for onActivityResult.
        if (getIntent().getAction() != null && getIntent().getAction().equals("com.ixrorix.txdw.action.OPEN") &&
                getIntent().getData() != null) {
            fileUri = getIntent().getData();
            progressDialog = new ProgressDialog(TXDViewActivity.this);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setCancelable(false);
            progressDialog.show();
            fileName = ImageExtensionsKt.getDecodedName(getIntent().getData());
            getSupportActionBar().setTitle(ImageExtensionsKt.getDecodedName(fileUri));
            finishOnFailure = false;
            new TXDLoadTask().execute();
        } else {
            showFilePicker();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_txd, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running task dismisses this dialog later; a window left after destroy would leak.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_txdsettings_load) {
            showFilePicker();
        }
        if (id == R.id.menu_export_default_location){
            // Export-all asks for confirmation first; only the positive button goes on to pick a
            // folder.
            MaterialAlertDialogBuilder builder = ImageLoaders.createDialogBuilder(this);
            builder.setCancelable(false)
                    .setMessage(R.string.export_all_message)
                    .setPositiveButton(R.string.export_all_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestExportToDefault();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            builder.create().show();
        }
        return super.onOptionsItemSelected(item);
    }

    private void showFilePicker(){
        filePicker.pickTxdFiles(this);
    }

    public void onExportResult(Uri uri) {
        if (uri != null) {
            try {
                // Uses the pendingTarget set when the export flow began, so one texture or the
                // whole archive; an exception while resolving the folder is logged and nothing is
                // exported.
                runConversion(pendingTarget, UriUtils.resolveDocumentFile(uri, getApplicationContext()));
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
        // Cleared even when no folder was chosen, so a later export cannot reuse a stale target.
        pendingTarget = null;
    }

    public void onOpenResult(Uri uri) {
        // Unlike request code 1, finishOnFailure is left unchanged here, so TXDLoadTask's outcome
        // decides whether a failed first load closes the activity.
        if (uri != null) {
            // clear any previous subtitle
            clearSubtitle();
            progressDialog = new ProgressDialog(TXDViewActivity.this);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setCancelable(false);
            progressDialog.show();
            fileUri = uri;
            new TXDLoadTask().execute();
        } else {
            if (finishOnFailure) {
                finish();
            }
        }
    }

    /**
     * Each call puts a new spinner in progressDialog; the task dismisses whichever dialog the
     * field holds when it finishes.
     */
    private void runConversion(TXDTexture texture, DocumentFile dest) {
        progressDialog = new ProgressDialog(TXDViewActivity.this);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.exporting));
        progressDialog.setCancelable(false);
        progressDialog.show();
        new TXDConvertTask(texture, dest).execute();
    }


    /**
     * Loads the selected TXD file on a background thread
     * and shows its textures when done.
     */
    class TXDLoadTask extends AsyncTask<Void,Void, Boolean> {

        /**
         * Results stay in task fields until onPostExecute hands them to the UI; the empty list and
         * count 0 remain when no archive is loaded.
         */
        private List<TXDTexture> items = new ArrayList<TXDTexture>();
        private boolean mobile = false;
        private int declaredCount = 0;

        private void finishIfNeeded() {
            if(finishOnFailure){
                finish();
            }
        }

        @Override
        protected Boolean doInBackground(Void ... params) {
            // Returns false when canWriteWithExtension rejects the URI for "txd", which leads to
            // the invalid-file dialog.
            if(!UriUtils.canWriteWithExtension(fileUri,"txd",getApplicationContext())){
                return false;
            }

            Logger.logMessage("Loading txd file");
            // fileName is replaced by the path from getUriPath and later shown as the title.
            fileName = UriUtils.getUriPath(fileUri,getApplicationContext());
            txdFile = txdLoader.loadTxd(fileUri, fileName);
            // A null archive still returns true, so the list shows empty and the subtitle ends
            // with 0/0.
            if (txdFile != null) {
                items = txdFile.getTextures();
                mobile = txdFile.isMobile();
                declaredCount = txdFile.getTextureCount();
                Logger.logMessage("Finishing loading txd file");
            }
            return true;
        }

        protected void onPostExecute(final Boolean result) {
            runOnUiThread(() -> {
                progressDialog.dismiss();
                if (result) {
                    if (adapter != null) {
                        adapter.setTextures(items);
                    }
                    showFileName(fileName);
                    updateSubtitle(mobile, items.size(), declaredCount);
                    // The first successful load clears finishOnFailure so later cancellations keep
                    // the activity.
                    if (finishOnFailure) {
                        finishOnFailure = false;
                    }
                    return;
                }
                // On failure the dialog's button closes the activity only if no file has been
                // shown before.
                showConfirmDialog("txd", false, this::finishIfNeeded);
            });
        }

    }

    /**
     * For example, mobile true with 12 textures and declaredCount 3 gives "Mobile, " +
     * adapter_size_l + " 12/3".
     */
    private void updateSubtitle(boolean mobile, int numTextures, int declaredCount){
        if (getSupportActionBar() != null) {
            String compression = mobile ? "Mobile" : "PC";
            getSupportActionBar().setSubtitle(compression + ", " + getString(R.string.adapter_size_l)+" " + numTextures + "/" + declaredCount);
        }
    }

    private void showFileName(String fileName){
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(fileName);
        }
    }

    /**
     * Exports one texture, or the whole TXD when no texture is given,
     * on a background thread.
     */
    class TXDConvertTask extends AsyncTask<Void,Void, Void> {
        /**
         * Count returned by the export call; it stays 0 when no archive is loaded or the export
         * throws, and the Snackbar then shows 0.
         */
        private int saved = 0;
        private final TXDTexture target;
        private final DocumentFile destination;

        TXDConvertTask(TXDTexture texture, DocumentFile dest) {
            target = texture;
            destination = dest;
        }

        @Override
        protected Void doInBackground(Void ... params) {
            try {
                if(txdFile!=null) {
                    // A null target selects the whole-archive export instead of a single texture.
                    if (target != null) {
                        saved = txdLoader.exportTexture(target, format, destination);
                    } else {
                        saved = txdLoader.exportTxd(txdFile, format, destination, false);
                    }
                }

            } catch (Exception e) {
                Logger.logException(e);
            }
            return null;
        }

        protected void onPostExecute(final Void param) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                    // Runs whether or not the export succeeded, so failures show up only as a low
                    // count.
                    Snackbar.make(findViewById(R.id.rootlayout_txdview),
                            getString(R.string.exported_count) + " " + String.valueOf(saved), Snackbar.LENGTH_LONG)
                            .show();
                }
            });
        }

    }

}
