/*
 * Lets the user collect TXD files and a destination folder, then hands a batch export to
 * TXDExportService as an EXPORT intent; stopping the export sends CANCEL. The service reports its
 * state through a broadcast that switches between the picker panel and the progress panel, and a
 * STATUS request sent on start asks for that state. Files arrive through onActivityResult, either
 * as numbered extras under code 1 or through FilePickerResultParser under code 11, in which case a
 * background task checks them first. The folder comes from the save folder, the chooseCache
 * callback or code 20. selectedUris and selectedNames are parallel lists, matched by index.
 */
package com.ixrorix.txdw.activities;

import app.filepicker.FilePicker;
import app.filepicker.FilePickerProvider;
import app.filepicker.FilePickerResultParser;

import texture2.ImageLoaders;
import texture2.Logger;
import texture2.SaveFolder;
import texture2.UriUtils;

import kotlin.Unit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.ixrorix.txdw.R;

import com.ixrorix.txdw.services.TXDExportService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;


public class MultipleTXDExport extends BaseActivity {
    private final FilePicker picker = FilePickerProvider.getPicker();
    private final FilePickerResultParser resultParser = new FilePickerResultParser();
    private TextView namesLabel;
    private TextView folderLabel;
    private LinearLayout pickerLayout;
    private LinearLayout progressLayout;
    private CheckBox subfoldersCheckBox;
    /**
     * Null means no destination folder; startExport then shows an error instead of exporting.
     */
    private DocumentFile selectedFolder = null;
    /**
     * Replaced as a whole only by setSelection, together with selectedNames, so both lists keep
     * the same order.
     */
    private List selectedUris = new ArrayList();
    private List selectedNames = new ArrayList();
    private BroadcastReceiver statusReceiver;

    @Override
    protected void onDestroy() {
        // Unregisters only a receiver that was actually created, so a destroy that happens before
        // registration does not fail.
        if (statusReceiver != null) {
            unregisterReceiver(statusReceiver);
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.multiple_export_title);
        setContentView(R.layout.activity_multiple_export);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MultipleTXDExport.this.finish();
            }
        });
        this.folderLabel = findViewById(R.id.folder_text);
        this.namesLabel = findViewById(R.id.files_text);
        this.pickerLayout = findViewById(R.id.picker_layout);
        this.progressLayout = findViewById(R.id.progress_layout);
        this.subfoldersCheckBox = findViewById(R.id.subfolders_checkbox);
        // The progress panel stays visible until the service's status broadcast reports idle (200)
        // and switches to the picker.
        this.pickerLayout.setVisibility(View.GONE);
        this.progressLayout.setVisibility(View.VISIBLE);
        Button filesButton = findViewById(R.id.choose_files_button);
        Button folderButton = findViewById(R.id.choose_folder_button);
        Button exportButton = findViewById(R.id.export_button);
        Button stopButton = findViewById(R.id.stop_button);
        filesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                chooseFiles();
            }
        });
        folderButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                chooseFolder();
            }
        });
        exportButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startExport();
            }
        });
        stopButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancelExport();
            }
        });
        // Preselects the app's save folder, or clears the folder label when there is none.
        loadDefaultFolder();
        statusReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                int status = intent.getIntExtra("PARAM_STATUS", 0);
                // 100 (exporting) shows the progress panel and 200 (idle) the picker; other values change nothing.
                if (status == 100) {
                    MultipleTXDExport.this.setExportRunning(true);
                } else if (status == 200) {
                    MultipleTXDExport.this.setExportRunning(false);
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.ixrorix.txdw.multiexport");
        // With RECEIVER_NOT_EXPORTED (flags from API 26 on), only broadcasts from this app are
        // delivered. The receiver is registered before the STATUS request below, so a reply to it
        // is not missed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(statusReceiver, filter);
        }
        // On API 26 and later the service is started with startForegroundService, in line with the
        // background service limits of those versions.
        Intent intent = new Intent(this, TXDExportService.class);
        intent.setAction("com.ixrorix.txdw.action.STATUS");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    private void chooseFiles() {
        this.picker.pickTxdForImport(this);
    }

    private void chooseFolder() {
        // The Kotlin callback receives the chosen DocumentFile and passes it to setSelectedFolder.
        this.picker.chooseCache(this, folder -> handleSelectedFolder(folder));
    }

    /**
     * Returns null where the Kotlin function type expects Unit.
     */
    private Unit handleSelectedFolder(DocumentFile folder) {
        setSelectedFolder(folder);
        return null;
    }

    /**
     * The lists are stored even when empty, so the size check in startExport sees the new state.
     * Otherwise each name is followed by a space: ["a.txd", "b.txd"] gives "a.txd b.txd ".
     */
    private void setSelection(List uris, List names) {
        this.selectedUris = uris;
        this.selectedNames = names;
        if (uris.size() == 0 || names.size() == 0) {
            this.namesLabel.setText("-");
            return;
        }
        String joined = "";
        for (String name : (List<String>) names) {
            joined = joined + name + " ";
        }
        this.namesLabel.setText(joined);
    }

    /**
     * The folder is checked before the files, so with neither selected only the no-folder dialog
     * appears.
     */
    private void startExport() {
        if (this.selectedFolder == null) {
            showNoFolderDialog();
        } else if (this.selectedUris.size() == 0) {
            showNoFilesDialog();
        } else {
            List uriStrings = new ArrayList();
            // The intent carries the URIs as a String array, so each one is converted to text in
            // the same order as names.
            for (Uri uri : (List<Uri>) this.selectedUris) {
                uriStrings.add(uri.toString());
            }
            String[] names = (String[]) this.selectedNames.toArray(new String[0]);
            String[] uris = (String[]) uriStrings.toArray(new String[0]);
            // savepath is the URI string of the folder's DocumentFile; subfolders is taken from
            // the checkbox at the moment export starts.
            String savePath = this.selectedFolder.getUri().toString();
            Intent intent = new Intent(this, TXDExportService.class);
            intent.setAction("com.ixrorix.txdw.action.EXPORT");
            intent.putExtra("names", names);
            intent.putExtra("uris", uris);
            intent.putExtra("savepath", savePath);
            intent.putExtra("subfolders", this.subfoldersCheckBox.isChecked());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
    }

    private void showNoFilesDialog() {
        MaterialAlertDialogBuilder builder = ImageLoaders.createDialogBuilder(this);
        builder.setTitle(R.string.error)
                .setCancelable(false)
                .setMessage(R.string.nothing_selected)
                .setNegativeButton(R.string.ok, (dialog, which) -> ignoreDialogClick(dialog, which));
        builder.create().show();
    }

    /**
     * Empty on purpose: an alert dialog button dismisses the dialog on its own.
     */
    private static void ignoreDialogClick(DialogInterface dialog, int which) {
    }

    private void showNoFolderDialog() {
        MaterialAlertDialogBuilder builder = ImageLoaders.createDialogBuilder(this);
        builder.setTitle(R.string.error)
                .setCancelable(false)
                .setMessage(R.string.no_folder_selected)
                .setNegativeButton(R.string.ok, (dialog, which) -> ignoreDialogClickAlt(dialog, which));
        builder.create().show();
    }

    private static void ignoreDialogClickAlt(DialogInterface dialog, int which) {
    }

    /**
     * Sent as a service intent; the panel switch happens only when the service broadcasts status
     * 200.
     */
    public void cancelExport() {
        Intent intent = new Intent(this, TXDExportService.class);
        intent.setAction("com.ixrorix.txdw.action.CANCEL");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    /**
     * Exactly one of the two panels is visible after each call.
     */
    public void setExportRunning(boolean running) {
        if (running) {
            this.pickerLayout.setVisibility(View.GONE);
            this.progressLayout.setVisibility(View.VISIBLE);
            return;
        }
        this.pickerLayout.setVisibility(View.VISIBLE);
        this.progressLayout.setVisibility(View.GONE);
    }

    public void loadDefaultFolder() {
        // When there is no save folder, the selection is cleared rather than left unchanged.
        File f = SaveFolder.getSaveFolder(getApplicationContext());
        if (f != null) {
            setSelectedFolder(DocumentFile.fromFile(f));
        } else {
            setSelectedFolder(null);
        }
    }

    public void loadFolderFromUri(Uri uri) {
        // A null URI, or one that fails to resolve, leaves the current folder as it was; a
        // resolution failure is only logged.
        if (uri != null) {
            try {
                setSelectedFolder(UriUtils.resolveDocumentFile(uri, getApplicationContext()));
            } catch (Exception exception) {
                Logger.logException(exception);
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reads file0/name0, file1/name1 and so on, and stops at the first index where either
        // extra is missing. For example, with file0, name0 and file1 present but name1 absent, it
        // yields one entry.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            List uris = new ArrayList();
            List names = new ArrayList();
            int index = 0;
            while (true) {
                String uriText = data.getStringExtra("file" + String.valueOf(index));
                String name = data.getStringExtra("name" + String.valueOf(index));
                if (uriText == null || name == null) {
                    break;
                }
                uris.add(Uri.parse(uriText));
                names.add(name);
                index++;
            }
            setSelection(uris, names);
        }
        // Codes 11 and 20 are handed to the parser whatever the resultCode is.
        if (requestCode == 11) {
            loadTxdFiles(this.resultParser.getTxdUris(this, resultCode, data));
        }
        if (requestCode == 20) {
            loadFolderFromUri(this.resultParser.getExportUri(this, resultCode, data));
        }
    }

    public void loadTxdFiles(List uris) {
        new LoadTxdFilesTask(uris).execute();
    }

    /**
     * Checks each URI off the UI thread. One that fails the txd write check sets invalidFound,
     * while one that throws is logged and skipped without setting invalidFound.
     */
    class LoadTxdFilesTask extends AsyncTask<Void, Void, LoadResult> {
        private final List uris;
        private boolean invalidFound = false;

        LoadTxdFilesTask(List uris) {
            this.uris = uris;
        }

        @Override
        protected LoadResult doInBackground(Void... params) {
            return loadFiles(params);
        }

        @Override
        protected void onPostExecute(LoadResult result) {
            deliverResult(result);
        }

        private LoadResult loadFiles(Void... voidArr) {
            List resultUris = new ArrayList();
            List resultNames = new ArrayList();
            for (Uri uri : (List<Uri>) this.uris) {
                try {
                    if (UriUtils.canWriteWithExtension(uri, "txd", MultipleTXDExport.this.getApplicationContext())) {
                        String name = UriUtils.getUriPath(uri, MultipleTXDExport.this.getApplicationContext());
                        resultUris.add(uri);
                        resultNames.add(name);
                    } else {
                        this.invalidFound = true;
                    }
                } catch (Exception exception) {
                    Logger.logException(exception);
                }
            }
            return new LoadResult(resultUris, resultNames);
        }

        private void deliverResult(LoadResult result) {
            // onPostExecute already runs on the UI thread, so runOnUiThread executes applyResult
            // straight away.
            MultipleTXDExport.this.runOnUiThread(() -> applyResult(result));
        }

        private void applyResult(LoadResult result) {
            // The valid files replace the earlier selection before the dialog about rejected files
            // is shown, and that dialog's callback does nothing.
            MultipleTXDExport.this.setSelection(result.uris, result.names);
            if (this.invalidFound) {
                MultipleTXDExport.this.showConfirmDialog("txd", true, () -> noOp());
            }
        }

        private static void noOp() {
        }
    }

    /**
     * Holds the two parallel lists produced by the task for delivery to setSelection.
     */
    private static class LoadResult {
        final List uris;
        final List names;

        LoadResult(List uris, List names) {
            this.uris = uris;
            this.names = names;
        }
    }

    public void setSelectedFolder(DocumentFile folder) {
        this.selectedFolder = folder;
        if (folder != null) {
            // The label shows the folder's display name, or "-" when no folder is set.
            this.folderLabel.setText(folder.getName());
        } else {
            this.folderLabel.setText("-");
        }
    }
}
