/*
 * Drives FileOpenActivity with an ACTION_VIEW intent, then reads the intent it starts next, to
 * check that a .txt lying beside its dxt.dat, dxt.tmb and dxt.toc files is handed to
 * MainContentActivity as a cache to open. Both tests create the same four empty files in texdb
 * under external storage before setup, because the activity does all its work while it is being
 * set up.
 */
package com.ixrorix.txdw.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileOpenActivityTest {

    /** "Open with" on a cache .txt opens the main screen with action OPEN and the set's extras. */
    @Test
    public void viewOfATxtOpensTheCacheInTheMainScreen() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "texdb");
        folder.mkdirs();
        // Only the dxt format is created here, so the extras checked below name dxt files and no
        // other format.
        for (String suffix : new String[]{"txt", "dxt.dat", "dxt.tmb", "dxt.toc"}) {
            new File(folder, "gta3." + suffix).createNewFile();
        }
        Uri txt = Uri.fromFile(new File(folder, "gta3.txt"));
        // setup() runs create, start and resume, so by the time get() returns the forwarding
        // intent is already recorded and the activity has already asked to finish.
        FileOpenActivity activity = Robolectric.buildActivity(FileOpenActivity.class,
                new Intent(Intent.ACTION_VIEW, txt)).setup().get();

        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainContentActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("com.ixrorix.txdw.action.OPEN", open.getAction());
        assertEquals("txt", open.getStringExtra("com.ixrorix.txdw.extra.EXTENSION"));
        assertEquals(txt, open.getData());
        assertEquals(Uri.fromFile(new File(folder, "gta3.dxt.toc")).toString(), open.getStringExtra("dxttoc"));
        assertEquals(txt.toString(), open.getStringExtra("txt"));
        assertEquals("gta3.txt", open.getStringExtra("txtname"));
        assertEquals("SA", open.getStringExtra("game"));
        // The folder extra is compared with one trailing slash stripped, so it passes whether or
        // not the activity ends the folder uri with a slash; Uri.fromFile(folder) carries none
        // here.
        assertEquals(Uri.fromFile(folder), Uri.parse(open.getStringExtra("cacheFolder").replaceAll("/$", "")));
        assertTrue(activity.isFinishing());
    }

    /** A .txt picked through the external storage documents provider, which refuses the first access: the file uri of the same path opens it. */
    @Test
    public void externalStorageDocumentFallsBackToItsFile() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "texdb");
        folder.mkdirs();
        for (String suffix : new String[]{"txt", "dxt.dat", "dxt.tmb", "dxt.toc"}) {
            new File(folder, "gta3." + suffix).createNewFile();
        }
        // The document id names texdb/gta3.txt on primary storage, which is the same file written
        // above.
        Uri document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Atexdb%2Fgta3.txt");
        FileOpenActivity activity = Robolectric.buildActivity(FileOpenActivity.class,
                new Intent(Intent.ACTION_VIEW, document)).setup().get();

        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainContentActivity.class.getName(), open.getComponent().getClassName());
        // Comparing through File normalises both paths, so only the file reached matters, not how
        // its uri was spelled.
        assertEquals(new File(folder, "gta3.txt").getPath(), new File(open.getData().getPath()).getPath());
    }
}
