/*
 * Robolectric tests of the DFF screen. It lists the texture names in a .dff built by fixtures.Dff
 * and renames one in place within the rules its dialog enforces. A failed write shows no snackbar,
 * a second file that fails the check leaves the shown file in place, and the screen finishes when
 * the first file is no dff. Helpers lay out the list before rows are read, and press the dialog's
 * positive button for each name tried.
 */
package com.ixrorix.txdw.activities;

import static com.ixrorix.txdw.activities.TXDViewActivityTest.answer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.ixrorix.txdw.R;
import fixtures.Dff;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DFFViewActivityTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Before
    public void runTasksInline() {
        // Background work runs on the calling thread, so file reads and writes have finished by
        // the time a test idles the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static View row(RecyclerView list, int i) {
        // A fixed 1000x3000 pass binds the rows. It is repeated on every call so that rows changed
        // since the last layout are rebound.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
    }

    private static CharSequence tryName(Dialog dialog, String name) {
        ((TextView) dialog.findViewById(R.id.editname)).setText(name);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The returned text is the error shown under the name field after the press.
        return ((TextInputLayout) dialog.findViewById(R.id.layouteditname)).getError();
    }

    @Test
    public void listsAndRenamesTextureNames() throws Exception {
        File dff = dir.newFile("model.dff");
        byte[] original = Dff.bytes("wood_a", "Stone", "grass");
        Files.write(dff.toPath(), original);
        // "Open with" hands the file to this screen through the main screen.
        DFFViewActivity activity = Robolectric.buildActivity(DFFViewActivity.class, TXDViewActivityTest.openWith(dff)).setup().get();
        RecyclerView list = activity.findViewById(R.id.entryList);
        assertEquals(3, list.getAdapter().getItemCount());
        // The names are sorted without regard to case: grass, Stone, wood_a. A case-sensitive sort
        // would put Stone first.
        assertEquals("grass", text(row(list, 0)));
        assertEquals("Stone", text(row(list, 1)));
        assertEquals("wood_a", text(row(list, 2)));

        row(list, 1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Stone has 5 bytes and a new name must match that length, so the 6-byte "stones" is
        // refused. Empty and duplicate names are refused too, and none of these attempts touches
        // the file.
        assertEquals("The name must be 5 bytes long", tryName(dialog, "stones").toString());
        assertEquals("The name is empty", tryName(dialog, "").toString());
        assertEquals("This name already exists", tryName(dialog, "grass").toString());
        assertArrayEquals(original, Files.readAllBytes(dff.toPath()));

        tryName(dialog, "slate");
        shadowOf(Looper.getMainLooper()).idle();
        // ISO-8859-1 maps each byte to one char and back, so replacing Stone\0 with slate\0 in the
        // string gives the expected bytes: same length, same position, terminator kept.
        String expected = new String(original, StandardCharsets.ISO_8859_1).replace("Stone\0", "slate\0");
        assertArrayEquals(expected.getBytes(StandardCharsets.ISO_8859_1), Files.readAllBytes(dff.toPath()));
        assertEquals("slate", text(row(activity.findViewById(R.id.entryList), 1)));
        assertEquals(activity.getString(R.string.renamedMessage), snackbar(activity));

        // A rename that can't be written (the file became a folder) is not reported as done.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Replacing the file with a folder makes the next write fail. Row 0 is grass, and earth
        // also has 5 bytes, so only the write can fail.
        assertTrue(dff.delete() && dff.mkdir());
        row(activity.findViewById(R.id.entryList), 0).performClick();
        tryName(ShadowDialog.getLatestDialog(), "earth");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(snackbar(activity));
    }

    /** A second file that fails the check leaves the shown file in place: a rename then rereads the shown file. */
    @Test
    public void renameAfterARefusedSecondFileKeepsTheShownFile() throws Exception {
        File dff = dir.newFile("model.dff");
        Files.write(dff.toPath(), Dff.bytes("wood_a", "Stone", "grass"));
        DFFViewActivity activity = Robolectric.buildActivity(DFFViewActivity.class, TXDViewActivityTest.openWith(dff)).setup().get();
        shadowOf(activity).clickMenuItem(R.id.openFile);
        // model.txt is a new empty file, so it fails the dff check and the invalid-file dialog
        // opens.
        answer(activity, Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(dir.newFile("model.txt")));
        TXDViewActivityTest.press(AlertDialog.BUTTON_NEGATIVE);
        row(activity.findViewById(R.id.entryList), 1).performClick();
        tryName(ShadowDialog.getLatestDialog(), "slate");
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.entryList);
        // There are still three names and the rename is applied, so the rename read and wrote
        // model.dff, not model.txt.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("slate", text(row(list, 1)));
    }

    /** A snackbar another test left open first slides out, so time passes before the new one is read. */
    private static String snackbar(DFFViewActivity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void fileThatIsNoDffShowsInvalidFileDialog() throws Exception {
        // Built with no intent, so no file is shown yet.
        DFFViewActivity activity = Robolectric.buildActivity(DFFViewActivity.class).setup().get();
        answer(activity, Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(dir.newFile("model.txt")));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("The file is not a valid dff file.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        TXDViewActivityTest.press(AlertDialog.BUTTON_NEGATIVE);
        // With no file shown, the dialog's negative button ends the screen.
        assertTrue(activity.isFinishing());
    }
}
