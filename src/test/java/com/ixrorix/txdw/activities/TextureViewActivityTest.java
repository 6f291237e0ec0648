/*
 * Runs TextureViewActivity under Robolectric with the extras that point at each format's .dat
 * record of a cache written by fixtures.Cache. The tests then read the pager's pages, spinners and
 * image views to check decoding, the background menu, saving and a record that fails to decode.
 * start builds the activity and keeps its controller in the static screen field, which the first
 * test later uses for a configuration change and teardown, so start must come before any use of
 * screen. Decoding finishes on background work, so page and the image checks go through waitFor.
 * waitFor drives the main looper and gives up after about a second, returning whatever the
 * supplier then yields, which may be null.
 */
package com.ixrorix.txdw.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ixrorix.txdw.R;
import fixtures.Cache;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The texture screen as MainContentActivity starts it for a tapped texture of a cache fixtures.Cache writes. */
@RunWith(RobolectricTestRunner.class)
public class TextureViewActivityTest {
    /**
     * Every texture is one flat colour, so the centre pixel of any decoded level can be checked
     * against this single value.
     */
    private static final int RED = 0xFFD03020;
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    /**
     * Static so the static helpers can set it; each start replaces it, so it always holds the most
     * recently started screen.
     */
    private static ActivityController<TextureViewActivity> screen;

    @Test
    public void showsEachVariantWithItsLevelsOnTheChosenBackground() throws Exception {
        // SA with run-length encoding (sides over 32) and a mip chain down to 1x1.
        ViewPager pager = start(new Cache(dir.getRoot(), "SA").size(64).mips().rle().texture("red", RED).write());
        TabLayout tabs = ((Activity) pager.getContext()).findViewById(R.id.tabs);
        String[] formats = {"DXT1", "ETC1", "PVRTC4"};
        // Tab i, the ith formats entry and page i go together: 0 is DXT, 1 ETC, 2 PVR.
        for (int i = 0; i < 3; i++) {
            assertEquals(new String[]{"DXT", "ETC", "PVR"}[i], tabs.getTabAt(i).getText().toString());
            View page = page(pager, i);
            Cache.assertColour(formats[i], RED, centre(bitmap(page.findViewById(R.id.textureviewimage))));
            // The four fields are joined with single spaces, so an empty RLE or mipmaps field
            // would show up as a double space and fail the match.
            assertEquals("64x64 " + formats[i] + " RLE Mipmaps", text(page, R.id.textureviewsize) + " " + text(page, R.id.textureviewtype)
                    + " " + text(page, R.id.textureviewrle) + " " + text(page, R.id.textureviewmipmaps));
            Spinner levels = page.findViewById(R.id.miplevels);
            // A side of 64 halves to 32, 16, 8, 4, 2 and 1, so there are seven levels numbered 0
            // to 6, and entry 6 is 1x1.
            assertEquals(7, levels.getCount());
            assertEquals("Mipmap #6 1x1", levels.getItemAtPosition(6));
        }
        View dxt = page(pager, 0);
        ((Spinner) dxt.findViewById(R.id.miplevels)).setSelection(2);
        ImageView image = dxt.findViewById(R.id.textureviewimage);
        // Picking level 2 starts a new decode; level 2 of 64 is 64/4 = 16 wide, so the poll waits
        // until the image holds the 16-pixel bitmap rather than the first one.
        Bitmap level = waitFor(() -> bitmap(image).getWidth() == 16 ? bitmap(image) : null);
        Cache.assertColour("level 2", RED, centre(level));

        shadowOf((Activity) pager.getContext()).clickMenuItem(R.id.menu_settings_background_color);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        assertEquals(pager.getResources().getColor(R.color.background_red), ((ColorDrawable) image.getBackground()).getColor());
        assertEquals("Red", PreferenceManager.getDefaultSharedPreferences(pager.getContext()).getString("color", null));

        // Turning the device keeps the screen and its pages.
        Configuration turned = new Configuration(pager.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // After the change the pager must still give a page 0 with its size field filled.
        screen.configurationChange(turned);
        assertEquals("64x64", text(page(pager, 0), R.id.textureviewsize));

        // A level still decoding when the system closes the screen comes back to no screen.
        List<Runnable> decodes = new ArrayList<>();
        // Queues AsyncTask work instead of running it, so the level 3 decode is held back until
        // the screen has been destroyed.
        ShadowPausedAsyncTask.overrideExecutor(decodes::add);
        ((Spinner) dxt.findViewById(R.id.miplevels)).setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one queued task shows that the selection started a single background decode.
        assertEquals(1, decodes.size());
        screen.pause().stop().destroy();
        // The held decode now finishes after destroy; the test passes only if this run and the
        // following looper idle throw nothing.
        decodes.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void saveAsWritesPngOrJpegByTheFormatPreference() throws Exception {
        Cache cache = new Cache(dir.getRoot(), "VC").size(16).texture("red", RED).write();
        File out = dir.newFolder("out");
        // Row 1 of the save dialog with no format preference set gives a PNG named after the
        // texture; (8, 8) is the centre of the 16x16 image.
        save(start(cache), 1, out);
        Cache.assertColour("png", RED, ImageIO.read(new File(out, "red.png")).getRGB(8, 8));

        // commit writes synchronously, so the next started screen already reads JPEG.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("format", "JPEG").commit();
        // A fresh screen with row 2 must now write red.jpg.
        save(start(cache), 2, out);
        Cache.assertColour("jpeg", RED, ImageIO.read(new File(out, "red.jpg")).getRGB(8, 8));
    }

    @Test
    public void aRecordThatFailsToDecodeShowsTheErrorPicture() throws Exception {
        Cache cache = new Cache(dir.getRoot(), "VC").size(16).texture("red", RED).write();
        try (RandomAccessFile pvr = new RandomAccessFile(cache.file("pvr.dat"), "rw")) {
            // Bytes 2 and 3 of the record are overwritten; writeShort is big-endian, but for zero
            // both bytes are zero, so byte order does not matter.
            pvr.seek(2);
            pvr.writeShort(0); // no pixel format
        }
        ViewPager pager = start(cache);
        ImageView error = page(pager, 2).findViewById(R.id.textureviewimage);
        // Page 2 is the PVR variant; its image must come from the error drawable resource and not
        // from a decoded bitmap.
        assertEquals(R.drawable.ic_image_error, shadowOf(error.getDrawable()).getCreatedFromResId());
        // The broken PVR record does not stop the DXT page on the same screen from decoding.
        Cache.assertColour("DXT beside it", RED, centre(bitmap(page(pager, 0).findViewById(R.id.textureviewimage))));
    }

    /** Starts the screen with the extras MainContentActivity puts for the cache's only texture; waits for the tabs. */
    private static ViewPager start(Cache cache) throws InterruptedException {
        Intent intent = new Intent().putExtra("texturename", "red").putExtra("game", cache.game).putExtra("xboxfilepath", "none");
        for (String f : Cache.FORMATS) {
            // Offset 0 and the whole file length, since each .dat written by the fixture holds
            // just this one texture's record.
            intent.putExtra(f + "filepath", cache.uri(f + ".dat")).putExtra(f + "offset", 0)
                    .putExtra(f + "size", (int) cache.file(f + ".dat").length());
        }
        // setup takes the activity through create, start, resume and visible.
        screen = Robolectric.buildActivity(TextureViewActivity.class, intent).setup();
        Activity activity = screen.get();
        ViewPager pager = activity.findViewById(R.id.viewpager_texture);
        // The adapter is set only after background loading, so the caller gets a pager that
        // already has pages.
        waitFor(() -> pager.getAdapter());
        return pager;
    }

    /** Save as: the variant's row, then the system's folder picker answered with out, as the start command does. */
    private static void save(ViewPager pager, int row, File out) throws InterruptedException {
        Activity activity = (Activity) pager.getContext();
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, row, row);
        // Choosing a row must launch the folder picker for a result; its intent is reused below to
        // deliver the answer.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // A file URI for out stands in for the picked tree, and RESULT_OK lets the save go ahead.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        // A supplier that is always null makes waitFor run all fifty rounds, about a second, so
        // the background write can finish.
        waitFor(() -> null);
    }

    static View page(ViewPager pager, int i) throws InterruptedException {
        // getView stays null until the fragment has been created and laid out, so the lookup is
        // polled.
        return waitFor(() -> ((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView());
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    static Bitmap bitmap(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    static int centre(Bitmap bitmap) {
        // For a 16x16 bitmap this reads pixel (8, 8); for a 1x1 level it reads (0, 0).
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** Runs the main looper while background work finishes, until the value is there (null: a fixed while). */
    static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        // Each round moves the main looper 20 ms of fake time and sleeps 20 ms of real time, so
        // background threads can post results; fifty rounds cap the wait at about one second.
        for (int i = 0; i < 50 && value.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        return value.get();
    }
}
