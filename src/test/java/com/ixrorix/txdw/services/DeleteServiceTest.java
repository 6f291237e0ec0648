/*
 * Runs DeleteService through the Run helper on a five-line SA cache and then checks the txt lines,
 * each format's .dat records and .tmb thumbnails, broadcasts, service stop and the history entry.
 * The cache holds the textures wall, grass and sky, and after each of the first two an alias: red2
 * and lawn. one builds the by-position intent with a texture or alias flag. names(Cache, …) builds
 * the by-name intent with or without rebuild, and names(Cache) reads back each line's quoted name
 * so order can be compared directly.
 */
package com.ixrorix.txdw.services;

import static fixtures.Cache.assertColour;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ixrorix.txdw.data.HistoryItem;

import fixtures.Cache;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeleteServiceTest {
    private static final int RED = 0xFFCC3300, GREEN = 0xFF33CC66, BLUE = 0xFF3366CC;
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    private Cache cache() throws Exception {
        // Line order is wall, red2, grass, lawn, sky: three textures and two aliases.
        return new Cache(dir.newFolder(), "SA").texture("wall", RED).alias("red2", "wall").texture("grass", GREEN)
                .alias("lawn", "grass").texture("sky", BLUE).write();
    }

    /** MainContentActivity.startDeleteOne. */
    private Intent one(Cache cache, int position, boolean isTexture) {
        return cache.extras(new Intent()).putExtra("single", true).putExtra("n", position).putExtra("istexture", isTexture);
    }

    /** MainContentActivity.startDelete. */
    private Intent names(Cache cache, boolean rebuild, String... names) {
        return cache.extras(new Intent()).putExtra("single", false).putExtra("rebuild", rebuild)
                .putStringArrayListExtra("deletenames", new ArrayList<>(Arrays.asList(names)));
    }

    @Test
    public void deletesAnAliasThenTheMiddleTextureWithItsAlias() throws Exception {
        Cache cache = cache();
        // Position 1 with the alias flag removes red2, leaving the four lines below.
        Run.service(DeleteService.class, one(cache, 1, false));
        assertEquals(Arrays.asList("wall", "grass", "lawn", "sky"), names(cache));
        // The counts follow the txt: four lines, of which three are textures.
        Run.assertOpensClean(cache, 4, 3);

        // Position 1 with the texture flag now takes grass, and its alias lawn goes with it.
        DeleteService service = Run.service(DeleteService.class, one(cache, 1, true));
        assertEquals(Arrays.asList("wall", "sky"), names(cache));
        for (String f : Cache.FORMATS) {
            // Records are compacted: sky moves from texture slot 2 to slot 1 in every .dat and
            // every thumbnail file.
            assertColour(f, RED, cache.colour(cache.record(f, 0)));
            assertColour(f, BLUE, cache.colour(cache.record(f, 1)));
            assertColour(f + ".tmb", BLUE, cache.colour(cache.thumbnail(f + ".tmb", 1)));
        }
        assertColour("unc.tmb", BLUE, cache.colour(cache.thumbnail("unc.tmb", 1)));
        Run.assertOpensClean(cache, 2, 2);
        assertEquals(2, Run.broadcasts(200).size());
        assertTrue(Run.stopped(service));
        HistoryItem history = Run.lastHistory();
        // Type 0 marks a delete (imports record 1), and status 0 a run without failure.
        assertEquals(0, history.getType());
        assertEquals(0, history.getStatus());
        assertEquals("grass", history.getTextureList().get(0).getName());
    }

    @Test
    public void deletesTwoNamesWithRebuildThroughTempFiles() throws Exception {
        Cache cache = cache();
        Run.service(DeleteService.class, names(cache, true, "wall", "sky"));
        assertEquals(Arrays.asList("grass", "lawn"), names(cache));
        for (String f : Cache.FORMATS) {
            assertColour(f, GREEN, cache.colour(cache.record(f, 0)));
            assertColour(f + ".tmb", GREEN, cache.colour(cache.thumbnail(f + ".tmb", 0)));
        }
        Run.assertOpensClean(cache, 2, 1);
        assertEquals(0, cache.dir.listFiles((d, name) -> name.endsWith(".temp")).length);
    }

    /** Cancel reaches the task before its work: RebuildTask never checks it, and the run must still end. */
    @Test
    public void cancelledRebuildDeleteFinishes() throws Exception {
        Cache cache = cache();
        DeleteService service = Run.service(DeleteService.class, names(cache, true, "grass"),
                s -> ((DeleteService.DeleteBinder) s.onBind(null)).cancel());
        assertEquals(cache.uri("txt"), Run.broadcasts(200).get(0).getStringExtra("txt"));
        assertTrue(Run.stopped(service));
    }

    /** A rebuild that fails (the .etc.dat cannot be opened) after a texture and then an alias were taken off leaves txt and tocs as they were. */
    @Test
    public void failedRebuildDeleteLeavesTheCacheAsItWas() throws Exception {
        Cache cache = cache();
        // A directory in place of etc.dat makes opening that file fail during the rebuild.
        cache.file("etc.dat").delete();
        cache.file("etc.dat").mkdir();
        Run.service(DeleteService.class, names(cache, true, "wall", "lawn"));
        // Even wall, which was taken off before the failure, is back, and the history status is 1.
        assertEquals(Arrays.asList("wall", "red2", "grass", "lawn", "sky"), names(cache));
        Run.assertOpensClean(cache, 5, 3);
        assertEquals(1, Run.lastHistory().getStatus());
    }

    /** A name the txt does not hold deletes nothing, in place and with rebuild. */
    @Test
    public void aNameNotInTheTxtDeletesNothing() throws Exception {
        Cache cache = cache();
        Run.service(DeleteService.class, names(cache, false, "gone"));
        assertEquals(Arrays.asList("wall", "red2", "grass", "lawn", "sky"), names(cache));
        // The unknown "gone" is skipped while "sky" in the same list is still deleted.
        Run.service(DeleteService.class, names(cache, true, "gone", "sky"));
        assertEquals(Arrays.asList("wall", "red2", "grass", "lawn"), names(cache));
        Run.assertOpensClean(cache, 4, 2);
    }

    /** A second delete started while the service still lives reads the txt afresh. */
    @Test
    public void secondDeleteOnTheLiveServiceReadsTheTxtAfresh() throws Exception {
        Cache cache = cache();
        java.util.List<Runnable> tasks = new ArrayList<>();
        // Both intents go to one live service; their tasks land in tasks and each Run.next runs
        // one, so the second deletion sees the txt without wall.
        Run.started(DeleteService.class, tasks, names(cache, false, "wall"), names(cache, false, "sky"));
        Run.next(tasks);
        Run.next(tasks);
        assertEquals(Arrays.asList("grass", "lawn"), names(cache));
        Run.assertOpensClean(cache, 2, 1);
    }

    private static java.util.List<String> names(Cache cache) throws Exception {
        java.util.List<String> out = new ArrayList<>();
        // The name lies between the opening quote at index 0 and the next quote.
        for (String line : cache.lines()) out.add(line.substring(1, line.indexOf('"', 1)));
        return out;
    }
}
