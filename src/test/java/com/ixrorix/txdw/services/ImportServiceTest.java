/*
 * Runs ImportService through the Run helper with the intent extras the import dialog and
 * MainContentActivity would send. It checks the txt lines, each format's .dat records and .tmb
 * thumbnails, history codes and broadcasts on SA caches from fixtures.Cache. images builds the
 * image-import intent from fixed dialog options plus an import type and a list of path URIs. txds
 * switches that same intent to the TXD path, and dxt makes compressed payloads for fixtures.Txd
 * dictionaries. Run.png writes a flat-colour PNG and returns its URI string, so each imported
 * texture can be checked by one colour.
 */
package com.ixrorix.txdw.services;

import static fixtures.Cache.assertColour;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import com.ixrorix.txdw.data.HistoryItem;

import fixtures.Cache;
import fixtures.Txd;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImportServiceTest {
    /**
     * Distinct flat colours so each imported texture can be told apart after a decode.
     */
    private static final int RED = 0xFFCC3300, GREEN = 0xFF33CC66, BLUE = 0xFF3366CC, YELLOW = 0xFFCCCC33, GREEN2 = 0xFF669933;
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    /** The extras of MainContentActivity.startImportWithRebuild, with the options of the import dialog. */
    private Intent images(Cache cache, int importType, String... paths) {
        // Hash check, camnorm and size reduction are on and replace, sibling and rebuild are off;
        // tests turn single options back on with putExtra on the result.
        return cache.extras(new Intent()).putExtra("rle", true).putExtra("mipmaps", true).putExtra("etcdithering", false)
                .putExtra("dxt", "2").putExtra("etc", "2").putExtra("rebuild", false).putExtra("importtype", importType)
                .putExtra("needreplace", false).putExtra("needsibling", false).putExtra("neednamefix", false)
                .putExtra("needcamnorm", true).putExtra("checkhashsum", true).putExtra("addasroads", false)
                .putExtra("needreduce", true).putExtra("reducesize", 2048).putExtra("sibname", "").putExtra("base", "dxt")
                .putExtra("istxd", false).putStringArrayListExtra("paths", new ArrayList<>(Arrays.asList(paths)));
    }

    @Test
    public void importsTwoPngsAsDxt5AndReportsAnUnreadableFile() throws Exception {
        Cache cache = new Cache(dir.newFolder(), "SA").texture("wall", RED).write();
        File notes = dir.newFile("notes.png");
        // A .png whose bytes are text, so it fails to read; it sits between two good files to show
        // the import carries on past it.
        Files.write(notes.toPath(), "not an image".getBytes());
        ImportService service = Run.service(ImportService.class, images(cache, 0, Run.png(dir.newFile("grass.png"), GREEN),
                Uri.fromFile(notes).toString(), Run.png(dir.newFile("sky.png"), BLUE)));

        List<String> lines = cache.lines();
        // wall plus grass and sky; the unreadable file adds no line.
        assertEquals(3, lines.size());
        assertTrue(lines.get(1), lines.get(1).startsWith("\"grass\" width=16 height=16 img="));
        // needcamnorm true shows up as camnorm=1 on the new line.
        assertTrue(lines.get(2), lines.get(2).startsWith("\"sky\" ") && lines.get(2).endsWith(" camnorm=1 alphamode=2"));
        for (String f : Cache.FORMATS) {
            // Bytes 2 and 3 of the record read as a little-endian 16-bit value; the low-memory
            // test expects a different value at the same place.
            assertEquals(0x83F3, (cache.record(f, 1)[2] & 0xFF) | (cache.record(f, 1)[3] & 0xFF) << 8);
            assertColour(f, GREEN, cache.colour(cache.record(f, 1)));
            assertColour(f, BLUE, cache.colour(cache.record(f, 2)));
            assertColour(f + ".tmb", BLUE, cache.colour(cache.thumbnail(f + ".tmb", 2)));
        }
        assertColour("unc.tmb", GREEN, cache.colour(cache.thumbnail("unc.tmb", 1)));
        Run.assertOpensClean(cache, 3, 3);

        assertEquals(cache.uri("txt"), Run.broadcasts(200).get(0).getStringExtra("txt"));
        assertTrue(Run.stopped(service));
        HistoryItem history = Run.lastHistory();
        assertEquals(1, history.getType());
        // Status 1 although two of three files were imported; the history list follows the paths
        // order, with notes.png at index 1 carrying code 6 and sky at index 2 code 0.
        assertEquals(1, history.getStatus());
        assertEquals("notes.png", history.getTextureList().get(1).getName());
        assertEquals(6, history.getTextureList().get(1).getCode());
        assertEquals(0, history.getTextureList().get(2).getCode());
    }

    /** Same pixels with the hash check: an alias; a taken name with "new name": name(1); with overwrite: replaced. */
    @Test
    public void aliasNewNameAndOverwrite() throws Exception {
        Cache cache = new Cache(dir.newFolder(), "SA").size(16).texture("wall", RED).texture("roof", GREEN).write();
        Run.service(ImportService.class, images(cache, 0, Run.png(dir.newFile("brick.png"), RED)));
        // With checkhashsum on, pixels equal to wall's give an alias line for brick and no texture
        // of its own.
        assertEquals("\"brick\" \"affiliate=wall\"", cache.lines().get(2));

        // Type 1 with the taken name "wall" and new pixels adds a texture named wall(1).
        Run.service(ImportService.class, images(cache, 1, Run.png(new File(dir.newFolder(), "wall.png"), BLUE)));
        assertTrue(cache.lines().get(3).startsWith("\"wall(1)\" width=16"));
        assertColour("wall(1)", BLUE, cache.colour(cache.record("dxt", 3)));

        Run.service(ImportService.class, images(cache, 1, Run.png(new File(dir.newFolder(), "roof.png"), YELLOW)).putExtra("needreplace", true));
        List<String> lines = cache.lines();
        assertEquals(4, lines.size());
        assertTrue(lines.get(3).startsWith("\"roof\" width=16"));
        assertColour("roof", YELLOW, cache.colour(cache.record("pvr", 3)));
        assertColour("wall", RED, cache.colour(cache.record("etc", 0)));
        Run.assertOpensClean(cache, 4, 3);
    }

    /** A fast overwrite whose rebuild cannot make its new files (the cache folder is gone) still replaces the texture. */
    @Test
    public void failedFastOverwriteStillReplaces() throws Exception {
        Cache cache = new Cache(dir.newFolder(), "SA").size(16).texture("wall", RED).texture("roof", GREEN).write();
        // rebuild is on, but cacheFolder points at a folder that does not exist, so no new files
        // can be made there.
        Run.service(ImportService.class, images(cache, 1, Run.png(new File(dir.newFolder(), "roof.png"), YELLOW))
                .putExtra("needreplace", true).putExtra("rebuild", true).putExtra("cacheFolder", Uri.fromFile(new File(dir.getRoot(), "gone")).toString()));
        List<String> lines = cache.lines();
        // Still two lines, with roof in the last place holding the yellow pixels.
        assertEquals(2, lines.size());
        assertTrue(lines.get(1).startsWith("\"roof\" width=16"));
        assertColour("roof", YELLOW, cache.colour(cache.record("etc", 1)));
        Run.assertOpensClean(cache, 2, 2);
    }

    /** A sibling replaces the old "name_sib" lying before "name", and flags "name"; an alias is recorded under its new name. */
    @Test
    public void siblingAndRenamedAlias() throws Exception {
        // tree_x comes before tree, which matches the needed layout for the sibling below.
        Cache cache = new Cache(dir.newFolder(), "SA").size(16).texture("tree_x", GREEN).texture("tree", RED).texture("rock", BLUE).write();
        // needsibling with sibname "x" imports the file as tree_x: the old tree_x line goes, tree
        // gains hassibling=1, and the new tree_x is appended.
        Run.service(ImportService.class, images(cache, 1, Run.png(dir.newFile("tree.png"), YELLOW)).putExtra("needsibling", true).putExtra("sibname", "x"));
        List<String> lines = cache.lines();
        assertEquals(3, lines.size());
        assertTrue(lines.get(0), lines.get(0).startsWith("\"tree\" ") && lines.get(0).contains(" hassibling=1"));
        assertTrue(lines.get(1), lines.get(1).startsWith("\"rock\" ") && !lines.get(1).contains("hassibling"));
        assertTrue(lines.get(2), lines.get(2).startsWith("\"tree_x\" width=16"));
        assertColour("tree_x", YELLOW, cache.colour(cache.record("dxt", 2)));

        // Blue matches rock's pixels, and the name "rock" is taken, so the alias is stored as
        // rock(1) pointing at rock, and the history uses that new name.
        Run.service(ImportService.class, images(cache, 1, Run.png(new File(dir.newFolder(), "rock.png"), BLUE)));
        assertEquals("\"rock(1)\" \"affiliate=rock\"", cache.lines().get(3));
        assertEquals("rock(1)", Run.lastHistory().getTextureList().get(0).getName());
    }

    /** The low-memory type writes the image through temp files as an RGBA8888 texture in every format. */
    @Test
    public void lowMemoryImportAddsAnRgba8888Texture() throws Exception {
        Cache cache = new Cache(dir.newFolder(), "SA").texture("wall", RED).write();
        // Import type 5 takes the low-memory path through temp files.
        Run.service(ImportService.class, images(cache, 5, Run.png(dir.newFile("grass.png"), GREEN)));
        assertTrue(cache.lines().get(1), cache.lines().get(1).startsWith("\"grass\" width=16 height=16 img="));
        for (String f : Cache.FORMATS) {
            // Every format gets the same value in bytes 2 and 3, unlike the compressed import's
            // value.
            assertEquals(0x1401, (cache.record(f, 1)[2] & 0xFF) | (cache.record(f, 1)[3] & 0xFF) << 8);
            assertColour(f, GREEN, cache.colour(cache.record(f, 1)));
        }
        Run.assertOpensClean(cache, 2, 2);
    }

    /** With importformat other than 1 each format has its own encoder: the full texture goes to the .dat, the small one to the .tmb. */
    @Test
    public void ownEncoderPerFormatPutsFullDataInTheDat() throws Exception {
        // Set before the service starts so that the import reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("importformat", "2").commit();
        Cache cache = new Cache(dir.newFolder(), "SA").texture("wall", RED).write();
        Run.service(ImportService.class, images(cache, 1, Run.png(dir.newFile("grass.png"), GREEN)));
        for (String f : Cache.FORMATS) {
            // Byte 4 is 16 in the record, the side of the imported image, and 8 in the thumbnail,
            // the smaller copy.
            assertEquals(f, 16, cache.record(f, 1)[4]);
            assertEquals(f, 8, cache.thumbnail(f + ".tmb", 1)[4]);
            assertColour(f, GREEN, cache.colour(cache.record(f, 1)));
            assertColour(f, GREEN, cache.colour(cache.thumbnail(f + ".tmb", 1)));
        }
        assertEquals(0x8D64, (cache.record("etc", 1)[2] & 0xFF) | (cache.record("etc", 1)[3] & 0xFF) << 8);
        Run.assertOpensClean(cache, 2, 2);
    }

    /** MainContentActivity.startImport: the TXD path. */
    private Intent txds(Cache cache, String... paths) {
        // The same options as images, with the TXD switch on and an empty names list.
        return images(cache, 0, paths).putExtra("istxd", true).putStringArrayListExtra("names", new ArrayList<>());
    }

    private static byte[] dxt(int argb, int flags) {
        byte[] rgba = new byte[16 * 16 * 4];
        // Lays the flat colour out as R, G, B, A bytes; GREEN 0xFF33CC66 becomes 0x33, 0xCC, 0x66,
        // 0xFF for each of the 256 pixels.
        for (int i = 0; i < rgba.length; i += 4) {
            rgba[i] = (byte) (argb >> 16);
            rgba[i + 1] = (byte) (argb >> 8);
            rgba[i + 2] = (byte) argb;
            rgba[i + 3] = (byte) (argb >>> 24);
        }
        // 16x16 pixels make 16 blocks of 4x4, so 128 bytes is 8 per block and 256 is 16 per block.
        int size = flags == 9 ? 128 : 256;
        // The encoder gets 64 bytes of room above the payload, and the copy keeps only the first
        // size bytes.
        return Arrays.copyOf(codec.TextureDecoder.compressDxt(rgba, 16, 16, flags, "dxt", size + 64, null), size);
    }

    @Test
    public void importsTheTexturesOfAMobileAndAPcTxd() throws Exception {
        Cache cache = new Cache(dir.newFolder(), "SA").texture("wall", RED).write();
        // Flags 9 go with the GL_DXT1 entries and flags 12 with the GL_DXT5 ones, here and in the
        // PC dictionary below.
        File mobile = new Txd().mobile("grass", Txd.GL_DXT1, 16, 16, dxt(GREEN, 9)).mobile("glass", Txd.GL_DXT5, 16, 16, dxt(BLUE, 12))
                .write(dir.newFile("mobile.txd"));
        File pc = new Txd().pc("roof", 0x8200, Txd.DXT1, 16, 16, 16, dxt(YELLOW, 9)).pc("water", 0x8300, Txd.DXT5, 16, 16, 16, dxt(GREEN2, 12))
                .write(dir.newFile("pc.txd"));
        File notTxd = dir.newFile("notes.txd");
        Files.write(notTxd.toPath(), "not a texture dictionary".getBytes());
        // The text file sits between the two dictionaries, so the import must carry on past it.
        Run.service(ImportService.class, txds(cache, Uri.fromFile(mobile).toString(), Uri.fromFile(notTxd).toString(), Uri.fromFile(pc).toString()));

        List<String> lines = cache.lines();
        // wall plus the four dictionary textures, in file and entry order; notes.txd adds nothing.
        assertEquals(5, lines.size());
        int[] colours = {GREEN, BLUE, YELLOW, GREEN2};
        String[] names = {"grass", "glass", "roof", "water"};
        for (int t = 0; t < 4; t++) {
            assertTrue(lines.get(t + 1), lines.get(t + 1).startsWith("\"" + names[t] + "\" width=16 height=16 "));
            // Only the odd entries, glass and water, which are the DXT5-encoded ones, carry
            // alphamode=1.
            assertEquals(names[t], t % 2 == 1, lines.get(t + 1).contains(" alphamode=1"));
            for (String f : Cache.FORMATS) assertColour(names[t] + " " + f, colours[t], cache.colour(cache.record(f, t + 1)));
        }
        Run.assertOpensClean(cache, 5, 5);
        assertEquals("notes.txd", Run.lastHistory().getTextureList().get(0).getName());
        // An unreadable TXD is recorded with code 4, where an unreadable PNG gets 6.
        assertEquals(4, Run.lastHistory().getTextureList().get(0).getCode());
        // The last progress broadcast reports a maximum of 4, the texture count of both
        // dictionaries together.
        assertEquals(4, Run.broadcasts(100).get(Run.broadcasts(100).size() - 1).getIntExtra("PARAM_MAX", 0));
    }

    /** A cancel that reaches the TXD task before its work still ends the run. */
    @Test
    public void cancelledTxdImportFinishes() throws Exception {
        Cache cache = new Cache(dir.newFolder(), "SA").texture("wall", RED).write();
        File mobile = new Txd().mobile("grass", Txd.GL_DXT1, 16, 16, dxt(GREEN, 9)).write(dir.newFile("mobile.txd"));
        // Cancel goes through the binder before the TXD task starts its work.
        ImportService service = Run.service(ImportService.class, txds(cache, Uri.fromFile(mobile).toString()),
                s -> ((ImportService.ImportBinder) s.onBind(null)).cancel());
        // Only wall remains, yet the txt broadcast is still sent and the service stops.
        assertEquals(1, cache.lines().size());
        assertEquals(cache.uri("txt"), Run.broadcasts(200).get(0).getStringExtra("txt"));
        assertTrue(Run.stopped(service));
    }
}
