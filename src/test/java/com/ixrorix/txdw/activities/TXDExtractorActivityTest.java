/*
 * Drives the single-TXD extractor. openTxd asks for the file picker, the test returns a TXD
 * through the file0 and name0 extras, and the screen lists its textures in a spinner. Exporting
 * one texture or all of them writes PNGs into the folder stored under savefolder. Each export is
 * confirmed through its dialog's positive button. AsyncTasks run inline, so each click finishes
 * before the next assertion.
 */
package com.ixrorix.txdw.activities;

import static com.ixrorix.txdw.activities.TXDViewActivityTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.ixrorix.txdw.R;
import fixtures.Txd;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class TXDExtractorActivityTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Before
    public void runTasksInline() {
        // Background tasks run on the calling thread, so loading and exporting complete within the
        // click.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static byte[] bgra(int r, int g, int b) {
        byte[] out = new byte[16];
        // Each 4-byte group is blue, green, red, alpha; bgra(0, 255, 0) gives 0, 255, 0, 255 four
        // times, an opaque green 2x2 texture.
        for (int i = 0; i < 16; i += 4) { out[i] = (byte) b; out[i + 1] = (byte) g; out[i + 2] = (byte) r; out[i + 3] = (byte) 255; }
        return out;
    }

    private static ShadowActivity.IntentForResult openTxd(TXDExtractorActivity activity) {
        activity.findViewById(R.id.opentxd).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The open button must launch FilePickerActivity for a result.
        assertEquals(FilePickerActivity.class.getName(), request.intent.getComponent().getClassName());
        return request;
    }

    @Test
    public void opensTxdAndExportsOneAndAll() throws Exception {
        File out = dir.newFolder("out");
        // commit writes synchronously, so the screen built next already sees the save folder.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("savefolder", out.getPath()).commit();
        File txd = new Txd().pc("red", 0x8500, 0, 2, 2, 32, bgra(255, 0, 0)).pc("green", 0x8500, 0, 2, 2, 32, bgra(0, 255, 0))
                .pc("blue", 0x8500, 0, 2, 2, 32, bgra(0, 0, 255)).write(dir.newFile("three.txd"));
        TXDExtractorActivity activity = Robolectric.buildActivity(TXDExtractorActivity.class).setup().get();
        // The picker's answer carries a file URI string under file0 and the display name under
        // name0.
        shadowOf(activity).receiveResult(openTxd(activity).intent, Activity.RESULT_OK,
                new Intent().putExtra("file0", Uri.fromFile(txd).toString()).putExtra("name0", "three.txd"));

        assertEquals("three.txd", ((TextView) activity.findViewById(R.id.txdname)).getText().toString());
        assertEquals("textures 3", ((TextView) activity.findViewById(R.id.txdtexcount)).getText().toString());
        Spinner spinner = activity.findViewById(R.id.txdspinner);
        assertEquals(3, spinner.getCount());
        assertEquals("green", spinner.getItemAtPosition(1));

        // Index 1 is the green texture, as the spinner assertion above confirms.
        spinner.setSelection(1);
        // Idling delivers the spinner's selection callback before export is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.exporttexture).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Texture saved (green)", ((TextView) activity.findViewById(R.id.txdstatus)).getText().toString());
        // A single export writes straight into the save folder, with no alpha subfolder.
        assertEquals(Color.GREEN, BitmapFactory.decodeFile(new File(out, "green.png").getPath()).getPixel(1, 1));

        activity.findViewById(R.id.exportall).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Exported: 3", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // All three opaque 32-bit textures land in "With alpha".
        assertEquals(3, new File(out, "With alpha").list().length);
    }

    @Test
    public void cancelledPickerClosesScreen() {
        TXDExtractorActivity activity = Robolectric.buildActivity(TXDExtractorActivity.class).setup().get();
        // A cancelled picker with no data closes the extractor.
        shadowOf(activity).receiveResult(openTxd(activity).intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }
}
