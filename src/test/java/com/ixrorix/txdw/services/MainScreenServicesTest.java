/*
 * Drives the main screen the way a user does, through its floating buttons, row popup, selection
 * menu and drawer, and checks the whole path from dialog to service to the refreshed list. Every
 * test opens a cache built in a temporary folder and answers the picker the screen starts with
 * files made there. It then hands the confirming click to run, which binds the service, delivers
 * its start intent and lets its queued work finish. AsyncTasks never run on their own: setUp parks
 * them in queued and settle runs them, so each test decides when background work happens. Results
 * are read back as row names, thumbnail colours, history entries and dialogs.
 */
package com.ixrorix.txdw.services;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.ixrorix.txdw.R;
import com.ixrorix.txdw.activities.ChooseImageActivity;
import com.ixrorix.txdw.activities.FilePickerActivity;
import com.ixrorix.txdw.activities.MainContentActivity;
import com.ixrorix.txdw.activities.MainContentActivityTest;
import com.ixrorix.txdw.data.HistoryItem;

import fixtures.Cache;
import fixtures.Txd;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Import, delete and rebuild as the main screen starts them: its dialogs, the service it starts and binds, its broadcast back. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenServicesTest {
    /**
     * Opaque ARGB colours far enough apart that a thumbnail's centre pixel shows which source a
     * texture came from.
     */
    private static final int RED = 0xFFCC3300, GREEN = 0xFF33CC66, BLUE = 0xFF3366CC;
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    /**
     * Filled by the AsyncTask executor that setUp installs and drained only by settle, in order.
     */
    private final List<Runnable> queued = new ArrayList<>();

    @Before
    public void setUp() {
        // From here on every AsyncTask the app executes is appended to queued instead of running.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        // Flags the activity reads are set before any test builds it; commit, unlike apply, has
        // them written before it returns.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("license", true).putBoolean(MainContentActivityTest.changesKey(), true).putBoolean("tip1", true).putBoolean("texturesPreview", true).commit();
    }

    @Test
    public void importsImagesFromTheFabWithOverwriteAndShowsTheResult() throws Exception {
        Cache c = new Cache(dir.newFolder(), "SA").size(16).texture("wall", RED).texture("roof", GREEN).write();
        MainContentActivity a = open(c);
        a.findViewById(R.id.fab).performClick();
        a.findViewById(R.id.fab1).performClick();
        // The latest dialog is the import type chooser; its 6 rows are counted and the first one,
        // which starts ChooseImageActivity, is picked.
        ListView types = dialog().getListView();
        assertEquals(6, types.getAdapter().getCount());
        types.performItemClick(types.getAdapter().getView(0, null, types), 0, 0);
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(ChooseImageActivity.class.getName(), pick.getComponent().getClassName());
        // The chooser answers with two PNGs: the file names give the texture names, so wall.png
        // replaces the existing wall and grass.png adds a new texture.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("image0", Run.png(new File(dir.newFolder(), "wall.png"), BLUE))
                .putExtra("image1", Run.png(dir.newFile("grass.png"), GREEN)));
        // idle lets the result reach the screen and show the import options dialog, whose
        // overwrite choice is set before confirming.
        idle();
        ((RadioButton) dialog().findViewById(R.id.iw_overwrite)).setChecked(true);
        run(a, ImportService.class, "importimages", () -> dialog().getButton(BUTTON_POSITIVE).performClick());

        // After the import wall follows roof and grass is appended; row 1 is wall, so its
        // thumbnail must now be the imported blue instead of the original red.
        assertEquals("roof wall grass", names(a));
        Cache.assertColour("wall", BLUE, thumbnail(a, 1));
        HistoryItem last = Run.lastHistory();
        // The details dialog's title is the path of the newest history entry, and its row 1
        // reports grass as done.
        AlertDialog result = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("details")).getDialog();
        assertEquals(last.getPath(), ((TextView) result.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("grass: Done", result.getListView().getAdapter().getItem(1));
    }

    @Test
    public void importsATxdFromTheFabWithItsNameAsSibling() throws Exception {
        Cache c = new Cache(dir.newFolder(), "SA").size(16).texture("grass", RED).write();
        // The .txd holds one 16 x 16 DXT1 texture named grass, the same name as the cache's red
        // one, so the sibling option has a clash to resolve.
        File txd = new Txd().mobile("grass", Txd.GL_DXT1, 16, 16, dxt1(GREEN))
                .write(dir.newFile("trees.txd"));
        MainContentActivity a = open(c);
        a.findViewById(R.id.fab).performClick();
        a.findViewById(R.id.fab2).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(FilePickerActivity.class.getName(), pick.getComponent().getClassName());
        // The second FAB button opens the app's own file picker in file mode; its result names the
        // chosen file through file0 and name0.
        assertEquals("FILE", pick.getStringExtra("ACCESSTYPE_KEY"));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("file0", Uri.fromFile(txd).toString()).putExtra("name0", "trees.txd"));
        idle();
        // The sibling name field starts as the picked file's name without .txd: trees from
        // trees.txd.
        assertEquals("trees", ((EditText) dialog().findViewById(R.id.iw_editsibname)).getText().toString());
        ((RadioButton) dialog().findViewById(R.id.iw_createsibling)).setChecked(true);
        run(a, ImportService.class, "importimages", () -> dialog().getButton(BUTTON_POSITIVE).performClick());

        // With create sibling, the incoming grass gets the sibling name as a suffix, grass_trees,
        // and the red grass stays; row 1 is the new one, hence green.
        assertEquals("grass grass_trees", names(a));
        Cache.assertColour("grass_trees", GREEN, thumbnail(a, 1));
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("details"));
    }

    @Test
    public void deletesFromThePopupAndTheSelectionWithRebuildButNeverAll() throws Exception {
        // The cache lists red, green, the alias red2 of red, and blue, as rows 0 to 3.
        Cache c = new Cache(dir.newFolder(), "SA").texture("red", RED).texture("green", GREEN).alias("red2", "red").texture("blue", BLUE).write();
        MainContentActivity a = open(c);
        // Removing row 1 through its popup confirms in a dialog; green goes, the rest keep their
        // order, and the newest history entry lists green first.
        a.onRemove(1);
        run(a, DeleteService.class, "deletetextures", () -> dialog().getButton(BUTTON_POSITIVE).performClick());
        assertEquals("red red2 blue", names(a));
        Cache.assertColour("blue", BLUE, thumbnail(a, 2));
        assertEquals("green", Run.lastHistory().getTextureList().get(0).getName());
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("details"));

        // A long click starts selection mode; deleting with every row selected is refused with a
        // toast.
        a.onItemLongClick(0);
        shadowOf(a).clickMenuItem(R.id.actionmenu_selectall);
        shadowOf(a).clickMenuItem(R.id.actionmenu_delete);
        assertEquals(a.getString(R.string.cannotdeleteall), ShadowToast.getTextOfLatestToast());
        // After select all, tapping row 2 (blue) takes it out of the selection, so red and its
        // alias red2 are deleted with rebuild on and only blue stays.
        a.onItemClick(2);
        shadowOf(a).clickMenuItem(R.id.actionmenu_delete);
        ((CheckBox) dialog().findViewById(R.id.rebuildbox)).setChecked(true);
        run(a, DeleteService.class, "deletetextures", () -> dialog().getButton(BUTTON_POSITIVE).performClick());
        assertEquals("blue", names(a));
        Cache.assertColour("blue", BLUE, thumbnail(a, 0));
        // The rebuild leaves no .temp file behind in the cache folder.
        assertEquals(0, c.dir.listFiles((d, name) -> name.endsWith(".temp")).length);
    }

    @Test
    public void rebuildsTheOpenCacheFromTheCorruptDialogThenReportsAMissingDat() throws Exception {
        Cache before = new Cache(dir.newFolder(), "SA").texture("old", RED).write();
        // The first cache's unc.tmb bytes are kept to compare with after the second cache is
        // rebuilt.
        byte[] beforeUnc = Files.readAllBytes(before.file("unc.tmb").toPath());
        MainContentActivity a = open(before);
        // The cache opened next from the drawer has no unc.tmb: the first one's stays as it is.
        Cache c = new Cache(dir.newFolder(), "SA").noUnc().texture("wall", RED).texture("dead", GREEN).texture("sky", BLUE).write();
        List<String> lines = c.lines();
        Files.write(c.file("txt").toPath(), List.of(lines.get(0), lines.get(2)));
        // The drawer's open item shows a dialog first; its positive button starts the picker,
        // which is answered with the second cache's extras.
        a.onNavigationItemSelected(((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_open));
        dialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, c.extras(new Intent()));
        // settle runs the load of the new cache, which ends in the corrupt dialog whose positive
        // button starts the rebuild.
        settle();
        assertEquals(a.getString(R.string.errorcorrupt), message(dialog()));
        run(a, RebuildService.class, "rebuildcache", () -> dialog().getButton(BUTTON_POSITIVE).performClick());
        assertEquals("wall sky", names(a));
        Cache.assertColour("sky", BLUE, thumbnail(a, 1));
        // Exactly one corrupt message among all dialogs shown: the rebuilt cache, reopened, loads
        // without reporting it again.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> message(d).equals(a.getString(R.string.errorcorrupt))).count());
        assertArrayEquals(beforeUnc, Files.readAllBytes(before.file("unc.tmb").toPath()));

        // A folder named etc.dat makes that file impossible to open, so the rebuild started from
        // the menu fails and shows its error dialog.
        c.file("etc.dat").delete();
        c.file("etc.dat").mkdir();
        shadowOf(a).clickMenuItem(R.id.actionmenu_rebuild);
        run(a, RebuildService.class, "rebuildcache", () -> dialog().getButton(BUTTON_POSITIVE).performClick());
        assertEquals(a.getString(R.string.errorrebuild), message(dialog()));
    }

    /** The user's action starts the service and binds to it; it runs as the system would, and its broadcasts reach the screen. */
    private <S extends Service> void run(MainContentActivity a, Class<S> type, String progressTag, Runnable action) throws Exception {
        // The instance is created first so that the binder handed to the activity's bindService
        // and the instance that runs the start intent are the same.
        ServiceController<S> service = Robolectric.buildService(type).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), type), service.get().onBind(null));
        action.run();
        idle();
        // The progress dialog fragment lives in the platform fragment manager, not the support
        // one, under the tag the caller passes.
        assertNotNull(a.getFragmentManager().findFragmentByTag(progressTag));
        // Robolectric records startService without running it, so the recorded intent is delivered
        // to the created service as its first start, startId 1.
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 1);
        // Cleared so that a later run in the same test does not deliver this intent again.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // settle runs the service's task; its broadcast ends the progress dialog and the service
        // stops itself.
        settle();
        assertNull(a.getFragmentManager().findFragmentByTag(progressTag));
        assertTrue(Run.stopped(service.get()));
    }

    private MainContentActivity open(Cache c) throws Exception {
        // The OPEN action, the txt data Uri and the extension extra an opening app would send,
        // plus the cache's own extras.
        Intent intent = c.extras(new Intent("com.ixrorix.txdw.action.OPEN", Uri.parse(c.uri("txt"))))
                .putExtra("com.ixrorix.txdw.extra.EXTENSION", "txt");
        // setup takes the activity through create, start, resume and visible; settle then runs the
        // loading tasks it queued.
        MainContentActivity a = Robolectric.buildActivity(MainContentActivity.class, intent).setup().get();
        settle();
        return a;
    }

    /** Runs the AsyncTasks queued so far on a worker thread, as the system does, and the main looper, until none is left. */
    private void settle() throws Exception {
        idle();
        while (!queued.isEmpty()) {
            // Each task runs on a fresh worker thread and get waits for it, rethrowing its
            // failure; the idle that follows delivers its end and may queue more tasks, which the
            // loop also runs.
            Executors.newSingleThreadExecutor().submit(queued.remove(0)).get();
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(android.app.Dialog d) {
        TextView m = d.findViewById(android.R.id.message);
        // Dialogs without a message view give an empty string, so a filter over all shown dialogs
        // can compare every one.
        return m == null ? "" : m.getText().toString();
    }

    private static String names(MainContentActivity a) {
        RecyclerView list = a.findViewById(R.id.textureslist);
        StringBuilder out = new StringBuilder();
        // Joins the bound row names with single spaces, e.g. "red red2 blue" for three rows.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) out.append(i == 0 ? "" : " ").append(holder(list, i).itemView.<TextView>findViewById(R.id.item_name).getText());
        return out.toString();
    }

    private static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        // A fresh holder of view type 0 is bound for the position, independent of which rows the
        // list has laid out.
        RecyclerView.ViewHolder h = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(h, position);
        return h;
    }

    /** The centre pixel of a row's thumbnail, once the image loader has decoded it from the reopened cache. */
    private static int thumbnail(MainContentActivity a, int position) throws InterruptedException {
        ImageView view = holder(a.findViewById(R.id.textureslist), position).itemView.findViewById(R.id.item_thumbnail);
        // The loader decodes off the main thread: the looper is idled and the thread sleeps 20 ms,
        // up to 100 times or about 2 s; a drawable still missing then fails the test with an
        // exception.
        for (int i = 0; i < 100 && !(view.getDrawable() instanceof BitmapDrawable); i++) {
            idle();
            Thread.sleep(20);
        }
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The centre is width/2, height/2, e.g. (8, 8) for a 16 x 16 bitmap.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static byte[] dxt1(int argb) {
        ByteBuffer rgba = ByteBuffer.allocate(16 * 16 * 4);
        while (rgba.hasRemaining()) rgba.putInt(argb << 8 | argb >>> 24);
        // copyOf keeps 128 bytes, the size of 16 x 16 pixels in DXT1 at 8 bytes per 4 x 4 block,
        // and would pad with zeros if the output were shorter.
        return Arrays.copyOf(codec.TextureDecoder.compressDxt(rgba.array(), 16, 16, 9, "dxt", 192, null), 128);
    }
}
