/*
 * Robolectric tests that drive the preview fragment and the list thumbnail loader on caches
 * written to a temp folder. Decoding finishes in the background, so each test polls the ImageView
 * through waitFor, which keeps turning the main looper. Each test then compares the centre pixel
 * with the colour the fixture painted.
 */
package app.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import app.texture.TexturePreview;
import app.texture2.Game;
import app.txd2.TextureDefinition;
import com.ixrorix.txdw.R;
import com.ixrorix.txdw.TXD_Tool;
import fixtures.Cache;

import android.net.Uri;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.function.Supplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The main screen's preview pane and the cache list's thumbnails, on caches fixtures.Cache writes. */
@RunWith(RobolectricTestRunner.class)
public class TexturePreviewFragmentTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

    @Test
    public void paneShowsTheFirstVariantOfAnRleTextureWithMips() throws Exception {
        // An SA cache whose single texture is one flat colour, with mips and RLE turned on in the
        // fixture.
        Cache cache = new Cache(dir.getRoot(), "SA").size(64).mips().rle().texture("red", 0xFFD03020).write();
        TexturePreviewFragment pane = new TexturePreviewFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, pane).commitNow();
        // As MainContentActivity passes a tapped texture: name, the three .dat Uris, game, offset and size of each.
        pane.showTexture("red", cache.uri("dxt.dat"), cache.uri("etc.dat"), "none", "SA",
                0, (int) cache.file("dxt.dat").length(), 0, (int) cache.file("etc.dat").length(), 0, 0);
        ImageView image = pane.getView().findViewById(R.id.texturepviewimage);
        Cache.assertColour("pane", 0xFFD03020, centre(waitFor(() -> bitmap(image))));

        // After clearPreview the ImageView must hold no bitmap drawable at all.
        pane.clearPreview();
        assertTrue(bitmap(image) == null);
    }

    @Test
    public void thumbnailsAreDecodedFromTheCache() throws Exception {
        Cache cache = new Cache(dir.getRoot(), "VC").size(16).texture("blue", 0xFF2040C0).write();
        // The first .txt line describes the texture whose DXT1 record starts dxt.dat.
        Cache.assertColour("DXT1 thumbnail", 0xFF2040C0, thumbnail(cache, cache.lines().get(0)));
        // An RGBA4444 record as an import in that format writes it: red in the top bits, alpha in the bottom ones.
        ByteBuffer record = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN).putInt(0x80330000).putInt(0x00040004);
        while (record.hasRemaining()) record.putShort((short) 0xD32F);
        // Overwriting dxt.dat leaves two header ints, 8 bytes, then 32 bytes: sixteen 2-byte
        // pixels for the 4x4 image. Each pixel 0xD32F splits into the nibbles D, 3, 2 and F.
        // Multiplying a nibble by 17 expands it to 8 bits, giving 0xDD, 0x33, 0x22 and alpha 0xFF,
        // hence 0xFFDD3322.
        Files.write(cache.file("dxt.dat").toPath(), record.array());
        Cache.assertColour("RGBA4444 thumbnail", 0xFFDD3322, thumbnail(cache, "\"rgba4444\" width=4 height=4 img=0"));
    }

    /** The list row's thumbnail of a .txt line whose record starts the DXT .dat, as TxdItemAdapter asks for it. */
    private int thumbnail(Cache cache, String line) throws InterruptedException {
        // Written with commit, so the setting is stored before the preview is asked for.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("texturesPreview", true).commit();
        TXD_Tool.getInstance().getAppComponent().getTextureCache()
                .open(Uri.parse(cache.uri("dxt.dat")), Uri.parse(cache.uri("etc.dat")), null, Game.VC);
        TextureDefinition texture = new TextureDefinition(line);
        texture.setDxtOffset(0);
        // The size is the file's current length, so after the overwrite it is the 40 bytes of the
        // hand-written record.
        texture.setDxtSize((int) cache.file("dxt.dat").length());
        ImageView view = new ImageView(activity);
        LinearLayout row = new LinearLayout(activity);
        row.addView(view, new LinearLayout.LayoutParams(24, 24));
        // The row becomes the activity's content, which gives the 24x24 view a window and a
        // layout.
        activity.setContentView(row);

        new TexturePreview(activity).showTexture(view, texture);
        return centre(waitFor(() -> bitmap(view)));
    }

    private static Bitmap bitmap(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    private static int centre(Bitmap bitmap) {
        // For a 24x24 thumbnail this reads pixel (12, 12).
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** Runs the main looper while background work finishes, until the value is there. */
    private static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        // At most 100 rounds of 20 ms, about two seconds. If the value never appears, null is
        // returned and the caller's centre call fails.
        for (int i = 0; i < 100 && value.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return value.get();
    }
}
