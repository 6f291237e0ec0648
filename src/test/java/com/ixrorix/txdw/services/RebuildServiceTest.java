/*
 * Runs RebuildService directly on caches written to a temporary folder, each with one fault, and
 * checks the rebuilt files, the result broadcast, the wake lock and that the service stops itself.
 * Intents are built the way the main screen's rebuild builds them, and Run starts the service and
 * runs its queued work to the end.
 */
package com.ixrorix.txdw.services;

import static fixtures.Cache.assertColour;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import fixtures.Cache;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import model.CacheBundle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class RebuildServiceTest {
    private static final int RED = 0xFFCC3300, GREEN = 0xFF33CC66, BLUE = 0xFF3366CC;
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    /** MainContentActivity.startRebuild. */
    private static Intent rebuild(Cache c) {
        // Every Uri points into the cache folder: folder, game, txt, then the three dats, three
        // tmbs, three tocs and unc.tmb, in the constructor's order.
        CacheBundle bundle = new CacheBundle(Uri.fromFile(c.dir), c.game, Uri.parse(c.uri("txt")),
                Uri.parse(c.uri("dxt.dat")), Uri.parse(c.uri("etc.dat")), Uri.parse(c.uri("pvr.dat")),
                Uri.parse(c.uri("dxt.tmb")), Uri.parse(c.uri("etc.tmb")), Uri.parse(c.uri("pvr.tmb")),
                Uri.parse(c.uri("dxt.toc")), Uri.parse(c.uri("etc.toc")), Uri.parse(c.uri("pvr.toc")), Uri.parse(c.uri("unc.tmb")));
        return new Intent().putExtra("cacheBundle", bundle);
    }

    @Test
    public void rebuildsACacheWithADeadRecord() throws Exception {
        Cache cache = new Cache(dir.newFolder(), "SA").texture("wall", RED).texture("dead", GREEN)
                .alias("brick", "wall").texture("sky", BLUE).write();
        // The txt loses "dead": its records stay in every file and the tocs have a row too many.
        Files.write(cache.file("txt").toPath(), Arrays.asList(cache.lines().get(0), cache.lines().get(2), cache.lines().get(3)));
        RebuildService service = Run.service(RebuildService.class, rebuild(cache));

        // The first status-300 broadcast carries the outcome and the dxt.dat Uri under dxtdat.
        Intent result = Run.broadcasts(300).get(0);
        assertTrue(result.getBooleanExtra("PARAM_SUCCESS", false));
        assertEquals(cache.uri("dxt.dat"), result.getStringExtra("dxtdat"));
        // Three txt lines stay, giving three toc rows but two tmb records, since the alias brick
        // has a line but no texture of its own.
        assertEquals(3, cache.lines().size());
        Run.assertOpensClean(cache, 3, 2);
        // In each dat, record 0 is wall and record 2 is sky; in each tmb, sky moves up to record 1
        // once dead is gone.
        for (String f : Cache.FORMATS) {
            assertColour(f, RED, cache.colour(cache.record(f, 0)));
            assertColour(f, BLUE, cache.colour(cache.record(f, 2)));
            assertColour(f + ".tmb", BLUE, cache.colour(cache.thumbnail(f + ".tmb", 1)));
        }
        assertColour("unc.tmb", BLUE, cache.colour(cache.thumbnail("unc.tmb", 1)));
        // No .temp file is left in the cache folder after success.
        assertEquals(0, cache.dir.listFiles((d, name) -> name.endsWith(".temp")).length);
        assertTrue(Run.stopped(service));
    }

    /** A second rebuild queued on the running service: one wake lock count each, and the failed second reports failure. */
    @Test
    public void queuedSecondRebuildKeepsTheWakeLockAndReportsItsOwnResult() throws Exception {
        Cache good = new Cache(dir.newFolder(), "SA").texture("wall", RED).write();
        Cache bad = new Cache(dir.newFolder(), "SA").texture("sky", BLUE).write();
        bad.file("etc.dat").delete();
        bad.file("etc.dat").mkdir();
        List<Runnable> tasks = new ArrayList<>();
        // Both starts reach one service before either task runs, so two tasks wait in tasks.
        Run.started(RebuildService.class, tasks, rebuild(good), rebuild(bad));
        Run.next(tasks);
        // After the first task the lock is still held for the second queued one; after the second
        // it is released, even though that one failed.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Run.next(tasks);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Each task sends its own result broadcast, in the order the tasks ran.
        assertTrue(Run.broadcasts(300).get(0).getBooleanExtra("PARAM_SUCCESS", false));
        assertFalse(Run.broadcasts(300).get(1).getBooleanExtra("PARAM_SUCCESS", true));
    }

    /** A .dat that cannot be opened, as a missing document behind a content Uri (a file:// one "rw" would create empty). */
    @Test
    public void unopenableDatEndsInTheRebuildError() throws Exception {
        Cache cache = new Cache(dir.newFolder(), "SA").texture("wall", RED).write();
        cache.file("etc.dat").delete();
        cache.file("etc.dat").mkdir();
        RebuildService service = Run.service(RebuildService.class, rebuild(cache));
        assertFalse(Run.broadcasts(300).get(0).getBooleanExtra("PARAM_SUCCESS", true));
        // The failure still ends with the service stopping itself.
        assertTrue(Run.stopped(service));
    }
}
