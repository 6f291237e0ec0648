/*
 * Checks the operations history screen against a database filled beforehand. Rows are written
 * through the DAO on a separate thread, the activity then lists them, and waitFor polls the main
 * looper until the list shows them. onWorker and waitFor are shared with ScreensTest. onWorker
 * hands a value or exception back from the worker thread, and waitFor gives asynchronous UI work
 * about five seconds.
 */
package com.ixrorix.txdw.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.txd2.ImportResult;
import com.ixrorix.txdw.R;
import com.ixrorix.txdw.TXD_Tool;
import com.ixrorix.txdw.data.HistoryItem;
import com.ixrorix.txdw.database.HistoryItemDao;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OperationsHistoryActivityTest {

    @Test
    public void listsRowsNewestFirstShowsDetailsAndDeletesAll() throws Exception {
        HistoryItemDao dao = TXD_Tool.getInstance().getDatabase().historyDao();
        // As ImportService and DeleteService record their runs: off the main thread.
        onWorker(() -> {
            // Inserted first, so it must show as the second, older row.
            dao.insert(new HistoryItem("/sdcard/texdb/gta3.txt", 0, 1, Arrays.asList(new ImportResult("wall", 0))));
            // The rows below read "Delete" for this item; its "radar" result with 2 shows as
            // "Cache error" and goes with the status "Done with errors".
            dao.insert(new HistoryItem("/sdcard/texdb/menu.txt", 1, 0, Arrays.asList(new ImportResult("logo", 0), new ImportResult("radar", 2))));
            return null;
        });
        OperationsHistoryActivity activity = Robolectric.buildActivity(OperationsHistoryActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.historylist);
        // Rows arrive asynchronously, so the test polls instead of asserting right after setup.
        waitFor(() -> list.getChildCount() == 2);

        assertEquals("/sdcard/texdb/menu.txt", text(list, 0, R.id.historypath));
        assertEquals("Delete", text(list, 0, R.id.historytype));
        assertEquals("Done with errors", text(list, 0, R.id.historystatus));
        assertEquals("/sdcard/texdb/gta3.txt", text(list, 1, R.id.historypath));
        assertEquals("Import", text(list, 1, R.id.historytype));
        assertEquals("Done", text(list, 1, R.id.historystatus));

        // Clicking the newest row opens a list dialog with one "name: status" line per result.
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, details.getListView().getCount());
        assertEquals("logo: Done", details.getListView().getItemAtPosition(0));
        assertEquals("radar: Cache error", details.getListView().getItemAtPosition(1));
        details.dismiss();

        shadowOf(activity).clickMenuItem(R.id.deleteall);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The list empties only once the deletion reaches the adapter; the DAO then has no latest
        // row.
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertNull(onWorker(dao::getLatest));
    }

    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    static <T> T onWorker(Callable<T> job) throws Exception {
        // One-element arrays let the lambda hand back its result and failure, since it can only
        // capture effectively final locals.
        final Object[] out = new Object[1];
        final Exception[] failure = new Exception[1];
        Thread thread = new Thread(() -> {
            try {
                out[0] = job.call();
            } catch (Exception e) {
                // Only Exceptions are carried back; an Error in the job ends the thread and the
                // call returns null.
                failure[0] = e;
            }
        });
        thread.start();
        // join makes the call synchronous, so the caller sees the job's writes once it returns.
        thread.join();
        if (failure[0] != null) throw failure[0];
        @SuppressWarnings("unchecked") T result = (T) out[0];
        return result;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds of idling the main looper and sleeping 10 ms, about five seconds,
        // stopping as soon as the condition holds.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The condition is evaluated once more, so a timeout fails with an assertion instead of
        // returning silently.
        assertTrue(condition.call());
    }
}
