/*
 * Drives FilePickerActivity through its RecyclerView as a user would: it starts the picker with
 * extension, access type and selection flags in the intent, waits for the listing, taps into
 * texdb, ticks rows, presses the select button and reads the result intent. In CACHE mode the
 * result carries one extra per found cache file, plus the txt, its name, the game and the folder;
 * in TXT multi-select mode it carries numbered name extras. A .txt whose set cannot be resolved
 * leaves the picker open behind an error dialog. For menu.txt the picker asks which game before it
 * returns.
 */
package com.ixrorix.txdw.activities;

import static com.ixrorix.txdw.activities.OperationsHistoryActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrorix.txdw.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FilePickerActivityTest {
    /**
     * Every test builds its files under this folder, and its name is the row that open() taps to
     * enter it.
     */
    private final File folder = new File(Environment.getExternalStorageDirectory(), "texdb");

    /**
     * Creates the parent folders first, so nested names such as sub/a.txt work; an existing file
     * is left unchanged, because createNewFile then just returns false.
     */
    private static File touch(File dir, String name) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    /**
     * With SELECTION_KEY false and CACHE access, the picker selects a single .txt. The listing
     * fills in asynchronously, so each tap waits until its row is bound; the second wait is why
     * every caller must create gta3.txt.
     */
    private FilePickerActivity open() throws Exception {
        Intent start = new Intent().putExtra("EXTENSION_KEY", "txt").putExtra("ACCESSTYPE_KEY", "CACHE").putExtra("SELECTION_KEY", false);
        FilePickerActivity activity = Robolectric.buildActivity(FilePickerActivity.class, start).setup().get();
        RecyclerView list = activity.findViewById(R.id.file_list);
        waitFor(() -> row(list, "texdb") != null);
        row(list, "texdb").findViewById(R.id.itemRow).performClick();
        waitFor(() -> row(list, "gta3.txt") != null);
        return activity;
    }

    /**
     * Searches only the attached child views, so it returns null for a row that is not yet loaded
     * or not laid out, which is the condition the waits poll on. The cast assumes every row has an
     * itemName TextView.
     */
    private static android.view.View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.itemName)).getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** A cache .txt is chosen: the picker returns its set (complete formats only), game and folder. */
    @Test
    public void cacheModeReturnsTheSetsExtras() throws Exception {
        // dxt and etc get all three of dat, tmb and toc, pvr gets only dat and unc only tmb; the
        // asserts below expect pvr dropped and unc kept with its one file. menu.txt sits beside
        // them but is never ticked, so nothing of it may reach this result.
        for (String suffix : new String[]{"txt", "dxt.dat", "dxt.tmb", "dxt.toc", "etc.dat", "etc.tmb", "etc.toc", "pvr.dat", "unc.tmb"}) {
            touch(folder, "gta3." + suffix);
        }
        touch(folder, "menu.txt");
        FilePickerActivity activity = open();
        row(activity.findViewById(R.id.file_list), "gta3.txt").findViewById(R.id.itemCheckBox).performClick();
        activity.findViewById(R.id.picker_select_button).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Uri.fromFile(new File(folder, "gta3.dxt.dat")).toString(), result.getStringExtra("dxtdat"));
        assertEquals(Uri.fromFile(new File(folder, "gta3.etc.toc")).toString(), result.getStringExtra("etctoc"));
        assertFalse(result.hasExtra("pvrdat"));
        assertEquals(Uri.fromFile(new File(folder, "gta3.unc.tmb")).toString(), result.getStringExtra("unctmb"));
        assertEquals(Uri.fromFile(new File(folder, "gta3.txt")).toString(), result.getStringExtra("txt"));
        assertEquals("gta3.txt", result.getStringExtra("txtname"));
        assertEquals("SA", result.getStringExtra("game"));
        // Unlike the FileOpenActivity test, the folder extra is compared exactly here, with no
        // trailing slash allowed.
        assertEquals(Uri.fromFile(folder).toString(), result.getStringExtra("cacheFolder"));
    }

    /** Select-all in multi-select mode picks the files of the folder, not its subfolders. */
    @Test
    public void selectAllPicksOnlyFiles() throws Exception {
        touch(folder, "gta3.txt");
        // The folder sub shows up as a row of texdb, and select-all must skip it, which is why
        // name1 stays absent.
        touch(folder, "sub/a.txt");
        // TXT access with SELECTION_KEY true is multi-select, and the picker returns its files as
        // numbered name extras.
        Intent start = new Intent().putExtra("EXTENSION_KEY", "txt").putExtra("ACCESSTYPE_KEY", "TXT").putExtra("SELECTION_KEY", true);
        FilePickerActivity activity = Robolectric.buildActivity(FilePickerActivity.class, start).setup().get();
        RecyclerView list = activity.findViewById(R.id.file_list);
        waitFor(() -> row(list, "texdb") != null);
        row(list, "texdb").findViewById(R.id.itemRow).performClick();
        waitFor(() -> row(list, "gta3.txt") != null);
        shadowOf(activity).clickMenuItem(R.id.action_select_all);
        activity.findViewById(R.id.picker_select_button).performClick();

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("gta3.txt", result.getStringExtra("name0"));
        assertFalse(result.hasExtra("name1"));
    }

    /** menu.txt asks SA or VC; a .txt with no cache files beside it gives the picker's error. */
    @Test
    public void menuTxtAsksTheGameAndALoneTxtIsRefused() throws Exception {
        // menu.txt gets a full pvr set, while gta3.txt stands alone with no cache files beside it.
        touch(folder, "menu.txt");
        touch(folder, "menu.pvr.dat");
        touch(folder, "menu.pvr.tmb");
        touch(folder, "menu.pvr.toc");
        touch(folder, "gta3.txt");
        FilePickerActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.file_list);

        row(list, "gta3.txt").findViewById(R.id.itemCheckBox).performClick();
        activity.findViewById(R.id.picker_select_button).performClick();
        // Idling the main looper runs the posted work before the test checks that the picker
        // stayed open and set no result.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getResultIntent());
        // The error dialog is dismissed so that the next getLatestDialog returns the game question
        // instead of it.
        ShadowDialog.getLatestDialog().dismiss();

        row(list, "menu.txt").findViewById(R.id.itemCheckBox).performClick();
        activity.findViewById(R.id.picker_select_button).performClick();
        // The game question is a dialog with a choice per game; VC is picked before the positive
        // button confirms it.
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        question.findViewById(R.id.cache_type_vc).performClick();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals("VC", shadowOf(activity).getResultIntent().getStringExtra("game"));
        // A pvr toc is returned because pvr is the only format menu.txt has.
        assertEquals(Uri.fromFile(new File(folder, "menu.pvr.toc")).toString(), shadowOf(activity).getResultIntent().getStringExtra("pvrtoc"));
    }
}
