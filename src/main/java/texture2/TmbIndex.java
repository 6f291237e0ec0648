/*
 * Keeps an in-memory table of where each record lies in a tmb document, and edits the document
 * through that table. The constructor walks the file from offset 0, working out each record's
 * length from its header bytes. It stops at the first length that is not positive or that would
 * run past the end. Appends, removals and replacements go through FileIo and keep the offset and
 * size lists in step, and an index means a record's position in the file. Errors while parsing or
 * appending are swallowed, leaving the table as far as it got.
 */
package texture2;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.txd2.UriPair;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class TmbIndex {
    private Uri uri;
    private Context context;
    /**
     * offsets and sizes are parallel lists: record i starts at offsets.get(i) and spans
     * sizes.get(i) bytes, header included.
     */
    private ArrayList offsets = new ArrayList();
    private ArrayList sizes = new ArrayList();


    /**
     * Added to each record's computed data size. It is 8 by default and 16 for platform "SA".
     */
    private int headerSize;

    public TmbIndex(Uri tmbFile, String platform, Context context) {

        uri = tmbFile;
        this.context = context;

        // Any failure, including a null platform, ends parsing silently and keeps whatever records
        // were read so far.
        try {
            ParcelFileDescriptor fdTmb = context.getContentResolver().openFileDescriptor(tmbFile,"rw");
            FileInputStream fisTmb = new FileInputStream(fdTmb.getFileDescriptor());
            FileChannel fcTmb = fisTmb.getChannel();

            int tmbSize = (int) fcTmb.size();

            int offset = 0;
            headerSize = 8;

            if(platform.equals("SA"))
                headerSize = 16;


            while (offset < tmbSize) {

                fcTmb.position(offset);
                // A 16-byte header window is read at each record start. Near the end of the file
                // fewer bytes may be read, and the unread part of the buffer stays zero.
                ByteBuffer bb = ByteBuffer.allocate(16);
                fcTmb.read(bb);

                byte[] a = bb.array();

                int texSize = 0;

                if(platform.equals("SA")) {

                    byte[] a8 = { a[8], a[9], a[10], a[11] };
                    // For "SA", the little-endian int at bytes 8 to 11 is taken as the stored data
                    // size.
                    texSize = ByteBuffer.wrap(a8).order(ByteOrder.LITTLE_ENDIAN).getInt();
                }


                int tmbBpp = 1;

                // Width and height are little-endian 16-bit values, at bytes 4–5 and 6–7.
                int tmbWidth  = (a[4] & 0xFF) | (a[5] & 0xFF) << 8;
                int tmbHeight = (a[6] & 0xFF) | (a[7] & 0xFF) << 8;

                int byte_2 = (a[2] & 0xFF);
                int byte_3 = (a[3] & 0xFF);

                // Byte pairs that match none of the cases below keep these defaults of 1 byte per
                // unit and block width 1.
                int blkW = 1;

                // bytes 2 and 3 select the bytes per block and the block width of the entry
                if(byte_2 == 0xA && byte_3 == 0x19)
                    tmbBpp = 2;

                if(byte_2 == 0xF3 && byte_3 == 0x83) {
                    blkW = 16;
                    tmbBpp = 16;
                }
                if(byte_2 == 0xF0 && byte_3 == 0x83) {
                    blkW = 16;
                    tmbBpp = 8;
                }
                if(byte_2 == 0xF1 && byte_3 == 0x83) {
                    blkW = 16;
                    tmbBpp = 8;
                }
                if(byte_2 == 0x64 && byte_3 == 0x8D) {
                    blkW = 16;
                    tmbBpp = 8;
                }
                if(byte_2 == 0x33 && byte_3 == 0x80) {
                    blkW = 1;
                    tmbBpp = 2;
                }
                if(byte_2 == 0x34 && byte_3 == 0x80) {
                    blkW = 1;
                    tmbBpp = 2;
                }
                if(byte_2 == 0x1 && byte_3 == 0x8C) {
                    blkW = 32;
                    tmbBpp = 8;
                }
                if(byte_2 == 0x2 && byte_3 == 0x8C) {
                    blkW = 16;
                    tmbBpp = 8;
                }
                if(byte_2 == 0x63 && byte_3 == 0x83) {
                    blkW = 1;
                    tmbBpp = 2;
                }
                if(byte_2 == 0x1 && byte_3 == 0x14) {
                    blkW = 1;
                    tmbBpp = 4;
                }

                // Example: width 64, height 64, blkW 16, tmbBpp 8 and header 8 give 64*64/16*8+8 =
                // 2056. The division runs before the multiplication, so it truncates first.
                int tmbDatSize = tmbWidth * tmbHeight / blkW * tmbBpp + headerSize;

                // For "SA", whenever the two disagree, the stored size plus 12 replaces the
                // computed size; a stored size of 2000 gives 2012.
                if(platform.equals("SA") && (tmbDatSize - 12 != texSize) )
                    tmbDatSize = 12 + texSize;

                // Parsing stops here instead of skipping ahead, so one bad header hides every
                // record after it.
                if (tmbDatSize <= 0 || tmbDatSize > tmbSize - offset)
                    break;

                offsets.add(offset);
                sizes.add(tmbDatSize);

                offset += tmbDatSize;


            }

            fcTmb.close();
            fisTmb.close();
            fdTmb.close();
        } catch (Exception e) {

        }

    }

    /**
     * The new record's offset is the file size before the append, and its size is the file's
     * length. The table is updated first, then the descriptor is closed, then FileIo appends.
     */
    public void appendFile(File file) {
        try {

            ParcelFileDescriptor fdTmb = context.getContentResolver().openFileDescriptor(uri,"rw");
            FileInputStream fisTmb = new FileInputStream(fdTmb.getFileDescriptor());
            FileChannel fcTmb = fisTmb.getChannel();

            int tmbSize = (int) fcTmb.size();

            offsets.add(tmbSize);
            sizes.add((int) file.length());

            fcTmb.close();
            fisTmb.close();
            fdTmb.close();

            FileIo.appendFile(file, uri, context);
        } catch (Exception ignored) {
        }
    }

    /**
     * Follows the same order as appendFile, using the array length as the size.
     */
    public void appendBytes(byte[] data) {
        try {

            ParcelFileDescriptor fdTmb = context.getContentResolver().openFileDescriptor(uri,"rw");
            FileInputStream fisTmb = new FileInputStream(fdTmb.getFileDescriptor());
            FileChannel fcTmb = fisTmb.getChannel();

            int tmbSize = (int) fcTmb.size();

            offsets.add(tmbSize);
            sizes.add(data.length);

            fcTmb.close();
            fisTmb.close();
            fdTmb.close();

            FileIo.appendBytes(data, uri, context);
        } catch (Exception ignored) {
        }
    }

    public void sync() {
    }

    /**
     * Copies the kept ranges, in file order, to a temporary file through FileIo, leaving both the
     * table and the tmb file unchanged. excluded must hold Integer positions to match.
     */
    public UriPair exportExcluding(List excluded, Uri tmpDirUri) {
        List<Integer> keepOffsets = new ArrayList<>();
        List<Integer> keepSizes = new ArrayList<>();

        for (int i = 0; i < offsets.size(); i++) {
            if (!excluded.contains(i)) {
                keepOffsets.add((Integer) offsets.get(i));
                keepSizes.add((Integer) sizes.get(i));
            }
        }
        return FileIo.copyRangesToTemp(keepOffsets, keepSizes, tmpDirUri, uri, context);
    }


    /**
     * Example: with sizes 100, 200, 300 at offsets 0, 100, 300, removing index 1 moves the third
     * record to offset 100. The offsets must be adjusted before the remove calls, because those
     * calls change what sizes.get(index) returns.
     */
    public void removeEntry(int index) {
        try{

            FileIo.shiftFileData((int) offsets.get(index), (int) sizes.get(index), uri, context);
            // The later records moved down by the removed size.
            for (int i = index + 1; i < offsets.size(); i++)
                offsets.set(i, (int) offsets.get(i) - (int) sizes.get(index));
            offsets.remove(index);
            sizes.remove(index);
        } catch (Exception e) {
            Logger.logMessage("Error while deleting tmb in file ");
        }

    }

    /**
     * Overwrites bytes starting at the record's offset without touching the table. The table only
     * matches the file afterwards when data is exactly the record's size.
     */
    public void replaceEntry(int index, byte[] data) {
        try {
            FileIo.writeBytesAt((int) offsets.get(index), data, uri, context);

        } catch (Exception e) {
            Logger.logMessage("Error while renaming tmb in file ");
        }
    }

    /**
     * Counts the records parsed at construction plus those appended, minus those removed.
     */
    public int getCount() {
        return this.offsets.size();
    }


}
