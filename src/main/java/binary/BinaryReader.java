/*
 * Every wider read is built from readByte, so a stream that ends early throws EOFException rather
 * than returning a partial value.
 */
package binary;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads little-endian values from a stream, as RenderWare files store them.
 */
public final class BinaryReader extends FilterInputStream {

    public BinaryReader(InputStream in) {
        super(in);
    }

    public byte readByte() throws IOException {
        int b = read();
        if (b < 0) {
            throw new EOFException();
        }
        return (byte) b;
    }

    public short readShort() throws IOException {
        // The first byte read is the low one, so bytes 0x34 then 0x12 give 0x1234.
        return (short) ((readByte() & 0xFF) | (readByte() & 0xFF) << 8);
    }

    public int readInt() throws IOException {
        // Ints use the same order, low short first. & 0xFFFF stops the low half's sign from
        // spilling into the high half: 0xFFFF then 0x0001 gives 0x0001FFFF.
        return (readShort() & 0xFFFF) | (readShort() & 0xFFFF) << 16;
    }

    /**
     * Skips up to count bytes and returns how many were skipped, fewer only at the end of the stream.
     */
    public int skipBytes(int count) throws IOException {
        int skipped = 0;
        while (skipped < count) {
            long n = skip(count - skipped);
            // skip may return 0 without being at the end, so one byte is read to tell a stall from
            // the end of the stream.
            if (n <= 0) {
                if (read() < 0) {
                    break;
                }
                n = 1;
            }
            skipped += (int) n;
        }
        return skipped;
    }
}
