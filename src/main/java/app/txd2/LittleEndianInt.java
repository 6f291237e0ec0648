/*
 * Wraps a byte array whose first four bytes form a little-endian 32-bit integer; readInt decodes
 * it, and adjust rewrites the array with a smaller value.
 */
package app.txd2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LittleEndianInt {
    private byte[] data;

    public LittleEndianInt(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public int readInt() {
        ByteBuffer bb = ByteBuffer.wrap(data);
        return bb.order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /**
     * Subtracts delta unless the top byte is 0xFF, replacing data with a new four-byte array:
     * bytes 10 00 00 00 (16) with delta 4 become 0C 00 00 00 (12).
     */
    public void adjust(int delta) {
        if ((getData()[3] & 0xFF) != 0xFF) {
            ByteBuffer b = ByteBuffer.wrap(data);
            int currentValue = b.order(ByteOrder.LITTLE_ENDIAN).getInt();
            currentValue -= delta;
            data = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(currentValue).array();
        }
    }
}
