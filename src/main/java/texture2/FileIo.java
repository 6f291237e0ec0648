/*
 * Moves texture bytes between storage locations reached through content or file URIs, mostly
 * through a ParcelFileDescriptor opened in read-write mode and a FileChannel. The bulk copies
 * (appendFile, shiftFileData, copyRangesToTemp and copyRegions) move data in chunks of at most
 * defaultBlockSize bytes, so each step holds at most one chunk in memory. The copy methods create
 * an empty temp file with createTempUri, fill it from ranges of the parent file and return a
 * UriPair. renameFile takes such a pair, deletes the original and gives the temp the original's
 * name. runLengthEncode works only in memory: it keeps a 16-byte header and compresses the data
 * after it block by block. Most methods report failure as false, 0 or a failure UriPair instead of
 * throwing.
 */
package texture2;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.List;

import androidx.documentfile.provider.DocumentFile;
import app.txd2.TextureDefinition;
import app.txd2.UriPair;

/**
 * Holds only static members; being abstract, it cannot be instantiated directly.
 */
public abstract class FileIo {
    /**
     * Largest number of bytes read and written per step in the chunked copies; each step allocates
     * a buffer of this size.
     */
    private static final int defaultBlockSize = 10485760;

    /**
     * Writes rles after the current end of the file at textureUri, found from the channel size, so
     * existing contents are kept and the file grows by rles.length bytes. Any exception, including
     * a failed open, gives false.
     */
    public static boolean appendBytes(byte[] rles, Uri textureUri, Context context) {
        try {
            ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(textureUri, "rw");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            FileOutputStream fileOutputStream = new FileOutputStream(fileDescriptor);
            FileChannel fileChannel = fileOutputStream.getChannel();
            fileChannel.position(fileChannel.size());
            fileChannel.write(ByteBuffer.wrap(rles));
            fileChannel.close();
            fileOutputStream.close();
            parcelFileDescriptor.close();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Appends the whole of a local file to the file at textureUri. writeOffset starts at the
     * target's current size and advances by each chunk's length, so a 25,000,000-byte source goes
     * over as two 10485760-byte chunks and then one of 4,028,480 bytes.
     */
    public static boolean appendFile(File file, Uri textureUri, Context context) {
        try {
            ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(textureUri, "rw");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            FileOutputStream fileOutputStream = new FileOutputStream(fileDescriptor);
            FileChannel fileChannel = fileOutputStream.getChannel();
            ParcelFileDescriptor fileDescriptor2 = context.getContentResolver().openFileDescriptor(Uri.fromFile(file), "rw");
            FileDescriptor fileDescriptor3 = fileDescriptor2.getFileDescriptor();
            FileInputStream fileInputStream = new FileInputStream(fileDescriptor3);
            FileChannel fileChannel2 = fileInputStream.getChannel();
            // The source length is narrowed to int, and the loop runs only while currentOffset is
            // below it, so an empty source writes nothing.
            int totalSize = (int) file.length();
            int currentOffset = 0;
            int blockSize;
            long writeOffset = fileChannel.size();
            while (currentOffset < totalSize) {
                blockSize = defaultBlockSize;
                // A full chunk is taken while one fits before totalSize; otherwise the else branch
                // copies only the bytes that remain.
                if ((currentOffset + defaultBlockSize) <= totalSize) {
                    ByteBuffer rawDataBB = ByteBuffer.allocate(blockSize);
                    fileChannel2.position(currentOffset);
                    fileChannel2.read(rawDataBB);
                    // Wrapping the backing array again resets position to 0 and limit to the array
                    // length. After read, the buffer's position sits at its end, so writing it
                    // unchanged would send no bytes.
                    rawDataBB = ByteBuffer.wrap(rawDataBB.array());
                    currentOffset += defaultBlockSize;
                    fileChannel.position(writeOffset);
                    fileChannel.write(rawDataBB);
                    writeOffset += blockSize;

                } else {
                    blockSize = totalSize - currentOffset;
                    ByteBuffer rawDataBB = ByteBuffer.allocate(blockSize);
                    fileChannel2.position(currentOffset);
                    fileChannel2.read(rawDataBB);
                    rawDataBB = ByteBuffer.wrap(rawDataBB.array());
                    currentOffset += blockSize;
                    fileChannel.position(writeOffset);
                    fileChannel.write(rawDataBB);
                    writeOffset += blockSize;
                }
            }
            fileChannel.close();
            fileOutputStream.close();
            parcelFileDescriptor.close();
            fileChannel2.close();
            fileInputStream.close();
            fileDescriptor2.close();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Reads the original's name first, because it cannot be read after the delete, then deletes
     * the original and gives the temp that name. The delete comes first so the name is free when
     * the temp takes it.
     */
    public static boolean renameFile(Context context, UriPair textureUris) {
        try {
            Uri sourceUri = textureUris.getOriginalUri();
            Uri destUri = textureUris.getTempUri();
            // For file URIs, plain java.io.File calls are used; the temp stays in its own parent
            // directory and only its name changes.
            if (sourceUri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
                File file = new File(sourceUri.getPath());
                File file2 = new File(destUri.getPath());
                String filename = file.getName();
                file.delete();
                file2.renameTo(new File(file2.getParent(), filename));
            } else if (Build.VERSION.SDK_INT >= 21) {
                DocumentFile docFile = DocumentFile.fromSingleUri(context, sourceUri);
                String filename = docFile.getName();
                DocumentsContract.deleteDocument(context.getContentResolver(), sourceUri);
                DocumentsContract.renameDocument(context.getContentResolver(), destUri, filename);
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Encodes imgData after its 16-byte header in units of blockLength bytes, chosen by format.
     * Each output unit is a plain block; or a marker byte 1, a count byte and one block, meaning
     * that block repeated count times; or, when a plain block begins with byte 1, the prefix 1,1
     * before it so a reader does not take it for a marker. With RGBA8888 (4-byte blocks) and
     * blocks A A A B after the header, the loop emits 1,3,A and the tail then writes 1,1,B.
     */
    public static byte[] runLengthEncode(byte[] imgData, String format) {
        // Scratch output space; only the first rleIndex bytes end up in the result.
        byte[] rles = new byte[imgData.length * 2];
        int blockLength = 0;
        switch (format) {
            case "DXT1":
            case "ETC1":
                blockLength = 8;
                break;
            case "DXT5":
            case "PVRTC4":
                blockLength = 16;
                break;
            case "RGBA8888":
            case "RGBA4444":
            case "RGB565":
                blockLength = 4;
                break;
        }
        // run counts the consecutive equal blocks that end at the current one, and starts at 1 for
        // the block itself.
        int run = 1;
        //leave the 16 byte header intact
        int	i = 16;
        int	rleIndex = 0;
        while(true)	{
            byte[] currentBlock = new byte[blockLength];
            byte[] nextBlock = new byte[blockLength];
            //current and next block, only while both fit
            if((i + (blockLength*2)) <= imgData.length) {
                for(int j = 0; j < blockLength; j++) {
                    currentBlock[j] = imgData[i+j];
                }
                for(int j = 0; j < blockLength; j++) {
                    nextBlock[j] = imgData[i+j+blockLength];
                }
            }
            else {
                break;
            }

            if(Arrays.equals(currentBlock, nextBlock)) {
                // A count must fit in one byte, so at 255 the run is written out and started
                // again: 257 identical blocks followed by a different one give 1,255,block and
                // then 1,2,block.
                if(run >= 255) {
                    //marker
                    rles[rleIndex] = 1;
                    rles[rleIndex+1] = (byte)run;
                    rleIndex += 2;
                    for(int j=0; j < blockLength; j++) {
                        rles[rleIndex+j] = currentBlock[j];
                    }
                    rleIndex += blockLength;
                    // run goes to 0 and is incremented just below, so the current block starts the
                    // new run with a count of 1.
                    run = 0;
                }
                run++;
            }
            else if(run > 1) {
                //have a run
                rles[rleIndex] = 1;
                rles[rleIndex+1] = (byte)run;
                rleIndex += 2;
                for(int j=0; j < blockLength; j++) {
                    rles[rleIndex+j] = currentBlock[j];
                }
                rleIndex += blockLength;
                // i moves past the run's last block, which the written run already covers, and
                // continue skips the shared advance at the end of the loop.
                i += blockLength;
                run = 1;
                continue;
            }
            else {
                //just normal data
                if((currentBlock[0] & 0xFF) == 1) {
                    //escape going out
                    rles[rleIndex] = 1;
                    rles[rleIndex+1] = 1;
                    rleIndex += 2;
                }
                for(int j=0; j < blockLength;j++) {
                    rles[rleIndex+j] = currentBlock[j];
                }
                rleIndex += blockLength;
            }
            i += blockLength;
        }
        // The last block is left: it closes a pending run, or is written as a run of 1.
        if(i < imgData.length) {
            // Every byte from i to the end of imgData follows the marker and count.
            rles[rleIndex] = 1;
            rles[rleIndex+1] = (byte)run;
            rleIndex += 2;
            while(i < imgData.length) {
                rles[rleIndex] = imgData[i];
                rleIndex++;
                i++;
            }
        }
        //copy the header in front of the encoded data
        byte[] rlesWithHeader = new byte[rleIndex+16];
        for(int j=0; j < 16; j++) {
            rlesWithHeader[j] = imgData[j];
        }
        // Byte 12 of the header is set to 1 in the output only; imgData itself is not changed.
        rlesWithHeader[12] = 1;
        int k = 0;
        for(int j=16; j<rlesWithHeader.length; j++) {
            rlesWithHeader[j] = rles[k];
            k++;
        }
        // Bytes 8 to 11 get the encoded length plus 4 as a little-endian int; 30 encoded bytes
        // give 34, 0, 0, 0.
        byte[] dataSize = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(rleIndex+4).array();
        rlesWithHeader[8] = dataSize[0];
        rlesWithHeader[9] = dataSize[1];
        rlesWithHeader[10] = dataSize[2];
        rlesWithHeader[11] = dataSize[3];
        return rlesWithHeader;
    }

    /**
     * Removes shiftNum bytes starting at newStart by copying everything after them down by
     * shiftNum, front to back, and then truncating. With a 100-byte file, newStart 10 and shiftNum
     * 5, bytes 15 to 99 move to 10 to 94 and the file is cut to 95 bytes. Copying front to back
     * keeps this correct, since each write lands below any data not yet read.
     */
    public static boolean shiftFileData(int newStart, int shiftNum, Uri textureUri, Context context) {
        int totalSize = 0;
        int blockSize;
        try {
            ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(textureUri, "rw");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            FileInputStream fileInputStream = new FileInputStream(fileDescriptor);
            FileChannel fileChannel = fileInputStream.getChannel();
            // The size is read through a separate short-lived descriptor before the copy stream
            // opens; if this fails, totalSize stays 0.
            totalSize = (int) fileChannel.size();
            fileChannel.close();
            fileInputStream.close();
            parcelFileDescriptor.close();
        } catch (Exception e) {}

        int readOffset = newStart + shiftNum;
        try {
            UriFileStream uriFileStream = new UriFileStream(textureUri, context);
            while (readOffset < totalSize) {
                blockSize = defaultBlockSize;
                if ((readOffset + defaultBlockSize) <= totalSize) {
                    ByteBuffer rawDataBB = ByteBuffer.allocate(blockSize);
                    uriFileStream.seek(readOffset);
                    uriFileStream.read(rawDataBB);
                    rawDataBB = ByteBuffer.wrap(rawDataBB.array());
                    readOffset += defaultBlockSize;
                    // The write position newStart trails readOffset by shiftNum throughout the
                    // loop.
                    uriFileStream.seek(newStart);
                    uriFileStream.write(rawDataBB);
                    newStart += blockSize;
                } else {
                    // Final partial chunk; newStart is not advanced because the loop ends after
                    // it.
                    blockSize = totalSize - readOffset;
                    ByteBuffer rawDataBB = ByteBuffer.allocate(blockSize);
                    uriFileStream.seek(readOffset);
                    uriFileStream.read(rawDataBB);
                    rawDataBB = ByteBuffer.wrap(rawDataBB.array());
                    readOffset += blockSize;
                    uriFileStream.seek(newStart);
                    uriFileStream.write(rawDataBB);
                }
            }
            uriFileStream.truncate(totalSize - shiftNum);
            uriFileStream.close();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Joins byte ranges of parentTxdUri, in list order and with no gaps, into a new temp file that
     * createTempUri makes in workingUri; the output stream writes each chunk right after the last.
     * startPtrs and sizes are read as parallel lists by index, and a size of 0 copies nothing. Any
     * exception, including a sizes list shorter than startPtrs, returns UriPair(false).
     */
    public static UriPair copyRangesToTemp(List<Integer> startPtrs, List<Integer> sizes, Uri workingUri, Uri parentTxdUri, Context context) {
        int startPtr, size, blockSize;
        try {
            Log.i("TXD_Tool", "new tmb count:"+startPtrs.size()+":"+sizes.size());
            Uri tempUri = createTempUri(context, workingUri, parentTxdUri);
            ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(parentTxdUri, "rw");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            FileInputStream fileInputStream = new FileInputStream(fileDescriptor);
            FileChannel fileChannel = fileInputStream.getChannel();

            ParcelFileDescriptor tempParcelFileDescriptor = context.getContentResolver().openFileDescriptor(tempUri, "rw");
            FileDescriptor tempFileDescriptor = tempParcelFileDescriptor.getFileDescriptor();
            FileOutputStream fileOutputStream = new FileOutputStream(tempFileDescriptor);
            for(int i = 0; i < startPtrs.size(); i++) {
                startPtr = startPtrs.get(i);
                size = sizes.get(i);
                //copy size bytes starting at startPtr
                while(startPtr < (size+startPtrs.get(i))) {
                    blockSize = defaultBlockSize;
                    // Tail chunk: only the bytes left before the range end are read. A range at 0
                    // of 15,000,000 bytes is read as 10485760 bytes and then 4,514,240. startPtr
                    // still advances by a full defaultBlockSize, which passes the end and stops
                    // the loop.
                    if ((startPtr + defaultBlockSize) > size+startPtrs.get(i)) {
                        blockSize = size+startPtrs.get(i) - startPtr;
                        ByteBuffer rawDataBB = ByteBuffer.allocate(blockSize);
                        fileChannel.position(startPtr);
                        fileChannel.read(rawDataBB);
                        fileOutputStream.write(rawDataBB.array());
                        startPtr += defaultBlockSize;
                    }
                    else {
                        ByteBuffer rawDataBB = ByteBuffer.allocate(blockSize);
                        fileChannel.position(startPtr);
                        fileChannel.read(rawDataBB);
                        fileOutputStream.write(rawDataBB.array());
                        startPtr += defaultBlockSize;
                    }
                }
            }

            fileOutputStream.close();
            tempParcelFileDescriptor.close();
            fileChannel.close();
            fileInputStream.close();
            parcelFileDescriptor.close();

            return new UriPair(parentTxdUri, tempUri);
        } catch (Exception e) {
            return new UriPair(false);
        }
    }

    /**
     * Works like copyRangesToTemp, but each range is the offset and size of the format chosen by
     * formatNum.
     */
    public static UriPair copyRegions(List<TextureDefinition> textures, int formatNum, Uri workingTextureUri, Uri parentTxdUri, Context context) {
        int startPtr, size, blockSize;
        try {
            Uri tempUri = createTempUri(context, workingTextureUri, parentTxdUri);
            ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(parentTxdUri, "rw");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            FileInputStream fileInputStream = new FileInputStream(fileDescriptor);
            FileChannel fileChannel = fileInputStream.getChannel();

            ParcelFileDescriptor tempParcelFileDescriptor = context.getContentResolver().openFileDescriptor(tempUri, "rw");
            FileDescriptor tempFileDescriptor = tempParcelFileDescriptor.getFileDescriptor();
            FileOutputStream fileOutputStream = new FileOutputStream(tempFileDescriptor);
            for(TextureDefinition texture : textures) {
                // formatNum picks which offset and size of the TextureDefinition are used; any
                // other value gives a 0-byte range, so that texture adds nothing to the temp.
                if (formatNum == FormatCodes.DXT) {
                    startPtr = texture.getDxtOffset();
                    size = texture.getDxtSize();
                } else if (formatNum == FormatCodes.ETC) {
                    startPtr = texture.getEtcOffset();
                    size = texture.getEtcSize();
                } else if (formatNum == FormatCodes.PVR) {
                    startPtr = texture.getPvrOffset();
                    size = texture.getPvrSize();
                } else {
                    startPtr = 0;
                    size = 0;
                }
                // endPtr is fixed before the loop because startPtr moves as chunks are copied.
                int endPtr = startPtr + size;
                //copy size bytes starting at startPtr
                while(startPtr < endPtr) {
                    blockSize = defaultBlockSize;
                    // Same tail handling as copyRangesToTemp: the partial chunk is read, and the
                    // full-size advance ends the loop.
                    if ((startPtr + defaultBlockSize) > endPtr) {
                        blockSize = endPtr - startPtr;
                        ByteBuffer rawDataBB = ByteBuffer.allocate(blockSize);
                        fileChannel.position(startPtr);
                        fileChannel.read(rawDataBB);
                        fileOutputStream.write(rawDataBB.array());
                        startPtr += defaultBlockSize;
                    }
                    else {
                        ByteBuffer rawDataBB = ByteBuffer.allocate(blockSize);
                        fileChannel.position(startPtr);
                        fileChannel.read(rawDataBB);
                        fileOutputStream.write(rawDataBB.array());
                        startPtr += defaultBlockSize;
                    }
                }
            }

            fileOutputStream.close();
            tempParcelFileDescriptor.close();
            fileChannel.close();
            fileInputStream.close();
            parcelFileDescriptor.close();

            return new UriPair(parentTxdUri, tempUri);
        } catch (Exception e) {
            return new UriPair(false);
        }
    }

    /**
     * Returns the size of the file at mainTxdUri narrowed to int, or 0 when it cannot be opened,
     * so callers cannot tell an empty file from a failure.
     */
    public static int fileSize(Uri mainTxdUri, Context context)
    {
        int txdSize = 0;
        try
        {
            ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(mainTxdUri, "rw");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            FileInputStream fileInputStream = new FileInputStream(fileDescriptor);
            FileChannel fileChannel = fileInputStream.getChannel();
            txdSize = (int) fileChannel.size();
            fileChannel.close();
            fileInputStream.close();
            parcelFileDescriptor.close();
        }
        catch(Exception e)
        {

        }
        return txdSize;
    }

    /**
     * Overwrites rles.length bytes at writeOffset in place and leaves the bytes before and after
     * untouched; a position past the end extends the file, as FileChannel writes do. Returns false
     * on any exception.
     */
    public static boolean writeBytesAt(int writeOffset, byte[] rles, Uri workingTextureUri, Context context) {
        try {
            ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(workingTextureUri, "rw");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            FileOutputStream fileOutputStream = new FileOutputStream(fileDescriptor);
            FileChannel fileChannel = fileOutputStream.getChannel();
            fileChannel.position(writeOffset);
            fileChannel.write(ByteBuffer.wrap(rles));
            fileChannel.close();
            fileOutputStream.close();
            parcelFileDescriptor.close();
            return true;
        }
        catch(Exception e) {
            return false;
        }
    }

    /**
     * Makes an empty file named after newFileParent plus .temp, inside the directory that
     * textureUri names. For file URIs, an earlier temp with that name is deleted first so
     * createNewFile makes a fresh empty file. For content URIs, a new document is created through
     * DocumentsContract, which needs API 21; older releases throw IOException.
     */
    public static Uri createTempUri(Context context, Uri textureUri, Uri newFileParent) throws IOException {
        if(textureUri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
            File directory = new File(textureUri.getPath());
            File txd = new File(newFileParent.getPath());
            File tempFile = new File(directory, txd.getName()+".temp");
            if (tempFile.exists()) {
                tempFile.delete();
            }
            tempFile.createNewFile();
            return Uri.fromFile(tempFile);
        }
        else {
            if(Build.VERSION.SDK_INT >= 21) {
                DocumentFile txdDocument = DocumentFile.fromSingleUri(context, newFileParent);
                // The display name comes from the parent document's name, and the MIME type given
                // is application/temp.
                return DocumentsContract.createDocument(context.getContentResolver(), textureUri, "application/temp", txdDocument.getName()+".temp");
            }
            else {
                throw new IOException("Unexpected parent uri");
            }
        }
    }
}
