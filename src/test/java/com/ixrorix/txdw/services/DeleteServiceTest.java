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
        Run.service(DeleteService.class, one(cache, 1, false));
        assertEquals(Arrays.asList("wall", "grass", "lawn", "sky"), names(cache));
        Run.assertOpensClean(cache, 4, 3);

        DeleteService service = Run.service(DeleteService.class, one(cache, 1, true));
        assertEquals(Arrays.asList("wall", "sky"), names(cache));
        for (String f : Cache.FORMATS) {
            assertColour(f, RED, cache.colour(cache.record(f, 0)));
            assertColour(f, BLUE, cache.colour(cache.record(f, 1)));
            assertColour(f + ".tmb", BLUE, cache.colour(cache.thumbnail(f + ".tmb", 1)));
        }
        assertColour("unc.tmb", BLUE, cache.colour(cache.thumbnail("unc.tmb", 1)));
        Run.assertOpensClean(cache, 2, 2);
        assertEquals(2, Run.broadcasts(200).size());
        assertTrue(Run.stopped(service));
        HistoryItem history = Run.lastHistory();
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

    private static java.util.List<String> names(Cache cache) throws Exception {
        java.util.List<String> out = new ArrayList<>();
        for (String line : cache.lines()) out.add(line.substring(1, line.indexOf('"', 1)));
        return out;
    }
}
