/*
 * Helpers shared by the service tests to start a service the way the app does, run its background
 * work and read back what it produced. AsyncTasks are parked in a list instead of running, then
 * run one by one on worker threads with the main looper idled after each, so a test can step
 * through queued starts. Other helpers filter broadcasts, read the newest history entry, check the
 * index files and write test PNGs.
 */
package com.ixrorix.txdw.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.ixrorix.txdw.TXD_Tool;
import com.ixrorix.txdw.data.HistoryItem;

import fixtures.Cache;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import texture2.TmbIndex;
import texture2.TxdEntryFile;

/** Starts a service as MainContentActivity does and runs its AsyncTask to the end on a worker thread. */
final class Run {
    private Run() { }

    static <S extends Service> S service(Class<S> type, Intent intent) throws Exception {
        return service(type, intent, s -> { });
    }

    /** beforeWork runs between onStartCommand and the task's work (e.g. a cancel through the binder). */
    static <S extends Service> S service(Class<S> type, Intent intent, Consumer<S> beforeWork) throws Exception {
        List<Runnable> queued = new ArrayList<>();
        S service = started(type, queued, intent);
        beforeWork.accept(service);
        // Each parked task runs on its own worker thread, and get waits and rethrows any failure;
        // idleMainLooper then runs what the tasks posted back, such as their broadcasts.
        for (Runnable work : queued) Executors.newSingleThreadExecutor().submit(work).get();
        ShadowLooper.idleMainLooper();
        return service;
    }

    /** Starts each intent on one service instance (startIds 1, 2, ...), as repeated starts do; the tasks wait in queued. */
    static <S extends Service> S started(Class<S> type, List<Runnable> queued, Intent... intents) {
        // The executor override is global, so every AsyncTask executed after this, by any code,
        // lands in queued.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        ServiceController<S> controller = Robolectric.buildService(type, intents[0]).create();
        // Example: two intents give startCommand(0, 1) and then startCommand(0, 2) on the same
        // controller.
        for (int i = 0; i < intents.length; i++) controller.withIntent(intents[i]).startCommand(0, i + 1);
        return controller.get();
    }

    /** Runs the first waiting task on a worker thread, then its end on the main thread. */
    static void next(List<Runnable> queued) throws Exception {
        Executors.newSingleThreadExecutor().submit(queued.remove(0)).get();
        ShadowLooper.idleMainLooper();
    }

    /** The progressaction broadcasts sent so far with this PARAM_STATUS. */
    static List<Intent> broadcasts(int status) {
        List<Intent> out = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("com.ixrorix.txdw.progressaction".equals(i.getAction()) && i.getIntExtra("PARAM_STATUS", 0) == status) out.add(i);
        return out;
    }

    static HistoryItem lastHistory() throws Exception {
        // The query runs on a worker thread and get waits for its result.
        return Executors.newSingleThreadExecutor().submit(() -> TXD_Tool.getInstance().getDatabase().historyDao().getLatest()).get();
    }

    /** Every toc has one row per txt line and every tmb one record per texture, as MainContentActivity checks on open. */
    static void assertOpensClean(Cache cache, int lines, int textures) {
        for (String f : new String[]{"dxt", "etc", "pvr", "unc"}) {
            // unc has no toc, so for it only the tmb count is checked; the format name labels each
            // failure.
            if (!f.equals("unc"))
                assertEquals(f, lines, new TxdEntryFile(Uri.parse(cache.uri(f + ".toc")), RuntimeEnvironment.getApplication()).getEntries().size());
            assertEquals(f, textures, new TmbIndex(Uri.parse(cache.uri(f + ".tmb")), cache.game, RuntimeEnvironment.getApplication()).getCount());
        }
    }

    static boolean stopped(Service service) {
        // True once the service has called stopSelf.
        return shadowOf(service).isStoppedBySelf();
    }

    static String png(File file, int argb) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        // A 16 x 16 bitmap filled with one colour is written as PNG; the returned Uri string is
        // the form the pickers' extras carry.
        bitmap.eraseColor(argb);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file).toString();
    }
}
