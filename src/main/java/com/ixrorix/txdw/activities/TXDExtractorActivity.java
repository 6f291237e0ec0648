/*
 * Lets the user pick a .txd file through FilePickerActivity and load it through the repository.
 * Its texture names fill a spinner, and the user can export either the selected texture or the
 * whole archive into a folder chosen in FolderPickerDialog. The chosen folder is saved under
 * "savefolder" and read back before each picker opens. Both exports run in AsyncTasks that read
 * the shared fields txdArchive, format, outputFolder and progressDialog. A non-cancelable progress
 * dialog is shown before a task starts and dismissed in its onPostExecute.
 */
package com.ixrorix.txdw.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;
import androidx.preference.PreferenceManager;

import com.ixrorix.txdw.R;
import app.texture2.TextureArchive;
import app.txd3.TxdRepository;
import app.ui.dialog.FolderPickerDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import texture2.CacheLookup;
import texture2.ImageLoaders;
import texture2.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class TXDExtractorActivity extends BaseActivity {
    private SharedPreferences.Editor prefsEditor;
    SharedPreferences preferences;
    private TxdRepository exporter;
    private TextView txdNameText, textureCountText, statusText;
    private Spinner archiveSpinner;

    private TextureArchive txdArchive;
    /**
     * Holds "PNG" for PNG output; any other value produces JPEG. It is filled from the "format"
     * preference in onCreate.
     */
    private String format = "";
    /**
     * Tracks the spinner position and is used as the index into getTextures() when a
     * single-texture export starts.
     */
    private int selectedIndex = 0;
    private File outputFolder;
    private ProgressDialog progressDialog;

    private Button exportAllButton, exportTextureButton;

    /**
     * Makes sure the export buttons are switched on by the first archive that loads.
     */
    private boolean firstLoad = true;

    /**
     * Compares canonical paths, so ".." segments and links in the file name are resolved before
     * the check. Example: folder /sdcard/out with name "../a.png" resolves to /sdcard/a.png, which
     * lacks the prefix "/sdcard/out/", so the result is false. An IOException also gives false.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            String path = file.getCanonicalPath();
            // The separator is appended so that "/sdcard/out" does not match "/sdcard/outer/x". A
            // base that already ends in one, such as "/", is left alone.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Builds the file name from the texture name plus an extension chosen by format, then writes
     * the bitmap at quality 100; PNG ignores the quality value. Example: "grass" with format "JPG"
     * becomes "grass.jpg". It returns false if the resolved file lies outside outputFolder or if
     * any exception occurs while writing.
     */
    private boolean saveBitmap(Bitmap bitmap, String texturename) {
        String filename = texturename;
        boolean success = false;

        if (format.equals("PNG")) {
            filename += ".png";
        } else {
            filename += ".jpg";
        }

        File exportfile = new File(outputFolder, filename);

        if (!isInsideFolder(outputFolder, exportfile)) {
            return false;
        }

        // Any existing file with the same name is removed before the new one is written.
        if (exportfile.exists()) {
            exportfile.delete();
        }

        try {
            FileOutputStream out = new FileOutputStream(exportfile);
            if (format.equals("PNG")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } else {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }

            out.flush();
            out.close();

            success = true;
        } catch (Exception ex) {
        }

        return success;
    }

    /**
     * Stores the folder for this session and persists its absolute path under "savefolder", which
     * loadOutputFolder reads. apply() writes asynchronously.
     */
    public void setOutputFolder(File file) {
        outputFolder = file;

        prefsEditor = preferences.edit();
        prefsEditor.putString("savefolder", file.getAbsolutePath());

        prefsEditor.apply();
    }

    /**
     * Shows a non-cancelable message with a single OK button that cancels the dialog. It is used
     * to report the export count.
     */
    public void showMessage(String message) {
        MaterialAlertDialogBuilder dialogBuilder = ImageLoaders.createDialogBuilder(this);

        dialogBuilder.setCancelable(false).
                setMessage(message).
                setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        dialogBuilder.create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the open button's startActivityForResult. Any result other than
        // RESULT_OK finishes this activity.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    data.getStringExtra("WORKING_PATH");

                    // The "name0" extra is shown right away. The "file0" extra is parsed as a URI
                    // and loaded together with that name.
                    txdNameText.setText(data.getStringExtra("name0"));

                    String uri = data.getStringExtra("file0");
                    txdArchive = exporter.loadTxd(Uri.parse(uri), data.getStringExtra("name0"));

                    // When loadTxd returns null, the count, spinner and buttons keep whatever they
                    // showed before.
                    if (txdArchive != null) {
                        int numTextures = txdArchive.getTextures().size();
                        textureCountText.setText(getString(R.string.textures) + " " + String.valueOf(numTextures));

                        //get texture names
                        String[] textures = txdArchive.getTextureNames();
                        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,  android.R.layout.simple_spinner_item, textures);
                        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                        archiveSpinner.setAdapter(spinnerAdapter);

                        // Each selection stores its spinner position in selectedIndex, which
                        // becomes the texture index for a single export.
                        AdapterView.OnItemSelectedListener spinneritemlistener = new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                                selectedIndex = position;
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {
                            }
                        };

                        archiveSpinner.setOnItemSelectedListener(spinneritemlistener);

                        // The buttons only need enabling once, because later loads leave them
                        // enabled.
                        if (firstLoad) {
                            exportAllButton.setEnabled(true);
                            exportTextureButton.setEnabled(true);

                            firstLoad = false;
                        }
                    }
                } else {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.title_activity_txdextractor);

        // The repository comes from CacheLookup with the application context. It is used both to
        // load archives and to export or decode textures.
        exporter = CacheLookup.INSTANCE.findCache(getApplicationContext());
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        format = preferences.getString("format", "PNG");

        setContentView(R.layout.activity_txdextractor);
        Toolbar tb = findViewById(R.id.toolbar);

        setSupportActionBar(tb);
        tb.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        txdNameText = findViewById(R.id.txdname);
        textureCountText = findViewById(R.id.txdtexcount);
        statusText = findViewById(R.id.txdstatus);

        archiveSpinner = findViewById(R.id.txdspinner);

        Button openTXDBut = findViewById(R.id.opentxd);
        exportAllButton = findViewById(R.id.exportall);
        exportTextureButton = findViewById(R.id.exporttexture);

        // Before the picker opens, the saved folder is loaded so the picker starts there. On
        // selection the folder is saved, the progress dialog is shown, and a TextureSaveTask
        // starts for the texture currently selected.
        exportTextureButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {

                loadOutputFolder();
                FolderPickerDialog dlg = new FolderPickerDialog();
                dlg.setInflater(getLayoutInflater());
                dlg.setListener(new FolderPickerDialog.FolderSelectListener() {
                    @Override
                    public void onFolderSelected(File file) {
                        setOutputFolder(file);
                        progressDialog = new ProgressDialog(TXDExtractorActivity.this);
                        progressDialog.setIndeterminate(false);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setMessage(getString(R.string.processing));
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        // selectedIndex is read at this moment, so changing the spinner while the
                        // save runs does not change which texture is written.
                        TextureSaveTask saveTask = new TextureSaveTask(selectedIndex);
                        saveTask.execute();
                    }
                });
                dlg.setCurrentDir(outputFolder);
                dlg.show(getSupportFragmentManager(), "dlg2");
            }
        });

        // Follows the same folder-picker flow as the single-texture button, but starts an
        // ArchiveExportTask for every texture in the loaded archive.
        exportAllButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadOutputFolder();
                FolderPickerDialog dlg = new FolderPickerDialog();
                dlg.setInflater(getLayoutInflater());
                dlg.setListener(new FolderPickerDialog.FolderSelectListener() {
                    @Override
                    public void onFolderSelected(File file) {

                        setOutputFolder(file);
                        progressDialog = new ProgressDialog(TXDExtractorActivity.this);
                        progressDialog.setIndeterminate(false);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setMessage(getString(R.string.processing));
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        ArchiveExportTask txdasynctask = new ArchiveExportTask();
                        txdasynctask.execute();
                    }
                });
                dlg.setCurrentDir(outputFolder);
                dlg.show(getSupportFragmentManager(), "dlg2");

            }
        });

        openTXDBut.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the picker for one file with the txd extension. The result arrives in
                // onActivityResult with request code 1.
                Intent intent = new Intent(TXDExtractorActivity.this, FilePickerActivity.class);
                intent.putExtra("EXTENSION_KEY", "txd");
                intent.putExtra("ACCESSTYPE_KEY", "FILE");
                intent.putExtra("SELECTION_KEY", false);
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Falls back to the external storage root when no folder was saved or the saved folder no
     * longer exists. Example: if "savefolder" holds a deleted directory, outputFolder becomes
     * Environment.getExternalStorageDirectory().
     */
    public void loadOutputFolder() {
        String defaultpath = Environment.getExternalStorageDirectory().toString();
        String fpath = preferences.getString("savefolder", defaultpath);

        try {
            outputFolder = new File(fpath);
        } catch (Exception ex) {
            outputFolder = Environment.getExternalStorageDirectory();
        }

        if (!outputFolder.exists()) {
            outputFolder = Environment.getExternalStorageDirectory();
        }
    }

    /**
     * Exports the loaded archive in the given format into a DocumentFile that wraps outputFolder.
     * The number the repository returns is shown in a message, and it stays 0 when no archive is
     * loaded.
     */
    class ArchiveExportTask extends AsyncTask<Void, Void, Void> {

        private int exportedCount = 0;

        @Override
        protected Void doInBackground(Void... params) {

            if (txdArchive != null) {
                exportedCount = exporter.exportTxd(txdArchive, format, DocumentFile.fromFile(outputFolder), false);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // onPostExecute already runs on the main thread, so runOnUiThread runs this block at
            // once.
            runOnUiThread(new Runnable() {
                public void run() {

                    progressDialog.dismiss();
                    showMessage(getString(R.string.exported) + " " + String.valueOf(exportedCount));
                }
            });
        }
    }

    /**
     * Decodes one texture, names the file with resolveName(), writes it through saveBitmap and
     * recycles the bitmap. Any exception is logged and leaves saved false. The status line then
     * reports failure with the texture name, which is empty if the error came before the name was
     * resolved.
     */
    class TextureSaveTask extends AsyncTask<Void, Void, Void> {
        private int textureIndex = 0;
        private boolean saved = false;
        private String textureName = "";

        public TextureSaveTask(int textureindex) {
            super();
            textureIndex = textureindex;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Bitmap bmp = exporter.decodeTexture(txdArchive.getTextures().get(textureIndex), getApplicationContext());
                textureName = txdArchive.getTextures().get(textureIndex).resolveName();
                saved = saveBitmap(bmp, textureName);

                // recycle releases the bitmap's pixel memory once the file is written, because
                // this bitmap is never displayed.
                bmp.recycle();
            } catch (Exception ex) {
                Logger.logException(ex);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            runOnUiThread(new Runnable() {
                public void run() {
                    // The progress dialog is dismissed before the status text reports whether the
                    // texture was saved.
                    progressDialog.dismiss();

                    if (saved) {
                        statusText.setText(getString(R.string.texturesaved) + " (" + textureName + ")");
                    } else {
                        statusText.setText(getString(R.string.texturenotsaved) + " (" + textureName + ")");
                    }
                }
            });
        }
    }
}
