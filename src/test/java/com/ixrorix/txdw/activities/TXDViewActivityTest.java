/*
 * Opens TXD files in the viewer through the document picker and the "open with" route, and checks
 * each texture's row text. It exports single textures or the whole file through the tree picker
 * and compares the decoded PNG pixels. answer, press and dxt are shared with the other activity
 * tests. answer plays the system picker and press clicks a dialog button, and both idle the main
 * looper so the result is handled before the next step. Colours are compared with assertNear
 * because block-compressed formats lose precision.
 */
package com.ixrorix.txdw.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import codec.TextureDecoder;
import com.ixrorix.txdw.R;
import fixtures.Txd;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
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

@RunWith(RobolectricTestRunner.class)
public class TXDViewActivityTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Before
    public void runTasksInline() {
        // Inline tasks make loading and exporting finish within the click or result that started
        // them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** DXT1 blocks of one colour (RGB565), or DXT5 blocks with that colour and alpha a. */
    static byte[] dxt(int rgb565, int blocks, int alpha) {
        // A DXT1 block is 8 bytes and a DXT5 block 16, with 8 bytes of alpha before the colour
        // block; a negative alpha picks DXT1.
        byte[] out = new byte[blocks * (alpha < 0 ? 8 : 16)];
        for (int i = 0, p = 0; i < blocks; i++) {
            // Only the first reference alpha is set, and the 3-bit alpha indices stay 0, which
            // picks that alpha for every pixel.
            if (alpha >= 0) { out[p] = (byte) alpha; p += 8; }
            // The colour goes into the first endpoint, little-endian, with the second endpoint and
            // all 2-bit indices left 0, so every pixel takes it; dxt(0x001F, 1, -1) gives 1F 00
            // followed by six zero bytes.
            out[p] = (byte) rgb565; out[p + 1] = (byte) (rgb565 >> 8); p += 8;
        }
        return out;
    }

    static void answer(Activity activity, String action, Uri uri) {
        // Takes the request the previous click started; the check fails if the activity asked for
        // another action.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        // Returns the URI as the result's data, as the system pickers do.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // Idling lets the activity's handling of the result, and any work it posts, finish.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the given button on whichever AlertDialog is newest, then idles the main looper.
     */
    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String[] row(RecyclerView list, int i) {
        // The list is measured and laid out at a fixed 1000 by 5000 size so the row's view holder
        // exists and is bound before it is looked up.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        View v = list.findViewHolderForAdapterPosition(i).itemView;
        // The five text fields in display order: name, size, compression, format and alpha.
        int[] ids = {R.id.texture_name, R.id.texture_size, R.id.texture_compression, R.id.texture_format, R.id.texture_alpha};
        String[] out = new String[ids.length];
        for (int k = 0; k < ids.length; k++) out[k] = ((TextView) v.findViewById(ids[k])).getText().toString();
        return out;
    }

    private static int pixel(File png) {
        Bitmap bmp = BitmapFactory.decodeFile(png.getPath());
        // Pixel (1, 1) lies inside every fixture texture, the smallest being 2x2.
        return bmp.getPixel(1, 1);
    }

    private static void assertNear(int expected, int actual) {
        // Each of the four 8-bit channels, alpha included, may differ by up to 12; the failure
        // message shows the actual colour in hex.
        for (int shift = 0; shift < 32; shift += 8)
            assertTrue(Integer.toHexString(actual), Math.abs((expected >>> shift & 255) - (actual >>> shift & 255)) <= 12);
    }

    @Test
    public void listsMobileTexturesAndExportsOneAndAll() throws Exception {
        byte[] green = new byte[64 * 4];
        // 64 pixels of 4 bytes with bytes 1 and 3 at 255, opaque green, the source for the PVRTC4
        // texture.
        for (int i = 0; i < 64; i++) { green[i * 4 + 1] = (byte) 255; green[i * 4 + 3] = (byte) 255; }
        // Each 8x8 texture spans four 4x4 blocks, hence 4 in the dxt calls; 0xF800 is red and
        // 0x001F blue in RGB565, and the DXT5 alpha 0x80 is 128.
        File txd = new Txd().mobile("red", Txd.GL_DXT1, 8, 8, dxt(0xF800, 4, -1))
                .mobile("blue_a", Txd.GL_DXT5, 8, 8, dxt(0x001F, 4, 0x80))
                .mobile("etc", Txd.GL_ETC1, 8, 8, new byte[32])
                .mobile("pvr", Txd.GL_PVRTC4, 8, 8, TextureDecoder.compressPvrtc(green, 8, 8, 0, 8, 0, 8, "k", 32, null))
                .write(dir.newFile("mobile.txd"));
        TXDViewActivity activity = Robolectric.buildActivity(TXDViewActivity.class).setup().get();
        // The viewer asks for ACTION_OPEN_DOCUMENT when it starts; the fixture is handed back as
        // the answer.
        answer(activity, Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(txd));

        assertEquals("mobile.txd", activity.getSupportActionBar().getTitle().toString());
        // The subtitle names the platform and the texture counts.
        assertEquals("Mobile, textures 4/4", activity.getSupportActionBar().getSubtitle().toString());
        RecyclerView list = activity.findViewById(R.id.recyclerview_txd);
        assertEquals("[red, 8 x 8, Compressed, DXT1, Without alpha]", Arrays.toString(row(list, 0)));
        assertEquals("[blue_a, 8 x 8, Compressed, DXT5, With alpha]", Arrays.toString(row(list, 1)));
        assertEquals("[etc, 8 x 8, Compressed, ETC1, Without alpha]", Arrays.toString(row(list, 2)));
        assertEquals("[pvr, 8 x 8, Compressed, PVRTC4, With alpha]", Arrays.toString(row(list, 3)));

        // One texture through its row menu, into a folder the system tree picker returns.
        File one = dir.newFolder("one");
        // The row's menu button opens a popup whose first item exports this one texture.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.texture_menu_button).performClick();
        // The popup's content view is searched for its ListView, which is clicked directly.
        ListView menu = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        menu.performItemClick(null, 0, 0);
        answer(activity, Intent.ACTION_OPEN_DOCUMENT_TREE, Uri.fromFile(one));
        // Only the chosen texture is written, straight into the folder with no alpha subfolder.
        assertEquals(Arrays.asList("blue_a.png"), Arrays.asList(one.list()));
        assertNear(Color.argb(128, 0, 0, 255), pixel(new File(one, "blue_a.png")));

        // The whole TXD, sorted into alpha folders; the exporter decodes no ETC1 (its switch refuses it).
        File all = dir.newFolder("all");
        // The confirm dialog's positive button leads to the tree picker that receives the folder.
        shadowOf(activity).clickMenuItem(R.id.menu_export_default_location);
        press(AlertDialog.BUTTON_POSITIVE);
        answer(activity, Intent.ACTION_OPEN_DOCUMENT_TREE, Uri.fromFile(all));
        assertNear(Color.RED, pixel(new File(all, "Without alpha/red.png")));
        assertNear(Color.argb(128, 0, 0, 255), pixel(new File(all, "With alpha/blue_a.png")));
        assertNear(Color.GREEN, pixel(new File(all, "With alpha/pvr.png")));
        // Exact counts show that no extra file was written to either folder.
        assertEquals(1, new File(all, "Without alpha").list().length);
        assertEquals(2, new File(all, "With alpha").list().length);
    }

    @Test
    public void listsPcTextures() throws Exception {
        // Four pixels of 255, 0, 255, 128 in BGRA order (blue 255, green 0, red 255, alpha 128),
        // so the 2x2 texture is half-transparent magenta.
        byte[] bgra = {(byte) 255, 0, (byte) 255, (byte) 128, (byte) 255, 0, (byte) 255, (byte) 128, (byte) 255, 0, (byte) 255, (byte) 128, (byte) 255, 0, (byte) 255, (byte) 128};
        // An 8x4 DXT1 texture needs two 4x4 blocks; 0xFFE0 is yellow in RGB565.
        File txd = new Txd().pc("yellow", 0x8200, Txd.DXT1, 8, 4, 16, dxt(0xFFE0, 2, -1))
                .pc("raw", 0x8500, 0, 2, 2, 32, bgra).write(dir.newFile("pc.txd"));
        TXDViewActivity activity = Robolectric.buildActivity(TXDViewActivity.class).setup().get();
        answer(activity, Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(txd));

        assertEquals("PC, textures 2/2", activity.getSupportActionBar().getSubtitle().toString());
        RecyclerView list = activity.findViewById(R.id.recyclerview_txd);
        assertEquals("[yellow, 8 x 4, Compressed, DXT1, Without alpha]", Arrays.toString(row(list, 0)));
        // The raw texture reports BGRA8888 and, with its alpha of 128, counts as having alpha.
        assertEquals("[raw, 2 x 2, Not compressed, BGRA8888, With alpha]", Arrays.toString(row(list, 1)));
        File all = dir.newFolder("all");
        shadowOf(activity).clickMenuItem(R.id.menu_export_default_location);
        press(AlertDialog.BUTTON_POSITIVE);
        answer(activity, Intent.ACTION_OPEN_DOCUMENT_TREE, Uri.fromFile(all));
        assertNear(Color.YELLOW, pixel(new File(all, "Without alpha/yellow.png")));
        // The exported PNG keeps the alpha of 128.
        assertNear(Color.argb(128, 255, 0, 255), pixel(new File(all, "With alpha/raw.png")));
    }

    /** A 4-bit palettized PC texture: two indices a byte, the low nibble first. */
    @Test
    public void exportsAPal4Texture() throws Exception {
        // Palette entries are 4 bytes apart, so index n has red, green and blue at 4n, 4n+1 and
        // 4n+2; entry 0 stays all zero.
        byte[] palette = new byte[128];
        palette[4] = (byte) 255;     // 1: red
        palette[9] = (byte) 255;     // 2: green
        palette[14] = (byte) 255;    // 3: blue
        // Low nibble first, 0x21 gives 1, 2; 0x03 gives 3, 0; 0x12 gives 2, 1; 0x30 gives 0, 3, so
        // the 4x2 pixels are red, green, blue, black, then green, red, black, blue.
        File txd = new Txd().pc("pal", 0x4600, 0, 4, 2, 4, palette, new byte[]{0x21, 0x03, 0x12, 0x30}).write(dir.newFile("pal.txd"));
        TXDViewActivity activity = Robolectric.buildActivity(TXDViewActivity.class).setup().get();
        answer(activity, Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(txd));
        File all = dir.newFolder("all");
        shadowOf(activity).clickMenuItem(R.id.menu_export_default_location);
        press(AlertDialog.BUTTON_POSITIVE);
        answer(activity, Intent.ACTION_OPEN_DOCUMENT_TREE, Uri.fromFile(all));
        Bitmap bmp = BitmapFactory.decodeFile(new File(all, "Without alpha/pal.png").getPath());
        int[] row = new int[8];
        // Stride 4 reads both rows of four pixels into one array of eight.
        bmp.getPixels(row, 0, 4, 0, 0, 4, 2);
        // Index 0, all zero in the palette, must come out as opaque Color.BLACK.
        assertEquals(Arrays.asList(Color.RED, Color.GREEN, Color.BLUE, Color.BLACK, Color.GREEN, Color.RED, Color.BLACK, Color.BLUE),
                Arrays.asList(row[0], row[1], row[2], row[3], row[4], row[5], row[6], row[7]));
    }

    /** "Open with" through FileOpenActivity, or the main screen, hands the file to the viewer: OPEN with data, or the picker (PICK_TXD). */
    static Intent openWith(File file) {
        // FileOpenActivity turns the VIEW intent into a start of the main screen; replaying that
        // intent into MainContentActivity yields the viewer's start intent.
        Intent main = shadowOf(Robolectric.buildActivity(FileOpenActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get()).getNextStartedActivity();
        return shadowOf(Robolectric.buildActivity(MainContentActivity.class, main).setup().get()).getNextStartedActivity();
    }

    @Test
    public void openWithAndTheShortcutStartTheViewer() throws Exception {
        Intent open = openWith(new Txd().pc("wall", 0x8200, Txd.DXT1, 8, 4, 16, dxt(0xFFE0, 2, -1)).write(dir.newFile("w.txd")));
        // The viewer started with that intent lists the file's texture without a picker.
        assertEquals(TXDViewActivity.class.getName(), open.getComponent().getClassName());
        TXDViewActivity activity = Robolectric.buildActivity(TXDViewActivity.class, open).setup().get();
        assertEquals("[wall, 8 x 4, Compressed, DXT1, Without alpha]", Arrays.toString(row(activity.findViewById(R.id.recyclerview_txd), 0)));

        // The PICK_TXD action on the main screen starts the viewer without a file, and the viewer
        // then asks the document picker.
        Intent shortcut = shadowOf(Robolectric.buildActivity(MainContentActivity.class, new Intent("com.ixrorix.txdw.action.PICK_TXD")).setup().get()).getNextStartedActivity();
        activity = Robolectric.buildActivity(TXDViewActivity.class, shortcut).setup().get();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    /** Closing the viewer while its load runs dismisses the progress dialog; the load then ends quietly. */
    @Test
    public void closingWhileLoadingDismissesTheProgressDialog() throws Exception {
        Intent open = openWith(new Txd().pc("wall", 0x8200, Txd.DXT1, 8, 4, 16, dxt(0xFFE0, 2, -1)).write(dir.newFile("w.txd")));
        List<Runnable> held = new ArrayList<>();
        // Tasks are held, so the load is still pending while the activity is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<TXDViewActivity> viewer = Robolectric.buildActivity(TXDViewActivity.class, open).setup();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Destroying the activity must close the progress dialog.
        viewer.pause().stop().destroy();
        assertFalse(progress.isShowing());
        // The held load then finishes after the activity is gone; idling delivers its results, and
        // the test passes if nothing throws.
        held.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void textFileShowsInvalidFileDialog() throws Exception {
        // An empty file, not a TXD.
        File text = dir.newFile("notes.txt");
        TXDViewActivity activity = Robolectric.buildActivity(TXDViewActivity.class).setup().get();
        answer(activity, Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(text));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("The file is not a valid txd file.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The screen stays open until the dialog is answered.
        assertFalse(activity.isFinishing());
        // The negative button closes the viewer.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    static ListView findList(View view) {
        // Depth-first search over the view tree that returns the first ListView found, or null if
        // there is none.
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
