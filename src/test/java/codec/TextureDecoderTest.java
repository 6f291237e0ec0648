/*
 * Robolectric tests of the native codec entry points. They run round trips through each compressor
 * and decoder on small synthetic images, decode one hand-built DXT1 block, and compare both hash
 * functions with Java reimplementations. They also read a cache record through a stream that hands
 * out a few bytes at a time, and call the licence check.
 */
package codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.net.Uri;

import app.texture2.CompressionType;
import app.texture2.FileEntry;
import app.texture2.Game;
import app.texture2.TextureDescriptor;
import fixtures.Cache;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The native codecs and hashes as the app calls them (Context unused, so null). */
@RunWith(RobolectricTestRunner.class) // a JVM loads libTXDTool in one class loader: Robolectric's
public class TextureDecoderTest {

    private static final int[][] COLOURS = {{200, 40, 30, 255}, {20, 90, 220, 255}};

    /** 4x4: left half one colour, right half the other; 8x8: a chequer of 4x4 tiles. */
    private static byte[] image(int size) {
        byte[] rgba = new byte[size * size * 4];
        for (int i = 0; i < size * size; i++) {
            int x = i % size, y = i / size;
            // With size 4, x / 2 sends columns 0-1 to the first colour and columns 2-3 to the
            // second. With size 8, pixel (5, 2) gives (1 + 0) & 1 = 1, the second colour.
            int[] colour = COLOURS[size == 4 ? x / 2 : (x / 4 + y / 4) & 1];
            for (int c = 0; c < 4; c++) rgba[i * 4 + c] = (byte) colour[c];
        }
        return rgba;
    }

    private static void assertNear(byte[] expected, byte[] actual, int tolerance, String what) {
        assertEquals(what, expected.length, actual.length);
        // Bytes are compared as unsigned values, so 255 and 250 differ by 5 rather than by a sign
        // flip.
        for (int i = 0; i < expected.length; i++)
            assertTrue(what + " byte " + i, Math.abs((expected[i] & 0xFF) - (actual[i] & 0xFF)) <= tolerance);
    }

    @Test
    public void encodedImagesDecodeToTheirColours() {
        for (int size : new int[]{4, 8}) {
            byte[] rgba = image(size);
            // half is the byte count at half a byte per pixel, e.g. 32 for 8x8, which is the size
            // of DXT1, ETC1 and 4bpp PVRTC output. DXT5 uses one byte per pixel, twice that. out
            // is the RGBA byte count, 256 for 8x8. The extra 64 is added to every size passed to
            // the compressors.
            int half = size * size / 2, out = size * size * 4;
            // Flags as TextureSource passes them: quality 8 (cluster fit) + 1 for DXT1 or + 4 for DXT5.
            byte[] dxt1 = TextureDecoder.compressDxt(rgba, size, size, 9, "dxt", half + 64, null);
            // The codecs are lossy, so DXT results may differ by up to 8 per channel, and ETC1 and
            // PVRTC results by up to 12.
            assertNear(rgba, TextureDecoder.decodeDxt(dxt1, size, size, 1, "dxt", out, null), 8, "DXT1 " + size);
            byte[] dxt5 = TextureDecoder.compressDxt(rgba, size, size, 12, "dxt", half * 2 + 64, null);
            assertNear(rgba, TextureDecoder.decodeDxt(dxt5, size, size, 4, "dxt", out, null), 8, "DXT5 " + size);
            byte[] etc1 = TextureDecoder.compressEtc1(rgba, size, size, 2, false, "dxt", half + 64, null);
            assertNear(rgba, TextureDecoder.decodeEtc1(etc1, size, size, "dxt", out, null), 12, "ETC1 " + size);
            byte[] pvrtc = TextureDecoder.compressPvrtc(rgba, size, size, 0, size, 0, size, "dxt", half + 64, null);
            assertNear(rgba, TextureDecoder.decodePvrtc(pvrtc, size, size, false, false, "dxt", out, null), 12, "PVRTC " + size);
        }
    }

    @Test
    public void handWrittenDxt1BlockDecodesToItsTwoColours() {
        // colour 0 = 0xF800 (red), colour 1 = 0x001F (blue); the first row's indices are 0, 1, 0, 1.
        byte[] block = {0x00, (byte) 0xF8, 0x1F, 0x00, 0x44, 0, 0, 0};
        byte[] rgba = TextureDecoder.decodeDxt(block, 4, 4, 1, "dxt", 64, null);
        // 0xF800 is greater than 0x001F, which selects four-colour mode. 0x44 is binary 01000100;
        // read two bits at a time from the low end, it gives indices 0, 1, 0, 1. So the first two
        // pixels are opaque red, then opaque blue.
        assertArrayEquals(new byte[]{(byte) 255, 0, 0, (byte) 255, 0, 0, (byte) 255, (byte) 255},
                java.util.Arrays.copyOf(rgba, 8));
    }

    @Test
    public void hashesMatchTheJavaSide() {
        // CacheRepository.hashName is private, so its formula (signed bytes) is repeated here.
        byte[] name = "Überstraße_wall_texture_01".getBytes(StandardCharsets.UTF_8);
        int h = 0;
        for (byte b : name) h = (h + (h << 5)) + b;
        // h + (h << 5) is 33 * h. The folded key keeps 16 bits and is compared as two bytes, high
        // byte first.
        int key = (h + (h >> 5)) & 65535;
        assertArrayEquals(new byte[]{(byte) (key >> 8), (byte) key}, TextureDecoder.hashName(name, "dxt", null));
        // The image hash equals TextureEncoder's low-memory checksum (unsigned bytes), so aliases match.
        byte[] rgba = image(8);
        int p = 0;
        for (byte b : rgba) p = p + (p << 5) + (b & 0xFF);
        // The int sum is widened as an unsigned 32-bit value before the final fold, so the
        // expected long is never negative.
        long l = p & 0xFFFFFFFFL;
        assertEquals(l + (l >> 5), TextureDecoder.computeHash(rgba, "dxt", null));
    }

    /** The main list's texture.TextureDecoder, on a provider stream that hands out a few bytes per read and skip. */
    @Test
    public void cacheRecordDecodesFromShortReadsAndSkips() throws Exception {
        Cache cache = new Cache(Files.createTempDirectory("cache").toFile(), "VC").texture("red", 0xFFCC3300).texture("blue", 0xFF3366CC).write();
        byte[] dat = Files.readAllBytes(cache.file("dxt.dat").toPath());
        // The first DXT record's length is the offset where the second record, blue, begins in
        // dxt.dat.
        int offset = cache.record("dxt", 0).length;
        Uri uri = Uri.parse("content://provider/cache.dxt.dat");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> new FilterInputStream(new ByteArrayInputStream(dat)) {
            // Reads and skips are capped at 5 bytes, so the decoder has to keep reading and
            // skipping until the full amount arrives.
            @Override public int read(byte[] b, int off, int len) throws IOException { return super.read(b, off, Math.min(len, 5)); }
            @Override public long skip(long n) throws IOException { return super.skip(Math.min(n, 5)); }
        });
        texture.TextureDecoder decoder = new texture.TextureDecoder();
        TextureDescriptor info = decoder.readDescriptor(new FileEntry(uri, Game.VC, "blue", CompressionType.DXT, offset, dat.length - offset), RuntimeEnvironment.getApplication());
        Bitmap bitmap = decoder.decodeBitmap(info, info.getWidth(), info.getHeight(), RuntimeEnvironment.getApplication());
        Cache.assertColour("blue", 0xFF3366CC, bitmap.getPixel(4, 4));
    }

    @Test
    public void licenceCheckRefuses() {
        // With a null Context the call returns 0.
        assertEquals(0, TextureDecoder.verifyLicense("txd", null));
    }
}
