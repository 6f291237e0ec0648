/*
 * Shows the entries of a DFF file and lets the user rename one in place. A file comes either from
 * an OPEN intent carrying a Uri or from a picker, and LoadDffTask parses it off the UI thread into
 * dffFile and entries, then builds a fresh adapter. The rename dialog checks the new name before
 * RenameEntryTask writes it, after which the file at loadedUri is parsed again and the list
 * rebuilt. firstLaunch ties these together: until one load succeeds, cancelling a pick closes the
 * screen and a failed load hands showConfirmDialog a callback that does so, and the first success
 * shows the info dialog.
 */
package com.ixrorix.txdw.activities;

import app.filepicker.FilePicker;
import app.filepicker.FilePickerProvider;
import app.filepicker.FilePickerResultParser;
import adapters.DffEntryAdapter;
import app.txd2.TxdFile;
import app.txd2.TxdTexture;

import texture2.ImageExtensionsKt;
import texture2.ImageLoaders;
import texture2.UriUtils;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.ixrorix.txdw.R;

import java.util.ArrayList;
import java.util.List;


public class DFFViewActivity extends BaseActivity
        implements
        DffEntryAdapter.OnRenameListener {

    SharedPreferences prefs;

    private RecyclerView recyclerView;
    private DffEntryAdapter adapter;
    private boolean loaded = false;
    /**
     * Holds TxdTexture objects despite its declared type; it is replaced rather than refilled
     * after each load or rename, which is why a new adapter is built each time.
     */
    private List entries = new ArrayList<String>();
    private Uri fileUri;
    /**
     * Set only after a load succeeds, while fileUri is set before loading starts; the rename task
     * reparses loadedUri, so it follows the file actually shown even if a later pick failed.
     */
    private Uri loadedUri;
    private TxdFile dffFile;
    String searchText = "";
    private boolean firstLaunch = true;
    private ProgressDialog progressDialog;
    private final FilePicker filePicker = FilePickerProvider.getPicker();
    /**
     * Turns a result for request code 13 into a DFF Uri in onActivityResult.
     */
    private final FilePickerResultParser uriResolver = new FilePickerResultParser();

    private void pickFile() {
        filePicker.pickDffFiles(this);
    }

    private String subtitle = "";

    @Override
    public void showRenameDialog(int pos) {

        View promptsV = getLayoutInflater().inflate(R.layout.rename_dialog, null);

        final TextInputLayout inputLayout = promptsV.findViewById(R.id.layouteditname);
        final TextInputEditText input = promptsV.findViewById(R.id.editname);
        // The listener is attached after this, so no error shows at first. Pressing OK with the
        // unchanged name fails the duplicate check, because the entry itself is in entries.
        input.setText(((TxdTexture) entries.get(pos)).getName());
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Checks run in order and the first failure wins: a name already used by any
                // entry, then an empty name, then a byte length that differs from the entry's
                // getSize(). A rename must keep the stored length; e.g. for size 6, "wheel1"
                // passes and "wheel" shows the length error with 6.
                boolean isSame = false;
                String newName = input.getText().toString();
                for (TxdTexture localTexture : (List<TxdTexture>) entries) {
                    if (localTexture.getName().equals(newName)) {
                        isSame = true;
                    }
                }
                if (isSame) {
                    inputLayout.setError(getString(R.string.nameExistsError));
                } else if (newName.equals("")) {
                    inputLayout.setError(getString(R.string.emptyNameError));
                } else {
                    try {
                        // Length is counted in Windows-1251 bytes, a single-byte charset, so a
                        // 6-character name gives 6; the catch covers the charset lookup failing.
                        int newNameLength = newName.getBytes("Windows-1251").length;
                        if (newNameLength != ((TxdTexture) entries.get(pos)).getSize()) {
                            String size = String.valueOf(((TxdTexture) entries.get(pos)).getSize());
                            inputLayout.setError(getString(R.string.nameLengthError) + " " + size
                                    + " " + getString(R.string.bytesUnit));
                        } else {
                            inputLayout.setError("");
                        }
                    } catch (Exception ex) {
                        inputLayout.setError(getString(R.string.encodingError));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        inputLayout.setHint(getString(R.string.newNameHint));
        MaterialAlertDialogBuilder builder = ImageLoaders.createDialogBuilder(this);
        // The builder's empty handlers only create the two buttons; their real handlers are
        // attached after show().
        builder.setView(promptsV).setCancelable(false)
                .setPositiveButton(R.string.buttonOk,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                .setNegativeButton(R.string.buttonCancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

        builder.setTitle(getString(R.string.renameTitle));
        final AlertDialog dialog = builder.create();
        dialog.show();
        // Replacing the button's click listener after show() stops the dialog from closing on its
        // own, so an invalid name keeps it open with the error. It repeats the live checks because
        // OK can be pressed before any text change.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isSame = false;
                String newName = input.getText().toString();
                for (TxdTexture localTexture : (List<TxdTexture>) entries) {
                    if (localTexture.getName().equals(newName)) {
                        isSame = true;
                    }
                }
                if (isSame) {
                    inputLayout.setError(getString(R.string.nameExistsError));
                } else if (newName.equals("")) {
                    inputLayout.setError(getString(R.string.emptyNameError));
                } else {
                    try {
                        int newNameLength = newName.getBytes("Windows-1251").length;
                        if (newNameLength != ((TxdTexture) entries.get(pos)).getSize()) {
                            String size = String.valueOf(((TxdTexture) entries.get(pos)).getSize());
                            inputLayout.setError(getString(R.string.nameLengthError) + " " + size
                                    + " " + getString(R.string.bytesUnit));
                        } else {
                            // This progress dialog is dismissed in onRenamed when the task ends,
                            // whether or not the write succeeded.
                            progressDialog = new ProgressDialog(DFFViewActivity.this);
                            progressDialog.setIndeterminate(false);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressDialog.setMessage(getString(R.string.savingMessage));
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                            new RenameEntryTask(pos, newName).execute();
                            dialog.dismiss();
                        }
                    } catch (Exception ex) {
                        inputLayout.setError(getString(R.string.encodingError));
                    }
                }
            }
        });

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


    }

    /**
     * Runs the rename off the UI thread. position indexes the sorted entries and is also passed to
     * dffFile.renameEntry, so both must come from the same load.
     */
    class RenameEntryTask extends AsyncTask<Void, Void, Void> {

        private int position;
        private String newName;
        private boolean renamed;

        public RenameEntryTask(int position, String newName) {
            this.position = position;
            this.newName = newName;
        }

        protected Void updateEntryName(Void... unused) {

            ((TxdTexture) entries.get(position)).setName(newName);
            // renamed records whether the write reported success; the name set on the entry above
            // is superseded by the reparse below.
            renamed = dffFile.renameEntry(position, newName);
            // The loaded file is reparsed and re-sorted, so the list shows what was written.
            // Because entries is replaced by a new list, onRenamed builds a new adapter instead of
            // notifying the old one.
            dffFile = new TxdFile(loadedUri, getApplicationContext());
            dffFile.sortEntries();
            entries = dffFile.getEntries();
            loaded = true;
            return (null);
        }

        /**
         * Called from onPostExecute, which is already on the UI thread, so runOnUiThread runs the
         * block at once.
         */
        protected void onRenamed(Void unused) {
            runOnUiThread(new Runnable() {
                public void run() {
                    adapter = new DffEntryAdapter(getApplicationContext(), entries);
                    recyclerView.setLayoutManager(new LinearLayoutManager(DFFViewActivity.this));
                    recyclerView.setAdapter(adapter);
                    adapter.setOnRenameListener(DFFViewActivity.this);
                    progressDialog.dismiss();
                    // Only a rename that was written is reported.
                    if (renamed) {
                        Snackbar.make(findViewById(R.id.rootLayout),
                                getString(R.string.renamedMessage), Snackbar.LENGTH_LONG)
                                .show();
                    }
                }
            });
        }

        @Override
        protected Void doInBackground(Void... unused) {
            return updateEntryName(unused);
        }

        @Override
        protected void onPostExecute(Void unused) {
            onRenamed(unused);
        }
    }

    // Método para processar o Uri obtido do seletor de arquivos
    public void onFileSelected(Uri fileUri) {
        // A null Uri means no file came back; before any load has succeeded this closes the
        // screen, otherwise the current file stays shown.
        if (fileUri != null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.loadingMessage));
            progressDialog.setCancelable(false);
            progressDialog.show();

            this.fileUri = fileUri;
            new LoadDffTask().execute();
        } else {
            if (firstLaunch) {
                finish();
            }
        }
    }

    /**
     * Loads fileUri in the background; onLoaded then swaps in a new adapter or, on failure, leaves
     * the previous list as it was.
     */
    class LoadDffTask extends AsyncTask<Void, Void, Boolean> {

        protected Boolean parseFile(Void... unused) {
            // A Uri that fails the writable-with-dff-extension check is rejected before parsing,
            // so dffFile, entries and loadedUri keep their earlier values.
            if (!UriUtils.canWriteWithExtension(fileUri, "dff", getApplicationContext())) {
                return Boolean.FALSE;
            }
            dffFile = new TxdFile(fileUri, getApplicationContext());
            dffFile.sortEntries();
            entries = dffFile.getEntries();
            subtitle = UriUtils.getUriPath(fileUri, getApplicationContext());
            loadedUri = fileUri;
            loaded = true;
            return Boolean.TRUE;
        }

        @Override
        protected Boolean doInBackground(Void... unused) {
            return parseFile(unused);
        }

        protected void onLoaded(Boolean result) {
            Runnable notifyChange = new Runnable() {

                private void finishIfFirstLaunch() {
                    if (firstLaunch) {
                        finish();
                    }
                }

                @Override
                public void run() {
                    progressDialog.dismiss();
                    // On success the title becomes the resolved path, replacing the name set when
                    // loading began, and the info dialog appears only on the first successful
                    // load.
                    if (result) {
                        adapter = new DffEntryAdapter(getApplicationContext(), entries);
                        recyclerView.setLayoutManager(new LinearLayoutManager(DFFViewActivity.this));
                        recyclerView.setAdapter(adapter);
                        adapter.setOnRenameListener(DFFViewActivity.this);
                        if (getSupportActionBar() != null) {
                            getSupportActionBar().setTitle(subtitle);
                        }
                        if (firstLaunch) {
                            showInfoDialog();
                            firstLaunch = false;
                        }
                    } else {
                        // The callback closes the screen only if no earlier load succeeded, so a
                        // failed later pick keeps the current file.
                        showConfirmDialog("dff", false, () -> finishIfFirstLaunch());
                    }
                }
            };
            runOnUiThread(notifyChange);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onLoaded(result);
        }
    }

    public void showInfoDialog() {
        MaterialAlertDialogBuilder builder = ImageLoaders.createDialogBuilder(this);
        builder.setTitle(R.string.infoTitle)
                .setCancelable(false)
                .setMessage(R.string.infoMessage)
                .setNegativeButton(R.string.infoButton,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.dffViewTitle);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.dff_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        recyclerView = findViewById(R.id.entryList);

        // An OPEN intent with data loads that Uri directly; any other launch opens the picker.
        if (getIntent().getAction() != null && getIntent().getAction().equals("com.ixrorix.txdw.action.OPEN") && getIntent().getData() != null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.loadingMessage));
            progressDialog.setCancelable(false);
            progressDialog.show();
            fileUri = getIntent().getData();
            // A provisional title taken from the Uri, shown until a successful load sets the path.
            getSupportActionBar().setTitle(ImageExtensionsKt.getDecodedName(fileUri));
            new LoadDffTask().execute();
        } else {
            pickFile();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 3 carries a Uri string under "file0" and a display name under "name0". A
        // cancelled result closes the screen only before the first successful load.
        if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.loadingMessage));
                progressDialog.setCancelable(false);
                progressDialog.show();
                String filePath = data.getStringExtra("file" + String.valueOf(0));
                fileUri = Uri.parse(filePath);
                String subtitle = data.getStringExtra("name" + String.valueOf(0));
                getSupportActionBar().setTitle(subtitle);
                new LoadDffTask().execute();
            } else {
                if (firstLaunch) {
                    finish();
                }
            }
        }
        // Request code 13 goes through onFileSelected, which applies the same first-launch rule to
        // a null Uri.
        if (requestCode == 13) {
            Uri fileUri = uriResolver.getDffUri(this, resultCode, data);
            onFileSelected(fileUri);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dff_view, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Once a file has loaded, cancelling this pick leaves it shown.
        if (id == R.id.openFile) {
            pickFile();
        }

        return super.onOptionsItemSelected(item);
    }


}
