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

import res.Ids;
import res.Layouts;
import res.Menus;
import res.StringRes;

/**
 * Screen hosting the file browser. It is the adapter's callback, so the adapter drives its
 * dialogs, title, loading state and storage switching. A selection goes back to the caller through
 * setResult.
 */
public class FilePickerActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, FileBrowserAdapter.BrowserCallback, View.OnClickListener {
    RecyclerView recyclerView;
    FileBrowserAdapter pickerAdapter;
    SharedPreferences prefs;
    Menu navMenu;
    Button confirmButton;
    Button cancelButton;
    /**
     * Starts as "SA" and turns "VC" only through the cache-type radio group. buildResultIntent
     * gets it only after that dialog's OK; other paths pass the literal "null".
     */
    private String accessMode = "SA";
    private String extension = "FILE";
    /**
     * Empty by default, so a launch with no extras runs in non-cache mode.
     */
    private String accessType = "";
    private boolean multiSelect = false;
    private boolean cacheMode = false;
    private ProgressDialog progressDialog;


    /**
     * Asks for a storage tree. OK opens the system tree picker with request code 42, and
     * onActivityResult either hands the grant to the adapter or falls back to internal storage.
     */
    @Override
    public void requestPermission() {
        View view = getLayoutInflater().inflate(Layouts.dialog_storage_access, null);
        final e1.c_2 builder = ImageLoaders.createLoader(this);
        builder.t(view).d(false)
                .s(getString(StringRes.storage_access_title))
                .G(StringRes.storage_access_message)
                .M(StringRes.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which2) {
                        Intent i = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                        // Code 42 is shared with launchFolderPickerAdvanced, so both results reach
                        // onTreeGranted.
                        startActivityForResult(i, 42);
                        dialog.dismiss();
                    }
                });

        builder.a().show();

    }

    @Override
    public void showToast(String message) {

        final e1.c_2 builder = ImageLoaders.createLoader(this);
        builder.Q(StringRes.error)
                .d(false)
                .i(message)
                .J(StringRes.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.a().show();
    }


    @Override
    public void setTitle2(String string) {
        getSupportActionBar().w(string);
    }

    /**
     * Returns early once the activity is finishing, since showing a window then can fail. Other
     * window errors are logged rather than thrown.
     */
    @Override
    public void setLoading(boolean isLoading) {
        if (isFinishing()) return;
        try {
            if (isLoading) {
                // Every true call makes a new dialog and replaces the field, so a false call
                // dismisses only the latest one.
                progressDialog = new ProgressDialog(this);
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(StringRes.loading));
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
     * The OK button closes the activity only when finish is true; otherwise it just dismisses the
     * dialog.
     */
    private void showExitDialog(boolean finish) {
        final e1.c_2 builder = ImageLoaders.createLoader(this);
        builder.Q(StringRes.error)
                .d(false)
                .i(getString(StringRes.exit_message))
                .J(StringRes.ok, (dialog, which) -> {
                    dialog.dismiss();
                    if (finish) {
                        finish();
                    }
                });
        builder.a().show();
    }

    /**
     * Code 43 routes to onTreeResult, only on RESULT_OK with non-null data. INITIAL_URI opens the
     * picker at the given location.
     */
    private void launchFolderPicker(Uri uri, DialogInterface dialog, int which) {
        Intent i = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
        i.putExtra("android.provider.extra.INITIAL_URI", uri);
        startActivityForResult(i, 43);
        dialog.dismiss();
    }

    /**
     * Like launchFolderPicker, but also requests the advanced view and uses code 42, so the result
     * goes to onTreeGranted and a cancel falls back to internal storage.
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
     * The drawer has only two entries, so AndroidExternal shares the Internal item.
     */
    @Override
    public void onStorageChanged(FileBrowserAdapter.StorageMode storageMode) {
        switch (storageMode) {
            case AndroidExternal:
            case Internal: {
                navMenu.findItem(Ids.nav_internal).setChecked(true);
                break;
            }
            case External: {
                navMenu.findItem(Ids.nav_external).setChecked(true);
                break;
            }
        }
    }

    /**
     * Other item ids change no mode but still close the drawer. Returning true shows the item as
     * selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == Ids.nav_internal) {
            pickerAdapter.setStorageMode(FileBrowserAdapter.StorageMode.Internal);
        }

        if (id == Ids.nav_external) {
            pickerAdapter.setStorageMode(FileBrowserAdapter.StorageMode.External);
        }

        DrawerLayout drawer = findViewById(Ids.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(StringRes.file_picker_title);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(Layouts.activity_file_picker);

        Toolbar toolbar = findViewById(Ids.toolbar);
        setSupportActionBar(toolbar);

        cancelButton = findViewById(Ids.picker_cancel_button);
        confirmButton = findViewById(Ids.picker_select_button);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        DrawerLayout drawer = findViewById(Ids.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, StringRes.drawer_open, StringRes.drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(Ids.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navMenu = navigationView.getMenu();

        recyclerView = findViewById(Ids.file_list);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            this.extension = bundle.getString("EXTENSION_KEY");
            this.accessType = bundle.getString("ACCESSTYPE_KEY");
            this.multiSelect = bundle.getBoolean("SELECTION_KEY");
        }

        // Cache mode is on only when the caller passes exactly "CACHE".
        if (this.accessType.equals("CACHE")) {
            this.cacheMode = true;
        }

        pickerAdapter = new FileBrowserAdapter(extension, "write", this.cacheMode, multiSelect, this);
        recyclerView.setAdapter(pickerAdapter);
        // The callback is set before loadRootList, so callbacks raised by loading (showRoots,
        // onStorageChanged) reach this activity.
        pickerAdapter.setCallback(this);
        pickerAdapter.loadRootList();

    }

    /**
     * Shows the folder path and asks the user to grant it. OK opens the tree picker at uri with
     * code 43; Cancel only dismisses. The HTML message puts two line breaks between the
     * explanation and the path.
     */
    @Override
    public void openFile(final Uri uri, String path) {
        e1.c_2 builder = ImageLoaders.createLoader(FilePickerActivity.this);
        builder.d(false)
                .Q(StringRes.folder_access_title)
                .i(HtmlCompat.fromHtml(getString(StringRes.folder_access_message)
                        + "<br><br>"
                        + getString(StringRes.folder_access_path, path), HtmlCompat.FROM_HTML_MODE_LEGACY))
                .M(StringRes.ok, (dialog, which) -> launchFolderPicker(uri, dialog, which))
                .J(StringRes.cancel, (dialog, which) -> dismissDialog(dialog, which));
        builder.a().show();
    }


    /**
     * Same dialog as requestPermission, but the picker starts at uri in the advanced view.
     */
    @Override
    public void requestTreeAccess(final Uri uri) {
        View view = getLayoutInflater().inflate(Layouts.dialog_storage_access, null);
        final e1.c_2 builder = ImageLoaders.createLoader(this);
        builder.t(view).d(false)
                .s(getString(StringRes.storage_access_title))
                .G(StringRes.storage_access_message)
                .M(StringRes.ok, (dialog, which) -> launchFolderPickerAdvanced(uri, dialog, which));
        builder.a().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // -1 is Activity.RESULT_OK. For code 42, any other result, including backing out, drops
        // the document tree and returns to Internal. The menu check is set here as well so the
        // drawer matches.
        if (requestCode == 42) {
            if (resultCode == -1) {
                Uri uri = data.getData();
                pickerAdapter.onTreeGranted(uri, data);
            } else {
                pickerAdapter.clearDocumentFile();
                pickerAdapter.setStorageMode(FileBrowserAdapter.StorageMode.Internal);
                navMenu.findItem(Ids.nav_internal).setChecked(true);
            }
        } else if (requestCode == 43 && resultCode == -1 && data != null) {
            Uri uri = data.getData();
            pickerAdapter.onTreeResult(uri, data);
        }

    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the activity only when the drawer is closed.
        DrawerLayout drawer = findViewById(Ids.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Select finishes only when buildResultIntent returns non-null; otherwise the picker stays
     * open. An empty selection shows an error dialog instead.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == Ids.picker_cancel_button) {
            finish();
        } else if (id == Ids.picker_select_button) {
            if (pickerAdapter.hasSelection()) {
                if (this.accessType.equals("CACHE")) {
                    // The cache-type choice is asked only when isNotMenuSelected() returns false.
                    // Otherwise the result is built at once.
                    if (!pickerAdapter.isNotMenuSelected()) {
                        // Reset on each press so a "VC" from an earlier dialog does not carry over
                        // unless the user checks it again.
                        this.accessMode = "SA";
                        View view2 = getLayoutInflater().inflate(Layouts.dialog_cache_type, null);
                        final RadioGroup cacheTypeRadioGroup = view2.findViewById(Ids.cache_type_group);
                        cacheTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                if (checkedId == Ids.cache_type_vc) {
                                    FilePickerActivity.this.accessMode = "VC";
                                } else if (checkedId == Ids.cache_type_sa) {
                                    FilePickerActivity.this.accessMode = "SA";
                                }
                            }
                        });
                        final e1.c_2 builder = ImageLoaders.createLoader(this);
                        builder.t(view2)
                                .Q(StringRes.cache_type_title)
                                .d(false)
                                .M(StringRes.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Read after dismissal, so it uses the radio button last
                                        // checked. This is the only call that passes true.
                                        Intent returnIntent = pickerAdapter.buildResultIntent(FilePickerActivity.this.accessMode, true);
                                        if (returnIntent != null) {
                                            setResult(Activity.RESULT_OK, returnIntent);
                                            finish();
                                        }
                                    }
                                });
                        builder.a().show();
                    } else {
                        // The string "null" is passed, not a null reference.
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
                showToast(getString(StringRes.nothing_selected));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(Menus.file_picker, menu);
        MenuItem item = menu.findItem(Ids.action_select_all);
        // Select-all is only ever made visible here, so without multiSelect it keeps the
        // visibility it was inflated with.
        if (multiSelect) {
            item.setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == Ids.action_up) {
            pickerAdapter.goUpDirectory();
        }

        if (id == Ids.action_root) {
            pickerAdapter.resetToRoot();
        }

        if (id == Ids.action_select_all) {
            pickerAdapter.toggleSelectAll();
        }

        // Handled items still fall through to super, and the method returns super's value.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posted with runOnUiThread so the adapter can report the root from any thread.
     */
    @Override
    public void setAtRoot(final boolean z) {
        runOnUiThread(() -> showExitDialog(z));
    }

    @Override
    public void showRoots(List list) {
        // With fewer than two roots the External entry is hidden; Internal is always checked.
        if (list.size() < 2) {
            navMenu.findItem(Ids.nav_external).setVisible(false);
        }
        navMenu.findItem(Ids.nav_internal).setChecked(true);
    }

}
