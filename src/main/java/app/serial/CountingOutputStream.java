/*
 * Output sink that discards all bytes and only tallies how many were written, so getCount reports
 * a size without keeping any data.
 */
package app.serial;

import java.io.OutputStream;

final class CountingOutputStream
extends OutputStream {
    private long count = 0;

    CountingOutputStream() {
    }

    long getCount() {
        return this.count;
    }

    @Override
    public void write(int b) {
        ++this.count;
    }

    @Override
    public void write(byte[] b) {
        this.count += (long)b.length;
    }

    @Override
    public void write(byte[] b, int off, int len) {
        // Same bounds rule as OutputStream; off + len < 0 catches int overflow, for example off 1
        // with len Integer.MAX_VALUE.
        if (off < 0 || off > b.length || len < 0 || off + len < 0 || off + len > b.length) {
            throw new IndexOutOfBoundsException();
        }
        this.count += (long)len;
    }
}
