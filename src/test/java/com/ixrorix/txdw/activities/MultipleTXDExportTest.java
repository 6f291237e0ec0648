/*
 * Drives the multiple-TXD export screen end to end with the export service run by hand. Each
 * service start the screen asks for is taken from the shadow application and delivered through
 * runService. AsyncTask work waits in tasks until runTasks drains it. The order matters: a screen
 * action queues a service start, runService hands it to the service, and only runTasks lets the
 * export or file loading finish. The main looper is then idled so the results reach the screen.
 * export chains these steps for one folder and checks the progress panel and the service's
 * self-stop at each stage.
 */
package com.ixrorix.txdw.activities;

import static com.ixrorix.txdw.activities.TXDViewActivityTest.answer;
import static com.ixrorix.txdw.activities.TXDViewActivityTest.dxt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ixrorix.txdw.R;
import com.ixrorix.txdw.services.TXDExportService;
import fixtures.Txd;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MultipleTXDExportTest {
    /**
     * A fresh folder per test; the fixture TXDs and every export target live under it.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    /**
     * Filled by ShadowPausedAsyncTask.overrideExecutor(tasks::add) in the first test, so
     * background work runs only when runTasks is called; the second test runs tasks inline and
     * leaves this empty.
     */
    private final List<Runnable> tasks = new ArrayList<>();

    /** Runs the next service start the screen asked for; background tasks wait in tasks. */
    private ServiceController<TXDExportService> runService(ServiceController<TXDExportService> service) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The first call builds and creates the service from the intent; later calls reuse the
        // same instance with the new intent, so a status request or a stop reaches the export
        // already running in it.
        service = service == null ? Robolectric.buildService(TXDExportService.class, intent).create() : service.withIntent(intent);
        // Flags 0 and start id 1 on every call.
        service.startCommand(0, 1);
        // Idling lets the service's main-thread replies reach the screen before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private void runTasks() {
        while (!tasks.isEmpty()) tasks.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String errorAfterExport(MultipleTXDExport activity) {
        activity.findViewById(R.id.export_button).performClick();
        // Reads the message of the newest dialog, so it relies on the export click opening an
        // error dialog instead of starting a run.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static boolean running(MultipleTXDExport activity) {
        boolean progress = activity.findViewById(R.id.progress_layout).getVisibility() == View.VISIBLE;
        // The progress and picker panels must always be in opposite states; any other combination
        // fails here.
        assertEquals(!progress, activity.findViewById(R.id.picker_layout).getVisibility() == View.VISIBLE);
        return progress;
    }

    private void export(MultipleTXDExport activity, File folder, boolean subfolders) {
        activity.findViewById(R.id.choose_folder_button).performClick();
        // Answers the folder-tree request the click started with the folder's file URI.
        answer(activity, Intent.ACTION_OPEN_DOCUMENT_TREE, Uri.fromFile(folder));
        assertEquals(folder.getName(), ((TextView) activity.findViewById(R.id.folder_text)).getText().toString());
        // A click toggles the checkbox; nothing here clicks it back.
        if (subfolders) activity.findViewById(R.id.subfolders_checkbox).performClick();
        activity.findViewById(R.id.export_button).performClick();
        ServiceController<TXDExportService> service = runService(null);
        assertTrue(running(activity));
        // The screen opened again during the export asks for the status; the export goes on.
        MultipleTXDExport again = Robolectric.buildActivity(MultipleTXDExport.class).setup().get();
        // Delivers the status start from the second screen to the instance still exporting; that
        // screen must show progress and the service must not stop itself.
        runService(service);
        assertTrue(running(again));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        // Only now does the queued export work run; afterwards the first screen shows the picker
        // again and the service has stopped itself.
        runTasks();
        assertFalse(running(activity));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void exportsTwoTxdsWithAndWithoutSubfolders() throws Exception {
        // Every AsyncTask runnable is held in tasks instead of running.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // Four BGRA pixels of 0, 0, 255, 255 (blue 0, green 0, red 255, alpha 255), so each 2x2
        // texture is opaque red.
        byte[] bgra = {0, 0, (byte) 255, (byte) 255, 0, 0, (byte) 255, (byte) 255, 0, 0, (byte) 255, (byte) 255, 0, 0, (byte) 255, (byte) 255};
        // Each fixture holds that red texture and a 4x4 DXT1 texture of one block in colour
        // 0x001F, blue in RGB565.
        File a = new Txd().pc("a_red", 0x8500, 0, 2, 2, 32, bgra).pc("a_blue", 0x8200, Txd.DXT1, 4, 4, 16, dxt(0x001F, 1, -1)).write(dir.newFile("a.txd"));
        File b = new Txd().pc("b_red", 0x8500, 0, 2, 2, 32, bgra).pc("b_blue", 0x8200, Txd.DXT1, 4, 4, 16, dxt(0x001F, 1, -1)).write(dir.newFile("b.txd"));
        MultipleTXDExport activity = Robolectric.buildActivity(MultipleTXDExport.class).setup().get();
        // Setting up the activity queued a service start; running it shows the idle picker before
        // any export.
        runService(null);
        assertFalse(running(activity));
        // With neither files nor a folder chosen, the missing folder is reported first.
        assertEquals("No folder is selected.", errorAfterExport(activity));

        activity.findViewById(R.id.choose_files_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        Intent result = new Intent();
        // Both files come back as ClipData items, the form a multi-select document picker returns.
        result.setClipData(ClipData.newRawUri(null, Uri.fromFile(a)));
        result.getClipData().addItem(new ClipData.Item(Uri.fromFile(b)));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        // Reading the chosen files is a queued task, so the names appear only after runTasks; each
        // name is followed by a space, hence the trailing one.
        runTasks();
        assertEquals("a.txd b.txd ", ((TextView) activity.findViewById(R.id.files_text)).getText().toString());

        File out = dir.newFolder("out");
        export(activity, out, true);
        // With subfolders each TXD gets its own folder under the alpha folder, so "With alpha"
        // holds the folders a and b, which is the count of 2 below.
        assertEquals(Color.RED, BitmapFactory.decodeFile(new File(out, "With alpha/a/a_red.png").getPath()).getPixel(1, 1));
        assertEquals(Color.BLUE, BitmapFactory.decodeFile(new File(out, "Without alpha/b/b_blue.png").getPath()).getPixel(1, 1));
        assertEquals(2, new File(out, "With alpha").list().length);

        File flat = dir.newFolder("flat");
        export(activity, flat, false);
        // Each alpha folder ends up with two entries, one per source TXD.
        assertEquals(2, new File(flat, "With alpha").list().length);
        assertEquals(2, new File(flat, "Without alpha").list().length);

        // Stop during an export cancels it: the picker panel comes back and nothing is written.
        File stopped = dir.newFolder("stopped");
        // A third run, this time into an empty folder that is checked after the stop.
        activity.findViewById(R.id.choose_folder_button).performClick();
        answer(activity, Intent.ACTION_OPEN_DOCUMENT_TREE, Uri.fromFile(stopped));
        activity.findViewById(R.id.export_button).performClick();
        ServiceController<TXDExportService> service = runService(null);
        // The stop click queues one more service start, delivered to the same instance before the
        // export tasks run.
        activity.findViewById(R.id.stop_button).performClick();
        runService(service);
        runTasks();
        assertFalse(running(activity));
        // The folder stays empty even after the queued tasks have run.
        assertEquals(0, stopped.list().length);
    }

    @Test
    public void exportWithoutFilesShowsError() throws Exception {
        // Tasks run inline here, so no draining is needed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MultipleTXDExport activity = Robolectric.buildActivity(MultipleTXDExport.class).setup().get();
        activity.findViewById(R.id.choose_folder_button).performClick();
        answer(activity, Intent.ACTION_OPEN_DOCUMENT_TREE, Uri.fromFile(dir.newFolder("out")));
        // With a folder chosen but no files, the error names the empty selection instead.
        assertEquals("Nothing is selected.", errorAfterExport(activity));
    }
}
