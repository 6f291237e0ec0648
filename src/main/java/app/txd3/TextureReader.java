/*
 * Reads texture records from files opened through a content resolver. readTableOffsets parses a
 * table file: a 4-byte little-endian total data length, then 4-byte little-endian entries; it
 * skips alias markers and sizes each kept offset by the gap to the next, or to the total length
 * for the last one. readTextures seeks to each Palette offset with a positive size and decodes a
 * fixed header into a CompressedRecord. readTextureEntries instead walks a file from offset 0,
 * taking each record's length from its own header, into RawRecords. Each method catches every
 * Throwable and returns whatever it collected before the failure.
 */
package app.txd3;

import model.CompressedRecord;
import model.Palette;
import model.RawRecord;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class TextureReader {
    // Entries whose highest byte is 0xFF are alias markers, not offsets
    private boolean isValidEntry(int data) {
        byte[] byteArray = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(data).array();
        int numUByte = byteArray[3] & 255;
        return numUByte != 255;
    }

    public Palette readTableOffsets(Uri file, Context context) {
        ArrayList offsets = new ArrayList();
        ArrayList sizes = new ArrayList();
        try {
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(file, "rw");
            FileInputStream fis = new FileInputStream(pfd.getFileDescriptor());
            FileChannel channel = fis.getChannel();
            // The whole file is read into memory, so its size is cast to int.
            int fileSize = (int) channel.size();
            byte[] data = new byte[fileSize];
            fis.read(data);
            channel.close();
            fis.close();
            pfd.close();
            byte[] byteArray = new byte[4];
            byteArray[0] = data[0];
            byteArray[1] = data[1];
            byteArray[2] = data[2];
            byteArray[3] = data[3];
            // The first four bytes hold the total data length, used only to size the last entry; a
            // file shorter than four bytes throws here and the catch returns empty lists.
            int dataLength = ByteBuffer.wrap(byteArray).order(ByteOrder.LITTLE_ENDIAN).getInt();
            // Entries start after the length header, and the condition stops before a trailing
            // group of fewer than four bytes.
            for (int i = 4; i + 3 < fileSize; i += 4) {
                byte[] item = new byte[4];
                item[0] = data[i];
                item[1] = data[i + 1];
                item[2] = data[i + 2];
                item[3] = data[i + 3];
                int entry = ByteBuffer.wrap(item).order(ByteOrder.LITTLE_ENDIAN).getInt();
                if (isValidEntry(entry)) {
                    offsets.add(Integer.valueOf(entry));
                }
            }
            // Sizes are gaps between consecutive kept offsets: offsets 0, 100, 250 with a total
            // length of 400 give sizes 100, 150, 150. A smaller following offset yields a negative
            // size.
            for (int i2 = 0; i2 < offsets.size(); i2++) {
                int current = ((Integer) offsets.get(i2)).intValue();
                if (i2 == offsets.size() - 1) {
                    sizes.add(Integer.valueOf(dataLength - current));
                } else {
                    int next = ((Integer) offsets.get(i2 + 1)).intValue();
                    sizes.add(Integer.valueOf(next - current));
                }
            }
            return new Palette(offsets, sizes);
        } catch (Throwable th) {
            return new Palette(offsets, sizes);
        }
    }

    public List readTextures(Uri file, Palette lookup, int platform, int index, Context context) {
        ArrayList textures = new ArrayList();
        // Header length read per texture: 16 bytes on platform 2, 8 on every other platform.
        int plat = platform == 2 ? 16 : 8;
        try {
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(file, "rw");
            FileInputStream fis = new FileInputStream(pfd.getFileDescriptor());
            FileChannel channel = fis.getChannel();
            for (int i = 0; i < lookup.getOffsets().size(); i++) {
                int offset = ((Integer) lookup.getOffsets().get(i)).intValue();
                int size = ((Integer) lookup.getSizes().get(i)).intValue();
                // Zero or negative sizes are skipped, so such entries produce no record.
                if (size > 0) {
                    ByteBuffer rawTexInfo = ByteBuffer.allocate(plat);
                    channel.position(offset);
                    // A read cut short near the end of the file leaves the rest of the freshly
                    // allocated buffer as zeros.
                    channel.read(rawTexInfo);
                    byte[] rawDataTexInfo = rawTexInfo.array();
                    byte[] jumpData = new byte[4];
                    // key, width and height are little-endian 16-bit values, but formatCode takes
                    // byte 2 as its high byte: bytes 2 and 3 of 0x01 and 0x02 give 258.
                    int sortKey = (rawDataTexInfo[1] & 255) << 8;
                    int key = sortKey | (rawDataTexInfo[0] & 255);
                    int sortKey2 = (rawDataTexInfo[2] & 255) << 8;
                    int formatCode = sortKey2 | (rawDataTexInfo[3] & 255);
                    int sortKey3 = (rawDataTexInfo[5] & 255) << 8;
                    int width = sortKey3 | (rawDataTexInfo[4] & 255);
                    int sortKey4 = (rawDataTexInfo[7] & 255) << 8;
                    int height = sortKey4 | (rawDataTexInfo[6] & 255);
                    boolean highBitSet = false;
                    // A height of 0x8040 (32832) becomes 64 with highBitSet true.
                    if (height > 32768) {
                        height -= 32768;
                        highBitSet = true;
                    }
                    boolean hasAlpha = false;
                    // Only platform 2 headers carry bytes 12 to 15, whose little-endian int marks
                    // alpha when nonzero; elsewhere jumpData stays zero, so the record's last
                    // argument is 0.
                    if (platform == 2) {
                        jumpData[0] = rawDataTexInfo[12];
                        jumpData[1] = rawDataTexInfo[13];
                        jumpData[2] = rawDataTexInfo[14];
                        jumpData[3] = rawDataTexInfo[15];
                        int hasAlphaInt = ByteBuffer.wrap(jumpData).order(ByteOrder.LITTLE_ENDIAN).getInt();
                        if (hasAlphaInt != 0) {
                            hasAlpha = true;
                        }
                    }
                    textures.add(new CompressedRecord(key, platform, index, width, height, offset, size, formatCode, highBitSet, hasAlpha, jumpData[0]));
                }
            }
            channel.close();
            fis.close();
            pfd.close();
            Log.i("TXD Tool - TexturesRep", "textures size: " + textures.size());
            return textures;
        } catch (Throwable th) {
            Log.e("TXD Tool - TexturesRep", "Exception while getting textures");
            return textures;
        }
    }

    public List readTextureEntries(Uri file, int platform, int index, Context context) {
        int standardSize;
        ArrayList entries = new ArrayList();
        int plat = platform == 2 ? 16 : 8;
        try {
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(file, "rw");
            FileInputStream fis = new FileInputStream(pfd.getFileDescriptor());
            FileChannel channel = fis.getChannel();
            int fileSize = (int) channel.size();
            int entryOffset2 = 0;
            // No table is used: each record starts where the previous one ended, beginning at
            // offset 0.
            while (entryOffset2 < fileSize) {
                channel.position(entryOffset2);
                // Sixteen bytes are always read, though only platform 2 uses bytes 8 to 11.
                ByteBuffer rawTexInfo = ByteBuffer.allocate(16);
                channel.read(rawTexInfo);
                byte[] rawData2 = rawTexInfo.array();
                if (platform == 2) {
                    standardSize = ByteBuffer.wrap(new byte[]{rawData2[8], rawData2[9], rawData2[10], rawData2[11]}).order(ByteOrder.LITTLE_ENDIAN).getInt();
                } else {
                    standardSize = 0;
                }
                int sortKey = (rawData2[1] & 255) << 8;
                int key = sortKey | (rawData2[0] & 255);
                int sortKey2 = (rawData2[2] & 255) << 8;
                int formatCode = sortKey2 | (rawData2[3] & 255);
                int sortKey3 = (rawData2[5] & 255) << 8;
                int width = sortKey3 | (rawData2[4] & 255);
                int sortKey4 = (rawData2[7] & 255) << 8;
                int height = sortKey4 | (rawData2[6] & 255);
                // Worked example on platform 1: width 64, height 32 gives 8 + 2048 = 2056 bytes.
                // On platform 2 with a stored size of 3000, headerSize is 2064, and 2064 - 12 =
                // 2052 differs, so the record spans 3012 bytes.
                int standardSize2 = width * height;
                int headerSize = plat + standardSize2;
                // On platform 2 the stored size (plus its 12 byte header) wins over the computed one
                int bufferSize3 = platform == 2 && headerSize - 12 != standardSize ? standardSize + 12 : headerSize;
                // A non-positive length would keep the offset from advancing, so the walk stops
                // there.
                if (bufferSize3 <= 0) {
                    break;
                }
                entries.add(new RawRecord(key, index, entryOffset2, bufferSize3, formatCode));
                entryOffset2 += bufferSize3;
            }
            channel.close();
            fis.close();
            pfd.close();
        } catch (Throwable th) {
        }
        return entries;
    }
}
