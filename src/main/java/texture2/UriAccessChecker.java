/*
 * Checks whether content Uris can be opened through the content resolver from
 * TXD_Tool.getInstance(), returning a boolean instead of throwing. The read checks open an input
 * stream and close it at once; the write check opens a "rw" descriptor and closes it.
 */
package texture2;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.ixrorix.txdw.TXD_Tool;

import java.io.InputStream;

public final class UriAccessChecker {

    /**
     * A null stream from openInputStream still counts as readable; only an exception makes the
     * result false.
     */
    public final boolean isReadable(Uri file) {
        boolean accessible = false;
        try {
            InputStream openInputStream = TXD_Tool.getInstance().getContentResolver().openInputStream(file);
            if (openInputStream != null) {
                openInputStream.close();
            }
            accessible = true;
        } catch (Exception e) {
        }
        return accessible;
    }

    /**
     * Opens dat, tmb and toc in that order and stops at the first exception, so it returns true
     * only when all three open.
     */
    public final boolean areReadable(Uri dat, Uri tmb, Uri toc) {
        boolean accessible = false;
        try {
            InputStream openInputStream = TXD_Tool.getInstance().getContentResolver().openInputStream(dat);
            if (openInputStream != null) {
                openInputStream.close();
            }
            InputStream openInputStream2 = TXD_Tool.getInstance().getContentResolver().openInputStream(tmb);
            if (openInputStream2 != null) {
                openInputStream2.close();
            }
            InputStream openInputStream3 = TXD_Tool.getInstance().getContentResolver().openInputStream(toc);
            if (openInputStream3 != null) {
                openInputStream3.close();
            }
            accessible = true;
        } catch (Exception e) {
        }
        return accessible;
    }

    /**
     * Mode "rw" asks for read and write access together; any exception, including a
     * SecurityException from the provider, yields false.
     */
    public final boolean isWritable(Uri file) {
        boolean accessible = false;
        try {
            ParcelFileDescriptor openFileDescriptor = TXD_Tool.getInstance().getContentResolver().openFileDescriptor(file, "rw");
            if (openFileDescriptor != null) {
                openFileDescriptor.close();
            }
            accessible = true;
        } catch (Exception e) {
        }
        return accessible;
    }
}
