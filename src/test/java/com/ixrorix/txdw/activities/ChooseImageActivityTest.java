/*
 * Builds a folder holding a subfolder, three PNGs, a text file and a link to a missing file. It
 * points the image chooser at that folder through the "chooseimage" preference, then checks the
 * list shown and the Uris returned. Background tasks run inline, so the listing is ready once the
 * main looper is idle.
 */
package com.ixrorix.txdw.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrorix.txdw.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ChooseImageActivityTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    /** Folders first, then images by name (a link to no file is none); tapping two images and Done returns them as image0, image1. */
    @Test
    public void picksTappedImages() throws Exception {
        File folder = dir.newFolder("pics");
        new File(folder, "sub").mkdir();
        for (String name : new String[]{"b.png", "a.PNG", "c.png"}) {
            try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
                // Real 4x4 PNGs, so each file is a decodable image.
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        new File(folder, "notes.txt").createNewFile();
        // gone.png links to a file that is never created.
        Files.createSymbolicLink(new File(folder, "gone.png").toPath(), new File(folder, "deleted.png").toPath());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("chooseimage", folder.getPath()).commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask work runs on the calling thread, so the folder is listed before idleMainLooper
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<ChooseImageActivity> controller = Robolectric.buildActivity(ChooseImageActivity.class).setup();
        ShadowLooper.idleMainLooper();
        ChooseImageActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.image_list);
        // Measuring and laying out the RecyclerView creates its view holders; without this,
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // Four rows: sub, a.PNG, b.png and c.png. notes.txt and gone.png are left out.
        assertEquals(4, list.getAdapter().getItemCount());
        // Position 1 is a.PNG and position 3 is c.png, so they come back as image0 and image1 in
        // that order.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.done));
        Intent result = org.robolectric.Shadows.shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(activity).getResultCode());
        assertEquals(Uri.fromFile(new File(folder, "a.PNG")).toString(), result.getStringExtra("image0"));
        assertEquals(Uri.fromFile(new File(folder, "c.png")).toString(), result.getStringExtra("image1"));
        assertNull(result.getStringExtra("image2"));
    }
}
