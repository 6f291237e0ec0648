/*
 * Starts chooser and info-style screens directly with their extras and checks what each shows or
 * returns. Test files are created under the shadow external storage. row waits until a
 * RecyclerView lists a given name, and clicking rows walks a chooser into a folder and picks a
 * file. The result intents and shared preferences read at the end show each screen's outcome.
 */
package com.ixrorix.txdw.activities;

import static com.ixrorix.txdw.activities.OperationsHistoryActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.ixrorix.txdw.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** The screens nothing starts yet, each started directly with its extras. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Files created under this directory are the ones the chooser screens list.
     */
    private final File root = Environment.getExternalStorageDirectory();

    public ScreensTest() {
        // Set in the constructor, so the state holds before each test builds its screen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static File touch(File dir, String name) throws Exception {
        // The results of mkdirs and createNewFile are ignored; an existing folder or file is kept
        // as it is.
        dir.mkdirs();
        File file = new File(dir, name);
        file.createNewFile();
        return file;
    }

    private static View row(Activity activity, int listId, String label) throws Exception {
        RecyclerView list = activity.findViewById(listId);
        View[] found = new View[1];
        // Rows bind asynchronously, so the search repeats through waitFor until a row's itemName
        // text equals the label; a missing label fails in waitFor after the timeout.
        waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (((TextView) list.getChildAt(i).findViewById(R.id.itemName)).getText().toString().equals(label)) {
                    // The array carries the match out of the lambda.
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    @Test
    public void chooseFileReturnsTheCacheSetOfTheChosenTxt() throws Exception {
        File folder = new File(root, "texdb");
        // A txt next to its etc.dat, etc.tmb and etc.toc; the returned extras point into this set.
        for (String suffix : new String[]{"txt", "etc.dat", "etc.tmb", "etc.toc"}) {
            touch(folder, "gta3." + suffix);
        }
        ChooseFileActivity activity = Robolectric.buildActivity(ChooseFileActivity.class).setup().get();
        // The first click opens the texdb folder, the second picks the txt.
        row(activity, R.id.file_list, "texdb").performClick();
        row(activity, R.id.file_list, "gta3.txt").performClick();
        Intent result = shadowOf(activity).getResultIntent();
        // The tmb file comes back as a file URI string, not a plain path.
        assertEquals(Uri.fromFile(new File(folder, "gta3.etc.tmb")).toString(), result.getStringExtra("etctmb"));
        assertEquals("gta3.txt", result.getStringExtra("txtname"));
        assertEquals("SA", result.getStringExtra("game"));
    }

    @Test
    public void chooseArchiveReturnsTheChosenTxdsPath() throws Exception {
        File txd = touch(new File(root, "models"), "cars.txd");
        // FILE_KEY names the extension the chooser lists.
        Intent start = new Intent().putExtra("FILE_KEY", "txd");
        ChooseArchiveActivity activity = Robolectric.buildActivity(ChooseArchiveActivity.class, start).setup().get();
        row(activity, R.id.archive_list, "models").performClick();
        row(activity, R.id.archive_list, "cars.txd").performClick();
        // The chosen archive comes back as an absolute path under WORKING_PATH.
        assertEquals(txd.getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra("WORKING_PATH"));
    }

    /** Extras without FILE_KEY keep the default extension "txd". */
    @Test
    public void choosersStartedWithoutFileKeyListTxds() throws Exception {
        touch(new File(root, "plain"), "cars.txd");
        // Only an unrelated extra, so both choosers fall back to their default extension.
        Intent start = new Intent().putExtra("reload", true);
        ChooseArchiveActivity archive = Robolectric.buildActivity(ChooseArchiveActivity.class, start).setup().get();
        row(archive, R.id.archive_list, "plain").performClick();
        assertNotNull(row(archive, R.id.archive_list, "cars.txd"));
        ChooseMultipleFilesActivity files = Robolectric.buildActivity(ChooseMultipleFilesActivity.class, start).setup().get();
        // The same start intent serves both choosers; each must list the txd inside the folder.
        row(files, R.id.fileList, "plain").performClick();
        assertNotNull(row(files, R.id.fileList, "cars.txd"));
    }

    /** Folders open and Done returns the checked files (the kind is read from the right field). */
    @Test
    public void chooseMultipleFilesOpensAFolderAndReturnsTwoFiles() throws Exception {
        File folder = new File(root, "txds");
        File a = touch(folder, "a.txd");
        File b = touch(folder, "b.txd");
        // A third file that stays unchecked and must not be returned.
        touch(folder, "c.txd");
        Intent start = new Intent().putExtra("FILE_KEY", "txd");
        ChooseMultipleFilesActivity activity = Robolectric.buildActivity(ChooseMultipleFilesActivity.class, start).setup().get();
        row(activity, R.id.fileList, "txds").performClick();
        // Only the checkbox is clicked, so the row is selected without being opened.
        row(activity, R.id.fileList, "a.txd").findViewById(R.id.itemCheckBox).performClick();
        row(activity, R.id.fileList, "b.txd").findViewById(R.id.itemCheckBox).performClick();
        shadowOf(activity).clickMenuItem(R.id.done);
        Intent result = shadowOf(activity).getResultIntent();
        // Checked files come back as extras txd0 and txd1, numbered from 0; there is no txd2
        // because c.txd was never checked.
        assertEquals(a.getAbsolutePath(), result.getStringExtra("txd0"));
        assertEquals(b.getAbsolutePath(), result.getStringExtra("txd1"));
        assertTrue(!result.hasExtra("txd2"));
    }

    @Test
    public void infoShowsTheCodeItWasGiven() {
        Intent start = new Intent().putExtra("infoCode", 4107);
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class, start).setup().get();
        // The code is shown after a "Code: " prefix.
        assertEquals("Code: 4107", ((TextView) activity.findViewById(R.id.info_code_text)).getText().toString());
    }

    @Test
    public void eventClosesAndIsRememberedAsSeen() {
        ActivityController<EventActivity> event = Robolectric.buildActivity(EventActivity.class).setup();
        event.get().findViewById(R.id.closeButton).performClick();
        assertTrue(event.get().isFinishing());
        // The seen flag is checked after destroy, so it may be written at any point up to
        // destruction.
        event.destroy();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(event.get()).getBoolean("update2", false));
    }

    @Test
    public void guidePagesThroughSixPagesAndIsNotShownAgain() throws Exception {
        OpenCacheGuideActivity activity = Robolectric.buildActivity(OpenCacheGuideActivity.class).setup().get();
        ViewPager2 pager = activity.findViewById(R.id.guide_pager);
        // Six pages, indexes 0 to 5.
        assertEquals(6, pager.getAdapter().getItemCount());
        for (int page = 0; page < 5; page++) {
            // Five clicks move from page 0 to the last page, 5.
            activity.findViewById(R.id.guide_next).performClick();
        }
        assertEquals(5, pager.getCurrentItem());
        // ViewPager2 binds the page view later, so the test waits for the last page's text instead
        // of reading it at once.
        waitFor(() -> activity.findViewById(R.id.guide_text) != null
                && ((TextView) activity.findViewById(R.id.guide_text)).getText().toString().equals(activity.getString(R.string.open_cache_guide_6)));
        assertNotNull(((ImageView) activity.findViewById(R.id.guide_image)).getDrawable());
        // On the last page, next finishes the guide and records it as shown.
        activity.findViewById(R.id.guide_next).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("OpenCacheGuideShowed", false));
        // With the flag recorded, a second launch starts nothing.
        OpenCacheGuideActivity.Companion.launchIfNotShown(activity);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
