/*
 * Main screen of the app: it opens a texture cache and lets the user browse, edit and maintain its
 * entries. A cache is a text index file plus, for each present format, a data file, a toc table
 * and a tmb index (the uncompressed format has only a tmb). LoadCacheTask parses the text into
 * textures and categories and attaches each entry's offset and size from every toc table. It also
 * compares entry counts to flag corruption and then builds the list adapter. Text-only edits
 * (properties, renames, aliases, categories) change the shared lists and rewrite the whole text
 * file through IntentUris.writeTxtFile. Import, delete and rebuild instead pass the cache URIs to
 * a service, call closeCache, and bind a progress fragment; the service's status broadcast then
 * reopens the cache. The fields textures and textureList hold the same objects in the same order,
 * and selectionMode and searchActive decide which menus, drawer and FAB state are shown.
 */
package com.ixrorix.txdw.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.ixrorix.txdw.R;
import com.ixrorix.txdw.TXD_Tool;
import model.CacheBundle;
import listener.ConfirmListener;
import com.ixrorix.txdw.data.HistoryItem;
import app.txd2.LittleEndianInt;
import app.txd2.MatchResult;
import app.txd2.ProfileSettings;
import com.ixrorix.txdw.data.RenderOptions;
import app.txd2.TextureDefinition;
import app.txd2.TxdReader;
import app.ui.dialog.ConfirmDialog;
import app.ui.dialog.FolderPickerDialog;
import app.ui.dialog.ProgressDialog2;
import com.ixrorix.txdw.dialog.ResultDialog;
import codec.TextureDecoder;
import app.texture2.Game;
import app.ui.TexturePreviewFragment;
import com.ixrorix.txdw.list.DffCheckAdapter;
import app.texture.ui.TxdItemAdapter;
import com.ixrorix.txdw.services.DeleteService;
import com.ixrorix.txdw.services.ImportService;
import com.ixrorix.txdw.services.RebuildService;
import com.ixrorix.txdw.startup.LicenseFacade;
import texture2.FileIo;
import texture2.TmbIndex;
import texture2.IntentUris;
import texture2.ImageLoaders;
import texture2.FileMatcher;
import texture2.TxdEntryFile;
import texture2.Logger;

import texture2.PendingIntentFlags;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity that serves as the navigation drawer listener, the permission confirm listener, the
 * list item action listener and the search listener at once. All state of the open cache lives in
 * its fields; closeCache resets most of it, and LoadCacheTask fills it again.
 */
public class MainContentActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, ConfirmListener, TxdItemAdapter.ItemActionListener, SearchView.OnQueryTextListener {
    private DrawerLayout drawerLayout;
    /**
     * Toggle bound to the toolbar; lockDrawer and unlockDrawer hide and restore its indicator
     * while selection or search is active.
     */
    private androidx.appcompat.app.ActionBarDrawerToggle drawerToggle;

    //Service binder
    private ImportService.ImportBinder importBinder;
    /**
     * Binders are assigned only in onServiceConnected; the progress fragment's cancel callback
     * forwards to the binder of the service that is currently bound.
     */
    private DeleteService.DeleteBinder deleteBinder;
    /**
     * Connection from the most recent bind*Service call; each call replaces it, and onDestroy
     * unbinds only this one, and only while serviceBound is set.
     */
    private ServiceConnection serviceConnection;

    /**
     * Created in onCreate and registered through receiverRegistrar; it reads PARAM_STATUS and
     * handles three status values, each described where the receiver is built.
     */
    private BroadcastReceiver importReceiver;
    /**
     * Holds the instance state passed to onCreate, so it is non-null only after a recreation;
     * loadCacheState reads from it when textUri has not been set yet.
     */
    private Bundle savedBundle = null;

    /**
     * Blocking dialog for work done inside the activity; every task's finish step dismisses it,
     * and isImportRunning counts the activity as busy while it is showing.
     */
    private ProgressDialog progressDialog;
    /**
     * Progress UI for service-backed work, fed by importReceiver broadcasts and by the binder
     * snapshot taken in onServiceConnected.
     */
    private ProgressDialog2 progressFragment;
    /**
     * Registers and unregisters importReceiver and also supplies the preference key that
     * onChangesAccepted marks as seen.
     */
    private LicenseFacade receiverRegistrar;

    private LinearLayout imageEmpty;
    private Snackbar snackbar;
    private Toolbar toolbar;
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    private String gameName;
    /**
     * Cache name shown as the toolbar title; closeCache sets it back to an empty string.
     */
    private String txtName = "";
    private MaterialCardView textureCard;
    private MaterialCardView filterCard;
    private TextView filterLabel;
    /**
     * Armed by the first back press when no cache is loaded; a second press while it is armed
     * finishes the activity. The snackbar callback or the two-second timer disarms it.
     */
    boolean doubleExitPending = false;

    /**
     * Whether the secondary FABs are expanded; toggleFabMenu flips it, and collapseFabMenu only
     * ever clears it.
     */
    private Boolean fabMenuOpen = false;
    private FloatingActionButton fabAdd;

    private Animation textOpenAnimation;
    private Animation textCloseAnimation;

    private Animation fabOpenAnimation;
    private Animation fabCloseAnimation;

    private Animation rotateForwardAnimation;
    private Animation rotateBackwardAnimation;

    private FloatingActionButton fabImport;
    private FloatingActionButton fabOpen;
    /**
     * Set when the storage request is refused or interrupted; onResume then asks for it again
     * through requestStoragePermission.
     */
    private boolean permissionDenied = false;

    private TextView fabText;
    private TextView fab1Text;
    private TextView fab2Text;

    /**
     * Text index of the open cache; LoadCacheTask reads one entry per line, and lines starting
     * with "cat" define categories.
     */
    private Uri textUri;
    /**
     * For each format, the toc gives per-entry offsets and sizes into the data file, and the tmb
     * is counted against the text entries. closeCache clears the has* flags but leaves these URIs
     * in place.
     */
    private Uri dxtTmbUri;
    private Uri dxtDataUri;
    private Uri dxtTocUri;
    private Uri etcTmbUri;
    private Uri etcDataUri;
    private Uri etcTocUri;
    private Uri pvrTmbUri;
    private Uri pvrDataUri;
    private Uri pvrTocUri;
    private Uri uncTmbUri;
    /**
     * Folder of the cache, passed to every service and kept in the saved instance state.
     */
    private Uri cacheFolderUri;

    /**
     * Set to true only at the end of LoadCacheTask on the UI thread and cleared by closeCache; FAB
     * clicks, back handling, menus and the preview card all branch on it.
     */
    private boolean cacheLoaded = false;
    /**
     * A format flag is set only when all of that format's URIs were supplied (the tmb alone for
     * uncompressed); it gates every use of the matching URI fields.
     */
    private boolean hasDxt = false;
    private boolean hasEtc = false;
    private boolean hasPvr = false;
    private boolean hasUnc = false;

    /**
     * The list handed to the adapter; every position that an adapter callback passes in is an
     * index into this list.
     */
    private List<TextureDefinition> textures = new ArrayList<>();
    /**
     * Filled from textures at load time with the same objects, so setting a position changes both
     * lists in step; IntentUris.writeTxtFile always serializes this list.
     */
    private List<TextureDefinition> textureList = new ArrayList<>();
    /**
     * Categories parsed from "cat" lines; addCategory appends new ones with the current size as
     * their id.
     */
    private List<ProfileSettings> categories = new ArrayList<>();

    /**
     * Per-format tmb indexes opened during load; RenameTextureTask replaces one entry by the
     * texture's running index and then syncs.
     */
    private TmbIndex dxtWriter;
    private TmbIndex etcWriter;
    private TmbIndex pvrWriter;
    private TmbIndex uncWriter;
    /**
     * Per-format toc tables opened during load; CreateAliasTask appends a terminator to each
     * present table and saves it.
     */
    private TxdEntryFile dxtTable;
    private TxdEntryFile etcTable;
    private TxdEntryFile pvrTable;

    /**
     * Export destination; loadSaveFolder reads it from preferences and saveFolder stores the
     * folder last chosen.
     */
    private File saveFolderFile;

    /**
     * True while items are being multi-selected; the menu, drawer lock, FAB and preview card all
     * follow it.
     */
    private boolean selectionMode = false;

    /**
     * First visible row recorded when search opens, so the list can return there when search ends.
     */
    private int scrollPosition = 0;

    private FastScrollRecyclerView texturesList;
    private TxdItemAdapter textureAdapter;

    /**
     * Selection highlight colour chosen in applyTheme; if the theme value matches no case, it
     * keeps its previous value.
     */
    private int themeColor;

    /**
     * Preview fragment; updatePreviewCard puts a fresh instance in this field each time it
     * attaches one.
     */
    private TexturePreviewFragment textureFragment;

    /**
     * Preview mode, persisted under "showpreview"; with it on, tapping a texture fills the preview
     * card instead of opening a viewer.
     */
    private boolean showPreview;

    /**
     * True from onSearchOpened until showTextureList; while set, long clicks are ignored and a tap
     * jumps to the item in the full list.
     */
    private boolean searchActive = false;

    // Import options
    private int importType = 0;
    /**
     * Both import dialogs reset these options to their defaults, the dialog controls change them,
     * and the start methods copy them into the service intent.
     */
    private boolean replaceExisting = false;
    private boolean useSibling = false;
    private boolean fixNames = false;
    private boolean camNormalize = true;
    private boolean checkHash = true;
    private boolean addAsRoads = false;
    private boolean reduceSize = true;
    private boolean rebuildAfterImport = false;
    /**
     * Upper size used when reduction is on; the default 2048 matches the spinner's initial
     * position 1 in reduceSizes.
     */
    private int maxSize = 2048;
    private String siblingName = "";
    /**
     * Spinner labels, largest first; a selected position is parsed back into maxSize, so each
     * label must be a plain integer.
     */
    private String[] reduceSizes = {"4096", "2048", "1024", "512", "256", "128"};

    // Entry counts used for the cache consistency check
    private int dxtCount = 0;
    private int etcCount = 0;
    private int pvrCount = 0;
    private int dxtTmbCount = 0;
    private int etcTmbCount = 0;
    private int pvrTmbCount = 0;
    private int uncTmbCount = 0;
    /**
     * Number of text entries after load; every present table's counts are checked against it.
     */
    private int txtCount = 0;
    /**
     * Aliases counted during load; each tmb count is compared after adding this number.
     */
    private int aliasCount = 0;

    /**
     * Menu items captured in onCreateOptionsMenu; their visibility follows cacheLoaded,
     * selectionMode and search.
     */
    MenuItem addCategoryMenuItem;
    MenuItem cancelMenuItem;
    MenuItem closeMenuItem;
    MenuItem deleteMenuItem;
    MenuItem dffCheckMenuItem;
    MenuItem exportMenuItem;
    MenuItem filterMenuItem;
    MenuItem infoMenuItem;
    MenuItem pptMenuItem;
    MenuItem previewMenuItem;
    MenuItem searchMenuItem;
    MenuItem selectAllMenuItem;
    MenuItem rebuildMenuItem;

    SearchView searchView;

    /**
     * True between onServiceConnected and onServiceDisconnected; importReceiver ignores every
     * broadcast while it is false.
     */
    private boolean serviceBound = false;

    //Search
    @Override
    public boolean onQueryTextChange(String query) {
        // Any query change clears the preview and reapplies the adapter filter at once, so the
        // list narrows as the user types.
        textureFragment.clearPreview();
        filterTextures(query);
        return true;
    }

    /**
     * Submitting repeats what typing already did, so pressing enter leaves the list as it was
     * after the last keystroke.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        textureFragment.clearPreview();
        filterTextures(query);
        return true;
    }

    //UI
    public void applyTheme() {
        // Maps the theme preference (default "2") to the selection colour, then inflates the
        // layout and wires every view. Theme values "2" and "6" share a colour. Every method that
        // touches views needs this to have run first.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String theme = preferences.getString("theme", "2");
        switch (theme) {
            case "1":
                themeColor = getResources().getColor(R.color.ThreeSelected);
                break;
            case "2":
            case "6":
                themeColor = getResources().getColor(R.color.VCSelected);
                break;
            case "3":
                themeColor = getResources().getColor(R.color.SASelected);
                break;
            case "4":
                themeColor = getResources().getColor(R.color.FourSelected);
                break;
            case "5":
                themeColor = getResources().getColor(R.color.FiveSelected);
                break;
        }
        // The layout is inflated only after the colour lookup, and every findViewById below
        // depends on it.
        setContentView(R.layout.activity_main_content);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        // Clearing the scroll flags keeps the toolbar fixed instead of letting it scroll away with
        // the list.
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        params.setScrollFlags(0);
        setSupportActionBar(toolbar);
        texturesList = findViewById(R.id.textureslist);
        // Plain scrolling hides the FAB and collapses its menu; the FAB comes back when scrolling
        // settles, unless selection or search keeps it hidden.
        texturesList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Once scrolling stops, the FAB returns only when neither selection nor search is
                // active.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !selectionMode && !searchActive) {
                    if (snackbar.isShown()) {
                        snackbar.dismiss();
                    }
                    fabAdd.show();
                }
                // The superclass call follows the FAB logic so the base scroll listener still sees
                // every state change.
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // By Java precedence this fires for any downward step over 5 pixels, or an upward
                // step over 5 pixels while the FAB is shown. Small jitters of 5 pixels or less
                // leave the FAB alone.
                if (dy > 5 || dy < -5 && fabAdd.isShown()) {
                    if (snackbar.isShown()) {
                        snackbar.dismiss();
                    }
                    collapseFabMenu();
                    fabAdd.hide();
                }
            }
        });
        // Dragging the fast-scroll thumb hides the snackbar and FAB like a normal scroll;
        // releasing it restores the FAB under the same selection and search rules.
        texturesList.setStateChangeListener(new com.simplecityapps.recyclerview_fastscroll.interfaces.OnFastScrollStateChangeListener() {
            @Override
            public void onFastScrollStart() {
                if (snackbar.isShown()) {
                    snackbar.dismiss();
                }
                if (fabAdd.isShown()) {
                    collapseFabMenu();
                    fabAdd.hide();
                }
            }

            @Override
            public void onFastScrollStop() {
                if (snackbar.isShown()) {
                    snackbar.dismiss();
                }
                if (!selectionMode && !searchActive) {
                    fabAdd.show();
                }
            }
        });
        // Empty-state view, shown while no cache is open and hidden once a cache opens.
        imageEmpty = findViewById(R.id.imageempty);
        // An empty click handler, so taps on the empty state go no further.
        imageEmpty.setOnClickListener(v -> {
        });
        // Open and close animations for the FAB menu; toggleFabMenu and collapseFabMenu play them
        // as pairs.
        fabOpenAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_open);
        fabCloseAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_close);
        rotateForwardAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_forward);
        rotateBackwardAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_backward);
        textOpenAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.text_open);
        textCloseAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.text_close);
        fabAdd = findViewById(R.id.fab);
        fabImport = findViewById(R.id.fab1);
        fabOpen = findViewById(R.id.fab2);
        fabText = findViewById(R.id.fab_text);
        fab1Text = findViewById(R.id.fab1_text);
        fab2Text = findViewById(R.id.fab2_text);
        textureCard = findViewById(R.id.texturecardview);
        filterCard = findViewById(R.id.texturesfiltercard);
        filterLabel = findViewById(R.id.texturesfilterlabel);
        // Created here so that clearPreview calls in search, import and dialog code have an
        // instance before updatePreviewCard attaches one.
        textureFragment = new TexturePreviewFragment();
        fabImport.setOnClickListener(v -> onFabImportClick(v));
        fabOpen.setOnClickListener(v -> onOpenClick(v));
        fabAdd.setOnClickListener(v -> onFabClick(v));
        drawerLayout = findViewById(R.id.drawer_layout);
        // The toggle is synced right away so the hamburger icon matches the drawer state from the
        // start.
        drawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Starts as an empty snackbar so the isShown checks in listeners and back handling never
        // see null; showSnackbar replaces it.
        snackbar = Snackbar.make(findViewById(R.id.maincontentrelative), "", Snackbar.LENGTH_LONG);
    }

    public void loadSaveFolder() {
        // Export folder from the "savefolder" preference, defaulting to the external storage root;
        // a stored path that no longer exists also falls back to that root.
        String extDir = Environment.getExternalStorageDirectory().toString();
        String selectedFolder = preferences.getString("savefolder", extDir);
        try {
            saveFolderFile = new File(selectedFolder);
        } catch (Exception ex) {
            saveFolderFile = Environment.getExternalStorageDirectory();
        }
        if (!saveFolderFile.exists()) {
            saveFolderFile = Environment.getExternalStorageDirectory();
        }
    }

    public void saveFolder(File folder) {
        // The chosen folder is kept both in the field and in preferences, so the next folder
        // picker opens at it.
        saveFolderFile = folder;
        preferencesEditor = preferences.edit();
        preferencesEditor.putString("savefolder", saveFolderFile.getAbsolutePath());
        preferencesEditor.apply();
    }

    @SuppressLint("SetTextI18n")
    private void updateTitle() {
        // Title is the cache name; the subtitle joins the game name with the entry count, so a
        // cache of 120 entries shows the textures label followed by 120.
        toolbar.setTitle(txtName);
        toolbar.setSubtitle(gameName + " , " + getString(R.string.textures) + " " + textures.size());
    }

    private void applyMultipleProperties(EditText editTextalphamode, EditText editTextcat, EditText editTextdetailtile, EditText editTextformat, EditText editTexthasbias, EditText editTexthasdetail, EditText editTextisdetail, EditText editTextstreammode, Switch switchcamnorm, CheckBox switchcamnormcheck, Switch switchdecalz, CheckBox switchdecalzcheck, Switch switchforcez, CheckBox switchforcezcheck, Switch switchhassibling, CheckBox switchhassiblingcheck, Switch switchmipmode, CheckBox switchmipmodecheck, Switch switchnoalphatest, CheckBox switchnoalphatestcheck, CheckBox textalphamodecheck, CheckBox textcatcheck, CheckBox textdetailtilecheck, CheckBox textformatcheck, CheckBox texthasbiascheck, CheckBox texthasdetailcheck, CheckBox textisdetailcheck, CheckBox textstreammodecheck, DialogInterface dialog, int which) {

        // Each empty numeric field is set to "0" before parsing, so Integer.parseInt never gets an
        // empty string; text that is not a number still throws.
        if (editTextalphamode.getText().toString().equals("")) {
            editTextalphamode.setText("0");
        }
        if (editTextcat.getText().toString().equals("")) {
            editTextcat.setText("0");
        }
        if (editTextdetailtile.getText().toString().equals("")) {
            editTextdetailtile.setText("0");
        }
        if (editTextformat.getText().toString().equals("")) {
            editTextformat.setText("0");
        }
        if (editTexthasbias.getText().toString().equals("")) {
            editTexthasbias.setText("0");
        }
        if (editTexthasdetail.getText().toString().equals("")) {
            editTexthasdetail.setText("0");
        }
        if (editTextisdetail.getText().toString().equals("")) {
            editTextisdetail.setText("0");
        }
        if (editTextstreammode.getText().toString().equals("")) {
            editTextstreammode.setText("0");
        }

        // Every value goes in with the state of its checkbox, and ApplyPropertiesTask writes only
        // the values whose checkbox was ticked.
        RenderOptions op = new RenderOptions();
        op.setCamNorm(switchcamnorm.isChecked(), switchcamnormcheck.isChecked());
        op.setDecalZ(switchdecalz.isChecked(), switchdecalzcheck.isChecked());
        op.setForceZ(switchforcez.isChecked(), switchforcezcheck.isChecked());
        op.setHasSibling(switchhassibling.isChecked(), switchhassiblingcheck.isChecked());
        op.setMipMode(switchmipmode.isChecked(), switchmipmodecheck.isChecked());
        op.setNoAlphaTest(switchnoalphatest.isChecked(), switchnoalphatestcheck.isChecked());
        op.setAlphaMode(Integer.parseInt(editTextalphamode.getText().toString()), textalphamodecheck.isChecked());
        op.setCat(Integer.parseInt(editTextcat.getText().toString()), textcatcheck.isChecked());
        op.setDetailTile(Integer.parseInt(editTextdetailtile.getText().toString()), textdetailtilecheck.isChecked());
        op.setFormat(Integer.parseInt(editTextformat.getText().toString()), textformatcheck.isChecked());
        op.setHasBias(Integer.parseInt(editTexthasbias.getText().toString()), texthasbiascheck.isChecked());
        op.setHasDetail(Integer.parseInt(editTexthasdetail.getText().toString()), texthasdetailcheck.isChecked());
        op.setIsDetail(Integer.parseInt(editTextisdetail.getText().toString()), textisdetailcheck.isChecked());
        op.setStreamMode(Integer.parseInt(editTextstreammode.getText().toString()), textstreammodecheck.isChecked());
        // The dialog closes before the spinner appears, and the selected entries are then updated
        // in the background.
        dialog.dismiss();
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.processing));
        progressDialog.setCancelable(false);
        progressDialog.show();
        new ApplyPropertiesTask(op).execute();
    }

    private void onSearchOpened(View view) {
        // Opening search hides every action but search, blanks the title, locks the drawer and
        // hides the FAB; showTextureList later restores all of these.
        infoMenuItem.setVisible(false);
        closeMenuItem.setVisible(false);
        dffCheckMenuItem.setVisible(false);
        previewMenuItem.setVisible(false);
        addCategoryMenuItem.setVisible(false);
        filterMenuItem.setVisible(false);
        rebuildMenuItem.setVisible(false);
        toolbar.setTitle("");
        toolbar.setSubtitle("");
        lockDrawer();
        collapseFabMenu();
        fabAdd.hide();
        // The position is saved before the adapter narrows the list, so closing search can scroll
        // back to the same row.
        LinearLayoutManager layoutManager = (LinearLayoutManager) texturesList.getLayoutManager();
        if (layoutManager != null){
            this.scrollPosition = layoutManager.findFirstVisibleItemPosition();
        }
        // The adapter enters action mode during search as well; showTextureList leaves it again.
        textureAdapter.enterActionMode();
        textureAdapter.refresh();
        this.searchActive = true;
    }

    private boolean onSearchClosed() {
        // Returning false keeps the SearchView's default close handling, which clears the query
        // and collapses the view.
        showTextureList();
        this.texturesList.scrollToPosition(scrollPosition);
        return false;
    }

    /**
     * Locks the drawer closed until unlockDrawer. The toggle indicator is hidden while locked.
     */
    private void lockDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerToggle.onDrawerStateChanged(DrawerLayout.STATE_IDLE);
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerToggle.syncState();
    }

    @SuppressLint("WrongConstant")
    private void unlockDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        drawerToggle.onDrawerStateChanged(DrawerLayout.STATE_IDLE);
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerToggle.syncState();
    }

    public void collapseFabMenu() {
        // Runs the close animations only when the menu is open, so scroll, snackbar and menu code
        // can call it at any time.
        if (fabMenuOpen) {
            fabAdd.startAnimation(rotateBackwardAnimation);
            fabImport.startAnimation(fabCloseAnimation);
            fabOpen.startAnimation(fabCloseAnimation);
            fabText.startAnimation(textCloseAnimation);
            fab1Text.startAnimation(textCloseAnimation);
            fab2Text.startAnimation(textCloseAnimation);
            // The secondary buttons stop taking clicks once their close animation runs, so the
            // hidden buttons cannot be tapped.
            fabImport.setClickable(false);
            fabOpen.setClickable(false);
            fabMenuOpen = false;
        }
    }

    private void onFabClick(View v) {
        // With no cache open the main FAB opens the cache picker; with one open it expands or
        // collapses the open/import menu.
        if (cacheLoaded) {
            toggleFabMenu();
        } else {
            openFilePicker();
        }
    }

    public void requestStoragePermission() {
        // ConfirmDialog appears only if write permission is missing; its onConfirm callback makes
        // the system request with code 1001.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            androidx.fragment.app.DialogFragment ed = new ConfirmDialog();
            ed.setCancelable(false);
            ed.show(getSupportFragmentManager(), "custom");
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back is handled in priority order: dismiss the snackbar, leave search, clear the
        // selection, close the drawer, collapse the FAB menu, confirm closing an open cache, and
        // finally the double-press exit.
        if (this.snackbar.isShown()) {
            this.snackbar.dismiss();
        } else {
            if (searchActive) {
                showTextureList();
                this.texturesList.scrollToPosition(scrollPosition);
            } else if (selectionMode) {
                clearSelection();
            } else {
                if (drawer.isDrawerOpen(Gravity.START)) {
                    drawer.closeDrawer(Gravity.START);
                } else {
                    if (fabMenuOpen) {
                        toggleFabMenu();
                    } else if (cacheLoaded) {
                        // Confirm close
                        Dialog ad;
                        // Closing the cache needs an explicit yes; the dialog cannot be cancelled
                        // by tapping outside it.
                        MaterialAlertDialogBuilder builder = ImageLoaders.createDialogBuilder(this);
                        builder.setCancelable(false).setMessage(R.string.cache_close_message).setPositiveButton(R.string.yes, (dialog, which) -> onBackCloseConfirmed(dialog, which)).setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
                        ad = builder.create();
                        ad.show();
                    } else {
                        // A second press while the exit is armed finishes the activity; the check
                        // below then sees the flag still set and arms nothing.
                        if (doubleExitPending) {
                            finish();
                        }
                        if (!doubleExitPending) {
                            doubleExitPending = true;
                            Snackbar bar;
                            this.fabAdd.hide();
                            bar = Snackbar.make(findViewById(R.id.maincontentrelative), getString(R.string.doubleexit), Snackbar.LENGTH_LONG);
                            bar.addCallback(new Snackbar.Callback() {
                                @Override
                                public void onDismissed(Snackbar snackbar, int event) {
                                    // The FAB comes back only if the exit was still armed;
                                    // hideDoubleExit clears the flag first, so that path does not
                                    // restore it twice.
                                    if (doubleExitPending) {
                                        doubleExitPending = false;
                                        ((FloatingActionButton) findViewById(R.id.fab)).show();
                                    }
                                }

                                @Override
                                public void onShown(Snackbar snackbar) {

                                }
                            });
                            bar.show();
                            // The exit is disarmed after 2000 ms, which dismisses the snackbar
                            // before its long duration ends.
                            new Handler().postDelayed(() -> hideDoubleExit(bar), 2000);
                        }
                    }
                }
            }
        }
    }

    //FAB
    public void toggleFabMenu() {
        if (fabMenuOpen) {
            fabAdd.startAnimation(rotateBackwardAnimation);
            fabImport.startAnimation(fabCloseAnimation);
            fabOpen.startAnimation(fabCloseAnimation);
            fabText.startAnimation(textCloseAnimation);
            fab1Text.startAnimation(textCloseAnimation);
            fab2Text.startAnimation(textCloseAnimation);
            fabImport.setClickable(false);
            fabOpen.setClickable(false);
            fabMenuOpen = false;
        } else {
            // Opening the menu can first show tip 1; it stops appearing once the user ticks its
            // box.
            showTipDialog(1);
            fabAdd.startAnimation(rotateForwardAnimation);
            fabImport.startAnimation(fabOpenAnimation);
            fabOpen.startAnimation(fabOpenAnimation);
            fabText.startAnimation(textOpenAnimation);
            fab1Text.startAnimation(textOpenAnimation);
            fab2Text.startAnimation(textOpenAnimation);
            fabImport.setClickable(true);
            fabOpen.setClickable(true);
            fabMenuOpen = true;
        }
    }

    private void showSnackbar(String message) {
        // Replaces the shared snackbar so back handling and the scroll listeners act on the latest
        // one. The FAB is hidden while it shows and returns on timeout, swipe or a manual dismiss,
        // but not when a newer snackbar replaces it.
        this.snackbar = Snackbar.make(findViewById(R.id.maincontentrelative), message, Snackbar.LENGTH_LONG);
        this.snackbar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                // Only these three dismiss causes restore the FAB; the action and consecutive
                // causes leave it hidden.
                if (event == DISMISS_EVENT_MANUAL || event == DISMISS_EVENT_SWIPE || event == DISMISS_EVENT_TIMEOUT) {
                    fabAdd.show();
                }
            }

            @Override
            public void onShown(Snackbar snackbar) {
                collapseFabMenu();
                fabAdd.hide();
            }
        });
        // The FAB is hidden right away as well as in onShown, so it does not overlap the snackbar
        // during the show animation.
        collapseFabMenu();
        this.fabAdd.hide();
        this.snackbar.show();
    }

    private void hideDoubleExit(Snackbar bar) {
        // The flag is checked first, so the timer does nothing once a back press or the snackbar
        // callback has already handled the exit.
        if (doubleExitPending) {
            doubleExitPending = false;
            bar.dismiss();
            ((FloatingActionButton) findViewById(R.id.fab)).show();
        }
    }

    public void filterTextures(String searchString) {
        // The adapter always gets a lowercase query, so "ROAD" and "road" filter alike; an empty
        // query removes the filter.
        if (searchString.isEmpty()) {
            this.textureAdapter.filter("");
        } else {
            String lowerCase = searchString.toLowerCase();
            this.textureAdapter.filter(lowerCase);
        }
    }

    private void onOpenClick(View v) {
        collapseFabMenu();
        // Multi-select picker for txd files; its result comes back in onActivityResult under
        // request code 1.
        Intent getFile = new Intent(MainContentActivity.this, FilePickerActivity.class);
        getFile.putExtra("EXTENSION_KEY", "txd");
        getFile.putExtra("ACCESSTYPE_KEY", "FILE");
        getFile.putExtra("SELECTION_KEY", true);
        startActivityForResult(getFile, 1);
    }

    private void onFabImportClick(View v) {
        collapseFabMenu();
        // The chosen index becomes importType; index 5 is the low-memory entry, for which
        // showImageImportDialog disables size reduction.
        String[] items = {"With alpha", "Without alpha", "Uncompressed with alpha", "Uncompressed without alpha", "Uncompressed 32bpp", getString(R.string.lowmemoryimport)};

        MaterialAlertDialogBuilder builder = ImageLoaders.createDialogBuilder(this);
        // Picking an item stores the type and opens the image chooser; cancel closes the list
        // without changes.
        builder.setCancelable(true).setTitle(R.string.dialimport).setItems(items, (dialog, which) -> onImportTypeSelected(dialog, which)).setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
        Dialog ad = builder.create();
        ad.show();
    }

    // File picker
    public void openFilePicker() {
        // Single-select picker for a cache text file; its result comes back under request code 0
        // and is opened by openCacheFromIntent.
        Intent getFile = new Intent(MainContentActivity.this, FilePickerActivity.class);
        getFile.putExtra("EXTENSION_KEY", "txt");
        getFile.putExtra("ACCESSTYPE_KEY", "CACHE");
        getFile.putExtra("SELECTION_KEY", false);
        startActivityForResult(getFile, 0);
    }

    @Override
    @SuppressLint("MissingSuperCall")
    public void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        // Request codes: 0 opens a cache, 1 imports txd files, 2 imports images, and 3 runs a dff
        // check. Results other than RESULT_OK are ignored.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                openCacheFromIntent(data, false);
            }
        }
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                collapseFabMenu();
                // The picker returns numbered extras file0/name0, file1/name1 and so on; the loop
                // stops at the first index missing either one, so picking three files yields
                // indexes 0 to 2.
                int i = 0;
                List<Uri> files = new ArrayList<>();
                List<String> names = new ArrayList<>();
                String filePath;
                String fileName;
                while (true) {
                    filePath = data.getStringExtra("file" + i);
                    fileName = data.getStringExtra("name" + i);
                    if (filePath != null && fileName != null) {
                        files.add(Uri.parse(filePath));
                        names.add(fileName);
                        i++;
                    } else {
                        break;
                    }
                }
                showImportDialog(files, names);
            }
        }
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                collapseFabMenu();
                int i = 0;
                List<String> images = new ArrayList<>();
                String imagePath;
                while (true) {
                    // Images come back as image0, image1 and so on, read until the first missing
                    // index.
                    imagePath = data.getStringExtra("image" + i);
                    if (imagePath == null) {
                        break;
                    }
                    images.add(imagePath);
                    i++;
                }
                showImageImportDialog(images);
            }
        }
        if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {
                // Only the first picked file is checked; it is matched against the current
                // textures in the background.
                String filePath = data.getStringExtra("file0");
                String fileName = data.getStringExtra("name0");
                Uri input = Uri.parse(filePath);
                progressDialog = new ProgressDialog(this);
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.setCancelable(false);
                progressDialog.show();
                // The spinner stays up until TextureInfoTask's post-execute step shows the
                // results.
                new TextureInfoTask(input, fileName).execute();
            }
        }
    }

    // Import
    @SuppressLint("PackageManagerGetSignatures")
    private void startImport(List<Uri> input, List<String> names) {
        // After a recreation textUri is still null, so the cache fields are refilled from
        // savedBundle before any of them is read.
        loadCacheState();
        ArrayList<String> input_string = new ArrayList<>();
        for (Uri inp : input) {
            input_string.add(inp.toString());
        }
        ArrayList<String> namesString = new ArrayList<>(names);
        // Hash of the app signing certificate, passed to the import service
        String hashText = "dxt";
        // Both the loop and the block after it hash the signing certificate with SHA, so the value
        // kept is the Base64 of the first signature's digest, with the trailing newline that
        // Base64.DEFAULT adds. If the lookup fails, "dxt" is sent instead.
        try {
            PackageInfo info = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES);
            for (android.content.pm.Signature signature : info.signatures) {
                MessageDigest md;
                md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                hashText = Base64.encodeToString(md.digest(), Base64.DEFAULT);
            }
            MessageDigest md;
            md = MessageDigest.getInstance("SHA");
            md.update(info.signatures[0].toByteArray());
            hashText = Base64.encodeToString(md.digest(), Base64.DEFAULT);
            Logger.logMessage("Import started (type 0)");
        } catch (Exception ex) {
            Logger.logMessage("Import started (type 1)");
        }
        // Encoder settings are read from preferences when the import starts, so changing them
        // later does not affect a running import.
        boolean rle = preferences.getBoolean("rle", true);
        boolean mmips = preferences.getBoolean("mipmaps", true);
        boolean etcdit = preferences.getBoolean("etcdithering", false);
        String dxt = preferences.getString("dxt", "2");
        String etc = preferences.getString("etc", "2");
        Intent intent = new Intent(this, ImportService.class);
        // Only formats that are present get URI extras; for the others the keys are simply left
        // out.
        if (hasDxt) {
            intent.putExtra("dxtdat", dxtDataUri.toString());
            intent.putExtra("dxttmb", dxtTmbUri.toString());
            intent.putExtra("dxttoc", dxtTocUri.toString());
        }
        if (hasEtc) {
            intent.putExtra("etcdat", etcDataUri.toString());
            intent.putExtra("etctmb", etcTmbUri.toString());
            intent.putExtra("etctoc", etcTocUri.toString());
        }
        if (hasPvr) {
            intent.putExtra("pvrdat", pvrDataUri.toString());
            intent.putExtra("pvrtmb", pvrTmbUri.toString());
            intent.putExtra("pvrtoc", pvrTocUri.toString());
        }
        if (hasUnc) {
            intent.putExtra("unctmb", uncTmbUri.toString());
        }
        // The text and folder URIs are always sent, so an open cache with these fields set is
        // needed here.
        intent.putExtra("txt", textUri.toString());
        intent.putExtra("cacheFolder", cacheFolderUri.toString());
        intent.putExtra("game", gameName);
        intent.putExtra("txtname", txtName);
        intent.putExtra("rle", rle);
        intent.putExtra("mipmaps", mmips);
        intent.putExtra("etcdithering", etcdit);
        intent.putExtra("dxt", dxt);
        intent.putExtra("etc", etc);
        intent.putExtra("importtype", importType);
        intent.putExtra("needreplace", replaceExisting);
        intent.putExtra("needsibling", useSibling);
        intent.putExtra("neednamefix", fixNames);
        intent.putExtra("needcamnorm", camNormalize);
        intent.putExtra("checkhashsum", checkHash);
        intent.putExtra("addasroads", addAsRoads);
        intent.putExtra("needreduce", reduceSize);
        intent.putExtra("reducesize", maxSize);
        intent.putExtra("sibname", siblingName);
        intent.putExtra("base", hashText);
        // Marks a txd import; startImportWithRebuild sends false for images and adds a rebuild
        // flag.
        intent.putExtra("istxd", true);
        intent.putStringArrayListExtra("paths", input_string);
        intent.putStringArrayListExtra("names", namesString);
        // closeCache empties the lists and clears the shared texture cache before the service
        // starts on the files; the completion broadcast reopens the cache.
        closeCache();
        // From API 26 a service started this way must be a foreground service and has to call
        // startForeground itself soon after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        // The progress fragment goes up here and receives the service's progress once the binding
        // connects.
        bindImportService();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver acts only while a service is bound. Status 100 carries progress extras for
        // the fragment. Status 200 dismisses the fragment and reopens the cache with isFromService
        // true, which shows the latest history result. Status 300 reopens without it when
        // PARAM_SUCCESS is true (its default) and shows an error otherwise.
        importReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int status = intent.getIntExtra("PARAM_STATUS", 0);
                if (serviceBound) {
                    if (status == 100) {
                        String item = intent.getStringExtra("PARAM_TEXTURE");
                        int progress = intent.getIntExtra("PARAM_PROGRESS", 0);
                        int max = intent.getIntExtra("PARAM_MAX", 0);
                        boolean indeterm = intent.getBooleanExtra("PARAM_INDETERMINATE", false);
                        progressFragment.setTextureName(item);
                        progressFragment.setProgress(progress);
                        progressFragment.setMax(max);
                        progressFragment.setIndeterminate(indeterm);
                    } else if (status == 200) {
                        progressFragment.dismissAllowingStateLoss();
                        openCacheFromIntent(intent, true);
                    } else if (status == 300) {
                        progressFragment.dismissAllowingStateLoss();
                        Boolean success = intent.getBooleanExtra("PARAM_SUCCESS", true);
                        if (success) {
                            openCacheFromIntent(intent, false);
                        } else {
                            showMessageDialog(getString(R.string.error), getString(R.string.errorrebuild));
                        }
                    }
                }
            }
        };
        // Registration is passed cacheLoaded, which is always false this early in onCreate.
        receiverRegistrar = new LicenseFacade(this);
        receiverRegistrar.register(importReceiver, cacheLoaded);
        // The bundle is kept for later use in loadCacheState rather than read here.
        if (savedInstanceState != null) {
            savedBundle = savedInstanceState;
        }
        // The launching intent is handled here; any intent sent to the running instance later
        // arrives in onNewIntent.
        handleIntent(getIntent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu items are captured before any visibility is set, since onSearchOpened,
        // showTextureList and the rest of this method use the fields.
        getMenuInflater().inflate(R.menu.main_content, menu);
        this.infoMenuItem = menu.findItem(R.id.actionmenu_info);
        this.searchMenuItem = menu.findItem(R.id.actionmenu_search);
        this.closeMenuItem = menu.findItem(R.id.actionmenu_close);
        this.deleteMenuItem = menu.findItem(R.id.actionmenu_delete);
        this.exportMenuItem = menu.findItem(R.id.actionmenu_export);
        this.cancelMenuItem = menu.findItem(R.id.actionmenu_cancel);
        this.dffCheckMenuItem = menu.findItem(R.id.actionmenu_dffcheck);
        this.previewMenuItem = menu.findItem(R.id.actionmenu_preview);
        this.addCategoryMenuItem = menu.findItem(R.id.actionmenu_addcategory);
        this.filterMenuItem = menu.findItem(R.id.actionmenu_filter);
        this.pptMenuItem = menu.findItem(R.id.actionmenu_ppt);
        this.selectAllMenuItem = menu.findItem(R.id.actionmenu_selectall);
        this.rebuildMenuItem = menu.findItem(R.id.actionmenu_rebuild);
        // The preview preference is read here, so the preview card is first attached or removed
        // when the menu is created.
        this.showPreview = preferences.getBoolean("showpreview", false);
        this.previewMenuItem.setChecked(this.showPreview);
        updatePreviewCard();
        // The search view owns query changes and its open and close callbacks;
        // onOptionsItemSelected handles only the FAB and preview side of a search tap.
        this.searchView = (SearchView) this.searchMenuItem.getActionView();
        this.searchView.setQueryHint(getString(R.string.search));
        this.searchView.setOnQueryTextListener(this);
        this.searchView.setOnSearchClickListener(v -> onSearchOpened(v));
        this.searchView.setOnCloseListener(() -> onSearchClosed());
        // There are three menu states: no cache (nothing shown), browsing, and selection (delete,
        // export, properties, select all and cancel). invalidateOptionsMenu rebuilds them whenever
        // cacheLoaded or selectionMode changes.
        if (cacheLoaded) {
            if (selectionMode) {
                closeMenuItem.setVisible(false);
                searchMenuItem.setVisible(false);
                infoMenuItem.setVisible(false);
                rebuildMenuItem.setVisible(false);
                dffCheckMenuItem.setVisible(false);
                previewMenuItem.setVisible(false);
                addCategoryMenuItem.setVisible(false);
                filterMenuItem.setVisible(false);
                deleteMenuItem.setVisible(true);
                exportMenuItem.setVisible(true);
                cancelMenuItem.setVisible(true);
                pptMenuItem.setVisible(true);
                selectAllMenuItem.setVisible(true);
            } else {
                closeMenuItem.setVisible(true);
                searchMenuItem.setVisible(true);
                infoMenuItem.setVisible(true);
                rebuildMenuItem.setVisible(true);
                dffCheckMenuItem.setVisible(true);
                addCategoryMenuItem.setVisible(true);
                filterMenuItem.setVisible(true);
                previewMenuItem.setVisible(true);
                deleteMenuItem.setVisible(false);
                exportMenuItem.setVisible(false);
                cancelMenuItem.setVisible(false);
                pptMenuItem.setVisible(false);
                selectAllMenuItem.setVisible(false);
            }
        } else {
            closeMenuItem.setVisible(false);
            searchMenuItem.setVisible(false);
            infoMenuItem.setVisible(false);
            rebuildMenuItem.setVisible(false);
            dffCheckMenuItem.setVisible(false);
            addCategoryMenuItem.setVisible(false);
            filterMenuItem.setVisible(false);
            previewMenuItem.setVisible(false);
            deleteMenuItem.setVisible(false);
            exportMenuItem.setVisible(false);
            cancelMenuItem.setVisible(false);
            pptMenuItem.setVisible(false);
            selectAllMenuItem.setVisible(false);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        try {
            // Unbinding and unregistering are wrapped together, so a failure is logged and
            // super.onDestroy still runs.
            if (serviceBound) {
                unbindService(serviceConnection);
                serviceBound = false;
            }
            // Unregistering happens even when nothing is bound, since the receiver is registered
            // for the activity's whole life.
            receiverRegistrar.unregister(importReceiver);
        } catch (Exception ex) {
            Logger.logMessage("error while finishing main activity");
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Intents sent to the running instance go through the same routing as the launching one.
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Search itself is handled by the SearchView; this only collapses the FAB menu and clears
        // the preview.
        if (id == R.id.actionmenu_search) {
            collapseFabMenu();
            textureFragment.clearPreview();
        }
        // Closing needs a confirmation dialog; returning true ends the handling of this item.
        if (id == R.id.actionmenu_close) {
            Dialog ad;
            MaterialAlertDialogBuilder builder = ImageLoaders.createDialogBuilder(this);
            builder.setCancelable(false).setMessage(R.string.cache_close_message).setPositiveButton(R.string.yes, (dialog, which) -> onCloseConfirmed(dialog, which)).setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
            ad = builder.create();
            ad.show();
            return true;
        }
        if (id == R.id.actionmenu_cancel) {
            clearSelection();
        }
        if (id == R.id.actionmenu_delete) {
            // Deleting every entry is refused with a toast; otherwise a dialog asks for
            // confirmation and its checkbox decides whether the delete service also rebuilds.
            int count = countSelected();
            if (count == this.textures.size()) {
                Toast.makeText(getApplicationContext(), getString(R.string.cannotdeleteall), Toast.LENGTH_SHORT).show();
                return super.onOptionsItemSelected(item);
            }
            MaterialAlertDialogBuilder builder = ImageLoaders.createDialogBuilder(this);
            View layout = getLayoutInflater().inflate(R.layout.delete_dialog, null);
            CheckBox rebuildbox = layout.findViewById(R.id.rebuildbox);
            // The message shows the count, and the rebuild checkbox state is read only when yes is
            // pressed.
            builder.setView(layout).setCancelable(false).setMessage(getResources().getString(R.string.delete) + " " + count + " " + getResources().getString(R.string.textures) + "?").setPositiveButton(R.string.yes, (dialog, which) -> onStartDeleteConfirmed(rebuildbox, dialog, which)).setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
            Dialog ad = builder.create();
            ad.show();
        }
        if (id == R.id.actionmenu_export) {
            // The selection is counted first because it becomes the max of the horizontal progress
            // bar in exportAllToFolder.
            int counter = 0;
            for (TextureDefinition txinfo : textures) {
                if (txinfo.isSelected()) {
                    ++counter;
                }
            }
            List<String> items = new ArrayList<>();
            if (hasDxt) {
                items.add("DXT");
            }
            if (hasEtc) {
                items.add("ETC");
            }
            if (hasPvr) {
                items.add("PVR");
            }
            // Final copies let the item listener capture the count and the format list for the
            // folder picker.
            final int currentcount = counter;
            final List<String> currentitems = items;
            String[] itemsString = new String[items.size()];
            items.toArray(itemsString);
            Dialog ad;
            MaterialAlertDialogBuilder builder = ImageLoaders.createDialogBuilder(this);
            builder.setCancelable(true).setTitle(R.string.selectexportcache).setItems(itemsString, (dialog, which) -> showAllFolderPicker(currentcount, currentitems, dialog, which)).setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
            ad = builder.create();
            ad.show();
        }
        if (id == R.id.actionmenu_info) {
            showInfoDialog();
        }
        if (id == R.id.actionmenu_dffcheck) {
            // The dff picker uses request code 3, and onActivityResult starts TextureInfoTask with
            // the chosen file.
            Intent getFile = new Intent(MainContentActivity.this, FilePickerActivity.class);
            getFile.putExtra("EXTENSION_KEY", "dff");
            getFile.putExtra("ACCESSTYPE_KEY", "FILE");
            getFile.putExtra("SELECTION_KEY", false);
            startActivityForResult(getFile, 3);
        }
        if (id == R.id.actionmenu_preview) {
            // XOR with true flips the flag; the new value is saved under "showpreview" before the
            // card is updated.
            showPreview = showPreview ^ true;
            preferencesEditor = preferences.edit();
            preferencesEditor.putBoolean("showpreview", showPreview);
            preferencesEditor.apply();
            previewMenuItem.setChecked(showPreview);
            updatePreviewCard();
        }
        if (id == R.id.actionmenu_addcategory) {
            showAddCategoryDialog();
        }
        if (id == R.id.actionmenu_filter) {
            showFilterDialog();
        }
        if (id == R.id.actionmenu_ppt) {
            showMultiplePropertiesDialog();
        }
        if (id == R.id.actionmenu_selectall) {
            selectAll();
        }
        if (id == R.id.actionmenu_rebuild) {
            Dialog ad;
            MaterialAlertDialogBuilder builder = ImageLoaders.createDialogBuilder(this);
            builder.setCancelable(false).setMessage(R.string.rebuildconfirm).setPositiveButton(R.string.yes, (dialog, which) -> onRebuildConfirmed(dialog, which)).setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
            ad = builder.create();
            ad.show();
        }
        // Every branch except close falls through to the superclass so the drawer toggle and home
        // handling still run.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The FAB menu collapses whenever the options menu is about to show, so both are never
        // open together.
        collapseFabMenu();
        return true;
    }

    //Permissions
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request 1001 is handled; an empty result array, which the system returns when the
        // request is interrupted, also counts as denied.
        if (requestCode == 1001) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                permissionDenied = true;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A refusal is raised again on every resume until permission is granted.
        if (permissionDenied) {
            requestStoragePermission();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // With a cache loaded, the flags, names and URIs needed to reopen it are saved. With none,
        // the whole bundle is cleared, including what the superclass saved.
        super.onSaveInstanceState(outState);
        if (cacheLoaded) {
            outState.putBoolean("dxtenabled", hasDxt);
            outState.putBoolean("etcenabled", hasEtc);
            outState.putBoolean("pvrenabled", hasPvr);
            outState.putBoolean("uncenabled", hasUnc);
            outState.putString("txt", textUri.toString());
            outState.putString("cacheFolder", cacheFolderUri.toString());
            outState.putString("game", gameName);
            outState.putString("txtname", txtName);
            if (this.hasDxt) {
                outState.putString("dxtdat", dxtDataUri.toString());
                outState.putString("dxttmb", dxtTmbUri.toString());
                outState.putString("dxttoc", dxtTocUri.toString());
            }
            if (this.hasEtc) {
                outState.putString("etcdat", etcDataUri.toString());
                outState.putString("etctmb", etcTmbUri.toString());
                outState.putString("etctoc", etcTocUri.toString());
            }
            if (this.hasPvr) {
                outState.putString("pvrdat", pvrDataUri.toString());
                outState.putString("pvrtmb", pvrTmbUri.toString());
                outState.putString("pvrtoc", pvrTocUri.toString());
            }
            if (this.hasUnc) {
                outState.putString("unctmb", uncTmbUri.toString());
            }
        } else {
            // Clearing also drops the view hierarchy state saved by the superclass, so a
            // recreation without a cache starts with empty views.
            outState.clear();
        }
    }

    public void restoreState(Bundle savedInstanceState) {
        // Mirrors openCacheFromIntent but reads a bundle. Uri.parse throws on null, so "txt" and
        // "cacheFolder" must be present, which onSaveInstanceState writes only when a cache is
        // loaded.
        String dxtdat = savedInstanceState.getString("dxtdat");
        String dxttmb = savedInstanceState.getString("dxttmb");
        String dxttoc = savedInstanceState.getString("dxttoc");
        String etcdat = savedInstanceState.getString("etcdat");
        String etctmb = savedInstanceState.getString("etctmb");
        String etctoc = savedInstanceState.getString("etctoc");
        String pvrdat = savedInstanceState.getString("pvrdat");
        String pvrtmb = savedInstanceState.getString("pvrtmb");
        String pvrtoc = savedInstanceState.getString("pvrtoc");
        String unctmb = savedInstanceState.getString("unctmb");
        String txt = savedInstanceState.getString("txt");
        String cacheFolder = savedInstanceState.getString("cacheFolder");
        textUri = Uri.parse(txt);
        cacheFolderUri = Uri.parse(cacheFolder);
        if (dxtdat != null && dxttmb != null && dxttoc != null) {
            hasDxt = true;
            dxtDataUri = Uri.parse(dxtdat);
            dxtTmbUri = Uri.parse(dxttmb);
            dxtTocUri = Uri.parse(dxttoc);
        }
        if (etcdat != null && etctmb != null && etctoc != null) {
            hasEtc = true;
            etcDataUri = Uri.parse(etcdat);
            etcTmbUri = Uri.parse(etctmb);
            etcTocUri = Uri.parse(etctoc);
        }
        if (pvrdat != null && pvrtmb != null && pvrtoc != null) {
            hasPvr = true;
            pvrDataUri = Uri.parse(pvrdat);
            pvrTmbUri = Uri.parse(pvrtmb);
            pvrTocUri = Uri.parse(pvrtoc);
        }
        if (unctmb != null) {
            hasUnc = true;
            uncTmbUri = Uri.parse(unctmb);
        }
        gameName = savedInstanceState.getString("game");
        txtName = savedInstanceState.getString("txtname");
        // The FAB shows the plus icon because a cache is about to open, and the empty state is
        // hidden before loading starts.
        fabAdd.setImageResource(R.drawable.ic_plus_white);
        imageEmpty.setVisibility(View.GONE);
        this.progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.processing));
        progressDialog.setCancelable(false);
        progressDialog.show();
        // LoadCacheTask runs with true, so the latest history item is also shown once loading
        // ends.
        new LoadCacheTask(true).execute();
    }

    private void applyTexturePpt(EditText editTextalphamode, EditText editTextcat, EditText editTextdetailtile, EditText editTextformat, EditText editTexthasbias, EditText editTexthasdetail, EditText editTextisdetail, EditText editTextstreammode, TextureDefinition texture, Switch switchcamnorm, Switch switchdecalz, Switch switchforcez, Switch switchhassibling, Switch switchmipmode, Switch switchnoalphatest, int position, DialogInterface dialog, int id) {
        // Empty fields are defaulted to "0" before parsing, the same as in the multi-item path.
        if (editTextalphamode.getText().toString().equals("")) {
            editTextalphamode.setText("0");
        }
        if (editTextcat.getText().toString().equals("")) {
            editTextcat.setText("0");
        }
        if (editTextdetailtile.getText().toString().equals("")) {
            editTextdetailtile.setText("0");
        }
        if (editTextformat.getText().toString().equals("")) {
            editTextformat.setText("0");
        }
        if (editTexthasbias.getText().toString().equals("")) {
            editTexthasbias.setText("0");
        }
        if (editTexthasdetail.getText().toString().equals("")) {
            editTexthasdetail.setText("0");
        }
        if (editTextisdetail.getText().toString().equals("")) {
            editTextisdetail.setText("0");
        }
        if (editTextstreammode.getText().toString().equals("")) {
            editTextstreammode.setText("0");
        }
        // A single entry gets every value written directly, with no per-field checkboxes as in the
        // multi-item path.
        texture.setCameraNormal(switchcamnorm.isChecked());
        texture.setDecal(switchdecalz.isChecked());
        texture.setForceZ(switchforcez.isChecked());
        texture.setHasSibling(switchhassibling.isChecked());
        texture.setMipEnabled(switchmipmode.isChecked());
        texture.setNoAlphaTest(switchnoalphatest.isChecked());
        texture.setAlphaMode(Integer.parseInt(editTextalphamode.getText().toString()));
        texture.setCategory(Integer.parseInt(editTextcat.getText().toString()));
        texture.setDetailTile(Integer.parseInt(editTextdetailtile.getText().toString()));
        texture.setFormat(Integer.parseInt(editTextformat.getText().toString()));
        texture.setBias(Integer.parseInt(editTexthasbias.getText().toString()));
        texture.setDetailCount(Integer.parseInt(editTexthasdetail.getText().toString()));
        texture.setDetailLevel(Integer.parseInt(editTextisdetail.getText().toString()));
        texture.setStreamMode(Integer.parseInt(editTextstreammode.getText().toString()));
        // The text line is rebuilt after every setter so that writeTxtFile serializes the new
        // values.
        texture.buildLine();
        // One position works for both lists because textureList was filled from textures in the
        // same order.
        textures.set(position, texture);
        textureList.set(position, texture);
        this.textureAdapter.refresh();
        // The whole text file is rewritten on the UI thread right after each single-entry edit.
        IntentUris.writeTxtFile(textUri, categories, this.textureList);
    }

    @Override
    public void onCopy(int pos) {
        // Lists every alias whose target is this entry's name; picking one scrolls to it through
        // onAliasSelected.
        List<String> aliasList = new ArrayList<>();
        String texturename = textures.get(pos).getName();
        for (TextureDefinition txinfo : textures) {
            if (txinfo.getType().equals("Alias")) {
                if (txinfo.getAliasTarget().equals(texturename)) {
                    aliasList.add(txinfo.getName());
                }
            }
        }
        final List<String> currentAliasList = new ArrayList<>(aliasList);
        String[] itemsString = new String[aliasList.size()];
        currentAliasList.toArray(itemsString);
        Dialog ad;
        MaterialAlertDialogBuilder builder = ImageLoaders.createDialogBuilder(this);
        // The title pairs the texture name with the aliases label, and the only button just closes
        // the list.
        builder.setCancelable(true).setTitle(texturename + " - " + getString(R.string.aliases)).setItems(itemsString, (dialog, which) -> onAliasSelected(currentAliasList, dialog, which)).setNegativeButton(R.string.ok, (dialog, which) -> dialog.cancel());
        ad = builder.create();
        ad.show();
    }

    @Override
    public void onConfirm() {
        // Called when the ConfirmDialog is accepted; code 1001 matches the check in
        // onRequestPermissionsResult.
        androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
    }

    @Override
    public void onMenuDismissed() {
        // Called when a popup menu is dismissed, so the FAB returns.
        fabAdd.show();
    }

    @Override
    public void close() {
        // Ends the whole process, not just this activity.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void showCorruptDialog() {
        Dialog ad;
        MaterialAlertDialogBuilder builder = ImageLoaders.createDialogBuilder(this);
        // The only remedy offered is a rebuild, which starts the rebuild service on the current
        // cache.
        builder.setTitle(getString(R.string.error)).setCancelable(false).setMessage(getString(R.string.errorcorrupt)).setPositiveButton(R.string.rebuildcache, (dialog, which) -> onRebuildCorruptConfirmed(dialog, which)).setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
        ad = builder.create();
        ad.show();
    }

    @SuppressLint("InflateParams")
    public void showDffCheckDialog(String texturename, List<MatchResult> results) {
        // Lists the FileMatcher matches through DffCheckAdapter; the dialog can only be closed
        // with OK.
        View view = getLayoutInflater().inflate(R.layout.dffcheck_dialog, null);
        RecyclerView textureList = view.findViewById(R.id.dffchecklist);
        textureList.setLayoutManager(new LinearLayoutManager(MainContentActivity.this));
        textureList.setAdapter(new DffCheckAdapter(MainContentActivity.this, results));
        Dialog ad;
        MaterialAlertDialogBuilder builder = ImageLoaders.createDialogBuilder(this);
        builder.setView(view).setCancelable(false).setTitle(getString(R.string.dffcheck) + " - " + texturename).setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss());
        ad = builder.create();
        ad.show();
    }

    @SuppressLint("InflateParams")
    public void showInfoDialog() {
        // Shows the game name, entry counts and on-disk sizes per format; sizes are read
        // synchronously on the UI thread.
        View layout = getLayoutInflater().inflate(R.layout.info_dialog, null);
        TextView infogame = layout.findViewById(R.id.infogame);
        TextView infotextures = layout.findViewById(R.id.infotextures);
        TextView infoorinal = layout.findViewById(R.id.infoorinal);
        TextView infoaliases = layout.findViewById(R.id.infoaliases);
        TextView infodxt = layout.findViewById(R.id.infodxt);
        TextView infoetc = layout.findViewById(R.id.infoetc);
        TextView infopvr = layout.findViewById(R.id.infopvr);
        TextView infounc = layout.findViewById(R.id.infounc);
        TextView infototalsize = layout.findViewById(R.id.infototalsize);
        Dialog ad;
        MaterialAlertDialogBuilder builder = ImageLoaders.createDialogBuilder(this);
        builder.setView(layout).setCancelable(false).setTitle(getString(R.string.info)).setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss());
        ad = builder.create();
        infogame.setText(gameName);
        // Anything not typed "Texture" is counted as an alias here, so the two counts always add
        // up to the total.
        int counter = 0, originalCount = 0, aliasCount = 0;
        for (TextureDefinition txinfo : textures) {
            ++counter;
            if (txinfo.getType().equals("Texture")) {
                ++originalCount;
            } else {
                ++aliasCount;
            }
        }
        infotextures.setText(String.valueOf(counter));
        infoorinal.setText(String.valueOf(originalCount));
        infoaliases.setText(String.valueOf(aliasCount));
        DecimalFormat df = new DecimalFormat("0.00");
        String totalDxt = "";
        String totalEtc = "";
        String totalPvr = "";
        String totalUnc = "";
        String totalSize = "";
        double dxtSize = 0;
        double etcSize = 0;
        double pvrSize = 0;
        double uncSize = 0;
        // Each format adds its data, toc and tmb sizes in bytes divided by 1024 twice; for
        // example, 3,145,728 bytes give "3.00 mb". Absent formats show the not-found text and add
        // 0.
        if (hasDxt) {
            dxtSize += ((double) FileIo.fileSize(dxtDataUri, getApplicationContext()) / 1024 / 1024);
            dxtSize += ((double) FileIo.fileSize(dxtTocUri, getApplicationContext()) / 1024 / 1024);
            dxtSize += ((double) FileIo.fileSize(dxtTmbUri, getApplicationContext()) / 1024 / 1024);
            totalDxt = df.format(dxtSize) + " mb";
        } else {
            totalDxt = getString(R.string.notfound);
        }
        if (hasEtc) {
            etcSize += ((double) FileIo.fileSize(etcDataUri, getApplicationContext()) / 1024 / 1024);
            etcSize += ((double) FileIo.fileSize(etcTocUri, getApplicationContext()) / 1024 / 1024);
            etcSize += ((double) FileIo.fileSize(etcTmbUri, getApplicationContext()) / 1024 / 1024);
            totalEtc = df.format(etcSize) + " mb";
        } else {
            totalEtc = getString(R.string.notfound);
        }
        if (hasPvr) {
            pvrSize += ((double) FileIo.fileSize(pvrDataUri, getApplicationContext()) / 1024 / 1024);
            pvrSize += ((double) FileIo.fileSize(pvrTocUri, getApplicationContext()) / 1024 / 1024);
            pvrSize += ((double) FileIo.fileSize(pvrTmbUri, getApplicationContext()) / 1024 / 1024);
            totalPvr = df.format(pvrSize) + " mb";
        } else {
            totalPvr = getString(R.string.notfound);
        }
        if (hasUnc) {
            uncSize += ((double) FileIo.fileSize(uncTmbUri, getApplicationContext()) / 1024 / 1024);
            totalUnc = df.format(uncSize) + " mb";
        } else {
            totalUnc = getString(R.string.notfound);
        }
        // The total also includes the text file, so it can exceed the sum of the four format rows.
        double txtSize = ((double) FileIo.fileSize(textUri, getApplicationContext()) / 1024 / 1024);
        totalSize = df.format(dxtSize + etcSize + pvrSize + uncSize + txtSize) + " mb";
        infodxt.setText(totalDxt);
        infoetc.setText(totalEtc);
        infopvr.setText(totalPvr);
        infounc.setText(totalUnc);
        infototalsize.setText(totalSize);
        ad.show();
    }

    @SuppressLint("InflateParams")
    private void showAddCategoryDialog() {
        // The rename layout is reused for a new category name, checked against the existing
        // category names.
        View layout = getLayoutInflater().inflate(R.layout.rename_dialog, null);
        TextInputLayout layouteditname = layout.findViewById(R.id.layouteditname);
        TextInputEditText editname = layout.findViewById(R.id.editname);
        // The watcher only shows errors while the user types; addCategory repeats the same checks
        // when OK is pressed.
        editname.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Editable ed = editname.getText();
                String newname = ed.toString();
                if (newname.equals("")) {
                    layouteditname.setError(getString(R.string.emptystring));
                    return;
                }
                // Names are compared case-sensitively, so "Roads" and "roads" count as different
                // categories.
                for (ProfileSettings ped : categories) {
                    if (newname.equals(ped.getName())) {
                        layouteditname.setError(getString(R.string.nameinuse));
                        return;
                    }
                }
                layouteditname.setError("");
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {

            }

        });
        layouteditname.setHint(getString(R.string.entername));
        MaterialAlertDialogBuilder builder = ImageLoaders.createDialogBuilder(this);
        // The placeholder listeners are replaced after show(). The stock button handling would
        // always dismiss the dialog, while the replacement keeps it open on invalid input.
        builder.setView(layout).setCancelable(false).setPositiveButton(R.string.ok, (dialog, which) -> {
        }).setNegativeButton(R.string.cancel, (dialog, which) -> {
        });
        builder.setTitle(getString(R.string.addcategory));
        androidx.appcompat.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // Buttons exist only after show(), which is why the listeners are attached here and not on
        // the builder.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> addCategory(editname, layouteditname, alertDialog, v));
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> alertDialog.dismiss());
    }

    @SuppressLint("InflateParams")
    public void showMultiplePropertiesDialog() {
        // The selection count appears only in the dialog title.
        int count = 0;
        for (TextureDefinition txinfo : textures) {
            if (txinfo.isSelected()) {
                ++count;
            }
        }
        View layout = getLayoutInflater().inflate(R.layout.multipleproperties_dialog, null);
        Switch switchcamnorm = layout.findViewById(R.id.switchcamnorm);
        Switch switchdecalz = layout.findViewById(R.id.switchdecalz);
        Switch switchforcez = layout.findViewById(R.id.switchforcez);
        Switch switchhassibling = layout.findViewById(R.id.switchhassibling);
        Switch switchmipmode = layout.findViewById(R.id.switchmipmode);
        Switch switchnoalphatest = layout.findViewById(R.id.switchnoalphatest);
        EditText editTextalphamode = layout.findViewById(R.id.editTextalphamode);
        EditText editTextcat = layout.findViewById(R.id.editTextcat);
        EditText editTextdetailtile = layout.findViewById(R.id.editTextdetailtile);
        EditText editTextformat = layout.findViewById(R.id.editTextformat);
        EditText editTexthasbias = layout.findViewById(R.id.editTexthasbias);
        EditText editTexthasdetail = layout.findViewById(R.id.editTexthasdetail);
        EditText editTextisdetail = layout.findViewById(R.id.editTextisdetail);
        EditText editTextstreammode = layout.findViewById(R.id.editTextstreammode);

        CheckBox switchcamnormcheck = layout.findViewById(R.id.switchcamnormcheck);
        CheckBox switchdecalzcheck = layout.findViewById(R.id.switchdecalzcheck);
        CheckBox switchforcezcheck = layout.findViewById(R.id.switchforcezcheck);
        CheckBox switchhassiblingcheck = layout.findViewById(R.id.switchhassiblingcheck);
        CheckBox switchmipmodecheck = layout.findViewById(R.id.switchmipmodecheck);
        CheckBox switchnoalphatestcheck = layout.findViewById(R.id.switchnoalphatestcheck);
        CheckBox textalphamodecheck = layout.findViewById(R.id.textalphamodecheck);
        CheckBox textstreammodecheck = layout.findViewById(R.id.textstreammodecheck);
        CheckBox textcatcheck = layout.findViewById(R.id.textcatcheck);
        CheckBox textdetailtilecheck = layout.findViewById(R.id.textdetailtilecheck);
        CheckBox textformatcheck = layout.findViewById(R.id.textformatcheck);
        CheckBox texthasbiascheck = layout.findViewById(R.id.texthasbiascheck);
        CheckBox texthasdetailcheck = layout.findViewById(R.id.texthasdetailcheck);
        CheckBox textisdetailcheck = layout.findViewById(R.id.textisdetailcheck);

        MaterialAlertDialogBuilder builder;
        // Each checkbox enables or disables its control. It is the checkbox state, not the enabled
        // state, that applyMultipleProperties passes on to decide whether a value is applied.
        switchcamnormcheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                switchcamnorm.setEnabled(true);
            } else {
                switchcamnorm.setEnabled(false);
            }
        });

        switchdecalzcheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                switchdecalz.setEnabled(true);
            } else {
                switchdecalz.setEnabled(false);
            }
        });

        switchforcezcheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                switchforcez.setEnabled(true);
            } else {
                switchforcez.setEnabled(false);
            }
        });

        switchhassiblingcheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                switchhassibling.setEnabled(true);
            } else {
                switchhassibling.setEnabled(false);
            }
        });

        switchmipmodecheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                switchmipmode.setEnabled(true);
            } else {
                switchmipmode.setEnabled(false);
            }
        });

        switchnoalphatestcheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                switchnoalphatest.setEnabled(true);
            } else {
                switchnoalphatest.setEnabled(false);
            }
        });

        textalphamodecheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                editTextalphamode.setEnabled(true);
            } else {
                editTextalphamode.setEnabled(false);
            }
        });

        textcatcheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                editTextcat.setEnabled(true);
            } else {
                editTextcat.setEnabled(false);
            }
        });

        textdetailtilecheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                editTextdetailtile.setEnabled(true);
            } else {
                editTextdetailtile.setEnabled(false);
            }
        });

        textformatcheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                editTextformat.setEnabled(true);
            } else {
                editTextformat.setEnabled(false);
            }
        });

        texthasbiascheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                editTexthasbias.setEnabled(true);
            } else {
                editTexthasbias.setEnabled(false);
            }
        });

        texthasdetailcheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                editTexthasdetail.setEnabled(true);
            } else {
                editTexthasdetail.setEnabled(false);
            }
        });

        textisdetailcheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                editTextisdetail.setEnabled(true);
            } else {
                editTextisdetail.setEnabled(false);
            }
        });

        textstreammodecheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                editTextstreammode.setEnabled(true);
            } else {
                editTextstreammode.setEnabled(false);
            }
        });

        Dialog ad;
        builder = ImageLoaders.createDialogBuilder(this);
        // The OK handler gathers every control and checkbox, because the values are read only when
        // OK is pressed.
        builder.setView(layout).setCancelable(false).setTitle(getString(R.string.properties) + " - " + count + " " + this.getString(R.string.pptselected)).setPositiveButton(R.string.ok, (dialog, which) -> applyMultipleProperties(editTextalphamode, editTextcat, editTextdetailtile, editTextformat, editTexthasbias, editTexthasdetail, editTextisdetail, editTextstreammode, switchcamnorm, switchcamnormcheck, switchdecalz, switchdecalzcheck, switchforcez, switchforcezcheck, switchhassibling, switchhassiblingcheck, switchmipmode, switchmipmodecheck, switchnoalphatest, switchnoalphatestcheck, textalphamodecheck, textcatcheck, textdetailtilecheck, textformatcheck, texthasbiascheck, texthasdetailcheck, textisdetailcheck, textstreammodecheck, dialog, which)).setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        ad = builder.create();
        // Numeric fields start at "0", so a ticked but untouched field writes 0 to every selected
        // texture.
        editTextalphamode.setText("0");
        editTextcat.setText("0");
        editTextdetailtile.setText("0");
        editTextformat.setText("0");
        editTexthasbias.setText("0");
        editTexthasdetail.setText("0");
        editTextisdetail.setText("0");
        editTextstreammode.setText("0");

        ad.show();
    }

    private void addCategory(TextInputEditText editname, TextInputLayout layouteditname, Dialog ad, View v) {
        // Same checks as the live watcher; on failure the error is shown and the dialog stays
        // open.
        Editable ed = editname.getText();
        String newname = ed.toString();
        if (newname.equals("")) {
            layouteditname.setError(getString(R.string.emptystring));
            return;
        }
        for (ProfileSettings ped : categories) {
            if (newname.equals(ped.getName())) {
                layouteditname.setError(getString(R.string.nameinuse));
                return;
            }
        }
        // The new id is the current category count; with three categories the new one gets id 3.
        // Its line is built before it is added and saved.
        ProfileSettings newCategory = new ProfileSettings(categories.size(), newname, gameName);
        newCategory.updateLine();
        categories.add(newCategory);
        // The text file is rewritten with the new category on the UI thread, and the dialog closes
        // afterwards.
        IntentUris.writeTxtFile(textUri, categories, this.textureList);
        ad.dismiss();
    }

    @SuppressLint("InflateParams")
    private void showImageImportDialog(List<String> input) {
        // Import defaults are reset each time, so options from an earlier import do not carry
        // over.
        textureFragment.clearPreview();
        replaceExisting = false;
        useSibling = false;
        fixNames = false;
        camNormalize = true;
        checkHash = true;
        addAsRoads = false;
        maxSize = 2048;
        reduceSize = true;
        Dialog ad;
        View layout = getLayoutInflater().inflate(R.layout.import_dialog, null);
        Spinner reducespinner = layout.findViewById(R.id.iw_reducespinner);
        // The spinner shows the reduceSizes labels; its listener keeps maxSize in step with the
        // selection.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, reduceSizes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        reducespinner.setAdapter(adapter);
        // Position 1 is "2048", the same as the default maxSize set above.
        reducespinner.setSelection(1);
        reducespinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The chosen label is parsed back into a number; position 3, for example, gives
                // 512.
                maxSize = Integer.valueOf(reduceSizes[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        RadioGroup group1 = layout.findViewById(R.id.iw_group1);
        EditText editsibname = layout.findViewById(R.id.iw_editsibname);
        CheckBox switchfo = layout.findViewById(R.id.iw_fo);
        CheckBox switchccl = layout.findViewById(R.id.iw_ccl);
        CheckBox switchec = layout.findViewById(R.id.iw_ec);
        CheckBox switchhash = layout.findViewById(R.id.iw_hash);
        CheckBox switchroadppt = layout.findViewById(R.id.iw_roadppt);
        CheckBox switchreduce = layout.findViewById(R.id.iw_reduce);
        TextView modelname = layout.findViewById(R.id.iw_modelname);
        group1.setOnCheckedChangeListener((group, checkedId) -> applyImportOption(editsibname, modelname, group, checkedId));
        // For the low-memory import type both reduction controls are disabled, so reduceSize keeps
        // its default of true.
        if (importType == 5) {
            switchreduce.setEnabled(false);
            reducespinner.setEnabled(false);
        }
        MaterialAlertDialogBuilder builder = ImageLoaders.createDialogBuilder(this);
        // Cancel keeps every option set so far but starts nothing; OK copies the checkbox states
        // and starts the image import.
        builder.setView(layout).setCancelable(false).setTitle(R.string.iw_title).setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss()).setPositiveButton(R.string.ok, (dialog, which) -> applyImageImportOptions(editsibname, switchccl, switchec, switchhash, switchroadppt, switchreduce, switchfo, input, dialog, which));
        ad = builder.create();
        ad.show();
    }

    @SuppressLint("InflateParams")
    private void showImportDialog(List<Uri> input, List<String> names) {
        textureFragment.clearPreview();
        // The number of picked files decides whether a sibling name can be entered.
        int count = input.size();
        replaceExisting = false;
        useSibling = false;
        fixNames = false;
        camNormalize = true;
        checkHash = true;
        addAsRoads = false;
        maxSize = 2048;
        reduceSize = true;
        Dialog ad;
        View layout = getLayoutInflater().inflate(R.layout.import_dialog, null);
        Spinner reducespinner = layout.findViewById(R.id.iw_reducespinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, reduceSizes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        reducespinner.setAdapter(adapter);
        reducespinner.setSelection(1);
        reducespinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                maxSize = Integer.valueOf(reduceSizes[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        RadioGroup group1 = layout.findViewById(R.id.iw_group1);
        EditText editsibname = layout.findViewById(R.id.iw_editsibname);
        CheckBox switchccl = layout.findViewById(R.id.iw_ccl);
        CheckBox switchec = layout.findViewById(R.id.iw_ec);
        CheckBox switchhash = layout.findViewById(R.id.iw_hash);
        CheckBox switchroadppt = layout.findViewById(R.id.iw_roadppt);
        CheckBox switchreduce = layout.findViewById(R.id.iw_reduce);
        TextView modelname = layout.findViewById(R.id.iw_modelname);
        // With several files no sibling name can be entered. With one, the default is the file
        // name without its last extension, so "cars.txd" gives "cars"; a name like ".txd" keeps
        // its dot because tpos must be above 0.
        if (count > 1) {
            editsibname.setEnabled(false);
        } else {
            String fname = names.get(0);
            int tpos = fname.lastIndexOf(".");
            if (tpos > 0) {
                fname = fname.substring(0, tpos);
            }
            editsibname.setText(fname);
        }
        // The radio group sets the replace and sibling flags and enables the name field only for
        // the sibling option.
        group1.setOnCheckedChangeListener((group, checkedId) -> applyImportOptionAlt(modelname, editsibname, group, checkedId));
        MaterialAlertDialogBuilder builder = ImageLoaders.createDialogBuilder(this);
        builder.setView(layout).setCancelable(false).setTitle(R.string.iw_title).setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss()).setPositiveButton(R.string.ok, (dialog, which) -> applyImportAndStartWrapper(editsibname, switchccl, switchec, switchhash, switchroadppt, switchreduce, input, names, dialog, which));
        ad = builder.create();
        ad.show();
    }

    private void applyImportOption(EditText editsibname, TextView modelname, RadioGroup group, int checkedId) {
        // Overwrite and new-name both disable the sibling name and clear useSibling; only
        // create-sibling enables it. An id matching no case leaves the flags as they were.
        switch (checkedId) {
            case R.id.iw_overwrite:
                replaceExisting = true;
                useSibling = false;
                editsibname.setEnabled(false);
                modelname.setEnabled(false);
                break;
            case R.id.iw_newname:
                replaceExisting = false;
                useSibling = false;
                editsibname.setEnabled(false);
                modelname.setEnabled(false);
                break;
            case R.id.iw_createsibling:
                editsibname.setEnabled(true);
                modelname.setEnabled(true);
                replaceExisting = false;
                useSibling = true;
                break;
        }
    }

    private void applyImportOptionAlt(TextView modelname, EditText editsibname, RadioGroup group, int checkedId) {
        // Same mapping as applyImportOption, with the parameters in a different order for the txd
        // import dialog.
        switch (checkedId) {
            case R.id.iw_overwrite:
                replaceExisting = true;
                useSibling = false;
                modelname.setEnabled(false);
                editsibname.setEnabled(false);
                break;
            case R.id.iw_newname:
                replaceExisting = false;
                useSibling = false;
                modelname.setEnabled(false);
                editsibname.setEnabled(false);
                break;
            case R.id.iw_createsibling:
                modelname.setEnabled(true);
                editsibname.setEnabled(true);
                replaceExisting = false;
                useSibling = true;
                break;
        }
    }

    private void handleIntent(Intent intent) {
        // Intents are ignored while a progress dialog or fragment is up, so an outside open cannot
        // interrupt running work. Any exception is logged.
        try {
            if (intent.getAction() != null) {
                if (!isImportRunning()) {
                    // OPEN intents are routed by their extension extra: dff and txd go to their
                    // viewer activities, and txt replaces the open cache.
                    if (intent.getAction().equals("com.ixrorix.txdw.action.OPEN")) {
                        if (intent.getData() != null) {
                            String ext = intent.getStringExtra("com.ixrorix.txdw.extra.EXTENSION");
                            if (ext != null) {
                                switch (ext) {
                                    case "dff":
                                        Intent dff = new Intent(this, DFFViewActivity.class);
                                        dff.setAction(intent.getAction());
                                        dff.setData(intent.getData());
                                        startActivity(dff);
                                        break;
                                    case "txd":
                                        Intent txd = new Intent(this, TXDViewActivity.class);
                                        txd.setAction(intent.getAction());
                                        txd.setData(intent.getData());
                                        startActivity(txd);
                                        break;
                                    // The incoming intent must carry the same extras as a cache
                                    // picker result, since openCacheFromIntent reads them
                                    // directly.
                                    case "txt":
                                        if (cacheLoaded) {
                                            closeCache();
                                        }
                                        openCacheFromIntent(intent, false);
                                        break;
                                }
                            }
                        }
                    }
                    // PICK_CACHE closes any open cache first and then shows the picker.
                    if (intent.getAction().equals("com.ixrorix.txdw.action.PICK_CACHE")) {
                        if (cacheLoaded) {
                            closeCache();
                        }
                        openFilePicker();
                    }
                    // PICK_TXD opens the txd viewer with no file set.
                    if (intent.getAction().equals("com.ixrorix.txdw.action.PICK_TXD")) {
                        Intent txd = new Intent(this, TXDViewActivity.class);
                        startActivity(txd);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    private void loadCacheState() {
        // Runs only when textUri is null, and then savedBundle must hold the keys written by
        // onSaveInstanceState.
        if (textUri == null) {
            hasDxt = savedBundle.getBoolean("dxtenabled");
            hasEtc = savedBundle.getBoolean("etcenabled");
            hasPvr = savedBundle.getBoolean("pvrenabled");
            hasUnc = savedBundle.getBoolean("uncenabled");
            textUri = Uri.parse(savedBundle.getString("txt"));
            cacheFolderUri = Uri.parse(savedBundle.getString("cacheFolder"));
            gameName = savedBundle.getString("game");
            this.txtName = savedBundle.getString("txtname");
            if (hasDxt) {
                dxtDataUri = Uri.parse(savedBundle.getString("dxtdat"));
                dxtTmbUri = Uri.parse(savedBundle.getString("dxttmb"));
                dxtTocUri = Uri.parse(savedBundle.getString("dxttoc"));
            }
            if (hasEtc) {
                etcDataUri = Uri.parse(savedBundle.getString("etcdat"));
                etcTmbUri = Uri.parse(savedBundle.getString("etctmb"));
                etcTocUri = Uri.parse(savedBundle.getString("etctoc"));
            }
            if (hasPvr) {
                pvrDataUri = Uri.parse(savedBundle.getString("pvrdat"));
                pvrTmbUri = Uri.parse(savedBundle.getString("pvrtmb"));
                pvrTocUri = Uri.parse(savedBundle.getString("pvrtoc"));
            }
            if (hasUnc) {
                uncTmbUri = Uri.parse(savedBundle.getString("unctmb"));
            }
        }
    }

    private void openCacheFromIntent(Intent data, boolean isFromService) {
        // A format counts as present only when all three of its extras exist; uncompressed needs
        // only its tmb. Flags are only set to true here, so absent formats keep the false left by
        // closeCache.
        String dxtdat = data.getStringExtra("dxtdat");
        String dxttmb = data.getStringExtra("dxttmb");
        String dxttoc = data.getStringExtra("dxttoc");
        String etcdat = data.getStringExtra("etcdat");
        String etctmb = data.getStringExtra("etctmb");
        String etctoc = data.getStringExtra("etctoc");
        String pvrdat = data.getStringExtra("pvrdat");
        String pvrtmb = data.getStringExtra("pvrtmb");
        String pvrtoc = data.getStringExtra("pvrtoc");
        String unctmb = data.getStringExtra("unctmb");
        String txt = data.getStringExtra("txt");
        String cacheFolder = data.getStringExtra("cacheFolder");
        textUri = Uri.parse(txt);
        cacheFolderUri = Uri.parse(cacheFolder);
        // A format with only some of its extras is treated as absent, and its URI fields are left
        // untouched.
        if (dxtdat != null && dxttmb != null && dxttoc != null) {
            hasDxt = true;
            dxtDataUri = Uri.parse(dxtdat);
            dxtTmbUri = Uri.parse(dxttmb);
            dxtTocUri = Uri.parse(dxttoc);
        }
        if (etcdat != null && etctmb != null && etctoc != null) {
            hasEtc = true;
            etcDataUri = Uri.parse(etcdat);
            etcTmbUri = Uri.parse(etctmb);
            etcTocUri = Uri.parse(etctoc);
        }
        if (pvrdat != null && pvrtmb != null && pvrtoc != null) {
            hasPvr = true;
            pvrDataUri = Uri.parse(pvrdat);
            pvrTmbUri = Uri.parse(pvrtmb);
            pvrTocUri = Uri.parse(pvrtoc);
        }
        // The uncompressed format has no data or toc, so its tmb alone enables it.
        if (unctmb != null) {
            hasUnc = true;
            uncTmbUri = Uri.parse(unctmb);
        }
        gameName = data.getStringExtra("game");
        this.txtName = data.getStringExtra("txtname");
        // The FAB switches to the plus icon and the empty state hides before loading starts; the
        // list appears in LoadCacheTask's post-execute step.
        fabAdd.setImageResource(R.drawable.ic_plus_white);
        imageEmpty.setVisibility(View.GONE);
        this.progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.processing));
        progressDialog.setCancelable(false);
        progressDialog.show();
        // isFromService decides whether LoadCacheTask loads the latest history item and shows it
        // in a result dialog.
        new LoadCacheTask(isFromService).execute();
    }

    private boolean isImportRunning() {
        // The activity is busy when the blocking dialog is showing or the service progress
        // fragment is attached; either one makes handleIntent ignore new intents.
        boolean result = false;
        if (this.progressDialog != null) {
            if (this.progressDialog.isShowing()) {
                result = true;
                return result;
            }
        }
        if (this.progressFragment != null) {
            if (this.progressFragment.isAdded()) {
                result = true;
            }
        }
        return result;
    }

    public void clearSelection() {
        // Deselects first, then restores the FAB, menus, title and drawer, and finally leaves the
        // adapter's action mode and redraws.
        deselectAll();
        fabAdd.show();
        invalidateOptionsMenu();
        updateTitle();
        unlockDrawer();
        // The flag is cleared only after invalidateOptionsMenu has queued the rebuild, so the
        // rebuilt menu sees the browse state.
        selectionMode = false;
        textureAdapter.exitActionMode();
        textureAdapter.refresh();
    }

    private void selectAll() {
        // Marks every entry, including ones hidden by a filter, then shows the count in the
        // subtitle.
        for (TextureDefinition txinfo : textures) {
            txinfo.select();
        }
        textureAdapter.refresh();
        updateSelectionCount();
    }

    private void deselectAll() {
        for (TextureDefinition txinfo : textures) {
            txinfo.deselect();
        }
    }

    private void updateSelectionCount() {
        // When the last item is deselected, selection mode ends through clearSelection; otherwise
        // the subtitle shows the count, for example "3".
        int count = 0;
        for (TextureDefinition txinfo : textures) {
            if (txinfo.isSelected()) {
                ++count;
            }
        }
        // A count of zero leaves selection mode entirely instead of showing 0.
        if (count == 0) {
            clearSelection();
        } else {
            toolbar.setSubtitle(String.valueOf(count));
        }
    }

    private int countSelected() {
        int count = 0;
        for (TextureDefinition txinfo : textures) {
            if (txinfo.isSelected()) {
                ++count;
            }
        }
        return count;
    }

    private boolean saveBitmap(Bitmap image, String title, String type) {
        // Any type other than "PNG" is written as JPEG with a .jpg name; an existing file with the
        // same name is deleted first.
        String fileName = "";
        if (type.equals("PNG")) {
            fileName = title + ".png";
        } else {
            fileName = title + ".jpg";
        }
        File file = new File(saveFolderFile, fileName);
        // The file name comes straight from the texture name and sits in saveFolderFile.
        if (file.exists())
            file.delete();
        try {
            FileOutputStream out = new FileOutputStream(file);
            // Quality 100 gives the highest JPEG quality; PNG is lossless and ignores it. Any
            // exception makes the method return false.
            if (type.equals("PNG")) {
                image.compress(Bitmap.CompressFormat.PNG, 100, out);
            } else {
                image.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
            out.flush();
            out.close();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private void startRebuild() {
        // Rebuilds the open cache in a service; the cache is closed first and reopened by the
        // completion broadcast.
        Intent intent = new Intent(this, RebuildService.class);
        // Only the formats of the open cache are passed: closeCache leaves an earlier cache's URIs in the fields.
        CacheBundle cacheFiles = new CacheBundle(cacheFolderUri, gameName, textUri, hasDxt ? dxtDataUri : null, hasEtc ? etcDataUri : null, hasPvr ? pvrDataUri : null, hasDxt ? dxtTmbUri : null, hasEtc ? etcTmbUri : null, hasPvr ? pvrTmbUri : null, hasDxt ? dxtTocUri : null, hasEtc ? etcTocUri : null, hasPvr ? pvrTocUri : null, hasUnc ? uncTmbUri : null);
        intent.putExtra("cacheBundle", cacheFiles);
        // The CacheBundle is built before closeCache, because closeCache clears the flags it
        // reads.
        closeCache();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        bindRebuildService();
    }

    /**
     * The export notifications' builder, on their channel (created on API 26 and later).
     */
    private NotificationCompat.Builder exportNotificationBuilder(NotificationManager manager) {
        // Creating a channel that already exists changes at most its name, so calling this for
        // every export is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("EXPORT", getString(R.string.notifexport), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(MainContentActivity.this, "EXPORT");
    }

    private void closeCache() {
        try {
            // The shared texture cache is cleared first; a failure is logged and the rest of the
            // reset still runs.
            TXD_Tool.getInstance().getAppComponent().getTextureCache().clear();
        } catch (Exception ex) {
            Logger.logException(ex);
        }
        txtName = "";
        hasDxt = false;
        hasEtc = false;
        hasPvr = false;
        hasUnc = false;
        // Counts go back to 0 so the next load's consistency check starts fresh; aliasCount is
        // only ever added to during loading.
        dxtCount = 0;
        dxtTmbCount = 0;
        etcCount = 0;
        etcTmbCount = 0;
        pvrCount = 0;
        pvrTmbCount = 0;
        uncTmbCount = 0;
        txtCount = 0;
        aliasCount = 0;
        textures.clear();
        textureList.clear();
        categories.clear();
        fabAdd.hide();
        imageEmpty.setVisibility(View.VISIBLE);
        // The folder icon tells the user that the FAB now opens the cache picker.
        fabAdd.setImageResource(R.drawable.ic_folder_white);
        toolbar.setTitle(R.string.app_name);
        toolbar.setSubtitle("");
        texturesList.setVisibility(View.GONE);
        textures.clear();
        // cacheLoaded is cleared before the menu rebuild and the filter label update, so both show
        // the no-cache state.
        cacheLoaded = false;
        invalidateOptionsMenu();
        // With no cache, the filter card is hidden and its label reset to all categories.
        updateFilterLabel();
        fabAdd.show();
    }

    public void showMessageDialog(String title, String message) {
        Dialog ad;
        // A single OK button closes the dialog, and tapping outside does not.
        MaterialAlertDialogBuilder builder = ImageLoaders.createDialogBuilder(this);
        builder.setTitle(title).setCancelable(false).setMessage(message).setNegativeButton(R.string.ok, (dialog, which) -> dialog.cancel());
        ad = builder.create();
        ad.show();
    }

    private void exportTextureToFolder(int txPos, List items, int which, File folder) {
        // The chosen folder is saved before exporting, so the next picker opens there.
        saveFolder(folder);
        this.progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.processing));
        progressDialog.setCancelable(false);
        progressDialog.show();
        // items.get(which) is the format label ("DXT", "ETC" or "PVR") picked in the format list.
        new ExportTextureTask(txPos, (String) items.get(which)).execute();
    }

    private void showTextureFolderPicker(int txPos, List items, DialogInterface dialog, int which) {
        // The picker opens at the saved export folder and calls back with the folder the user
        // chose.
        loadSaveFolder();
        FolderPickerDialog chooser = new FolderPickerDialog();
        chooser.setInflater(getLayoutInflater());
        chooser.setListener(folder -> exportTextureToFolder(txPos, items, which, folder));
        chooser.setCurrentDir(saveFolderFile);
        chooser.show(getSupportFragmentManager(), "dlg1");
    }

    private void exportAllToFolder(int count, List items, int which, File folder) {
        // Saves the folder, then shows a horizontal bar whose max is the selected count.
        saveFolder(folder);
        this.progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(false);
        // The bar's max equals the selection count, and onProgressUpdate adds one for each
        // exported item.
        progressDialog.setMax(count);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(getString(R.string.processing));
        progressDialog.setCancelable(false);
        progressDialog.show();
        new ExportAllTask((String) items.get(which)).execute();
    }

    private void showAllFolderPicker(int count, List items, DialogInterface dialog, int which) {
        // Same as showTextureFolderPicker, but the callback exports every selected item.
        loadSaveFolder();
        FolderPickerDialog chooser = new FolderPickerDialog();
        chooser.setInflater(getLayoutInflater());
        chooser.setListener(folder -> exportAllToFolder(count, items, which, folder));
        chooser.setCurrentDir(saveFolderFile);
        chooser.show(getSupportFragmentManager(), "dlg2");
    }

    @SuppressLint("SetTextI18n")
    private void updateFilterLabel() {
        // A filter of -1 means all categories and hides the card; any other value is shown with
        // its category name.
        if (cacheLoaded) {
            int catid = textureAdapter.getCategoryFilter();
            // getCategoryFilter returns the id set by CategoryAssignTask, or -1 when unfiltered.
            if (catid == -1) {
                filterLabel.setText(getString(R.string.allcategories));
                filterCard.setVisibility(View.GONE);
            } else {
                // The filter value is a category id, looked up among the categories.
                String categoryName = categories.get(categoryPosition(catid)).getName();
                filterLabel.setText(getText(R.string.category) + ": " + categoryName);
                filterCard.setVisibility(View.VISIBLE);
            }
        } else {
            filterLabel.setText(getString(R.string.allcategories));
            filterCard.setVisibility(View.GONE);
        }
    }

    private void updatePreviewCard() {
        // The card shows only with a cache loaded, preview on and no selection; otherwise the
        // fragment is removed and the card hidden.
        androidx.fragment.app.FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        // Selection mode hides the preview, so the card comes and goes as selection starts and
        // ends.
        if (cacheLoaded && showPreview && !selectionMode) {
            textureCard.setVisibility(View.VISIBLE);
            if (!textureFragment.isAdded()) {
                // A new fragment is created each time it is attached and becomes the
                // textureFragment used by later calls.
                trans.add(R.id.textureview, textureFragment = new TexturePreviewFragment());
            }
        } else {
            if (textureFragment.isAdded()) {
                trans.remove(textureFragment);
            }
            textureCard.setVisibility(View.GONE);
        }
        trans.commit();
    }

    private void applyAliasSibling(TextureDefinition txinfo, Switch switchhassibling, int position, DialogInterface dialog, int id) {
        // Aliases carry only the sibling flag, so that is the one value written before the line is
        // rebuilt and saved.
        txinfo.setHasSibling(switchhassibling.isChecked());
        txinfo.buildLine();
        textures.set(position, txinfo);
        textureList.set(position, txinfo);
        this.textureAdapter.refresh();
        IntentUris.writeTxtFile(textUri, categories, this.textureList);
    }

    @SuppressLint("InflateParams")
    public void showTipDialog(int tipnumber) {
        // Tip text comes from a raw resource picked by system language, with "ru" getting its own
        // file. The tip shows until its preference key is set by ticking the box.
        boolean showtip = false;
        int rawname = R.raw.tip1;
        String language = "en";
        try {
            language = Resources.getSystem().getConfiguration().locale.getLanguage();
        } catch (Exception ex) {

        }
        String tipname = "tip1";

        // Tip numbers other than 1 and 2 fall back to tip 1's resource and key.
        switch (tipnumber) {
            case 1:
                if (language.equals("ru")) {
                    rawname = R.raw.tip1ru;
                } else {
                    rawname = R.raw.tip1;
                }
                tipname = "tip1";
                break;
            case 2:
                if (language.equals("ru")) {
                    rawname = R.raw.tip2ru;
                } else {
                    rawname = R.raw.tip2;
                }
                tipname = "tip2";
                break;
        }
        // A stored true means the tip was dismissed for good, so nothing is shown.
        boolean tipDismissed = preferences.getBoolean(tipname, false);
        if (!tipDismissed) {
            showtip = true;
        } else {
            showtip = false;
        }
        if (showtip) {
            final String tipKey = tipname;
            Dialog ad;
            View layout = getLayoutInflater().inflate(R.layout.tip_dialog, null);
            TextView tiptext = layout.findViewById(R.id.tiptext);
            CheckBox tippass = layout.findViewById(R.id.tippass);
            MaterialAlertDialogBuilder builder = ImageLoaders.createDialogBuilder(this);
            // The tip key is captured in a final copy so the OK listener can save the don't-show
            // choice.
            builder.setView(layout).setCancelable(false).setTitle(getString(R.string.advice)).setPositiveButton(R.string.ok, (dialog, which) -> onTipConfirmed(tippass, tipKey, dialog, which));
            ad = builder.create();
            try {
                // The buffer is sized with available(), which for a raw resource is its full
                // length, and decoded with the platform's default charset; on failure the text is
                // left blank.
                InputStream inputStream = getResources().openRawResource(rawname);
                byte[] buffer;
                buffer = new byte[inputStream.available()];
                inputStream.read(buffer);
                String text = new String(buffer);
                tiptext.setText(text);
            } catch (Exception ex) {
                tiptext.setText("");
            }
            ad.show();
        }
    }

    public void showLicenseDialog() {
        // Declining ends the process; accepting saves "license" and runs onResume again.
        Dialog ad;
        View layout = getLayoutInflater().inflate(R.layout.license_dialog, null);
        TextView licensetext = layout.findViewById(R.id.licensetext);
        MaterialAlertDialogBuilder builder = ImageLoaders.createDialogBuilder(this);
        // The dialog cannot be cancelled, so the user has to pick one of the two buttons.
        builder.setView(layout).setCancelable(false).setTitle(getString(R.string.licenseagreement)).setNegativeButton(R.string.decline, (dialog, which) -> android.os.Process.killProcess(android.os.Process.myPid())).setPositiveButton(R.string.accept, (dialog, which) -> onLicenseAccepted(dialog, which));
        ad = builder.create();
        try {
            InputStream inputStream = getResources().openRawResource(R.raw.eula);
            byte[] buffer;
            buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            String text = new String(buffer);
            licensetext.setText(text);
        } catch (Exception ex) {
            licensetext.setText("");
        }
        ad.show();
    }

    @SuppressLint("InflateParams")
    public void showChangesDialog() {
        // The changes list reuses the license layout, with the text chosen by system language.
        String language = "en";
        try {
            language = Resources.getSystem().getConfiguration().locale.getLanguage();
        } catch (Exception ex) {

        }
        Dialog ad;
        View layout = getLayoutInflater().inflate(R.layout.license_dialog, null);
        TextView licensetext = layout.findViewById(R.id.licensetext);
        MaterialAlertDialogBuilder builder = ImageLoaders.createDialogBuilder(this);
        builder.setView(layout).setCancelable(false).setTitle(getString(R.string.listofchanges)).setPositiveButton(R.string.ok, (dialog, which) -> onChangesAccepted(dialog, which));
        ad = builder.create();
        try {
            // "ru" selects the Russian changes file, and every other language gets the default
            // one.
            int rawname = R.raw.version;
            if (language.equals("ru")) {
                rawname = R.raw.versionru;
            } else {
                rawname = R.raw.version;
            }
            InputStream inputStream = getResources().openRawResource(rawname);
            byte[] buffer;
            buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            String text = new String(buffer);
            licensetext.setText(text);
        } catch (Exception ex) {
            licensetext.setText("");
        }
        ad.show();
    }

    public void checkLicense() {
        // A result of 0 from verifyLicense shows an error that cannot be cancelled, and its OK
        // closes the cache.
        if (TextureDecoder.verifyLicense("txd", getApplicationContext()) == 0) {
            MaterialAlertDialogBuilder builder = ImageLoaders.createDialogBuilder(this);
            builder.setTitle(R.string.error).setCancelable(false).setMessage(R.string.licensefail).setNegativeButton(R.string.ok, (dialog, which) -> onLicenseFailedOk(dialog, which));
            Dialog ad = builder.create();
            ad.show();
        }
    }

    private void showTextureList() {
        // Undoes onSearchOpened: it restores the actions, title, drawer and FAB, clears
        // searchActive, collapses the search view and leaves action mode.
        infoMenuItem.setVisible(true);
        rebuildMenuItem.setVisible(true);
        closeMenuItem.setVisible(true);
        dffCheckMenuItem.setVisible(true);
        addCategoryMenuItem.setVisible(true);
        filterMenuItem.setVisible(true);
        previewMenuItem.setVisible(true);
        updateTitle();
        unlockDrawer();
        fabAdd.show();
        this.searchActive = false;
        // Collapsing the view clears the query as well.
        this.searchView.onActionViewCollapsed();
        textureAdapter.exitActionMode();
        textureAdapter.refresh();
    }

    private void onDeleteConfirmed(int id, DialogInterface dialog, int which) {
        // Deletes one entry by position with istexture false; onDeleteTextureConfirmed sends true.
        startDeleteOne(id, false);
    }

    private void onDeleteTextureConfirmed(int id, DialogInterface dialog, int which) {
        // Same as onDeleteConfirmed but with istexture true; the service decides what that flag
        // changes.
        startDeleteOne(id, true);
    }

    private void onCategorySelected(DialogInterface dialog, int which) {
        // Filtering can take a moment, so the spinner goes up before the task starts.
        this.progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.processing));
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Item 0 of the filter dialog is "All", mapped to -1, meaning no filter. Item k maps to
        // the id of the category at position k - 1.
        new CategoryAssignTask(which == 0 ? -1 : categories.get(which - 1).getId()).execute();
        dialog.cancel();
    }

    private void onAliasSelected(List items, DialogInterface dialog, int which) {
        // The position is looked up by name in the adapter, not in textures, so it matches the
        // rows currently shown.
        String alias = (String) items.get(which);
        int position = this.textureAdapter.getPositionOf(alias);
        texturesList.scrollToPosition(position);
    }

    /**
     * Position in categories of the category with this id, or -1.
     */
    private int categoryPosition(int id) {
        for (int i = 0; i < categories.size(); i++) {
            if (categories.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Searches textureList by exact name. When no entry matches it returns -1, so an alias whose
     * original is missing is not exported.
     */
    public int indexOfTexture(String texturename) {
        int counter = 0;
        for (TextureDefinition txinfo : textureList) {
            if (txinfo.getName().equals(texturename)) {
                return counter;
            }
            ++counter;
        }
        return -1;
    }

    private void showFilterDialog() {
        // The filter list is "All" followed by each category as "name (id=3)", in list order.
        textureFragment.clearPreview();
        List<String> items = new ArrayList<>();
        items.add(getString(R.string.all));
        for (ProfileSettings ped : categories) {
            // The id is shown next to each name, so categories with the same name can still be
            // told apart.
            items.add(ped.getName() + " (id=" + ped.getId() + ")");
        }
        String[] itemsString = new String[items.size()];
        items.toArray(itemsString);
        Dialog ad;
        MaterialAlertDialogBuilder builder = ImageLoaders.createDialogBuilder(this);
        // The checked item is the filtered category's position + 1, which mirrors the which - 1 in
        // onCategorySelected.
        builder.setCancelable(true).setTitle(R.string.selectcategory).setSingleChoiceItems(itemsString, categoryPosition(this.textureAdapter.getCategoryFilter()) + 1, (dialog, which) -> onCategorySelected(dialog, which)).setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
        ad = builder.create();
        ad.show();
    }

    private void onSiblingSelected(List items, DialogInterface dialog, int which) {
        // Same as onAliasSelected: it jumps to the sibling's row by name.
        String sibling = (String) items.get(which);
        int position = this.textureAdapter.getPositionOf(sibling);
        texturesList.scrollToPosition(position);
    }

    private void onLicenseFailedOk(DialogInterface dialog, int which) {
        // After a failed license check the open cache is closed.
        closeCache();
    }

    @Override
    @SuppressLint("InflateParams")
    public void onSetState(int position, int mode) {
        // Mode 0 creates an alias named by the user; modes 1 and 2 rename the entry, and mode 1
        // also rewrites its name hash in the data and tmb files.
        textureFragment.clearPreview();
        String oldname = this.textures.get(position).getName();
        View layout = getLayoutInflater().inflate(R.layout.rename_dialog, null);
        TextInputLayout layouteditname = layout.findViewById(R.id.layouteditname);
        TextInputEditText editname = layout.findViewById(R.id.editname);
        // The field starts with the old name; the watcher runs only on edits, so the error appears
        // once the user types.
        editname.setText(oldname);
        editname.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Editable ed = editname.getText();
                String newname = ed.toString();
                if (newname.equals("")) {
                    layouteditname.setError(getString(R.string.emptystring));
                    return;
                }
                for (TextureDefinition txinfo : textures) {
                    if (newname.equals(txinfo.getName())) {
                        layouteditname.setError(getString(R.string.nameinuse));
                        return;
                    }
                }
                layouteditname.setError("");
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {

            }

        });
        layouteditname.setHint(getString(R.string.entername));
        MaterialAlertDialogBuilder builder = ImageLoaders.createDialogBuilder(this);
        builder.setView(layout).setCancelable(false).setPositiveButton(R.string.ok, (dialog, which) -> {
        }).setNegativeButton(R.string.cancel, (dialog, which) -> {
        });
        // The title tells alias creation apart from renaming; the checks are the same in both
        // modes.
        if (mode == 0) {
            builder.setTitle(getString(R.string.createalias));
        } else {
            builder.setTitle(getString(R.string.rename));
        }
        androidx.appcompat.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // OK is overridden so an empty name or one already in use keeps the dialog open.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> confirmNameChange(editname, layouteditname, mode, position, oldname, alertDialog, v));
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> alertDialog.dismiss());

    }

    private void confirmNameChange(TextInputEditText editname, TextInputLayout layouteditname, int mode, int position, String oldname, Dialog ad, View v) {
        // Repeats the watcher's checks. An unchanged name counts as in use, since the old entry
        // still carries it.
        Editable ed = editname.getText();
        String newname = ed.toString();
        if (newname.equals("")) {
            layouteditname.setError(getString(R.string.emptystring));
            return;
        }
        for (TextureDefinition txinfo : textures) {
            if (newname.equals(txinfo.getName())) {
                layouteditname.setError(getString(R.string.nameinuse));
                return;
            }
        }
        // The spinner covers the task and is dismissed in that task's finish step.
        this.progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.processing));
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Modes outside 0 to 2 show the spinner but start no task.
        switch (mode) {
            case 0:
                new CreateAliasTask(position, editname.getText().toString()).execute();
                break;
            case 1:
                new RenameTextureTask(1, position, editname.getText().toString(), oldname).execute();
                break;
            case 2:
                new RenameTextureTask(2, position, editname.getText().toString(), oldname).execute();
                break;
        }
        ad.dismiss();
    }

    @Override
    public void onItemClick(int position) {
        // In selection mode a tap toggles the item and recounts, which can end selection when the
        // count reaches zero.
        if (selectionMode) {
            if (textures.get(position).isSelected()) {
                textures.get(position).deselect();
                updateSelectionCount();
                this.textureAdapter.refresh();
            } else {
                textures.get(position).select();
                updateSelectionCount();
                this.textureAdapter.refresh();
            }
        } else {
            if (searchActive) {
                // The position is found by name before search ends, and the list then scrolls
                // there after showTextureList.
                int newPosition = this.textureAdapter.getPositionOf(textures.get(position).getName());
                showTextureList();
                this.texturesList.scrollToPosition(newPosition);
            } else {
                // Aliases do nothing here: only entries typed "Texture" open a viewer or fill the
                // preview.
                if (!this.showPreview) {
                    collapseFabMenu();
                    if (textures.get(position).getType().equals("Texture")) {
                        Intent intent = new Intent(this, TextureViewActivity.class);

                        TextureDefinition texture = textures.get(position);

                        // Offsets and sizes for every format are sent; the viewer picks the file
                        // to read from the path extras below.
                        intent.putExtra("dxtoffset", texture.getDxtOffset());
                        intent.putExtra("etcoffset", texture.getEtcOffset());
                        intent.putExtra("pvroffset", texture.getPvrOffset());
                        intent.putExtra("xboxoffset", texture.getXboxOffset());
                        intent.putExtra("texturename", texture.getName());
                        intent.putExtra("game", gameName);
                        intent.putExtra("dxtsize", texture.getDxtSize());
                        intent.putExtra("etcsize", texture.getEtcSize());
                        intent.putExtra("pvrsize", texture.getPvrSize());
                        intent.putExtra("xboxsize", texture.getXboxSize());

                        // "none" marks a format the cache lacks, and the xbox path is always
                        // "none".
                        if (hasDxt) {
                            intent.putExtra("dxtfilepath", dxtDataUri.toString());
                        } else {
                            intent.putExtra("dxtfilepath", "none");
                        }
                        if (hasEtc) {
                            intent.putExtra("etcfilepath", etcDataUri.toString());
                        } else {
                            intent.putExtra("etcfilepath", "none");
                        }
                        if (hasPvr) {
                            intent.putExtra("pvrfilepath", pvrDataUri.toString());
                        } else {
                            intent.putExtra("pvrfilepath", "none");
                        }
                        // The xbox offset and size are still sent above, but with no file.
                        intent.putExtra("xboxfilepath", "none");

                        startActivity(intent);
                    }
                } else {
                    // In preview mode the same offsets and paths go to the fragment instead of a
                    // new activity.
                    TextureDefinition txinfo = textures.get(position);
                    if (txinfo.getType().equals("Texture")) {
                        String dxtPath = "none";
                        String etcPath = "none";
                        String pvrPath = "none";

                        if (hasDxt) {
                            dxtPath = dxtDataUri.toString();
                        }
                        if (hasEtc) {
                            etcPath = etcDataUri.toString();
                        }
                        if (hasPvr) {
                            pvrPath = pvrDataUri.toString();
                        }
                        // Only the DXT, ETC and PVR locations are passed; uncompressed data is not
                        // previewed.
                        textureFragment.showTexture(txinfo.getName(), dxtPath, etcPath, pvrPath, gameName, txinfo.getDxtOffset(), txinfo.getDxtSize(), txinfo.getEtcOffset(), txinfo.getEtcSize(), txinfo.getPvrOffset(), txinfo.getPvrSize());
                    }
                }
            }
        }
    }

    @Override
    public void onItemLongClick(int position) {
        // Long clicks are ignored during search. Otherwise a long click either ends selection mode
        // or starts it with this item selected.
        if (!searchActive) {
            if (selectionMode) {
                clearSelection();
            } else {
                // The flag is set before invalidateOptionsMenu, so the rebuilt menu shows the
                // selection actions.
                selectionMode = true;
                toolbar.setTitle(R.string.selected);
                invalidateOptionsMenu();
                lockDrawer();
                collapseFabMenu();
                this.fabAdd.hide();
                textures.get(position).select();
                updateSelectionCount();
                this.textureAdapter.enterActionMode();
                this.textureAdapter.refresh();
            }
        }
    }

    @Override
    public void onMove(int position) {
        // Jumps from an alias to its target by name and names the target in a snackbar.
        String originalName = textures.get(position).getAliasTarget();
        int originalId = this.textureAdapter.getPositionOf(originalName);
        this.texturesList.scrollToPosition(originalId);
        showSnackbar(getString(R.string.original) + " " + textures.get(position).getAliasTarget());
    }

    @Override
    @SuppressLint({"SetTextI18n", "InflateParams"})
    public void onReplace(int position) {
        // Properties dialog for one texture, filled from its current values; OK writes them
        // through applyTexturePpt.
        TextureDefinition txinfo = textures.get(position);
        View layout = getLayoutInflater().inflate(R.layout.properties_dialog, null);
        Switch switchcamnorm = layout.findViewById(R.id.switchcamnorm);
        Switch switchdecalz = layout.findViewById(R.id.switchdecalz);
        Switch switchforcez = layout.findViewById(R.id.switchforcez);
        Switch switchhassibling = layout.findViewById(R.id.switchhassibling);
        Switch switchmipmode = layout.findViewById(R.id.switchmipmode);
        Switch switchnoalphatest = layout.findViewById(R.id.switchnoalphatest);
        EditText editTextalphamode = layout.findViewById(R.id.editTextalphamode);
        EditText editTextcat = layout.findViewById(R.id.editTextcat);
        EditText editTextdetailtile = layout.findViewById(R.id.editTextdetailtile);
        EditText editTextformat = layout.findViewById(R.id.editTextformat);
        EditText editTexthasbias = layout.findViewById(R.id.editTexthasbias);
        EditText editTexthasdetail = layout.findViewById(R.id.editTexthasdetail);
        EditText editTextisdetail = layout.findViewById(R.id.editTextisdetail);
        EditText editTextstreammode = layout.findViewById(R.id.editTextstreammode);
        TextView img = layout.findViewById(R.id.textimg);
        TextView png = layout.findViewById(R.id.textpng);
        Dialog ad;
        MaterialAlertDialogBuilder builder = ImageLoaders.createDialogBuilder(this);
        builder.setView(layout).setCancelable(false).setTitle(getString(R.string.properties) + " - " + txinfo.getName()).setPositiveButton(R.string.ok, (dialog, which) -> applyTexturePpt(editTextalphamode, editTextcat, editTextdetailtile, editTextformat, editTexthasbias, editTexthasdetail, editTextisdetail, editTextstreammode, txinfo, switchcamnorm, switchdecalz, switchforcez, switchhassibling, switchmipmode, switchnoalphatest, position, dialog, which)).setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        ad = builder.create();
        switchcamnorm.setChecked(txinfo.isCameraNormal());
        switchdecalz.setChecked(txinfo.isDecal());
        switchforcez.setChecked(txinfo.isForceZ());
        switchhassibling.setChecked(txinfo.hasSibling());
        switchmipmode.setChecked(txinfo.isMipEnabled());
        switchnoalphatest.setChecked(txinfo.isNoAlphaTest());
        editTextalphamode.setText("" + txinfo.getAlphaMode());
        editTextcat.setText("" + txinfo.getCategory());
        editTextdetailtile.setText("" + txinfo.getDetailTile());
        editTextformat.setText("" + txinfo.getFormat());
        editTexthasbias.setText("" + txinfo.getBias());
        editTexthasdetail.setText("" + txinfo.getDetailCount());
        editTextisdetail.setText("" + txinfo.getDetailLevel());
        editTextstreammode.setText("" + txinfo.getStreamMode());
        // The image and png names are shown as hexadecimal text prefixed "0x", for display only.
        img.setText("0x" + txinfo.getImageName());
        png.setText("0x" + txinfo.getPngName());
        ad.show();
    }

    @Override
    public void onRename(int position) {
        // Lists siblings only when the entry has its sibling flag. A sibling is a name whose part
        // before the last "_" equals this name, so "road" finds "road_1" but not "road_a_b".
        List<String> siblingList = new ArrayList<>();
        String originalname = textures.get(position).getName();
        if (textures.get(position).hasSibling()) {
            for (TextureDefinition txinfo : textures) {
                String siblingPref = txinfo.getName();
                // Names without "_" are skipped, since lastIndexOf would return -1.
                if (siblingPref.indexOf("_") >= 0) {
                    String textureNamePart = siblingPref.substring(0, siblingPref.lastIndexOf("_"));
                    if (textureNamePart.equals(originalname)) {
                        siblingList.add(txinfo.getName());
                    }
                }
            }
        }
        // The list is copied into a final local so the item listener can capture it.
        final List<String> currentSiblingList = new ArrayList<>(siblingList);
        String[] itemsString = new String[siblingList.size()];
        currentSiblingList.toArray(itemsString);
        Dialog ad;
        MaterialAlertDialogBuilder builder = ImageLoaders.createDialogBuilder(this);
        builder.setCancelable(true).setTitle(originalname + " - " + getString(R.string.siblings)).setItems(itemsString, (dialog, which) -> onSiblingSelected(currentSiblingList, dialog, which)).setNegativeButton(R.string.ok, (dialog, which) -> dialog.cancel());
        ad = builder.create();
        ad.show();
    }

    @Override
    @SuppressLint("InflateParams")
    public void onProperties(int position) {
        // Aliases have only the sibling flag, so their properties dialog has a single switch.
        TextureDefinition txinfo = textures.get(position);
        View layout = getLayoutInflater().inflate(R.layout.alias_dialog, null);
        Switch switchhassibling = layout.findViewById(R.id.switchalissib);
        Dialog ad;
        MaterialAlertDialogBuilder builder = ImageLoaders.createDialogBuilder(this);
        builder.setView(layout).setCancelable(false).setTitle(getString(R.string.properties) + " - " + txinfo.getName()).setPositiveButton(R.string.ok, (dialog, which) -> applyAliasSibling(txinfo, switchhassibling, position, dialog, which)).setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        ad = builder.create();
        // The switch starts from the alias's current flag, and OK writes it back through
        // applyAliasSibling.
        switchhassibling.setChecked(txinfo.hasSibling());
        ad.show();
    }

    @Override
    public void onDelete(int id) {
        // Confirms a single delete by name; yes routes to startDeleteOne with istexture false.
        textureFragment.clearPreview();
        MaterialAlertDialogBuilder builder = ImageLoaders.createDialogBuilder(this);
        builder.setCancelable(false).setMessage(getResources().getString(R.string.delete) + " \"" + textures.get(id).getName() + "\"?").setPositiveButton(R.string.yes, (dialog, which) -> onDeleteConfirmed(id, dialog, which)).setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        Dialog ad = builder.create();
        ad.show();
    }

    @Override
    public void onRemove(int id) {
        // Same as onDelete, but yes sends istexture true.
        textureFragment.clearPreview();
        MaterialAlertDialogBuilder builder = ImageLoaders.createDialogBuilder(this);
        builder.setCancelable(false).setMessage(getResources().getString(R.string.delete) + " \"" + textures.get(id).getName() + "\"?").setPositiveButton(R.string.yes, (dialog, which) -> onDeleteTextureConfirmed(id, dialog, which)).setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        Dialog ad = builder.create();
        ad.show();
    }

    @Override
    public void onExport(int txPos) {
        // Offers only the formats the cache has; the choice then opens a folder picker for this
        // one entry.
        List<String> items = new ArrayList<>();
        if (hasDxt) {
            items.add("DXT");
        }
        if (hasEtc) {
            items.add("ETC");
        }
        if (hasPvr) {
            items.add("PVR");
        }
        final List<String> currentitems = items;
        String[] itemsString = new String[items.size()];
        items.toArray(itemsString);
        Dialog ad;
        MaterialAlertDialogBuilder builder = ImageLoaders.createDialogBuilder(this);
        // The format list is captured so the picker callback can turn the index back into a label.
        builder.setCancelable(true).setTitle(R.string.selectexportcache).setItems(itemsString, (dialog, which) -> showTextureFolderPicker(txPos, currentitems, dialog, which)).setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
        ad = builder.create();
        ad.show();
    }

    @SuppressLint("PackageManagerGetSignatures")
    private void startImportWithRebuild(List<String> input) {
        // Image import: like startImport but it sends no names, sends istxd false, and adds the
        // rebuild flag.
        loadCacheState();
        ArrayList<String> inp = new ArrayList<>(input);
        // Hash of the app signing certificate, passed to the import service
        String hashText = "dxt";
        try {
            PackageInfo info = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES);
            for (android.content.pm.Signature signature : info.signatures) {
                MessageDigest md;
                md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                hashText = Base64.encodeToString(md.digest(), Base64.DEFAULT);
            }
            MessageDigest md;
            md = MessageDigest.getInstance("SHA");
            md.update(info.signatures[0].toByteArray());
            hashText = Base64.encodeToString(md.digest(), Base64.DEFAULT);
            Logger.logMessage("Import started (type 0)");
        } catch (Exception ex) {
            Logger.logMessage("Import started (type 1)");
        }
        boolean rle = preferences.getBoolean("rle", true);
        boolean mmips = preferences.getBoolean("mipmaps", true);
        boolean etcdit = preferences.getBoolean("etcdithering", false);
        String dxt = preferences.getString("dxt", "2");
        String etc = preferences.getString("etc", "2");
        Intent intent = new Intent(this, ImportService.class);
        if (hasDxt) {
            intent.putExtra("dxtdat", dxtDataUri.toString());
            intent.putExtra("dxttmb", dxtTmbUri.toString());
            intent.putExtra("dxttoc", dxtTocUri.toString());
        }
        if (hasEtc) {
            intent.putExtra("etcdat", etcDataUri.toString());
            intent.putExtra("etctmb", etcTmbUri.toString());
            intent.putExtra("etctoc", etcTocUri.toString());
        }
        if (hasPvr) {
            intent.putExtra("pvrdat", pvrDataUri.toString());
            intent.putExtra("pvrtmb", pvrTmbUri.toString());
            intent.putExtra("pvrtoc", pvrTocUri.toString());
        }
        if (hasUnc) {
            intent.putExtra("unctmb", uncTmbUri.toString());
        }
        intent.putExtra("txt", textUri.toString());
        intent.putExtra("cacheFolder", cacheFolderUri.toString());
        intent.putExtra("game", gameName);
        intent.putExtra("txtname", this.txtName);
        intent.putExtra("rle", rle);
        intent.putExtra("mipmaps", mmips);
        intent.putExtra("etcdithering", etcdit);
        intent.putExtra("dxt", dxt);
        intent.putExtra("etc", etc);
        // rebuildAfterImport comes from the image import dialog's extra checkbox.
        intent.putExtra("rebuild", rebuildAfterImport);
        intent.putExtra("importtype", importType);
        intent.putExtra("needreplace", replaceExisting);
        intent.putExtra("needsibling", useSibling);
        intent.putExtra("neednamefix", fixNames);
        intent.putExtra("needcamnorm", camNormalize);
        intent.putExtra("checkhashsum", checkHash);
        intent.putExtra("addasroads", addAsRoads);
        intent.putExtra("needreduce", reduceSize);
        intent.putExtra("reducesize", maxSize);
        intent.putExtra("sibname", siblingName);
        intent.putExtra("base", hashText);
        // False marks an image import, and the service receives only the paths.
        intent.putExtra("istxd", false);
        intent.putStringArrayListExtra("paths", inp);
        // The cache is closed before the service starts, as in startImport.
        closeCache();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        bindImportService();
    }

    private void applyImageImportOptions(EditText editsibname, CheckBox switchccl, CheckBox switchec, CheckBox switchhash, CheckBox switchroadppt, CheckBox switchreduce, CheckBox switchfo, List input, DialogInterface dialog, int which) {
        // Copies the image dialog's controls into the import fields, including the rebuild
        // checkbox, then starts the import.
        siblingName = editsibname.getText().toString();
        fixNames = switchccl.isChecked();
        camNormalize = switchec.isChecked();
        checkHash = switchhash.isChecked();
        addAsRoads = switchroadppt.isChecked();
        reduceSize = switchreduce.isChecked();
        // Only the image import dialog has this checkbox, so the txd path never sets it.
        rebuildAfterImport = switchfo.isChecked();
        startImportWithRebuild(input);
        dialog.dismiss();
    }

    private void applyStartImport(EditText editsibname, CheckBox switchccl, CheckBox switchec, CheckBox switchhash, CheckBox switchroadppt, CheckBox switchreduce, List input, List names, DialogInterface dialog, int which) {
        // Copies the txd dialog's controls into the import fields; the replace and sibling flags
        // were already set by the radio group.
        siblingName = editsibname.getText().toString();
        fixNames = switchccl.isChecked();
        camNormalize = switchec.isChecked();
        checkHash = switchhash.isChecked();
        addAsRoads = switchroadppt.isChecked();
        reduceSize = switchreduce.isChecked();
        startImport(input, names);
        dialog.dismiss();
    }

    public void applyImportAndStartWrapper(EditText editsibname, CheckBox switchccl, CheckBox switchec, CheckBox switchhash, CheckBox switchroadppt, CheckBox switchreduce, List input, List names, DialogInterface dialog, int which) {
        // Passes everything on unchanged.
        applyStartImport(editsibname, switchccl, switchec, switchhash, switchroadppt, switchreduce, input, names, dialog, which);
    }

    public void applySingleProperties(EditText editTextalphamode, EditText editTextcat, EditText editTextdetailtile, EditText editTextformat, EditText editTexthasbias, EditText editTexthasdetail, EditText editTextisdetail, EditText editTextstreammode, TextureDefinition texture, Switch switchcamnorm, Switch switchdecalz, Switch switchforcez, Switch switchhassibling, Switch switchmipmode, Switch switchnoalphatest, int position, DialogInterface dialog, int id) {
        // Passes everything on unchanged to applyTexturePpt.
        applyTexturePpt(editTextalphamode, editTextcat, editTextdetailtile, editTextformat, editTexthasbias, editTexthasdetail, editTextisdetail, editTextstreammode, texture, switchcamnorm, switchdecalz, switchforcez, switchhassibling, switchmipmode, switchnoalphatest, position, dialog, id);

    }

    public void applyMultiplePropertiesImpl(EditText editTextalphamode, EditText editTextcat, EditText editTextdetailtile, EditText editTextformat, EditText editTexthasbias, EditText editTexthasdetail, EditText editTextisdetail, EditText editTextstreammode, Switch switchcamnorm, CheckBox switchcamnormcheck, Switch switchdecalz, CheckBox switchdecalzcheck, Switch switchforcez, CheckBox switchforcezcheck, Switch switchhassibling, CheckBox switchhassiblingcheck, Switch switchmipmode, CheckBox switchmipmodecheck, Switch switchnoalphatest, CheckBox switchnoalphatestcheck, CheckBox textalphamodecheck, CheckBox textcatcheck, CheckBox textdetailtilecheck, CheckBox textformatcheck, CheckBox texthasbiascheck, CheckBox texthasdetailcheck, CheckBox textisdetailcheck, CheckBox textstreammodecheck, DialogInterface dialog, int which) {
        // Passes everything on unchanged to applyMultipleProperties.
        applyMultipleProperties(editTextalphamode, editTextcat, editTextdetailtile, editTextformat, editTexthasbias, editTexthasdetail, editTextisdetail, editTextstreammode, switchcamnorm, switchcamnormcheck, switchdecalz, switchdecalzcheck, switchforcez, switchforcezcheck, switchhassibling, switchhassiblingcheck, switchmipmode, switchmipmodecheck, switchnoalphatest, switchnoalphatestcheck, textalphamodecheck, textcatcheck, textdetailtilecheck, textformatcheck, texthasbiascheck, texthasdetailcheck, textisdetailcheck, textstreammodecheck, dialog, which);
    }

    private void onRebuildConfirmed(DialogInterface dialog, int which) {
        // Starts the rebuild from the confirmation dialog; the same path is used when the cache is
        // found corrupt.
        startRebuild();
        dialog.cancel();
    }

    private void onStartDeleteConfirmed(CheckBox rebuildbox, DialogInterface dialog, int which) {
        // The checkbox is read when yes is pressed and decides whether the service rebuilds after
        // deleting.
        startDelete(rebuildbox.isChecked());
    }

    private void onRebuildCorruptConfirmed(DialogInterface dialog, int which) {
        // Starts the same rebuild as the menu action.
        startRebuild();
        dialog.cancel();
    }

    private void onBackCloseConfirmed(DialogInterface dialog, int which) {
        // Closes from the back-press confirmation; the menu's close action does the same.
        closeCache();
    }

    private void onCloseConfirmed(DialogInterface dialog, int which) {
        closeCache();
    }

    private void onImportTypeSelected(DialogInterface dialog, int which) {
        // The list index becomes importType, and the image chooser answers under request code 2.
        importType = which;
        startActivityForResult(new Intent(MainContentActivity.this, ChooseImageActivity.class), 2);
    }

    private void onTipConfirmed(CheckBox tippass, String tipname, DialogInterface dialog, int which) {
        // Only a ticked box saves the tip's key, so an unticked OK lets the tip show again next
        // time.
        if (tippass.isChecked()) {
            preferencesEditor = preferences.edit();
            preferencesEditor.putBoolean(tipname, true);
            preferencesEditor.apply();
        }
        dialog.dismiss();
    }

    private void onLicenseAccepted(DialogInterface dialog, int which) {
        // Acceptance is saved under "license", then onResume is called directly.
        preferencesEditor = preferences.edit();
        preferencesEditor.putBoolean("license", true);
        preferencesEditor.apply();
        dialog.dismiss();
        onResume();
    }

    private void onChangesAccepted(DialogInterface dialog, int which) {
        // Saves the key from receiverRegistrar so this changes list is marked as seen, then calls
        // onResume directly.
        preferencesEditor = preferences.edit();
        preferencesEditor.putBoolean(receiverRegistrar.getChangesKey(), true);
        preferencesEditor.apply();
        dialog.dismiss();
        onResume();
    }

    private void onChangeCacheConfirmed(DialogInterface dialog, int which) {
        // Confirmed cache change: the current cache closes, then the picker opens.
        closeCache();
        openFilePicker();
    }

    private void startDelete(boolean rebuild) {
        // Names are collected before clearSelection and closeCache, because closeCache empties
        // textures.
        ArrayList<String> deleteList = new ArrayList<>();
        for (TextureDefinition txinfo : textures) {
            if (txinfo.isSelected()) {
                deleteList.add(txinfo.getName());
            }
        }
        Intent intent = new Intent(this, DeleteService.class);
        if (hasDxt) {
            intent.putExtra("dxtdat", dxtDataUri.toString());
            intent.putExtra("dxttmb", dxtTmbUri.toString());
            intent.putExtra("dxttoc", dxtTocUri.toString());
        }
        if (hasEtc) {
            intent.putExtra("etcdat", etcDataUri.toString());
            intent.putExtra("etctmb", etcTmbUri.toString());
            intent.putExtra("etctoc", etcTocUri.toString());
        }
        if (hasPvr) {
            intent.putExtra("pvrdat", pvrDataUri.toString());
            intent.putExtra("pvrtmb", pvrTmbUri.toString());
            intent.putExtra("pvrtoc", pvrTocUri.toString());
        }
        if (hasUnc) {
            intent.putExtra("unctmb", uncTmbUri.toString());
        }
        intent.putExtra("txt", textUri.toString());
        intent.putExtra("cacheFolder", cacheFolderUri.toString());
        intent.putExtra("game", gameName);
        intent.putExtra("txtname", txtName);
        intent.putExtra("single", false);
        intent.putExtra("rebuild", rebuild);
        intent.putStringArrayListExtra("deletenames", deleteList);
        // Selection ends before the cache closes, which restores the menus and drawer for the
        // no-cache state.
        clearSelection();
        // The service receives names, not positions, so the cleared lists no longer matter.
        closeCache();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        bindDeleteService();
    }

    private void startDeleteOne(int position, boolean isTexture) {
        // Single delete sends the list position as "n" together with the istexture flag, and the
        // cache closes before the service starts.
        Intent intent = new Intent(this, DeleteService.class);
        if (hasDxt) {
            intent.putExtra("dxtdat", dxtDataUri.toString());
            intent.putExtra("dxttmb", dxtTmbUri.toString());
            intent.putExtra("dxttoc", dxtTocUri.toString());
        }
        if (hasEtc) {
            intent.putExtra("etcdat", etcDataUri.toString());
            intent.putExtra("etctmb", etcTmbUri.toString());
            intent.putExtra("etctoc", etcTocUri.toString());
        }
        if (hasPvr) {
            intent.putExtra("pvrdat", pvrDataUri.toString());
            intent.putExtra("pvrtmb", pvrTmbUri.toString());
            intent.putExtra("pvrtoc", pvrTocUri.toString());
        }
        if (hasUnc) {
            intent.putExtra("unctmb", uncTmbUri.toString());
        }
        intent.putExtra("txt", textUri.toString());
        intent.putExtra("cacheFolder", cacheFolderUri.toString());
        intent.putExtra("game", gameName);
        intent.putExtra("txtname", txtName);
        intent.putExtra("single", true);
        // The position refers to the order of textures when the delete started.
        intent.putExtra("n", position);
        intent.putExtra("istexture", isTexture);
        closeCache();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        bindDeleteService();
    }

    public void bindImportService() {
        // A new progress fragment is shown before binding. Bind flag 0 does not create the
        // service, so the connection arrives once the service started earlier is running.
        this.progressFragment = new ProgressDialog2();
        progressFragment.setListener(new ProgressDialog2.ImportActionListener() {
            @Override
            public void onCancel() {
                // Cancel is forwarded to the service and the button is disabled so it cannot be
                // sent twice.
                importBinder.cancel();
                progressFragment.setCancelEnabled(false);
            }

            @Override
            public void onHide() {
                // Hiding the progress finishes the activity while the service keeps working.
                finish();
            }
        });
        progressFragment.setTitle(getString(R.string.dialimport));
        progressFragment.setCancelable(false);
        // The platform fragment manager is used here, unlike the support manager used for the
        // other dialogs.
        progressFragment.show(getFragmentManager(), "importimages");
        Intent intent = new Intent(this, ImportService.class);
        this.serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                progressFragment.dismissAllowingStateLoss();
                serviceBound = false;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // On connect the fragment copies the binder's current progress, which covers
                // broadcasts sent before binding. Cancel stays enabled only while the work is not
                // finished.
                importBinder = (ImportService.ImportBinder) service;
                progressFragment.setTextureName(importBinder.getTextureName());
                progressFragment.setProgress(importBinder.getProgress());
                progressFragment.setMax(importBinder.getMax());
                progressFragment.setIndeterminate(importBinder.isIndeterminate());
                boolean finished = importBinder.isFinished();
                // A finished service has nothing left to cancel, so the button is disabled.
                progressFragment.setCancelEnabled(finished == false);
                serviceBound = true;
            }
        };
        // Binding needs a service started earlier, since flag 0 does not create one.
        bindService(intent, serviceConnection, 0);
    }

    public void bindDeleteService() {
        // Same pattern as bindImportService, but for the delete service and its binder.
        this.progressFragment = new ProgressDialog2();
        progressFragment.setListener(new ProgressDialog2.ImportActionListener() {
            @Override
            public void onCancel() {
                deleteBinder.cancel();
                progressFragment.setCancelEnabled(false);
            }

            @Override
            public void onHide() {
                finish();
            }
        });
        progressFragment.setTitle(getString(R.string.dialdelete));
        progressFragment.setCancelable(false);
        progressFragment.show(getFragmentManager(), "deletetextures");
        Intent intent = new Intent(this, DeleteService.class);
        this.serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                progressFragment.dismissAllowingStateLoss();
                serviceBound = false;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                deleteBinder = (DeleteService.DeleteBinder) service;
                progressFragment.setTextureName(deleteBinder.getTextureName());
                progressFragment.setProgress(deleteBinder.getProgress());
                progressFragment.setMax(deleteBinder.getMax());
                progressFragment.setIndeterminate(deleteBinder.isIndeterminate());
                boolean finished = deleteBinder.isFinished();
                progressFragment.setCancelEnabled(finished == false);
                serviceBound = true;
            }
        };
        bindService(intent, serviceConnection, 0);
    }

    public void bindRebuildService() {
        // Same pattern again, but the rebuild cannot be cancelled and its progress is always shown
        // as determinate.
        this.progressFragment = new ProgressDialog2();
        progressFragment.setListener(new ProgressDialog2.ImportActionListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onHide() {
                finish();
            }
        });
        progressFragment.setTitle(getString(R.string.dialrebuild));
        progressFragment.setCancelable(false);
        progressFragment.show(getFragmentManager(), "rebuildcache");
        Intent intent = new Intent(this, RebuildService.class);
        this.serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                progressFragment.dismissAllowingStateLoss();
                serviceBound = false;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                RebuildService.RebuildBinder binder = (RebuildService.RebuildBinder) service;
                progressFragment.setTextureName(binder.getTextureName());
                progressFragment.setProgress(binder.getProgress());
                progressFragment.setMax(binder.getMax());
                // The rebuild binder reports no indeterminate state, so the bar is always
                // determinate.
                progressFragment.setIndeterminate(false);
                serviceBound = true;
            }
        };
        bindService(intent, serviceConnection, 0);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        // With a cache open, opening another asks first; the drawer closes after any item.
        if (id == R.id.nav_open) {
            if (cacheLoaded) {
                Dialog ad;
                MaterialAlertDialogBuilder builder = ImageLoaders.createDialogBuilder(this);
                builder.setCancelable(false).setMessage(R.string.cache_change_message).setPositiveButton(R.string.yes, (dialog, which) -> onChangeCacheConfirmed(dialog, which)).setNegativeButton(R.string.cancel, (dialog, which) -> {
                });
                ad = builder.create();
                ad.show();
            } else {
                openFilePicker();
            }
        } else if (id == R.id.nav_opentxd) {
            Intent intent = new Intent(this, TXDViewActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_extracttxd) {
            Intent intent = new Intent(this, TXDExtractorActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_multexporttxd) {
            Intent intent = new Intent(this, MultipleTXDExport.class);
            startActivity(intent);
        } else if (id == R.id.nav_opendff) {
            Intent intent = new Intent(this, DFFViewActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_settings) {
            Intent intent = new Intent(this, Settings.class);
            startActivity(intent);
        } else if (id == R.id.nav_feedback) {
            startActivity(new Intent(this, FeedbackActivity.class));
        } else if (id == R.id.nav_about) {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_exit) {
            finish();
        } else if (id == R.id.nav_operationshistory) {
            startActivity(new Intent(this, OperationsHistoryActivity.class));
        } else if (id == R.id.nav_update) {
            showChangesDialog();
        }
        // The drawer closes whichever item was chosen, including exit.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Background load of the text file and the tables; the UI half runs in onPostExecute. It
     * appends to the shared lists, so these must be empty before it starts, as closeCache or a
     * fresh activity leaves them.
     */
    @SuppressLint("StaticFieldLeak")
    class LoadCacheTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set by the count check and turned into the corrupt dialog after loading.
         */
        private boolean corrupt = false;
        /**
         * True when a service result led to this load, in which case the latest history item is
         * shown.
         */
        private boolean isWithService = false;
        /**
         * Latest history item, read in the background so the UI step only has to show it.
         */
        private HistoryItem dbItem = null;

        LoadCacheTask(boolean isWithService) {
            this.isWithService = isWithService;
        }

        @Override
        protected Void doInBackground(Void... params) {
            String currentLine;
            // A read failure is logged and loading goes on with whatever entries were parsed.
            try {
                InputStream txtStream;
                txtStream = getContentResolver().openInputStream(textUri);
                BufferedReader br;
                br = new BufferedReader(new InputStreamReader(txtStream));
                // Lines of 3 characters or fewer are skipped. Lines starting with "cat" are
                // categories and every other line is a texture or alias. A line that fails to
                // parse is logged and skipped, so one bad line does not stop the load.
                while ((currentLine = br.readLine()) != null) {
                    try {
                        // The length check has to come before substring(0, 3), which would throw
                        // on shorter lines.
                        if (currentLine.length() > 3) {
                            if (!currentLine.substring(0, 3).equals("cat")) {
                                TextureDefinition txinfo = new TextureDefinition(currentLine);
                                textures.add(txinfo);
                            } else {
                                ProfileSettings ped = new ProfileSettings(currentLine);
                                categories.add(ped);
                            }
                        } else {
                            Logger.logMessage("Not enough line length. Skipping this line...");
                        }
                    } catch (Exception ex) {
                        Logger.logMessage("Unable to parse line: " + currentLine);
                        Logger.logException(ex);
                    }
                }
                br.close();
            } catch (Exception ex) {
                Logger.logMessage("Error while reading txt file.");
                Logger.logException(ex);
            }
            // Running index over real textures only, assigned after all tables have been read.
            int counter = 0;
            Logger.logMessage("Starting DXT read.");
            if (hasDxt) {
                // Offsets and sizes are matched by position: toc entry n goes to text entry n,
                // aliases included. If the toc is shorter, the exception stops the loop and the
                // later entries are left unset.
                dxtWriter = new TmbIndex(dxtTmbUri, gameName, getApplicationContext());
                dxtTable = new TxdEntryFile(dxtTocUri, getApplicationContext());
                ArrayList<LittleEndianInt> dxtOffsets = dxtTable.getEntries();
                ArrayList<Integer> dxtSizes = dxtTable.getEntrySizes();
                dxtCount = dxtSizes.size();
                dxtTmbCount = dxtWriter.getCount();
                // The same n steps through the offsets and the sizes, so both lists must be in
                // text order.
                int n = 0;
                try {
                    for (TextureDefinition txinfo : textures) {
                        txinfo.setDxtOffset(dxtOffsets.get(n).readInt());
                        txinfo.setDxtSize(dxtSizes.get(n));
                        ++n;
                    }
                } catch (Exception ex) {
                    Logger.logMessage("Error while read DXT");
                }
            }
            Logger.logMessage("DXT read success.");
            Logger.logMessage("Starting ETC read.");
            if (hasEtc) {
                etcWriter = new TmbIndex(etcTmbUri, gameName, getApplicationContext());
                etcTable = new TxdEntryFile(etcTocUri, getApplicationContext());
                ArrayList<LittleEndianInt> etcOffsets = etcTable.getEntries();
                ArrayList<Integer> etcSizes = etcTable.getEntrySizes();
                etcCount = etcSizes.size();
                etcTmbCount = etcWriter.getCount();
                try {
                    int n = 0;
                    for (TextureDefinition txinfo : textures) {
                        txinfo.setEtcOffset(etcOffsets.get(n).readInt());
                        txinfo.setEtcSize(etcSizes.get(n));
                        ++n;
                    }
                } catch (Exception ex) {
                    Logger.logMessage("Error while read ETC");
                }
            }
            Logger.logMessage("ETC read success.");
            Logger.logMessage("Starting PVR read.");
            if (hasPvr) {
                // For PVR the counts are read after the offset loop, with the same effect as for
                // the other formats.
                pvrWriter = new TmbIndex(pvrTmbUri, gameName, getApplicationContext());
                pvrTable = new TxdEntryFile(pvrTocUri, getApplicationContext());
                ArrayList<LittleEndianInt> pvrOffsets = pvrTable.getEntries();
                ArrayList<Integer> pvrSizes = pvrTable.getEntrySizes();
                try {
                    int n = 0;
                    for (TextureDefinition txinfo : textures) {
                        txinfo.setPvrOffset(pvrOffsets.get(n).readInt());
                        txinfo.setPvrSize(pvrSizes.get(n));
                        ++n;
                    }
                } catch (Exception ex) {
                    Logger.logMessage("Error while read PVR");
                }
                pvrCount = pvrSizes.size();
                pvrTmbCount = pvrWriter.getCount();
            }
            Logger.logMessage("PVR read success.");
            // Uncompressed has no toc, so only its tmb count is read for the check.
            if (hasUnc) {
                uncWriter = new TmbIndex(uncTmbUri, gameName, getApplicationContext());
                uncTmbCount = uncWriter.getCount();
            }
            Logger.logMessage("UNC read success.");
            // Each "Texture" entry gets a running index stored as its mip count, and aliases are
            // skipped. The order texture, alias, texture gives 0 and 1. RenameTextureTask uses
            // this index to address the tmb entry.
            for (TextureDefinition txinfo : textures) {
                if (txinfo.getType().equals("Texture")) {
                    txinfo.setMipCount(counter);
                    ++counter;
                }
            }
            Logger.logMessage("Offsets load success.");
            // The same objects are added to textureList, which is why later edits can set one
            // position in both lists.
            textureList.addAll(textures);
            txtCount = textureList.size();
            for (TextureDefinition txinfo : textureList) {
                // aliasCount is added to, never reset here; it starts at 0 only because closeCache
                // or a fresh activity left it so.
                if (txinfo.getType().equals("Alias")) {
                    ++aliasCount;
                }
            }
            // Every cache must hold one entry per text line (aliases have no tmb entry)
            if (hasDxt) {
                if ((dxtCount != txtCount) || (((dxtTmbCount + aliasCount) != txtCount))) {
                    corrupt = true;
                }
            }
            if (hasEtc) {
                if ((etcCount != txtCount) || (((etcTmbCount + aliasCount) != txtCount))) {
                    corrupt = true;
                }
            }
            if (hasPvr) {
                if ((pvrCount != txtCount) || (((pvrTmbCount + aliasCount) != txtCount))) {
                    corrupt = true;
                }
            }
            if (hasUnc) {
                if (((uncTmbCount + aliasCount) != txtCount)) {
                    corrupt = true;
                }
            }
            // The history database is queried only after a service run, and in the background.
            if (isWithService) {
                dbItem = TXD_Tool.getInstance().getDatabase().historyDao().getLatest();
            }
            try {
                // The shared texture cache opens only the present data files, passing null for
                // absent formats, and the game comes from gameName; a failure is only logged.
                TXD_Tool.getInstance().getAppComponent().getTextureCache().open(hasDxt ? dxtDataUri : null, hasEtc ? etcDataUri : null, hasPvr ? pvrDataUri : null, Game.fromCode(gameName));
            } catch (Exception ex) {
                Logger.logException(ex);
            }
            Logger.logMessage("DXT count:" + String.valueOf(dxtCount));
            Logger.logMessage("DXT TMB count:" + String.valueOf(dxtTmbCount));
            Logger.logMessage("ETC count:" + String.valueOf(etcCount));
            Logger.logMessage("ETC TMB count:" + String.valueOf(etcTmbCount));
            Logger.logMessage("PVR count:" + String.valueOf(pvrCount));
            Logger.logMessage("PVR TMB count:" + String.valueOf(pvrTmbCount));
            Logger.logMessage("UNC TMB count:" + String.valueOf(uncTmbCount));
            Logger.logMessage("txt count:" + String.valueOf(txtCount));
            Logger.logMessage("alias count:" + String.valueOf(aliasCount));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A new adapter is built for every load, and the list scrolls to its last entry.
            textureAdapter = new TxdItemAdapter(MainContentActivity.this, textures);
            textureAdapter.setSelectedColor(themeColor);
            texturesList.setVisibility(View.VISIBLE);
            texturesList.setLayoutManager(new LinearLayoutManager(MainContentActivity.this));
            texturesList.setAdapter(textureAdapter);
            textureAdapter.setActionListener(MainContentActivity.this);
            // The list opens at the end, where new entries are added.
            texturesList.scrollToPosition(textures.size() - 1);
            fabAdd.show();
            Logger.logMessage("Preparing UI for new cache");
            updateTitle();
            // On the UI thread this runs at once. It is skipped if the activity is finishing, and
            // any exception is logged instead of ending the app.
            runOnUiThread(() -> {
                if (isFinishing()) {
                    return;
                }
                try {
                    progressDialog.dismiss();
                    fabAdd.setImageResource(R.drawable.ic_plus_white);
                    MainContentActivity.this.fabAdd.hide();
                    MainContentActivity.this.fabAdd.show();
                    // cacheLoaded turns true only here, after the list is set up, so menus rebuilt
                    // earlier still show the loading state.
                    cacheLoaded = true;
                    invalidateOptionsMenu();
                    // A service result appears first, and the corrupt dialog follows.
                    if (dbItem != null) {
                        ResultDialog resultDialog = new ResultDialog();
                        resultDialog.setHistoryItem(dbItem);
                        resultDialog.show(getSupportFragmentManager(), "details");
                    }
                    if (corrupt) {
                        showCorruptDialog();
                    }
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            });
        }
    }

    /**
     * Matches a dff file against the current textures in the background, then shows the result
     * list.
     */
    @SuppressLint("StaticFieldLeak")
    class TextureInfoTask extends AsyncTask<Void, Void, Void> {
        /**
         * URI and display name from the picker; the name is used only as the dialog title.
         */
        private Uri uri;
        private String name;
        private List<MatchResult> entries;

        TextureInfoTask(Uri uri, String name) {
            this.uri = uri;
            this.name = name;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Matching reads the shared textures list from the background thread.
            entries = new FileMatcher(uri, getApplicationContext(), textures).getMatches();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismisses the spinner, then lists the matches under the file's name.
            runOnUiThread(() -> {
                progressDialog.dismiss();
                showDffCheckDialog(name, entries);
            });
        }
    }

    /**
     * Exports one entry as an image in the chosen format. An alias exports its target's pixels
     * under the alias's own name, and a notification tracks the work.
     */
    @SuppressLint("StaticFieldLeak")
    class ExportTextureTask extends AsyncTask<Void, Void, Void> {
        private int index;
        private String format;
        private NotificationCompat.Builder builder;
        private NotificationManager notificationManager;
        private boolean success = false;
        /**
         * Single and bulk exports both use notification id 1, so a newer export replaces the older
         * notification.
         */
        private int notificationId = 1;

        ExportTextureTask(int index, String format) {
            this.index = index;
            this.format = format;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Logger.logMessage("Export started");
                // The notification starts indeterminate and becomes a completed one in
                // onPostExecute.
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                builder = exportNotificationBuilder(notificationManager);
                builder.setContentTitle(getString(R.string.notifexport));
                builder.setContentText(getString(R.string.notifexpprogress));
                builder.setSmallIcon(R.drawable.ic_impexp);
                builder.setProgress(0, 0, true);
                notificationManager.notify(notificationId, builder.build());
                Logger.logMessage("Finding texture to export");
                // Defaults to the DXT file and is replaced by the chosen format's file below.
                Uri tex = dxtDataUri;
                String texturename = textures.get(index).getName();
                TextureDefinition currenttexture;
                // An alias is resolved through indexOfTexture on its target name, and that index
                // is then read from textures.
                if (textures.get(index).isTexture()) {
                    currenttexture = textures.get(index);
                } else {
                    int aliasid = indexOfTexture(textures.get(index).getAliasTarget());
                    currenttexture = textures.get(aliasid);
                }
                Logger.logMessage("Apply export params");
                int offset = 0;
                int size = 0;
                // offset and size locate the texture inside the chosen data file, and tex is that
                // data file.
                switch (format) {
                    case "DXT":
                        offset = currenttexture.getDxtOffset();
                        size = currenttexture.getDxtSize();
                        tex = dxtDataUri;
                        break;
                    case "ETC":
                        offset = currenttexture.getEtcOffset();
                        size = currenttexture.getEtcSize();
                        tex = etcDataUri;
                        break;
                    case "PVR":
                        offset = currenttexture.getPvrOffset();
                        size = currenttexture.getPvrSize();
                        tex = pvrDataUri;
                        break;
                }
                Logger.logMessage("Loading texture");
                // The reader is given the game, the offset and size inside the chosen data file,
                // and the context, and decodes one bitmap.
                TxdReader textureLoader = new TxdReader(gameName, "export", offset, size, tex, getApplicationContext(), true);
                Logger.logMessage("Saving bitmap");
                Bitmap image = textureLoader.getBitmap();
                // The image format comes from the "format" preference, with PNG as the default.
                String type = preferences.getString("format", "PNG");
                Logger.logMessage("Exporting image to storage");
                success = saveBitmap(image, texturename, type);
                Logger.logMessage("Export finished");
                // The bitmap is freed once saved, since exports can be large.
                image.recycle();
            } catch (Exception ex) {
                Logger.logException(ex);
            }
            return null;
        }

        /**
         * The snackbar reports success or failure from the flag set in the background.
         */
        private void finishExportTexture() {
            progressDialog.dismiss();
            if (success) {
                showSnackbar(getString(R.string.texturesaved));
            } else {
                showSnackbar(getString(R.string.texturenotsaved));
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Tapping the notification brings back this activity. The intent has no action, so
            // handleIntent ignores it.
            Intent notificationIntent = new Intent(MainContentActivity.this, MainContentActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent intent = PendingIntent.getActivity(MainContentActivity.this, 0, notificationIntent, PendingIntentFlags.getPendingFlags());
            builder.setContentText(getString(R.string.notifexportcomplete));
            builder.setProgress(0, 0, false);
            builder.setContentIntent(intent);
            builder.setAutoCancel(true);
            notificationManager.notify(notificationId, builder.build());
            // Runs the finish step, which dismisses the dialog and reports the result.
            runOnUiThread(() -> finishExportTexture());
        }
    }

    /**
     * Exports every selected entry one by one. A failure skips that entry without stopping the
     * rest, and the snackbar reports how many files were saved.
     */
    @SuppressLint("StaticFieldLeak")
    class ExportAllTask extends AsyncTask<Void, Integer, Void> {
        private String format;
        private NotificationCompat.Builder builder;
        private int exported = 0;
        private NotificationManager notificationManager;
        private int notificationId = 1;
        /**
         * Selected count, used as the max of the notification's progress.
         */
        private int total = 0;

        @Override
        protected void onProgressUpdate(Integer... values) {
            // The published value is ignored; each call adds one to the dialog's progress.
            int progress = progressDialog.getProgress();
            progressDialog.setProgress(progress + 1);
        }

        ExportAllTask(String format) {
            this.format = format;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Logger.logMessage("Export started");
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                builder = exportNotificationBuilder(notificationManager);
                builder.setContentTitle(getString(R.string.notifexport));
                builder.setContentText(getString(R.string.notifexpprogress));
                builder.setSmallIcon(R.drawable.ic_impexp);
                builder.setProgress(0, 0, true);
                notificationManager.notify(notificationId, builder.build());
                // Counted first so the notification can show progress as "current of total".
                for (TextureDefinition txinfo : textures) {
                    if (txinfo.isSelected()) {
                        ++total;
                    }
                }
                int currenti = 0;
                for (TextureDefinition txinfo : textures) {
                    if (txinfo.isSelected()) {
                        try {
                            Logger.logMessage("Finding texture to export");
                            // The position is found by name so an alias can be resolved through
                            // its target.
                            int position = indexOfTexture(txinfo.getName());
                            Uri tex = dxtDataUri;
                            String texturename = textures.get(position).getName();
                            TextureDefinition currenttexture;
                            if (textures.get(position).isTexture()) {
                                currenttexture = textures.get(position);
                            } else {
                                int aliasid = indexOfTexture(textures.get(position).getAliasTarget());
                                currenttexture = textures.get(aliasid);
                            }
                            Logger.logMessage("Apply export params");
                            int offset = 0;
                            int size = 0;
                            switch (format) {
                                case "DXT":
                                    offset = currenttexture.getDxtOffset();
                                    size = currenttexture.getDxtSize();
                                    tex = dxtDataUri;
                                    break;
                                case "ETC":
                                    offset = currenttexture.getEtcOffset();
                                    size = currenttexture.getEtcSize();
                                    tex = etcDataUri;
                                    break;
                                case "PVR":
                                    offset = currenttexture.getPvrOffset();
                                    size = currenttexture.getPvrSize();
                                    tex = pvrDataUri;
                                    break;
                            }
                            Logger.logMessage("Loading texture");
                            TxdReader textureLoader = new TxdReader(gameName, "export", offset, size, tex, getApplicationContext(), true);
                            Logger.logMessage("Saving bitmap");
                            Bitmap image = textureLoader.getBitmap();
                            String type = preferences.getString("format", "PNG");
                            Logger.logMessage("Exporting image to storage");
                            // Only successful saves are counted, so the snackbar can report fewer
                            // than were selected.
                            boolean success = saveBitmap(image, texturename, type);
                            Logger.logMessage("Export finished");
                            if (success) {
                                ++exported;
                            }
                            image.recycle();
                            ++currenti;
                            publishProgress(currenti);
                            // The notification progress is set from the running index, for example
                            // 3 of 10.
                            builder.setProgress(total, currenti, false);
                            notificationManager.notify(notificationId, builder.build());
                        } catch (Exception ex) {
                            Logger.logException(ex);
                        }
                    }
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }
            return null;
        }

        /**
         * Selection ends and the dialog closes before the snackbar shows the count.
         */
        private void finishExport() {
            clearSelection();
            progressDialog.dismiss();
            showSnackbar(getString(R.string.exported) + " " + exported);
        }

        @Override
        protected void onPostExecute(Void result) {
            Intent notificationIntent = new Intent(MainContentActivity.this, MainContentActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent intent = PendingIntent.getActivity(MainContentActivity.this, 0, notificationIntent, PendingIntentFlags.getPendingFlags());
            builder.setContentText(getString(R.string.notifexportcomplete));
            builder.setProgress(0, 0, false);
            builder.setContentIntent(intent);
            builder.setAutoCancel(true);
            notificationManager.notify(notificationId, builder.build());
            runOnUiThread(() -> finishExport());
        }
    }

    /**
     * Adds an alias at the end of both lists, pointing at the entry at index.
     */
    @SuppressLint("StaticFieldLeak")
    class CreateAliasTask extends AsyncTask<Void, Void, Void> {
        private int index;
        private String aliasName;

        CreateAliasTask(int index, String aliasName) {
            this.index = index;
            this.aliasName = aliasName;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Each present toc gets a terminator and is saved, keeping its entry count equal to
            // the number of text lines that the load check expects.
            if (hasDxt) {
                dxtTable.addTerminator();
                dxtTable.save();
            }
            if (hasEtc) {
                etcTable.addTerminator();
                etcTable.save();
            }
            if (hasPvr) {
                pvrTable.addTerminator();
                pvrTable.save();
            }
            // The alias takes the target's current name; its line is built before it is added.
            TextureDefinition aliasInfo = new TextureDefinition(aliasName, textures.get(index).getName());
            aliasInfo.buildLine();
            // Appended to both lists, then the whole text file is rewritten.
            textures.add(aliasInfo);
            textureList.add(aliasInfo);
            IntentUris.writeTxtFile(textUri, categories, textureList);
            return null;
        }

        /**
         * The list is redrawn to show the new alias, and the snackbar names it.
         */
        private void finishCreate() {
            textureAdapter.refresh();
            progressDialog.dismiss();
            showSnackbar(getString(R.string.alias) + " " + this.aliasName + " " + getString(R.string.created));
        }

        @Override
        protected void onPostExecute(Void result) {
            runOnUiThread(() -> finishCreate());
        }
    }

    /**
     * Type 1 renames an entry and rewrites its name hash in every present data file and tmb. Other
     * types change only the text. In both cases the text file is then rewritten.
     */
    @SuppressLint("StaticFieldLeak")
    class RenameTextureTask extends AsyncTask<Void, Void, Void> {
        private int index;
        private String newName;
        private String oldName;
        private int type;

        RenameTextureTask(int type, int index, String newName, String oldName) {
            this.index = index;
            this.newName = newName;
            this.type = type;
            this.oldName = oldName;
        }

        @SuppressLint("PackageManagerGetSignatures")
        @Override
        protected Void doInBackground(Void... params) {
            // Same signing-certificate hash as the import paths, passed to hashName along with the
            // new name.
            String hashText = "dxt";
            try {
                PackageInfo info = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES);
                for (android.content.pm.Signature signature : info.signatures) {
                    MessageDigest md;
                    md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    hashText = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                }
                MessageDigest md;
                md = MessageDigest.getInstance("SHA");
                md.update(info.signatures[0].toByteArray());
                hashText = Base64.encodeToString(md.digest(), Base64.DEFAULT);
            } catch (Exception ex) {
                Logger.logMessage("exception in tex info");
            }
            // Types other than 1 take the default branch, which renames in the text only.
            switch (type) {
                case 1:
                    // The new name's bytes are hashed as given, with no lowercasing here.
                    byte[] lowerCase = newName.getBytes();
                    byte[] base = TextureDecoder.hashName(lowerCase, hashText, getApplicationContext());
                    // The first two bytes of the hash are stored in reverse order: byte 1, then
                    // byte 0.
                    byte[] tmp = {base[1], base[0]};
                    if (hasDxt) {
                        FileIo.writeBytesAt(textures.get(index).getDxtOffset(), tmp, dxtDataUri, getApplicationContext());
                        // Each tmb entry is addressed by the running index stored as mip count,
                        // and each data file at the entry's offset. Every writer syncs right after
                        // its change.
                        dxtWriter.replaceEntry(textures.get(index).getMipCount(), tmp);
                        dxtWriter.sync();
                    }
                    if (hasEtc) {
                        FileIo.writeBytesAt(textures.get(index).getEtcOffset(), tmp, etcDataUri, getApplicationContext());
                        etcWriter.replaceEntry(textures.get(index).getMipCount(), tmp);
                        etcWriter.sync();
                    }
                    if (hasPvr) {
                        FileIo.writeBytesAt(textures.get(index).getPvrOffset(), tmp, pvrDataUri, getApplicationContext());
                        pvrWriter.replaceEntry(textures.get(index).getMipCount(), tmp);
                        pvrWriter.sync();
                    }
                    if (hasUnc) {
                        uncWriter.replaceEntry(textures.get(index).getMipCount(), tmp);
                        uncWriter.sync();
                    }
                    // The name changes in both lists, and the lines are rebuilt so the text file
                    // picks them up.
                    textures.get(index).setName(newName);
                    textures.get(index).buildLine();
                    textureList.get(index).setName(newName);
                    textureList.get(index).buildLine();

                    // Aliases that pointed at the old name are moved to the new one; both lists
                    // hold the same objects, so the second pass finds them already updated.
                    for (TextureDefinition txinfo : textures) {
                        if (txinfo.getType().equals("Alias")) {
                            if (txinfo.getAliasTarget().equals(oldName)) {
                                txinfo.setAliasTarget(newName);
                                txinfo.buildLine();
                            }
                        }
                    }
                    for (TextureDefinition txinfo : textureList) {
                        if (txinfo.getType().equals("Alias")) {
                            if (txinfo.getAliasTarget().equals(oldName)) {
                                txinfo.setAliasTarget(newName);
                                txinfo.buildLine();
                            }
                        }
                    }
                    IntentUris.writeTxtFile(textUri, categories, textureList);
                    break;
                // Text-only rename: the name changes in both lists, the line is rebuilt and the
                // file rewritten.
                default:
                    textures.get(index).setName(newName);
                    textures.get(index).buildLine();
                    textureList.get(index).setName(newName);
                    textureList.get(index).buildLine();
                    IntentUris.writeTxtFile(textUri, categories, textureList);
                    break;
            }
            return null;
        }

        private void finishRename() {
            textureAdapter.refresh();
            progressDialog.dismiss();
            showSnackbar(getString(R.string.succrenamed));
        }

        @Override
        protected void onPostExecute(Void result) {
            runOnUiThread(() -> finishRename());
        }
    }

    /**
     * Sets the adapter's category filter, with -1 for all, and then updates the list and filter
     * label on the UI thread.
     */
    @SuppressLint("StaticFieldLeak")
    class CategoryAssignTask extends AsyncTask<Void, Void, Void> {
        private int categoryId;

        CategoryAssignTask(int categoryId) {
            this.categoryId = categoryId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The filter is set from the background thread; the list redraws only in the finish
            // step.
            textureAdapter.setCategoryFilter(categoryId);
            return null;
        }

        /**
         * The list redraws before the filter label is updated and the spinner dismissed.
         */
        private void finishAssign() {
            textureAdapter.refresh();
            updateFilterLabel();
            progressDialog.dismiss();
        }

        @Override
        protected void onPostExecute(Void result) {
            runOnUiThread(() -> finishAssign());
        }
    }

    /**
     * Applies the ticked properties to every selected entry and saves the file once at the end.
     */
    @SuppressLint("StaticFieldLeak")
    class ApplyPropertiesTask extends AsyncTask<Void, Void, Void> {
        private RenderOptions settings;

        ApplyPropertiesTask(RenderOptions settings) {
            this.settings = settings;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // n follows the position in textures, so the same index is set in textureList.
            int n = 0;
            for (TextureDefinition txinfo : textures) {
                if (txinfo.isSelected()) {
                    if (txinfo.getType().equals("Texture")) {
                        // A property is changed only when its flag on the settings is set. The
                        // flags come from the checkbox passed next to each value in
                        // applyMultipleProperties.
                        if (this.settings.camNormSet) {
                            txinfo.setCameraNormal(this.settings.isCamNorm());
                        }
                        if (this.settings.decalZSet) {
                            txinfo.setDecal(this.settings.isDecalZ());
                        }
                        if (this.settings.forceZSet) {
                            txinfo.setForceZ(this.settings.isForceZ());
                        }
                        if (this.settings.hasSiblingSet) {
                            txinfo.setHasSibling(this.settings.hasSibling());
                        }
                        if (this.settings.mipModeSet) {
                            txinfo.setMipEnabled(this.settings.isMipMode());
                        }
                        if (this.settings.noAlphaTestSet) {
                            txinfo.setNoAlphaTest(this.settings.isNoAlphaTest());
                        }
                        if (this.settings.alphaModeSet) {
                            txinfo.setAlphaMode(this.settings.getAlphaMode());
                        }
                        if (this.settings.catSet) {
                            txinfo.setCategory(this.settings.getCat());
                        }
                        if (this.settings.detailTileSet) {
                            txinfo.setDetailTile(this.settings.getDetailTile());
                        }
                        if (this.settings.formatSet) {
                            txinfo.setFormat(this.settings.getFormat());
                        }
                        if (this.settings.hasBiasSet) {
                            txinfo.setBias(this.settings.getHasBias());
                        }
                        if (this.settings.hasDetailSet) {
                            txinfo.setDetailCount(this.settings.getHasDetail());
                        }
                        if (this.settings.isDetailSet) {
                            txinfo.setDetailLevel(this.settings.getIsDetail());
                        }
                        if (this.settings.streamModeSet) {
                            txinfo.setStreamMode(this.settings.getStreamMode());
                        }
                    } else {
                        if (this.settings.hasSiblingSet) {
                            txinfo.setHasSibling(this.settings.hasSibling());
                        }
                    }
                    // Every selected entry has its line rebuilt, even if no flag changed anything.
                    txinfo.buildLine();
                    textures.set(n, txinfo);
                    textureList.set(n, txinfo);
                }
                ++n;
            }
            // The text file is written once, after all entries are done.
            IntentUris.writeTxtFile(textUri, categories, textureList);
            return null;
        }

        /**
         * Selection ends first, then the list redraws and the spinner closes.
         */
        private void finishApply() {
            clearSelection();
            textureAdapter.refresh();
            progressDialog.dismiss();
        }

        @Override
        protected void onPostExecute(Void result) {
            runOnUiThread(() -> finishApply());
        }
    }
}
