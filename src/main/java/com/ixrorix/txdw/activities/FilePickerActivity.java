/*
 * Shows a file and folder browser whose listing, storage switching and selection are handled by
 * FileBrowserAdapter, while this activity supplies the callbacks the adapter raises: error and
 * exit dialogs, the loading spinner, the toolbar title and the storage entries in the drawer.
 * Launch extras set the extension filter, the access type and multi-select before onCreate builds
 * the adapter and asks it to load its root list. Drawer items, toolbar menu actions and the two
 * buttons are all forwarded to the adapter. Folder access goes through the system document-tree
 * picker under request codes 42 and 43, and onActivityResult passes the granted tree back to the
 * adapter. On confirm the adapter builds the result intent, which is returned with RESULT_OK
 * before the activity finishes.
 */
package com.ixrorix.txdw.activities;

import texture2.FileBrowserAdapter;
import texture2.ImageLoaders;
import texture2.Logger;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.text.HtmlCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.util.List;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.ixrorix.txdw.R;

public class FilePickerActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, FileBrowserAdapter.BrowserCallback, View.OnClickListener {
    RecyclerView recyclerView;
    FileBrowserAdapter pickerAdapter;
    SharedPreferences prefs;
    Menu navMenu;
    Button confirmButton;
    Button cancelButton;
    /**
     * Game tag given to buildResultIntent in cache mode; onClick resets it to "SA" whenever the
     * cache type dialog opens, and the dialog's radio buttons may change it to "VC".
     */
    private String gameId = "SA";
    private String extension = "FILE";
    /**
     * Read from ACCESSTYPE_KEY. The value "CACHE" enables cacheMode and, on confirm, the cache
     * type dialog.
     */
    private String accessType = "";
    private boolean multiSelect = false;
    private boolean cacheMode = false;
    /**
     * Set to a new dialog on every setLoading(true) call and dismissed by setLoading(false).
     */
    private ProgressDialog progressDialog;


    /**
     * Shows a storage prompt that cannot be cancelled, so its single OK button is the only way
     * out. OK opens the tree picker under code 42, so onActivityResult either passes the grant to
     * onTreeGranted or falls back to Internal storage.
     */
    @Override
    public void requestPermission() {
        View view = getLayoutInflater().inflate(R.layout.dialog_storage_access, null);
        final MaterialAlertDialogBuilder builder = ImageLoaders.createDialogBuilder(this);
        builder.setView(view).setCancelable(false)
                .setTitle(getString(R.string.storage_access_title))
                .setMessage(R.string.storage_access_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                        startActivityForResult(i, 42);
                        dialog.dismiss();
                    }
                });

        builder.create().show();

    }

    /**
     * Despite its name, this shows a non-cancelable error dialog containing the message, not a
     * toast.
     */
    @Override
    public void showToast(String message) {

        final MaterialAlertDialogBuilder builder = ImageLoaders.createDialogBuilder(this);
        builder.setTitle(R.string.error)
                .setCancelable(false)
                .setMessage(message)
                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }


    @Override
    public void setToolbarTitle(String string) {
        getSupportActionBar().setTitle(string);
    }

    /**
     * Does nothing once the activity is finishing. Any exception thrown while creating or
     * dismissing the spinner is logged and does not propagate.
     */
    @Override
    public void setLoading(boolean isLoading) {
        if (isFinishing()) return;
        try {
            if (isLoading) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.setCancelable(false);
                progressDialog.show();
            } else {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Reached only through setAtRoot. The finish flag decides whether pressing OK also closes the
     * activity or only the dialog.
     */
    private void showExitDialog(boolean finish) {
        final MaterialAlertDialogBuilder builder = ImageLoaders.createDialogBuilder(this);
        builder.setTitle(R.string.error)
                .setCancelable(false)
                .setMessage(getString(R.string.exit_message))
                .setNegativeButton(R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    if (finish) {
                        finish();
                    }
                });
        builder.create().show();
    }

    /**
     * Opens the tree picker at uri under code 43. onActivityResult forwards the result to
     * onTreeResult only when it is RESULT_OK and carries data.
     */
    private void launchFolderPicker(Uri uri, DialogInterface dialog, int which) {
        Intent i = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
        i.putExtra("android.provider.extra.INITIAL_URI", uri);
        startActivityForResult(i, 43);
        dialog.dismiss();
    }

    /**
     * Same as launchFolderPicker, but it also asks the picker to show advanced storage roots and
     * uses code 42. A refusal therefore drops the tree and returns to Internal storage.
     */
    private void launchFolderPickerAdvanced(Uri uri, DialogInterface dialog, int which) {
        Intent i = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
        i.putExtra("android.provider.extra.INITIAL_URI", uri);
        i.putExtra("android.provider.extra.SHOW_ADVANCED", true);
        startActivityForResult(i, 42);
        dialog.dismiss();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Keeps the drawer check in step with the adapter. AndroidExternal has no drawer item of its
     * own, so it checks the Internal entry.
     */
    @Override
    public void onStorageChanged(FileBrowserAdapter.StorageMode storageMode) {
        switch (storageMode) {
            case AndroidExternal:
            case Internal: {
                navMenu.findItem(R.id.nav_internal).setChecked(true);
                break;
            }
            case External: {
                navMenu.findItem(R.id.nav_external).setChecked(true);
                break;
            }
        }
    }

    /**
     * Items other than the two storage entries only close the drawer. Returning true marks the
     * tapped item as the selected one.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_internal) {
            pickerAdapter.setStorageMode(FileBrowserAdapter.StorageMode.Internal);
        }

        if (id == R.id.nav_external) {
            pickerAdapter.setStorageMode(FileBrowserAdapter.StorageMode.External);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.file_picker_title);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.activity_file_picker);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        cancelButton = findViewById(R.id.picker_cancel_button);
        confirmButton = findViewById(R.id.picker_select_button);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navMenu = navigationView.getMenu();

        recyclerView = findViewById(R.id.file_list);

        // Without extras, the defaults "FILE", "" and false remain in place.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            this.extension = bundle.getString("EXTENSION_KEY");
            this.accessType = bundle.getString("ACCESSTYPE_KEY");
            this.multiSelect = bundle.getBoolean("SELECTION_KEY");
        }

        if (this.accessType.equals("CACHE")) {
            this.cacheMode = true;
        }

        // Built only after the extras are read, because extension, cacheMode and multiSelect are
        // constructor arguments. The callback is attached before loadRootList, so callbacks raised
        // from that point reach this activity.
        pickerAdapter = new FileBrowserAdapter(extension, "write", this.cacheMode, multiSelect, this);
        recyclerView.setAdapter(pickerAdapter);
        pickerAdapter.setCallback(this);
        pickerAdapter.loadRootList();

    }

    /**
     * Appends the path to the HTML message after two line breaks. OK launches the tree picker at
     * uri, and Cancel only dismisses the dialog.
     */
    @Override
    public void openFile(final Uri uri, String path) {
        MaterialAlertDialogBuilder builder = ImageLoaders.createDialogBuilder(FilePickerActivity.this);
        builder.setCancelable(false)
                .setTitle(R.string.folder_access_title)
                .setMessage(HtmlCompat.fromHtml(getString(R.string.folder_access_message)
                        + "<br><br>"
                        + getString(R.string.folder_access_path, path), HtmlCompat.FROM_HTML_MODE_LEGACY))
                .setPositiveButton(R.string.ok, (dialog, which) -> launchFolderPicker(uri, dialog, which))
                .setNegativeButton(R.string.cancel, (dialog, which) -> dismissDialog(dialog, which));
        builder.create().show();
    }


    /**
     * Uses the same prompt as requestPermission but starts the picker at uri with advanced roots
     * shown. Its result arrives under code 42.
     */
    @Override
    public void requestTreeAccess(final Uri uri) {
        View view = getLayoutInflater().inflate(R.layout.dialog_storage_access, null);
        final MaterialAlertDialogBuilder builder = ImageLoaders.createDialogBuilder(this);
        builder.setView(view).setCancelable(false)
                .setTitle(getString(R.string.storage_access_title))
                .setMessage(R.string.storage_access_message)
                .setPositiveButton(R.string.ok, (dialog, which) -> launchFolderPickerAdvanced(uri, dialog, which));
        builder.create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // For code 42, any result but RESULT_OK, including backing out, drops
        // the document tree and returns to Internal. The menu check is set here as well so the
        // drawer matches.
        if (requestCode == 42) {
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                pickerAdapter.onTreeGranted(uri, data);
            } else {
                pickerAdapter.clearDocumentFile();
                pickerAdapter.setStorageMode(FileBrowserAdapter.StorageMode.Internal);
                navMenu.findItem(R.id.nav_internal).setChecked(true);
            }
        } else if (requestCode == 43 && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            pickerAdapter.onTreeResult(uri, data);
        }

    }

    /**
     * Back first closes an open drawer; the default back handling runs only when the drawer is
     * already closed.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.picker_cancel_button) {
            finish();
        } else if (id == R.id.picker_select_button) {
            // With nothing selected, an error dialog is shown instead. In every branch, a null
            // intent from buildResultIntent keeps the activity open.
            if (pickerAdapter.hasSelection()) {
                if (this.accessType.equals("CACHE")) {
                    // In cache mode, when isNotMenuSelected is false the user must pick a game
                    // type before the result is built. Otherwise the branch falls through to the
                    // plain "null"/false result, the same one used outside cache mode.
                    if (!pickerAdapter.isNotMenuSelected()) {
                        // Reset on each opening so that an earlier "VC" choice does not carry into
                        // this dialog.
                        this.gameId = "SA";
                        View view2 = getLayoutInflater().inflate(R.layout.dialog_cache_type, null);
                        final RadioGroup cacheTypeRadioGroup = view2.findViewById(R.id.cache_type_group);
                        cacheTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                if (checkedId == R.id.cache_type_vc) {
                                    FilePickerActivity.this.gameId = "VC";
                                } else if (checkedId == R.id.cache_type_sa) {
                                    FilePickerActivity.this.gameId = "SA";
                                }
                            }
                        });
                        final MaterialAlertDialogBuilder builder = ImageLoaders.createDialogBuilder(this);
                        builder.setView(view2)
                                .setTitle(R.string.cache_type_title)
                                .setCancelable(false)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Runs after dismissal and uses whichever gameId the radio
                                        // group set last, or "SA" if it was never touched.
                                        Intent returnIntent = pickerAdapter.buildResultIntent(FilePickerActivity.this.gameId, true);
                                        if (returnIntent != null) {
                                            setResult(Activity.RESULT_OK, returnIntent);
                                            finish();
                                        }
                                    }
                                });
                        builder.create().show();
                    } else {
                        Intent returnIntent = pickerAdapter.buildResultIntent("null", false);
                        if (returnIntent != null) {
                            setResult(Activity.RESULT_OK, returnIntent);
                            finish();
                        }
                    }
                } else {
                    Intent returnIntent = pickerAdapter.buildResultIntent("null", false);
                    if (returnIntent != null) {
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                    }
                }
            } else {
                showToast(getString(R.string.nothing_selected));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.file_picker, menu);
        MenuItem item = menu.findItem(R.id.action_select_all);
        // The select-all action is made visible only in multi-select mode; otherwise it keeps
        // whatever visibility the menu resource gives it.
        if (multiSelect) {
            item.setVisible(true);
        }
        return true;
    }

    /**
     * Up, root and select-all are handed to the adapter. The superclass handler still runs for
     * every item, and its return value is passed on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_up) {
            pickerAdapter.goUpDirectory();
        }

        if (id == R.id.action_root) {
            pickerAdapter.resetToRoot();
        }

        if (id == R.id.action_select_all) {
            pickerAdapter.toggleSelectAll();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setAtRoot(final boolean finish) {
        // Posted through runOnUiThread so the dialog is built on the UI thread, whichever thread
        // calls this method.
        runOnUiThread(() -> showExitDialog(finish));
    }

    @Override
    public void showRoots(List list) {
        // A list with fewer than two roots, for example a single entry, hides the External drawer
        // item. Internal is always checked here.
        if (list.size() < 2) {
            navMenu.findItem(R.id.nav_external).setVisible(false);
        }
        navMenu.findItem(R.id.nav_internal).setChecked(true);
    }

}
