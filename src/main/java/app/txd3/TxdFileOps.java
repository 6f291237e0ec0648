/*
 * Rebuilds texture archives by copying chosen texture data ranges from a source file into a temp
 * file, then swaps temps in for the originals. rebuildTxdData also writes a temp table file in the
 * layout readTableOffsets parses: the new data size, then one little-endian entry per kept texture
 * or alias; rebuildTextureData copies data only. The two apply methods delete each original and
 * rename its temp to the original's name, through java.io.File for file URIs and DocumentsContract
 * otherwise. cleanTempFiles removes leftover ".temp" files, and no original changes until an apply
 * method runs.
 */
package app.txd3;

import app.txd2.LittleEndianInt;
import app.txd2.TextureDefinition;
import app.txd2.UriPair;

import model.CompressedRecord;
import model.RawRecord;
import model.TxdRebuildResult;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import texture2.FileIo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class TxdFileOps {
    /**
     * Replaces the texture file and its backup with their rebuilt temp copies. A failed step is
     * logged and thrown to the caller, and steps that already ran stay done.
     */
    public static void applyRebuildResult(Context context, TxdRebuildResult result) throws IOException {
        try {
            Uri source = result.getSourceUri();
            Uri newSource = result.getNewSourceUri();
            Uri backup = result.getBackupUri();
            Uri newBackup = result.getNewBackupUri();
            if (source.getScheme().equals("file")) {
                File oldTxd = new File(source.getPath());
                File newTxd = new File(newSource.getPath());
                File oldBackup = new File(backup.getPath());
                File newBackupFile = new File(newBackup.getPath());
                // Names are captured before deletion, because each temp is renamed in its own
                // parent directory to the old file's name.
                String txdName = oldTxd.getName();
                String bakName = oldBackup.getName();
                // Only the rename result decides success here; deleting the old file first frees
                // its name for the temp.
                oldTxd.delete();
                if (!newTxd.renameTo(new File(newTxd.getParent(), txdName))) {
                    throw new IOException("Failed to rename " + newTxd);
                }
                // The backup is replaced only after the data file, so a failure from here on
                // leaves the new data file beside the old backup.
                oldBackup.delete();
                if (!newBackupFile.renameTo(new File(newBackupFile.getParent(), bakName))) {
                    throw new IOException("Failed to rename " + newBackupFile);
                }
            } else {
                // Below API 21 a non-file URI cannot be handled here; the exception lands in the
                // catch below, which logs and rethrows it.
                if (Build.VERSION.SDK_INT < 21) {
                    throw new IOException("Unexpected DataRebuildResult uri");
                }
                // Document names are read before the deletes below remove the documents they
                // describe.
                DocumentFile oldTxd = DocumentFile.fromSingleUri(context, source);
                DocumentFile oldBackup = DocumentFile.fromSingleUri(context, backup);
                String txdName = oldTxd.getName();
                String bakName = oldBackup.getName();
                // Each original is deleted before its temp is renamed to the freed name; a failing
                // call throws and the catch logs and rethrows it.
                DocumentsContract.deleteDocument(context.getContentResolver(), source);
                DocumentsContract.renameDocument(context.getContentResolver(), newSource, txdName);
                DocumentsContract.deleteDocument(context.getContentResolver(), backup);
                DocumentsContract.renameDocument(context.getContentResolver(), newBackup, bakName);
            }
        } catch (Exception e) {
            Log.e("TXD Tool - IORepository", "Exception while apply changes");
            throw e;
        }
    }

    /**
     * Single-file form of applyRebuildResult: the original at getOriginalUri is deleted and the
     * temp at getTempUri takes its name, with the same file and document branches; failures are
     * logged and rethrown.
     */
    public static void applySimpleRebuildResult(Context context, UriPair result) throws IOException {
        try {
            Uri source = result.getOriginalUri();
            Uri newSource = result.getTempUri();
            if (source.getScheme().equals("file")) {
                File oldTxd = new File(source.getPath());
                File newTxd = new File(newSource.getPath());
                String txdName = oldTxd.getName();
                oldTxd.delete();
                if (!newTxd.renameTo(new File(newTxd.getParent(), txdName))) {
                    throw new IOException("Failed to rename " + newTxd);
                }
            } else {
                if (Build.VERSION.SDK_INT < 21) {
                    throw new IOException("Unexpected RebuildResult uri");
                }
                DocumentFile oldTxd = DocumentFile.fromSingleUri(context, source);
                String txdName = oldTxd.getName();
                DocumentsContract.deleteDocument(context.getContentResolver(), source);
                DocumentsContract.renameDocument(context.getContentResolver(), newSource, txdName);
            }
        } catch (Exception e) {
            Log.e("TXD Tool - IORepository", "Exception while apply changes");
            throw e;
        }
    }

    /**
     * For a file URI, source is a directory whose direct children ending in ".temp" are deleted;
     * otherwise source is a document tree URI whose children come from listTempDocuments. Every
     * failure, including a path listFiles cannot list, is only logged.
     */
    public static void cleanTempFiles(Context context, Uri source) {
        try {
            if (source.getScheme().equals("file")) {
                File sourceFolder = new File(source.getPath());
                for (File temp : sourceFolder.listFiles()) {
                    if (temp.getName().endsWith(".temp")) {
                        temp.delete();
                    }
                }
            } else {
                if (Build.VERSION.SDK_INT < 21) {
                    throw new IOException("Unexpected uri to clean");
                }
                for (Uri temp : (List<Uri>) listTempDocuments(context, source)) {
                    // For document URIs built from a tree, the last path segment is the document
                    // ID, so the suffix test runs on that ID.
                    if (temp.getLastPathSegment().endsWith(".temp")) {
                        DocumentsContract.deleteDocument(context.getContentResolver(), temp);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("TXD Tool - IORepository", "Failed to clean after rebuild");
        }
    }

    /**
     * Null is ignored and runtime exceptions propagate, but checked exceptions from close are
     * dropped.
     */
    private static void closeQuietly(AutoCloseable source) {
        if (source != null) {
            try {
                source.close();
            } catch (RuntimeException rethrown) {
                throw rethrown;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Linear search by key; when no record matches it returns 0, so the caller then uses and
     * removes the first record.
     */
    private static int findEntryIndex(List palettes, int sortKey) {
        for (int i = 0; i < palettes.size(); i++) {
            if (((CompressedRecord) palettes.get(i)).getKey() == sortKey) {
                return i;
            }
        }
        return 0;
    }

    private static int findTextureIndex(List textures, int sortKey) {
        for (int i = 0; i < textures.size(); i++) {
            if (((RawRecord) textures.get(i)).getKey() == sortKey) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Returns URIs for every child of the tree's root document, not just temp ones; a failed query
     * is logged and whatever was collected is returned.
     */
    private static List listTempDocuments(Context context, Uri source) {
        ContentResolver resolver = context.getContentResolver();
        Uri nodesUri = DocumentsContract.buildChildDocumentsUriUsingTree(source, DocumentsContract.getDocumentId(source));
        ArrayList result = new ArrayList();
        Cursor c = null;
        try {
            c = resolver.query(nodesUri, new String[]{"document_id"}, null, null, null);
            while (c.moveToNext()) {
                String documentId = c.getString(0);
                result.add(DocumentsContract.buildDocumentUriUsingTree(source, documentId));
            }
        } catch (Exception e) {
            Log.w("TXD Tool - IORepository", "Failed query: " + e);
        } finally {
            // Runs even when the query threw, and closeQuietly skips a null cursor.
            closeQuietly(c);
        }
        return result;
    }

    /**
     * File URIs use File.length, which is 0 for a missing file; other URIs need API 21 and use
     * DocumentFile.
     */
    public static long getFileSize(Context context, Uri source) throws IOException {
        if (source.getScheme().equals("file")) {
            File sourceFolder = new File(source.getPath());
            return sourceFolder.length();
        }
        if (Build.VERSION.SDK_INT < 21) {
            throw new IOException("Unexpected getFileSize uri");
        }
        DocumentFile sourceFolder2 = DocumentFile.fromSingleUri(context, source);
        return sourceFolder2.length();
    }

    /**
     * Same scheme split as getFileSize, returning the last path name or the document's display
     * name.
     */
    public static String getFileName(Context context, Uri source) throws IOException {
        if (source.getScheme().equals("file")) {
            File sourceFolder = new File(source.getPath());
            return sourceFolder.getName();
        }
        if (Build.VERSION.SDK_INT < 21) {
            throw new IOException("Unexpected getTxtName uri");
        }
        DocumentFile sourceFolder2 = DocumentFile.fromSingleUri(context, source);
        return sourceFolder2.getName();
    }

    /**
     * Copies, in definition order, the data of each "Texture" definition whose isVisible() is
     * false and writes a table entry for it and for each "Alias"; other definitions are dropped.
     * Each matched record is removed from textureEntries, so the caller's list shrinks and a
     * repeated key matches the next record with that key. Returns the four URIs that
     * applyRebuildResult needs.
     */
    public static TxdRebuildResult rebuildTxdData(Uri source, Uri txd, Uri backup, List textures, List textureEntries, Context context) throws IOException {
        Uri txdNew = FileIo.createTempUri(context, source, txd);
        ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(txd, "rw");
        FileInputStream fis1 = new FileInputStream(pfd.getFileDescriptor());
        FileChannel inputChannel = fis1.getChannel();
        ParcelFileDescriptor pfd2 = context.getContentResolver().openFileDescriptor(txdNew, "rw");
        FileOutputStream fos = new FileOutputStream(pfd2.getFileDescriptor());
        ArrayList data = new ArrayList();
        Log.e("TXD Tool - IORepository", "start io");
        int byteOffset = 0;
        int offset = 0;
        for (TextureDefinition texture : (List<TextureDefinition>) textures) {
            if (texture.getType().equals("Texture") && !texture.isVisible()) {
                int index = findEntryIndex(textureEntries, texture.getSortKey());
                CompressedRecord palette = (CompressedRecord) textureEntries.get(index);
                int position = palette.getStart();
                int len = palette.getLength();
                int end = position + len;
                textureEntries.remove(index);
                // offset only feeds the log line after the loop.
                offset += len;
                // The entry is the texture's start in the new file, taken before byteOffset grows:
                // kept lengths 100 and 250 give entries 0 and 100, and the table then starts with
                // the total 350.
                byte[] byteArray = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(byteOffset).array();
                data.add(new LittleEndianInt(byteArray));
                byteOffset += len;
                // Copy the texture data in chunks of at most 10 MB
                int endPos;
                // Example: a 25,000,000-byte texture is copied as 10,485,760, 10,485,760 and
                // 4,028,480 bytes; a remainder of exactly one chunk takes the full-buffer branch.
                for (int pos = position; pos < end; pos = endPos) {
                    endPos = pos + 10485760;
                    if (endPos > end) {
                        int charsLeft = end - pos;
                        ByteBuffer buffer = ByteBuffer.allocate(charsLeft);
                        byte[] bytes = new byte[charsLeft];
                        inputChannel.position(pos);
                        inputChannel.read(buffer);
                        fos.write(buffer.array());
                    } else {
                        ByteBuffer buffer2 = ByteBuffer.allocate(10485760);
                        inputChannel.position(pos);
                        inputChannel.read(buffer2);
                        fos.write(buffer2.array());
                    }
                }
            } else if (texture.getType().equals("Alias")) {
                // Aliases are stored as 0xFFFFFFFF instead of an offset
                byte[] byteArray2 = new byte[4];
                byteArray2[0] = (byte) (255 & 255);
                byteArray2[1] = (byte) (255 & 255);
                byteArray2[2] = (byte) (255 & 255);
                byteArray2[3] = (byte) (255 & 255);
                data.add(new LittleEndianInt(byteArray2));
            }
        }
        Log.e("TXD Tool - IORepository", String.valueOf(offset));
        Log.e("TXD Tool - IORepository", "finish io");
        // The data temp is closed before its size is read below, so the size covers everything
        // written.
        fos.close();
        pfd2.close();
        inputChannel.close();
        fis1.close();
        pfd.close();
        Uri dstNew = FileIo.createTempUri(context, source, backup);
        // The table starts with the rebuilt data size as a little-endian int, which
        // readTableOffsets reads as the total length that sizes the last entry.
        byte[] size = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) getFileSize(context, txdNew)).array();
        ArrayList result = new ArrayList();
        for (byte b : size) {
            result.add(Byte.valueOf(b));
        }
        // Entries follow in the order collected, four bytes each; readTableOffsets later drops the
        // alias markers among them.
        Iterator it4 = data.iterator();
        while (it4.hasNext()) {
            LittleEndianInt entry = (LittleEndianInt) it4.next();
            byte[] entryData = entry.getData();
            for (int i = 0; i < 4; i++) {
                result.add(Byte.valueOf(entryData[i]));
            }
        }
        byte[] byteArray3 = new byte[result.size()];
        for (int i = 0; i < result.size(); i++) {
            byteArray3[i] = ((Byte) result.get(i)).byteValue();
        }
        ParcelFileDescriptor pfd7 = context.getContentResolver().openFileDescriptor(dstNew, "rw");
        FileOutputStream fos3 = new FileOutputStream(pfd7.getFileDescriptor());
        fos3.write(byteArray3);
        fos3.close();
        pfd7.close();
        // The originals are still untouched; nothing replaces them until applyRebuildResult runs.
        return new TxdRebuildResult(txd, txdNew, backup, dstNew);
    }

    /**
     * Same selection and chunked copy as rebuildTxdData, but against RawRecords and without a
     * table file; matched records are removed from palettes, and the result feeds
     * applySimpleRebuildResult.
     */
    public static UriPair rebuildTextureData(Uri source, Uri txd, List textures, List palettes, Context context) throws IOException {
        Uri txdNew = FileIo.createTempUri(context, source, txd);
        ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(txd, "rw");
        FileInputStream fis1 = new FileInputStream(pfd.getFileDescriptor());
        FileChannel inputChannel = fis1.getChannel();
        ParcelFileDescriptor pfd2 = context.getContentResolver().openFileDescriptor(txdNew, "rw");
        FileOutputStream fos = new FileOutputStream(pfd2.getFileDescriptor());
        for (TextureDefinition texture : (List<TextureDefinition>) textures) {
            if (texture.getType().equals("Texture") && !texture.isVisible()) {
                int index = findTextureIndex(palettes, texture.getSortKey());
                RawRecord palette = (RawRecord) palettes.get(index);
                int position = palette.getStart();
                int len = palette.getLength();
                int end = len + position;
                palettes.remove(index);
                // Copy the texture data in chunks of at most 10 MB
                int endPos;
                for (int pos = position; pos < end; pos = endPos) {
                    endPos = pos + 10485760;
                    if (endPos > end) {
                        int charsLeft = end - pos;
                        ByteBuffer buffer = ByteBuffer.allocate(charsLeft);
                        byte[] bytes = new byte[charsLeft];
                        inputChannel.position(pos);
                        inputChannel.read(buffer);
                        fos.write(buffer.array());
                    } else {
                        ByteBuffer buffer2 = ByteBuffer.allocate(10485760);
                        inputChannel.position(pos);
                        inputChannel.read(buffer2);
                        fos.write(buffer2.array());
                    }
                }
            }
        }
        fos.close();
        pfd2.close();
        inputChannel.close();
        fis1.close();
        pfd.close();
        return new UriPair(txd, txdNew);
    }
}
