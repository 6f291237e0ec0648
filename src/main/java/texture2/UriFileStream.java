/*
 * Gives random-access reads and writes on a content Uri by opening it twice, once "r" for input
 * and once "rw" for output, and working through each stream's FileChannel. A single shared
 * position, set by seek and advanced by every read or write, marks where the next operation
 * starts. A read that follows a write continues where the write ended. I/O errors are printed and
 * reported as -1 instead of being thrown. Call close when done to release both channels' streams
 * and descriptors.
 */
package texture2;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class UriFileStream
{
    private ParcelFileDescriptor readDescriptor;
    private ParcelFileDescriptor writeDescriptor;
    private long position;
    private FileInputStream input;
    private FileOutputStream output;

    /**
     * If opening fails, the stack trace is printed and the stream fields stay null, so later calls
     * throw NullPointerException.
     */
    public UriFileStream(final Uri uri, final Context context) {
        try {
            this.readDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            this.writeDescriptor = context.getContentResolver().openFileDescriptor(uri, "rw");
            this.input = new FileInputStream(this.readDescriptor.getFileDescriptor());
            this.output = new FileOutputStream(this.writeDescriptor.getFileDescriptor());
        }
        catch (FileNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    public void close() throws IOException {
        this.output.getChannel().close();
        this.output.close();
        this.input.close();
        this.readDescriptor.close();
        this.writeDescriptor.close();
    }

    /**
     * Only records the offset, checked at the next read or write; returning this allows chaining,
     * as in seek(16).read(buf).
     */
    public UriFileStream seek(final long position) {
        this.position = position;
        return this;
    }

    /**
     * Fills the buffer's remaining space from the shared position and moves the position past the
     * bytes read. Returns the count, or -1 at end of file or on an IOException.
     */
    public int read(final ByteBuffer buffer) {
        int read = -1;
        try {
            final FileChannel channel = this.input.getChannel();
            channel.position(this.position);
            read = channel.read(buffer);
            this.position = channel.position();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        return read;
    }
    
    /**
     * A size at or above the current length leaves the file unchanged. Returns the resulting size,
     * or -1 on failure. The shared position is not updated, so it may point past the new end.
     */
    public long truncate(final long size) {
        long newSize = -1L;
        final FileChannel channel = this.output.getChannel();
        try {
        	channel.truncate(size);
            newSize = channel.size();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return newSize;
    }

    /**
     * Writes the buffer's remaining bytes at the shared position, which can extend the file, then
     * moves the position past them. Returns the count written, or -1 on an IOException.
     */
    public int write(final ByteBuffer buffer) {
        int write = -1;
        try {
            final FileChannel channel = this.output.getChannel();
            channel.position(this.position);
            write = channel.write(buffer);
            this.position = channel.position();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        return write;
    }
}
