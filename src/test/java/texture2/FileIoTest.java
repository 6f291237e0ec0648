/*
 * Checks that a record of a 16-byte header and five 8-byte blocks (A, A, A, B, C) encodes to the
 * exact expected bytes.
 */
package texture2;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** SA run-length encoding of a cache record (FileIo.runLengthEncode). */
public class FileIoTest {

    @Test
    public void runLengthEncodingKeepsTheLastBlocks() {
        byte[] a = {2, 2, 2, 2, 2, 2, 2, 2}, b = {3, 4, 5, 6, 7, 8, 9, 10}, c = {11, 12, 13, 14, 15, 16, 17, 18};
        byte[] record = new byte[16 + 5 * 8];
        // Block i goes to offset 16 + i*8: indices 0–2 take a, 3 takes b, 4 takes c.
        for (int i = 0; i < 5; i++) System.arraycopy(i < 3 ? a : i == 3 ? b : c, 0, record, 16 + i * 8, 8);
        // Header with the RLE flag at 12 and the encoded length + 4 at 8; then A three times as one run, B, C.
        byte[] expected = new byte[16 + 28];
        // 28-byte body plus 4 gives 32.
        expected[8] = 32;
        expected[12] = 1;
        byte[] body = {1, 3, 2, 2, 2, 2, 2, 2, 2, 2, 3, 4, 5, 6, 7, 8, 9, 10, 1, 1, 11, 12, 13, 14, 15, 16, 17, 18};
        System.arraycopy(body, 0, expected, 16, body.length);
        assertArrayEquals(expected, FileIo.runLengthEncode(record, "DXT1"));
    }
}
