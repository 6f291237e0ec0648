/*
 * Drives MainContentActivity end to end under Robolectric. Each test writes a cache set with the
 * fixtures.Cache builder and opens it, either through the picker's result or through an OPEN
 * intent. It then acts on rows through the activity's public callbacks, menu items and dialogs,
 * and checks the rewritten files, exported images, dialogs and toolbar. AsyncTask work runs on the
 * calling thread and the main looper is idled after each action, so loading, dialogs and snackbars
 * have settled before any assert. The dialog helpers always act on the latest shown dialog, so a
 * test must answer or dismiss one before it reads the next.
 */
package com.ixrorix.txdw.activities;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.ixrorix.txdw.activities.TextureViewActivityTest.bitmap;
import static com.ixrorix.txdw.activities.TextureViewActivityTest.centre;
import static com.ixrorix.txdw.activities.TextureViewActivityTest.page;
import static com.ixrorix.txdw.activities.TextureViewActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.Menu;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.ixrorix.txdw.R;

import fixtures.Cache;
import fixtures.Dff;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;

/** The main screen through the launcher: start, open a cache, export, edit. */
@RunWith(RobolectricTestRunner.class)
public class MainContentActivityTest {
    /**
     * Opaque ARGB colours for the three fixture textures; their pixels are checked again in
     * thumbnails, in the pane and in exports.
     */
    private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF;
    /**
     * Each test gets fresh folders for its cache and its export output, and they are deleted after
     * the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Runs AsyncTask bodies inline on the caller, so cache loading, export and checks finish
        // inside the call that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit() writes synchronously, so the next activity built already reads both flags and
        // skips the agreement and changes dialogs.
        prefs.edit().putBoolean("license", true).putBoolean(changesKey(), true).commit();
    }

    /**
     * Builds the preference key from "changes" and the installed versionCode, so the changes flag
     * belongs to one version; the second test relies on it to show the changes text exactly once.
     */
    public static String changesKey() {
        try {
            Application app = RuntimeEnvironment.getApplication();
            return "changes" + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            // A failed package lookup fails the test at once, instead of returning a key that
            // would never match.
            throw new AssertionError(e);
        }
    }

    /**
     * With preferences cleared, the agreement shows over an empty main screen, two dialogs are
     * shown in all, and pressing the negative button kills the process.
     */
    @Test
    public void firstStartShowsTheAgreementAndDecliningEnds() {
        prefs.edit().clear().commit();
        MainContentActivity a = Robolectric.buildActivity(MainContentActivity.class).setup().get();
        assertEquals(a.getString(R.string.app_name), ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.imageempty).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.fab).getVisibility());
        assertTrue(((TextView) dialog().findViewById(R.id.licensetext)).getText().toString().startsWith("License agreement"));
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        press(BUTTON_NEGATIVE);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /**
     * Accepting stores license=true. The second start then shows the changes text; once that is
     * confirmed, the third start shows the licence refusal. The drawer items are then matched to
     * the screens they start, and exit finishes the activity.
     */
    @Test
    public void agreementIsRememberedThenTheChangesShowOnceLicenceRefusesAndTheDrawerStartsScreens() {
        prefs.edit().clear().commit();
        Robolectric.buildActivity(MainContentActivity.class).setup();
        press(BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("license", false));
        // Resetting the shadow dialogs makes dialog() see only the dialogs of the next start.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainContentActivity.class).setup();
        assertEquals("List of changes (placeholder text).", ((TextView) dialog().findViewById(R.id.licensetext)).getText().toString().trim());
        press(BUTTON_POSITIVE);
        ShadowDialog.reset();
        MainContentActivity a = Robolectric.buildActivity(MainContentActivity.class).setup().get();
        assertEquals(a.getString(R.string.licensefail), message(dialog()));
        Menu nav = ((NavigationView) a.findViewById(R.id.nav_view)).getMenu();
        int[] items = {R.id.nav_open, R.id.nav_opentxd, R.id.nav_extracttxd, R.id.nav_multexporttxd, R.id.nav_opendff,
                R.id.nav_settings, R.id.nav_feedback, R.id.nav_about, R.id.nav_operationshistory};
        Class<?>[] screens = {FilePickerActivity.class, TXDViewActivity.class, TXDExtractorActivity.class, MultipleTXDExport.class,
                DFFViewActivity.class, Settings.class, FeedbackActivity.class, AboutActivity.class, OperationsHistoryActivity.class};
        // items and screens are parallel arrays: each selection must start exactly the screen at
        // the same index, read off the queue of started activities.
        for (int i = 0; i < items.length; i++) {
            a.onNavigationItemSelected(nav.findItem(items[i]));
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        a.onNavigationItemSelected(nav.findItem(R.id.nav_exit));
        assertTrue(a.isFinishing());
    }

    /**
     * A cache comes back as the picker's result and lists four rows that survive a landscape
     * change; the negative button of the refusal dialog then closes it.
     */
    @Test
    public void picksACacheListsItsEntriesKeepsThemOnRotationAndConfirmingTheRefusalClosesIt() throws Exception {
        // cache() writes red, green and blue textures and then red2 as an alias of red, so there
        // are four rows in that order.
        Cache c = cache("SA").write();
        prefs.edit().putBoolean("texturesPreview", true).commit();
        ActivityController<MainContentActivity> screen = Robolectric.buildActivity(MainContentActivity.class).setup();
        MainContentActivity a = screen.get();
        a.findViewById(R.id.fab).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(FilePickerActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals("txt", pick.getStringExtra("EXTENSION_KEY"));
        // Delivers the picker's result directly, with the set's extras written by c.extras.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, c.extras(new Intent()));
        idle();
        RecyclerView list = a.findViewById(R.id.textureslist);
        assertEquals(4, list.getAdapter().getItemCount());
        // row() reads name and size side by side: a texture shows its size 8x8, while an alias
        // shows Alias.
        assertEquals("green 8x8", row(list, 1, R.id.item_name, R.id.item_size));
        assertEquals("red2 Alias", row(list, 3, R.id.item_name, R.id.item_size));
        // A holder is created and bound by hand so its thumbnail can be read without laying out
        // the list; waitFor polls until a bitmap is set.
        RecyclerView.ViewHolder green = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(green, 1);
        Cache.assertColour("thumbnail", GREEN, centre(waitFor(() -> bitmap(green.itemView.findViewById(R.id.item_thumbnail)))));
        Configuration landscape = new Configuration(a.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange may recreate the activity, so the rows are read from screen.get()
        // rather than from the old instance.
        screen.configurationChange(landscape);
        assertEquals(4, rows(screen.get()));
        assertEquals("cache.txt", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(View.GONE, a.findViewById(R.id.imageempty).getVisibility());
        // The first dialog shown is the licence refusal; its negative button closes the cache, and
        // the empty image comes back.
        Dialog refusal = ShadowDialog.getShownDialogs().get(0);
        assertEquals(a.getString(R.string.licensefail), message(refusal));
        ((AlertDialog) refusal).getButton(BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.imageempty).getVisibility());
    }

    /**
     * A VC set opens through the OPEN intent with the same four rows. An SA set whose dxt.toc has
     * lost its last four bytes shows the corrupt error instead.
     */
    @Test
    public void opensAViceCitySetThroughTheOpenIntentAndFlagsACorruptSet() throws IOException {
        assertEquals(4, rows(open(cache("VC").write())));
        Cache c = cache("SA").write();
        byte[] toc = Files.readAllBytes(c.file("dxt.toc").toPath());
        // Only dxt.toc is shortened, and the txt and the other files stay intact, so the error
        // comes from the toc alone.
        Files.write(c.file("dxt.toc").toPath(), Arrays.copyOf(toc, toc.length - 4));
        MainContentActivity a = open(c);
        assertEquals(a.getString(R.string.errorcorrupt), message(dialog()));
    }

    /**
     * With a cache open, Open and Close each ask for confirmation first. The dynamic shortcut
     * open_cache, launched on its own, goes straight to the picker.
     */
    @Test
    public void openAndCloseAskFirstAndTheShortcutPicksACache() throws IOException {
        MainContentActivity a = open(cache("SA").write());
        a.onNavigationItemSelected(((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_open));
        assertEquals(a.getString(R.string.cache_change_message), message(dialog()));
        // Nothing is started before confirmation, because the picker waits for it.
        assertNull(shadowOf(a).getNextStartedActivity());
        press(BUTTON_POSITIVE);
        // Confirming starts the picker in CACHE mode and clears the current cache, so the empty
        // image shows again.
        assertEquals("CACHE", shadowOf(a).getNextStartedActivity().getStringExtra("ACCESSTYPE_KEY"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.imageempty).getVisibility());
        MainContentActivity b = open(cache("VC").write());
        shadowOf(b).clickMenuItem(R.id.actionmenu_close);
        assertEquals(b.getString(R.string.cache_close_message), message(dialog()));
        press(BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, b.findViewById(R.id.imageempty).getVisibility());
        assertEquals(b.getString(R.string.app_name), ((Toolbar) b.findViewById(R.id.toolbar)).getTitle().toString());
        ShortcutInfo shortcut = b.getSystemService(ShortcutManager.class).getDynamicShortcuts().stream()
                .filter(s -> s.getId().equals("open_cache")).findFirst().get();
        // The shortcut's own intent is used, so this checks what the published shortcut actually
        // does.
        MainContentActivity c = Robolectric.buildActivity(MainContentActivity.class, shortcut.getIntent()).setup().get();
        assertEquals(FilePickerActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Tapping a row starts TextureViewActivity for it; with preview turned on, a tap shows the
     * texture in the main screen's pane instead.
     */
    @Test
    public void aTapShowsTheTextureInItsOwnScreenOrWithPreviewInThePane() throws Exception {
        MainContentActivity a = open(cache("SA").write());
        // Position 2 is blue, and page 1 of the pager is expected to show it as the ETC tab.
        a.onItemClick(2);
        // The intent the main screen recorded is replayed into a TextureViewActivity built here,
        // because Robolectric only records started activities.
        Activity texture = Robolectric.buildActivity(TextureViewActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        ViewPager pager = texture.findViewById(R.id.viewpager_texture);
        waitFor(pager::getAdapter);
        ImageView etc = page(pager, 1).findViewById(R.id.textureviewimage);
        Cache.assertColour("ETC tab", BLUE, centre(waitFor(() -> bitmap(etc))));
        // Turning preview on changes what a tap does: it fills texturepviewimage instead of
        // starting a screen.
        shadowOf(a).clickMenuItem(R.id.actionmenu_preview);
        idle();
        a.onItemClick(1);
        Cache.assertColour("pane", GREEN, centre(waitFor(() -> bitmap(a.findViewById(R.id.texturepviewimage)))));
    }

    /**
     * Exports green as a PNG to the savefolder preference and checks its pixel, the snackbar and
     * the finished notification; it then shows that an alias whose target does not exist writes
     * nothing.
     */
    @Test
    public void exportsOneTextureAsPngWithItsPixelsButNoOrphanAlias() throws IOException {
        // ghost points at nothing; it is the fifth row, position 4, and has no texture behind it.
        Cache c = cache("SA").alias("ghost", "nothing").write();
        File out = tmp.newFolder("out");
        prefs.edit().putString("savefolder", out.getPath()).commit();
        MainContentActivity a = open(c);
        a.onExport(1);
        // The first entry of the list dialog that onExport shows leads on to the folder dialog
        // tagged dlg1.
        choose(0);
        pickFolder(a, "dlg1");
        // The expected colour is decoded by the fixture from green's dxt record, so the PNG must
        // keep the pixel at (4,4) exactly as the cache stores it.
        assertEquals(c.colour(c.record("dxt", 1)), ImageIO.read(new File(out, "green.png")).getRGB(4, 4));
        assertEquals(a.getString(R.string.texturesaved), snackbar(a));
        Notification done = shadowOf(a.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertNotNull(a.getSystemService(NotificationManager.class).getNotificationChannel(done.getChannelId()));
        // The notification's tap intent must be an immutable PendingIntent.
        assertTrue(shadowOf(done.contentIntent).isImmutable());
        a.onExport(4);
        choose(0);
        pickFolder(a, "dlg1");
        assertFalse(new File(out, "ghost.png").exists());
    }

    /**
     * With format JPEG, a three-row selection that includes an alias exports three .jpg files, the
     * alias with its target's pixels, and the snackbar counts them.
     */
    @Test
    public void exportsASelectionWithAnAliasAsJpegAndCountsThem() throws IOException {
        Cache c = cache("SA").write();
        File out = tmp.newFolder("out");
        prefs.edit().putString("savefolder", out.getPath()).putString("format", "JPEG").commit();
        MainContentActivity a = open(c);
        // The long click starts selection with green; the taps that follow add blue and red2
        // instead of opening them.
        a.onItemLongClick(1);
        a.onItemClick(2);
        a.onItemClick(3);
        shadowOf(a).clickMenuItem(R.id.actionmenu_export);
        // For a selection, the second list entry leads on to the folder dialog tagged dlg2.
        choose(1);
        pickFolder(a, "dlg2");
        assertEquals(Arrays.asList("blue.jpg", "green.jpg", "red2.jpg"), sorted(out.list()));
        BufferedImage alias = ImageIO.read(new File(out, "red2.jpg"));
        int rgb = alias.getRGB(4, 4);
        // JPEG is lossy, so the alias is only checked as strongly red: red above 200, green and
        // blue below 60.
        assertTrue((rgb >> 16 & 0xFF) > 200 && (rgb >> 8 & 0xFF) < 60 && (rgb & 0xFF) < 60);
        assertEquals(a.getString(R.string.exported) + " 3", snackbar(a));
    }

    /**
     * Edits the first row's flags and rejects a taken name and an empty one. It then makes a copy,
     * renames a texture and renames an alias, checking the txt, the toc and the record keys after
     * each step. Finally it reopens the set cleanly with the edits kept.
     */
    @Test
    public void propertiesAndRenamesRewriteTheCacheAndReopenClean() throws IOException {
        Cache c = cache("SA").write();
        MainContentActivity a = open(c);
        // onReplace(0) opens the flag dialog for red; after confirming, red's txt line ends with
        // decalz=1 and alphamode=3, with mipmode=0 written between them.
        a.onReplace(0);
        ((Switch) dialog().findViewById(R.id.switchdecalz)).setChecked(true);
        ((EditText) dialog().findViewById(R.id.editTextalphamode)).setText("3");
        press(BUTTON_POSITIVE);
        assertTrue(c.lines().get(0).endsWith(" decalz=1 mipmode=0 alphamode=3"));
        // blue is already taken, so the dialog stays open with nameinuse, and the same dialog is
        // reused for the empty name.
        rename(a, 1, 1, "blue");
        assertEquals(a.getString(R.string.nameinuse), ((TextInputLayout) dialog().findViewById(R.id.layouteditname)).getError());
        ((EditText) dialog().findViewById(R.id.editname)).setText("");
        press(BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.emptystring), ((TextInputLayout) dialog().findViewById(R.id.layouteditname)).getError());
        dialog().dismiss();
        // Mode 0 appends redcopy as an alias of red, and pvr.toc grows to 4 + 5 * 4 = 24 bytes,
        // matching the five rows found on reopening.
        rename(a, 0, 0, "redcopy");
        assertEquals("\"redcopy\" \"affiliate=red\"", c.lines().get(4));
        assertEquals(4 + 5 * 4, c.file("pvr.toc").length());
        // Mode 1 renames green in place to lime; the first two bytes of its etc record and of its
        // unc.tmb thumbnail must then equal the key computed below.
        rename(a, 1, 1, "lime");
        // h becomes h * 33 + byte over the name, then the key is the low 16 bits of h + (h >> 5),
        // low byte first. For lime, h runs 108, 3669, 121186, 3999239; h >> 5 is 124976; the sum
        // 4124215 gives the bytes 55 and 238, which is -18 as a signed byte.
        int h = 0;
        for (byte b : "lime".getBytes()) h = h * 33 + b;
        byte[] key = {(byte) (h + (h >> 5)), (byte) ((h + (h >> 5)) >> 8)};
        assertTrue(Arrays.equals(key, Arrays.copyOf(c.record("etc", 1), 2)));
        assertTrue(Arrays.equals(key, Arrays.copyOf(c.thumbnail("unc.tmb", 1), 2)));
        // Mode 2 on row 3 renames the alias red2 to red3 and keeps its target, while green's line
        // still reads lime.
        rename(a, 3, 2, "red3");
        assertEquals("\"red3\" \"affiliate=red\"", c.lines().get(3));
        assertTrue(c.lines().get(1).startsWith("\"lime\" "));
        // Reopening must list five rows and raise no corrupt dialog, so every file rewritten above
        // still agrees with the others.
        MainContentActivity again = open(c);
        assertEquals(5, rows(again));
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> message(d).equals(a.getString(R.string.errorcorrupt))));
        // The decalz switch comes back checked, which means it was read from the rewritten txt.
        again.onReplace(0);
        assertTrue(((Switch) dialog().findViewById(R.id.switchdecalz)).isChecked());
    }

    /**
     * Adds red_1 as a fifth row, then edits properties across a selection of a texture and an
     * alias, clears the alias's sibling flag, and checks the list dialogs, the jump snackbar, the
     * selection subtitle and the info dialog.
     */
    @Test
    public void selectionPropertiesAliasSiblingJumpsAndInfo() throws IOException {
        // The rows are red, green, blue, red2 and red_1, in that order.
        Cache c = cache("SA").texture("red_1", RED).write();
        MainContentActivity a = open(c);
        // The selection is red and red2; green, row 1, stays out, and its line must stay free of
        // hassibling.
        a.onItemLongClick(0);
        a.onItemClick(3);
        shadowOf(a).clickMenuItem(R.id.actionmenu_ppt);
        // Each of these four toggles is turned on, and streammode is set to 2 below.
        for (int id : new int[]{R.id.switchhassiblingcheck, R.id.switchhassibling, R.id.textstreammodecheck, R.id.switchforcez}) {
            ((CompoundButton) dialog().findViewById(id)).setChecked(true);
        }
        ((EditText) dialog().findViewById(R.id.editTextstreammode)).setText("2");
        press(BUTTON_POSITIVE);
        // Red's line gains camnorm, hassibling and streammode next to mipmode=0, while the alias
        // line gains only hassibling=1.
        assertTrue(c.lines().get(0).endsWith(" camnorm=1 hassibling=1 mipmode=0 streammode=2"));
        assertFalse(c.lines().get(1).contains("hassibling"));
        assertEquals("\"red2\" \"affiliate=red\" hassibling=1", c.lines().get(3));
        // onProperties on the alias opens its own dialog, where switchalissib clears hassibling
        // again.
        a.onProperties(3);
        ((Switch) dialog().findViewById(R.id.switchalissib)).setChecked(false);
        press(BUTTON_POSITIVE);
        assertEquals("\"red2\" \"affiliate=red\"", c.lines().get(3));
        // The list dialog from onRename on red starts with red_1, and the one from onCopy starts
        // with the alias red2.
        a.onRename(0);
        assertEquals("red_1", dialog().getListView().getAdapter().getItem(0));
        a.onCopy(0);
        assertEquals("red2", dialog().getListView().getAdapter().getItem(0));
        // onMove on the alias jumps to its target and announces it as original red.
        a.onMove(3);
        idle();
        assertEquals(a.getString(R.string.original) + " red", snackbar(a));
        a.onItemLongClick(1);
        shadowOf(a).clickMenuItem(R.id.actionmenu_selectall);
        // During selection the subtitle is the selected count; after cancel it goes back to the
        // game and the texture count.
        assertEquals("5", ((Toolbar) a.findViewById(R.id.toolbar)).getSubtitle().toString());
        shadowOf(a).clickMenuItem(R.id.actionmenu_cancel);
        assertEquals("SA , " + a.getString(R.string.textures) + " 5", ((Toolbar) a.findViewById(R.id.toolbar)).getSubtitle().toString());
        shadowOf(a).clickMenuItem(R.id.actionmenu_info);
        // info and expected are parallel arrays: game SA, five entries, four originals and one
        // alias.
        int[] info = {R.id.infogame, R.id.infotextures, R.id.infoorinal, R.id.infoaliases};
        String[] expected = {"SA", "5", "4", "1"};
        for (int i = 0; i < info.length; i++) {
            assertEquals(expected[i], ((TextView) dialog().findViewById(info[i])).getText().toString());
        }
    }

    /**
     * Search narrows the rows, and a found row's menu acts on the right entry; the category
     * filter, adding a category and the DFF check follow.
     */
    @Test
    public void searchNarrowsCategoriesFilterByIdAndTheDffCheckMarksNames() throws IOException {
        // Two categories with ids 3 and 7 are added to the txt, and green's line is then tagged
        // cat=7 by hand.
        Cache c = cache("SA").line("cat \"Roads\" id=3").line("cat \"Trees\" id=7").write();
        List<String> lines = c.lines();
        lines.set(1, lines.get(1) + " cat=7");
        Files.write(c.file("txt").toPath(), lines);
        MainContentActivity a = open(c);
        a.searchView.setIconified(false);
        // "re" matches red, green and red2 but not blue.
        a.searchView.setQuery("re", false);
        assertEquals(3, rows(a));
        // A found row's menu acts on that row: red2 is the third found, the fourth entry.
        RecyclerView list = a.findViewById(R.id.textureslist);
        // Measuring and laying out the list attaches the holders, so
        // findViewHolderForAdapterPosition can find position 2.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.item_menu_button).performClick();
        // Item 4 of the row's popup menu asks to delete that entry, and the negative button keeps
        // it.
        TXDViewActivityTest.findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 4, 4);
        assertEquals(a.getString(R.string.delete) + " \"red2\"?", message(dialog()));
        press(BUTTON_NEGATIVE);
        a.searchView.setQuery("", false);
        assertEquals(4, rows(a));
        a.onBackPressed();
        shadowOf(a).clickMenuItem(R.id.actionmenu_filter);
        // Item 2 of the filter list selects Trees, which leaves only the one entry tagged cat=7.
        choose(2);
        assertEquals(1, rows(a));
        assertEquals(a.getString(R.string.category) + ": Trees", ((TextView) a.findViewById(R.id.texturesfilterlabel)).getText().toString());
        shadowOf(a).clickMenuItem(R.id.actionmenu_addcategory);
        ((EditText) dialog().findViewById(R.id.editname)).setText("Walls");
        press(BUTTON_POSITIVE);
        // The new category is written as id=2, which the existing ids 3 and 7 do not use.
        assertTrue(c.lines().contains("cat \"Walls\" id=2"));
        File model = tmp.newFile("car.dff");
        // Dff.bytes builds a model that names the textures green and wood.
        Files.write(model.toPath(), Dff.bytes("green", "wood"));
        shadowOf(a).clickMenuItem(R.id.actionmenu_dffcheck);
        // The check's picker result gives the model as file0 and name0; green is found in the
        // cache, and wood is reported as not found.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("file0", Uri.fromFile(model).toString()).putExtra("name0", "car.dff"));
        idle();
        RecyclerView results = dialog().findViewById(R.id.dffchecklist);
        assertEquals("green green", row(results, 0, R.id.dffcheckname, R.id.dffcheckresult));
        assertEquals("wood " + a.getString(R.string.notfound), row(results, 1, R.id.dffcheckname, R.id.dffcheckresult));
    }

    /**
     * Each call writes into a new temporary folder, so two sets in one test never share files.
     */
    private Cache cache(String game) throws IOException {
        return new Cache(tmp.newFolder(), game).texture("red", RED).texture("green", GREEN).texture("blue", BLUE).alias("red2", "red");
    }

    /**
     * Builds the OPEN intent the way FileOpenActivity hands a set on, with the txt uri as data
     * plus the set's extras, and idles until loading has finished.
     */
    private static MainContentActivity open(Cache c) {
        Intent intent = c.extras(new Intent("com.ixrorix.txdw.action.OPEN", Uri.parse(c.uri("txt"))))
                .putExtra("com.ixrorix.txdw.extra.EXTENSION", "txt");
        MainContentActivity a = Robolectric.buildActivity(MainContentActivity.class, intent).setup().get();
        idle();
        return a;
    }

    /**
     * onSetState picks the position and the mode, then the name dialog is filled in and confirmed;
     * a rejected name leaves the dialog open for the caller.
     */
    private static void rename(MainContentActivity a, int position, int mode, String name) {
        a.onSetState(position, mode);
        ((EditText) dialog().findViewById(R.id.editname)).setText(name);
        press(BUTTON_POSITIVE);
    }

    /**
     * Idles first so the folder dialog fragment is committed before it is looked up by its tag,
     * and idles again so the export runs.
     */
    private static void pickFolder(MainContentActivity a, String tag) {
        idle();
        DialogFragment picker = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) picker.getDialog()).getButton(BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Runs everything posted to the main looper, including dialog clicks and delivered results.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns only the most recently shown dialog, so an older one still open is out of reach.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Idles after the click so the button's posted work is done before the caller checks anything.
     */
    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /**
     * The adapter makes the item view that is passed in, so the click works without the list being
     * laid out.
     */
    private static void choose(int item) {
        ListView list = dialog().getListView();
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        idle();
    }

    /**
     * Returns an empty string for a dialog without the standard message view, so the stream checks
     * never meet null.
     */
    private static String message(Dialog d) {
        TextView m = d.findViewById(android.R.id.message);
        return m == null ? "" : m.getText().toString();
    }

    /**
     * Counts the adapter's items, which follow search and filter, rather than the attached views.
     */
    private static int rows(MainContentActivity a) {
        return ((RecyclerView) a.findViewById(R.id.textureslist)).getAdapter().getItemCount();
    }

    /**
     * Binds a fresh holder at position and joins its two text views with a space.
     */
    private static String row(RecyclerView list, int position, int first, int second) {
        RecyclerView.ViewHolder h = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(h, position);
        return ((TextView) h.itemView.findViewById(first)).getText() + " " + ((TextView) h.itemView.findViewById(second)).getText();
    }

    /** A snackbar another test left open first slides out, so time passes before the new one is read. */
    private static String snackbar(MainContentActivity a) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return ((TextView) a.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    /**
     * Sorts in place, because File.list gives no fixed order.
     */
    private static List<String> sorted(String[] names) {
        Arrays.sort(names);
        return Arrays.asList(names);
    }
}
