/*
 * Imports textures into a cache. The cache is a txt index and, for each enabled format (DXT, ETC,
 * PVR), a dat of texture bytes, a toc of offsets and sizes and a tmb file, plus an optional
 * uncompressed tmb. onStartCommand reads URIs and options from the intent, takes a wake lock and
 * starts TxdImportTask, FileImportTask or ImageImportTask. Each task loads the index and may first
 * delete textures that are about to be replaced. For each input it then resolves name clashes,
 * adds an alias or appends new data, and rewrites the txt. cacheEntries, toc rows and tmb records
 * stay aligned by position, and finishImport ends each run.
 */
package com.ixrorix.txdw.services;

import app.texture2.TextureArchive;
import app.texture2.TXDTexture;

import com.ixrorix.txdw.data.HistoryItem;
import app.txd2.ImportResult;
import app.txd2.LittleEndianInt;
import app.txd2.ProfileSettings;
import app.txd2.TextureDefinition;
import app.txd2.UriPair;

import app.txd3.TxdRepository;

import androidx.documentfile.provider.DocumentFile;

import codec.TextureDecoder;

import com.ixrorix.txdw.R;

import texture2.CacheLookup;
import texture2.FileIo;
import texture2.TextureEncoder;
import texture2.FormatCodes;
import texture2.IntentUris;
import texture2.LanguageContextHelper;
import texture2.Logger;
import texture2.PendingIntentFlags;
import texture2.UriUtils;
import texture2.TextureDataSelector;
import texture2.TextureSource;
import texture2.TextureException;
import texture2.TmbIndex;
import texture2.TxdEntryFile;
import texture2.TxdException;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.ixrorix.txdw.TXD_Tool;
import com.ixrorix.txdw.activities.MainContentActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Started service whose fields hold one run's options and the in-memory copy of the cache index.
 * The AsyncTasks are inner classes that read and change these fields directly. onStartCommand
 * starts exactly one task per call.
 */
public class ImportService extends Service {

    /**
     * The txt index file. IntentUris.writeTxtFile rewrites it with catEntries and cacheEntries
     * after every add or delete.
     */
    private Uri txtUri;
    /**
     * Folder handed to copyRegions and exportExcluding when deleteTextures builds the new dat and
     * tmb files before renaming them in.
     */
    private Uri cacheFolderUri;
    /**
     * Set only when the intent carries all three of dxtdat, dxttmb and dxttoc. ETC and PVR follow
     * the same rule, while UNC needs only unctmb.
     */
    private Uri dxtDatUri;
    private Uri dxtTocUri;
    private Uri dxtTmbUri;
    private Uri etcDatUri;
    private Uri etcTocUri;
    private Uri etcTmbUri;
    private Uri pvrDatUri;
    private Uri pvrTocUri;
    private Uri pvrTmbUri;
    private Uri uncTmbUri;
    /**
     * Passed to every TmbIndex and TextureSource and returned in the result broadcast.
     */
    private String gameName;
    /**
     * The options from here down to baseName are copied from the start intent. When addAsRoads is
     * set, the tasks overwrite needReduce, reduceSize and rleCompression for the rest of the run.
     */
    private boolean rleCompression;
    private boolean dxtEnabled;
    private boolean etcEnabled;
    private boolean pvrEnabled;
    private boolean uncEnabled;
    private boolean mipmapsEnabled;
    private String dxtFormat;
    private String etcFormat;
    private boolean etcDithering;
    /**
     * A value of 5 sends non-TXD inputs to FileImportTask. Otherwise ImageImportTask uses it as
     * the compression type, unless the image is under 8 pixels on a side, and maps 0, 2 and 4 to
     * file format 2 and every other value to 0.
     */
    private int importType;
    /**
     * When an input's name already exists, needReplace replaces that entry. Without it,
     * needSibling chooses between a name ending in _siblingName and a numbered name such as
     * grass(1).
     */
    private boolean needReplace;
    private boolean needSibling;
    private boolean needNameFix;
    private boolean needCamNorm;
    /**
     * When set, an input whose image hash equals an existing entry's image name is stored only as
     * an alias of that entry, with no new dat or tmb data.
     */
    private boolean checkHashSum;
    private boolean addAsRoads;
    private boolean needReduce;
    /**
     * Target edge in pixels used for downscaling when needReduce is set. It is 2048 by default and
     * is forced to 512 when addAsRoads is set.
     */
    private int reduceSize;
    /**
     * Suffix used in sibling mode. In a TXD run with more than one archive it is replaced by each
     * archive's name.
     */
    private String siblingName;
    /**
     * Passed to TextureDecoder.computeHash together with the pixel bytes.
     */
    private String baseName;
    /**
     * Inputs parsed from the paths extra. Its size is the binder's max for non-TXD runs, and
     * finishImport releases its URI permissions.
     */
    private List pendingUris;
    /**
     * txt lines that start with cat, parsed into ProfileSettings. When more than one is present,
     * every new texture is flagged with a category.
     */
    private List catEntries;
    /**
     * Every other txt line as a TextureDefinition, in file order. Position i here matches row i of
     * each toc, aliases included, so every insert or removal must be mirrored in the tocs.
     */
    private List cacheEntries;
    /**
     * Tmb indexes, one per format. Records are addressed by an entry's mipCount, which counts only
     * Texture entries. refreshOffsets reopens them from their files.
     */
    private TmbIndex dxtCache;
    private TmbIndex etcCache;
    private TmbIndex pvrCache;
    private TmbIndex uncCache;
    /**
     * Tocs with one row per cacheEntries item. addEntry appends a row for new data, addTerminator
     * appends a row for an alias, and save writes the file.
     */
    private TxdEntryFile dxtOffsets;
    private TxdEntryFile etcOffsets;
    private TxdEntryFile pvrOffsets;

    private ImageImportTask imageTask;
    private FileImportTask fileTask;
    private TxdImportTask txdTask;

    private String[] supportedExtensions = {"png", "jpeg", "jpg", "bmp", "PNG", "JPG", "JPEG", "BMP"};
    private String statusText;

    private boolean reservedFlag = false;
    /**
     * Row and record counts captured when loadCacheIndex opens each file.
     */
    private int dxtRecordCount;
    private int etcRecordCount;
    private int pvrRecordCount;
    private int dxtCacheCount;
    private int etcCacheCount;
    private int pvrCacheCount;
    private int uncCacheCount;
    /**
     * Entry totals counted by loadCacheIndex. totalCount includes aliases.
     */
    private int totalCount;
    private int aliasCount;
    private String txtName;
    private boolean rebuildExisting;
    /**
     * Names of deleted entries that had hasSibling set. A new texture with the same name is given
     * hasSibling, so the flag outlives the delete.
     */
    private HashSet overwriteNames;
    /**
     * Read by ImportBinder. In this class finished is set to true only by cancelImport.
     */
    private boolean finished;
    private boolean indeterminate;
    private boolean isTxd;
    /**
     * Number of inputs handled so far. It rises once per input, whether the input was stored,
     * aliased or failed.
     */
    private int progress;
    /**
     * Sum of the texture counts of the TXDs that loaded. It is the max for TXD runs, and an
     * archive that fails to load adds nothing.
     */
    private int txdTextureCount;
    /**
     * Partial wake lock, created on first start, acquired on every start and released in
     * finishImport or onDestroy.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Returned to every client from onBind. It only reads state and can cancel the run.
     */
    ImportBinder binder = new ImportBinder();

    /**
     * Read-only view for a bound activity, plus cancel. getMax returns the number of inputs queued
     * at start, or of textures in the loaded TXDs, and does not shrink as items finish.
     */
    public class ImportBinder extends Binder {
        public void cancel() {
            ImportService.this.cancelImport();
        }

        public boolean isFinished() {
            return finished;
        }

        public boolean isIndeterminate() {
            return indeterminate;
        }

        public int getMax() {
            // pendingUris counts every parsed input, including any that later failed to become a
            // DocumentFile.
            return isTxd ? txdTextureCount : pendingUris.size();
        }

        public int getProgress() {
            return progress;
        }

        public String getTextureName() {
            return statusText;
        }
    }

    /**
     * Marks the run finished, posts a cancelled notification under foreground id 2730 and
     * broadcasts status 100 with max 0. cancel(false) does not interrupt the task: the loop checks
     * isCancelled before the next input, and AsyncTask then calls onCancelled, which runs
     * finishImport.
     */
    private void cancelImport() {
        finished = true;
        indeterminate = true;
        statusText = getString(R.string.import_cancelled);
        Notification notification = buildNotification(getString(R.string.import_cancelled), 0, 0, indeterminate, null);
        ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).notify(2730, notification);
        // setPackage limits delivery of the progress broadcast to receivers in this package.
        Intent progressIntent = new Intent("com.ixrorix.txdw.progressaction");
        progressIntent.setPackage("com.ixrorix.txdw");
        progressIntent.putExtra("PARAM_STATUS", 100);
        progressIntent.putExtra("PARAM_PROGRESS", 0);
        progressIntent.putExtra("PARAM_TEXTURE", statusText);
        progressIntent.putExtra("PARAM_MAX", 0);
        progressIntent.putExtra("PARAM_INDETERMINATE", indeterminate);
        sendBroadcast(progressIntent);
        // isTxd tells which task field onStartCommand filled, so only that task is cancelled.
        if(isTxd) {
            txdTask.cancel(false);
        } else {
            if(imageTask != null) {
                imageTask.cancel(false);
            }
            if(fileTask != null) {
                fileTask.cancel(false);
            }
        }
    }

    /**
     * Collects the cache names that the incoming files would take and removes them in one rebuild
     * instead of deleting them one at a time. Each file name goes through the import loop's steps:
     * the text after the last dot is dropped unless that dot comes first, then the name is
     * lowercased if needNameFix is set. Grass.PNG becomes grass with needNameFix and Grass without
     * it. A null file name becomes an empty string.
     */
    private void deleteExistingTextures(List files) {
        HashSet names = new HashSet();
        Iterator iter = files.iterator();
        while(iter.hasNext()) {
            DocumentFile file = (DocumentFile) iter.next();
            String cleanName = file.getName();
            if(cleanName == null)
                cleanName = "";
            int extensionIndex = cleanName.lastIndexOf(".");
            if(extensionIndex > 0) {
                cleanName = cleanName.substring(0, extensionIndex);
            }
            if(needNameFix) {
                cleanName = cleanName.toLowerCase();
            }
            // Every entry is compared, and the HashSet keeps a name once even when several files
            // map to it. Matches with hasSibling are also added to overwriteNames, so the later
            // import can restore the flag.
            Iterator it = cacheEntries.iterator();
            while(it.hasNext()) {
                TextureDefinition existingTexture = (TextureDefinition) it.next();
                if(existingTexture.getName().equals(cleanName)) {
                    names.add(existingTexture.getName());
                    if(existingTexture.hasSibling()) {
                        overwriteNames.add(existingTexture.getName());
                    }
                }
            }
        }
        Log.i("TXD_Tool", "delete size " + String.valueOf(names.size()));
        Logger.logMessage("delete size " + String.valueOf(names.size()));
        // An empty set skips deleteTextures and its rebuild of every enabled file.
        if(names.size() > 0) {
            deleteTextures(names);
        }
    }

    /**
     * Same matching as deleteExistingTextures, but the names come from resolveName of every
     * texture in every loaded TXD rather than from file names.
     */
    private void deleteExistingTexturesFromTxd(List txds) {
        HashSet names = new HashSet();
        Iterator txdIter = txds.iterator();
        while(txdIter.hasNext()) {
            TextureArchive txd = (TextureArchive) txdIter.next();
            int limit = txd.getTextures().size();
            for (int i = 0; i < limit; i++) {
                String cleanName = ((TXDTexture) txd.getTextures().get(i)).resolveName();
                int extensionIndex = cleanName.lastIndexOf(".");
                if(extensionIndex > 0) {
                    cleanName = cleanName.substring(0, extensionIndex);
                }
                if(needNameFix) {
                    cleanName = cleanName.toLowerCase();
                }
                Iterator it = cacheEntries.iterator();
                while(it.hasNext()) {
                    TextureDefinition existingTexture = (TextureDefinition) it.next();
                    if(existingTexture.getName().equals(cleanName)) {
                        names.add(existingTexture.getName());
                        if(existingTexture.hasSibling()) {
                            overwriteNames.add(existingTexture.getName());
                        }
                    }
                }
            }
        }
        if(names.size() > 0) {
            deleteTextures(names);
        }
    }

    /**
     * Records cleanName as an alias of the entry at position instead of storing texture data. Each
     * enabled toc first gets a terminator row and is saved, so the tocs still hold one row per
     * cacheEntries item once the alias is appended at the end. No tmb is touched, because only
     * Texture entries receive a mipCount and thus a tmb record. The txt is then rewritten with the
     * new entry.
     */
    private void addAlias(int position, String cleanName) {
        if(dxtEnabled) {
            dxtOffsets.addTerminator();
            dxtOffsets.save();
        }
        if(etcEnabled) {
            etcOffsets.addTerminator();
            etcOffsets.save();
        }
        if(pvrEnabled) {
            pvrOffsets.addTerminator();
            pvrOffsets.save();
        }
        // The alias stores the target entry's name, which is read before the add while position
        // still points at the matched entry.
        TextureDefinition entry = new TextureDefinition(cleanName, ((TextureDefinition)cacheEntries.get(position)).getName());
        entry.buildLine();
        cacheEntries.add(entry);
        IntentUris.writeTxtFile(txtUri, catEntries, cacheEntries);
    }

    /**
     * Builds, but does not post, a notification showing title and progress. By default a tap
     * reopens MainContentActivity without extras. A non-null action replaces that target and makes
     * the notification dismiss on tap, which finishImport relies on. A max of 0 with indeterminate
     * false shows no progress bar.
     */
    private Notification buildNotification(String title, int maxProgress, int currentProgress, boolean indeterminate, PendingIntent action) {
        Intent contentIntent = new Intent(this, MainContentActivity.class);
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentPendingIntent = PendingIntent.getActivity(this, 0, contentIntent, PendingIntentFlags.getPendingFlags());
        Notification notification = null;
        // From Android O a notification needs a channel. Creating a channel whose id already
        // exists reuses it, so this runs again on every update without adding channels.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String NOTIFICATION_CHANNEL_ID = "IMPORT";
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.import_channel_name), NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setDescription(getString(R.string.import_channel_description));
                notificationChannel.enableLights(true);
                notificationChannel.enableVibration(true);
                ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
                Notification.Builder builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
                builder.setContentTitle(getString(R.string.import_channel_name))
                        .setContentText(title)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setProgress(maxProgress, currentProgress, indeterminate)
                        .setAutoCancel(false)
                        .setContentIntent(contentPendingIntent);
                // The action is set after the default content intent so that it takes its place.
                if(action != null) {
                    builder.setContentIntent(action);
                    builder.setAutoCancel(true);
                }
                // On Android S and later, FOREGROUND_SERVICE_IMMEDIATE shows the foreground
                // notification at once instead of after the platform's short delay.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
                }
                notification = builder.build();
        } else {
                // Before Android O the compat builder is used, and no channel is involved.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
                builder.setContentTitle(getString(R.string.import_channel_name)).setContentText(title)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setProgress(maxProgress, currentProgress, indeterminate)
                        .setAutoCancel(false)
                        .setContentIntent(contentPendingIntent);
                if(action != null) {
                    builder.setContentIntent(action);
                    builder.setAutoCancel(true);
                }
                notification = builder.build();
        }
        return notification;
    }

    /**
     * Deletes the entry at position. For a Texture entry it first cuts the texture's bytes out of
     * each enabled dat, then removes its tmb record by mipCount and its toc row by position,
     * saving each file, and finally drops the entry and rewrites the txt through deleteTexture.
     * Any other type is handled as an alias and loses only its toc rows and its entry. The list,
     * tocs and tmb records stay aligned only because all of them change within this one call.
     */
    private void deleteEntry(int position) {
        Logger.logMessage("Deleting started");
        String cleanName = ((TextureDefinition)cacheEntries.get(position)).getName();
        if(((TextureDefinition)cacheEntries.get(position)).getType().equals("Texture")) {
            if(dxtEnabled) {
                // The offset and size come from the entry, which loadCacheIndex or refreshOffsets
                // filled from this format's toc.
                FileIo.shiftFileData(((TextureDefinition)cacheEntries.get(position)).getDxtOffset(), ((TextureDefinition)cacheEntries.get(position)).getDxtSize(), dxtDatUri, getApplicationContext());
                Logger.logMessage("DXT file delete success");
            }
            if(etcEnabled) {
                FileIo.shiftFileData(((TextureDefinition)cacheEntries.get(position)).getEtcOffset(), ((TextureDefinition)cacheEntries.get(position)).getEtcSize(), etcDatUri, getApplicationContext());
                Logger.logMessage("ETC file delete success");
            }
            if(pvrEnabled) {
                FileIo.shiftFileData(((TextureDefinition)cacheEntries.get(position)).getPvrOffset(), ((TextureDefinition)cacheEntries.get(position)).getPvrSize(), pvrDatUri, getApplicationContext());
                Logger.logMessage("PVR file delete success");
            }
            if(dxtEnabled) {
                // removeEntry receives the tmb record index, which is the entry's mipCount rather
                // than its list position, because aliases hold no tmb record.
                dxtCache.removeEntry(((TextureDefinition)cacheEntries.get(position)).getMipCount());
                dxtCache.sync();
                dxtOffsets.removeEntryAt(position);
                dxtOffsets.save();
                Logger.logMessage("DXT all delete success");
            }
            if(etcEnabled) {
                etcCache.removeEntry(((TextureDefinition)cacheEntries.get(position)).getMipCount());
                etcCache.sync();
                etcOffsets.removeEntryAt(position);
                etcOffsets.save();
                Logger.logMessage("ETC all delete success");
            }
            if(pvrEnabled) {
                pvrCache.removeEntry(((TextureDefinition)cacheEntries.get(position)).getMipCount());
                pvrCache.sync();
                pvrOffsets.removeEntryAt(position);
                pvrOffsets.save();
                Logger.logMessage("PVR all delete success");
            }
            if(uncEnabled) {
                uncCache.removeEntry(((TextureDefinition)cacheEntries.get(position)).getMipCount());
                uncCache.sync();
                Logger.logMessage("UNC all delete success");
            }
            // deleteTexture removes the list entry and already calls refreshOffsets. The next call
            // reads the same toc rows and reopens the tmb files again.
            deleteTexture(position);
            refreshOffsets();
            Logger.logMessage("Texture delete success");
        }
        else {
            // deleteAlias saves the tocs and rewrites the txt itself. The refresh that follows
            // renumbers mipCount over the remaining textures.
            deleteAlias(position);
            refreshOffsets();
            Logger.logMessage("Alias delete success");
        }
    }

    /**
     * Removes every entry whose name is in names with one rebuild per file rather than one shift
     * per entry. Kept textures are copied into new dat files, and the tmb files are exported
     * without the deleted records. The new files replace the old ones only if every enabled format
     * was produced. On any exception, loadCacheIndex reloads the lists and tocs from disk, which
     * discards the removals made in memory.
     */
    private void deleteTextures(HashSet names) {
        try {
            List entriesToDelete = new ArrayList();
            List entriesToKeep = new ArrayList();
            Iterator keepIterator = cacheEntries.iterator();
            while(keepIterator.hasNext()) {
                TextureDefinition entry = (TextureDefinition) keepIterator.next();
                // Aliases go into neither list, because they have no dat bytes and no tmb record;
                // only their toc rows and entries are dropped below. entriesToDelete holds
                // mipCount values. With A (texture, mipCount 0), B (alias) and C (texture,
                // mipCount 1) and names {A}, entriesToKeep is [C] and entriesToDelete is [0].
                if(!names.contains(entry.getName()) && entry.isTexture()) {
                    entriesToKeep.add(entry);
                }
                else {
                    if(entry.isTexture()) {
                        entriesToDelete.add(entry.getMipCount());
                    }
                }
            }
            // Each name's position is looked up again because every removal shifts the later
            // entries down by one. Toc rows are removed at that same position to stay aligned with
            // cacheEntries; the tocs are saved only after the rebuilt files are in place.
            Iterator deleteIterator = names.iterator();
            while(deleteIterator.hasNext()) {
                statusText = (String) deleteIterator.next();
                int position = indexOfEntry(statusText);
                // Texture rows are removed with removeEntryAt, while alias rows below use
                // discardEntry. The tocs are not saved until the rebuilt files are in place.
                if(((TextureDefinition)cacheEntries.get(position)).isTexture()) {
                    if(dxtEnabled) {
                        dxtOffsets.removeEntryAt(position);
                    }
                    if(etcEnabled) {
                        etcOffsets.removeEntryAt(position);
                    }
                    if(pvrEnabled) {
                        pvrOffsets.removeEntryAt(position);
                    }
                    cacheEntries.remove(position);
                }
                else {
                    // If discardEntry throws, the failure is logged, that alias stays in
                    // cacheEntries, and the loop moves on to the next name.
                    try {
                        if (dxtEnabled) {
                            dxtOffsets.discardEntry(position);
                        }
                        if (etcEnabled) {
                            etcOffsets.discardEntry(position);
                        }
                        if (pvrEnabled) {
                            pvrOffsets.discardEntry(position);
                        }
                        cacheEntries.remove(position);
                        Logger.logMessage("Alias delete success");
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }
            }
            // UriPairs of disabled formats are left unset, and the success checks below skip those
            // formats.
            UriPair dxtNewTmb = new UriPair();
            UriPair etcNewTmb = new UriPair();
            UriPair pvrNewTmb = new UriPair();
            UriPair dxtNewDat = new UriPair();
            UriPair etcNewDat = new UriPair();
            UriPair pvrNewDat = new UriPair();
            UriPair uncNewTmb = new UriPair();
            if(dxtEnabled) {
                // copyRegions receives the kept entries, the format code, the cache folder and the
                // current dat, and returns the new dat as a UriPair. exportExcluding does the same
                // for the tmb, leaving out the listed mipCounts.
                dxtNewDat = FileIo.copyRegions(entriesToKeep, FormatCodes.DXT, cacheFolderUri, dxtDatUri, getApplicationContext());
                dxtNewTmb = dxtCache.exportExcluding(entriesToDelete, cacheFolderUri);
            }
            if(etcEnabled) {
                etcNewDat = FileIo.copyRegions(entriesToKeep, FormatCodes.ETC, cacheFolderUri, etcDatUri, getApplicationContext());
                etcNewTmb = etcCache.exportExcluding(entriesToDelete, cacheFolderUri);
            }
            if(pvrEnabled) {
                pvrNewDat = FileIo.copyRegions(entriesToKeep, FormatCodes.PVR, cacheFolderUri, pvrDatUri, getApplicationContext());
                pvrNewTmb = pvrCache.exportExcluding(entriesToDelete, cacheFolderUri);
            }
            if(uncEnabled) {
                uncNewTmb = uncCache.exportExcluding(entriesToDelete, cacheFolderUri);
            }
            // A UriPair that is not set means that format's new file was not produced. If any
            // enabled format fails, none of the new files is renamed in, and the exception thrown
            // below is logged by the outer catch, which reads the unchanged files again.
            boolean dxtRebuildSuccess = true;
            boolean etcRebuildSuccess = true;
            boolean pvrRebuildSuccess = true;
            boolean uncRebuildSuccess = true;
            if(dxtEnabled) {
                if(!(dxtNewDat.isSet() && dxtNewTmb.isSet())) {
                    dxtRebuildSuccess = false;
                }
            }
            if(etcEnabled) {
                if(!(etcNewDat.isSet() && etcNewTmb.isSet())) {
                    etcRebuildSuccess = false;
                }
            }
            if(pvrEnabled) {
                if(!(pvrNewDat.isSet() && pvrNewTmb.isSet())) {
                    pvrRebuildSuccess = false;
                }
            }
            if(uncEnabled) {
                if(!uncNewTmb.isSet()) {
                    uncRebuildSuccess = false;
                }
            }
            if((!dxtRebuildSuccess) || (!etcRebuildSuccess) || (!pvrRebuildSuccess) || (!uncRebuildSuccess)) {
                throw new TextureException("Error while rebuilding cache");
            }
            else {
                // Files are renamed only after every enabled format has been rebuilt. Each toc is
                // saved right after its own files so that it matches the new dat, and the txt is
                // written last.
                if (dxtEnabled) {
                    FileIo.renameFile(getApplicationContext(), dxtNewDat);
                    FileIo.renameFile(getApplicationContext(), dxtNewTmb);
                    dxtOffsets.save();
                }
                if (etcEnabled) {
                    FileIo.renameFile(getApplicationContext(), etcNewDat);
                    FileIo.renameFile(getApplicationContext(), etcNewTmb);
                    etcOffsets.save();
                }
                if (pvrEnabled) {
                    FileIo.renameFile(getApplicationContext(), pvrNewDat);
                    FileIo.renameFile(getApplicationContext(), pvrNewTmb);
                    pvrOffsets.save();
                }
                if (uncEnabled) {
                    FileIo.renameFile(getApplicationContext(), uncNewTmb);
                }
                IntentUris.writeTxtFile(txtUri, catEntries, cacheEntries);
                // A refresh failure is only logged, because the files and the txt have already
                // been replaced at this point.
                try {
                    refreshOffsets();
                } catch (Exception ef) {
                    Logger.logMessage("Error while updating assets");
                }
            }
        }
        catch(Exception e) {
            // Reloading brings cacheEntries and the tocs back in line with the files that were
            // left unchanged on disk.
            Logger.logException(e);
            loadCacheIndex();
        }
    }

    /**
     * Ends a run and is called from onPostExecute and onCancelled of every task. It releases the
     * URI grants for the inputs and broadcasts the cache locations with status 200. It then posts
     * a finished notification with id 1 whose tap reopens MainContentActivity with the same URIs
     * and reload set, releases the wake lock and stops the service. stopForeground(true) removes
     * the id 2730 notification, while the finished one stays because its id differs.
     */
    private void finishImport() {
        UriUtils.releaseUriPermissions(pendingUris, getApplicationContext());
        broadcastResultPaths();
        Intent contentIntent = new Intent(ImportService.this, MainContentActivity.class);
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (dxtEnabled) {
            contentIntent.putExtra("dxtdat", dxtDatUri.toString());
            contentIntent.putExtra("dxttmb", dxtTmbUri.toString());
            contentIntent.putExtra("dxttoc", dxtTocUri.toString());
        }
        if (etcEnabled) {
            contentIntent.putExtra("etcdat", etcDatUri.toString());
            contentIntent.putExtra("etctmb", etcTmbUri.toString());
            contentIntent.putExtra("etctoc", etcTocUri.toString());
        }
        if (pvrEnabled) {
            contentIntent.putExtra("pvrdat", pvrDatUri.toString());
            contentIntent.putExtra("pvrtmb", pvrTmbUri.toString());
            contentIntent.putExtra("pvrtoc", pvrTocUri.toString());
        }
        if (uncEnabled) {
            contentIntent.putExtra("unctmb", uncTmbUri.toString());
        }
        contentIntent.putExtra("txt", txtUri.toString());
        contentIntent.putExtra("cacheFolder", cacheFolderUri.toString());
        contentIntent.putExtra("game", gameName);
        contentIntent.putExtra("txtname", txtName);
        contentIntent.putExtra("reload", true);
        // Request code 1 keeps it apart from buildNotification's extra-less PendingIntent (code 0),
        // which would otherwise replace these extras.
        PendingIntent contentPendingIntent = PendingIntent.getActivity(ImportService.this, 1, contentIntent, PendingIntentFlags.getPendingFlags());
        // Passing a non-null action makes this notification open the extras-carrying intent and
        // dismiss itself on tap.
        Notification notification = buildNotification(getString(R.string.import_finished), 0, 0, false, contentPendingIntent);
        ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, notification);
        try {
            // isHeld is checked first, because releasing a lock that is not held throws. The catch
            // also covers a wake lock that was never created.
            if(wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        catch(Exception e) {
            Logger.logMessage("Can not release wakelock");
        }
        stopForeground(true);
        stopSelf();
    }

    /**
     * A power of two has exactly one bit set, so number & (number - 1) clears it and leaves 0. 64
     * & 63 is 0, so the result is true; 96 & 95 is 64, so it is false. Zero also returns true.
     */
    private boolean isPowerOfTwo(int number) {
        int b = number & (number - 1);
        return (b == 0);
    }

    /**
     * Parses the txt into catEntries and cacheEntries. It then opens the tmb and toc of every
     * enabled format and copies toc offsets and sizes onto the entries by position. If the txt
     * cannot be read, the error is logged and the lists keep whatever was parsed before the
     * failure. Entries of an earlier call are dropped first.
     */
    private void loadCacheIndex() {
        catEntries.clear();
        cacheEntries.clear();
        try {
            BufferedReader input = new BufferedReader(new InputStreamReader(getContentResolver().openInputStream(txtUri)));
            String line = null;
            while ((line = input.readLine()) != null) {
                try {
                    // Lines of three characters or fewer are skipped. A line whose first three
                    // characters are cat becomes a ProfileSettings, and any other line a
                    // TextureDefinition. A line that fails to parse is logged and left out.
                    if (line.length() > 3) {
                        if (!line.substring(0, 3).equals("cat")) {
                            cacheEntries.add(new TextureDefinition(line));
                        } else {
                            catEntries.add(new ProfileSettings(line));
                        }
                    } else {
                        Logger.logMessage("Not enough line length. Skipping this line...");
                    }
                }
                catch (Exception e) {
                    Logger.logMessage("Unable to parse line: " + line);
                    Logger.logException(e);
                }
            }
            input.close();
        }
        catch(Exception e) {
            Logger.logMessage("Error while reading txt file.");
            Logger.logException(e);
        }
        // Toc values are copied onto entries by position. If the toc has fewer rows than there are
        // entries, get throws, the empty catch ends the loop, and the remaining entries keep the
        // offset and size values they already had.
        if(dxtEnabled) {
            dxtCache = new TmbIndex(dxtTmbUri, gameName, getApplicationContext());
            dxtOffsets = new TxdEntryFile(dxtTocUri, getApplicationContext());
            List offsets = new ArrayList();
            List sizes = new ArrayList();
            offsets = dxtOffsets.getEntries();
            sizes = dxtOffsets.getEntrySizes();
            dxtRecordCount = sizes.size();
            dxtCacheCount = dxtCache.getCount();
            Iterator iter = cacheEntries.iterator();
            try {
                int index = 0;
                while (iter.hasNext()) {
                    TextureDefinition entry = (TextureDefinition) iter.next();
                    entry.setDxtOffset(((LittleEndianInt) offsets.get(index)).readInt());
                    entry.setDxtSize((Integer) sizes.get(index));
                    index++;
                }
            }
            catch (Exception e) {
            }
        }
        if(etcEnabled) {
            etcCache = new TmbIndex(etcTmbUri, gameName, getApplicationContext());
            etcOffsets = new TxdEntryFile(etcTocUri, getApplicationContext());
            List offsets = new ArrayList();
            List sizes = new ArrayList();
            offsets = etcOffsets.getEntries();
            sizes = etcOffsets.getEntrySizes();
            etcRecordCount = sizes.size();
            etcCacheCount = etcCache.getCount();
            Iterator iter = cacheEntries.iterator();
            try {
                int index = 0;
                while (iter.hasNext()) {
                    TextureDefinition entry = (TextureDefinition) iter.next();
                    entry.setEtcOffset(((LittleEndianInt) offsets.get(index)).readInt());
                    entry.setEtcSize((Integer) sizes.get(index));
                    index++;
                }
            }
            catch (Exception e) {
            }
        }
        if(pvrEnabled) {
            pvrCache = new TmbIndex(pvrTmbUri, gameName, getApplicationContext());
            pvrOffsets = new TxdEntryFile(pvrTocUri, getApplicationContext());
            List offsets = new ArrayList();
            List sizes = new ArrayList();
            offsets = pvrOffsets.getEntries();
            sizes = pvrOffsets.getEntrySizes();
            Iterator iter = cacheEntries.iterator();
            try {
                int index = 0;
                while (iter.hasNext()) {
                    TextureDefinition entry = (TextureDefinition) iter.next();
                    entry.setPvrOffset(((LittleEndianInt) offsets.get(index)).readInt());
                    entry.setPvrSize((Integer) sizes.get(index));
                    index++;
                }
            }
            catch (Exception e) {
            }
            pvrRecordCount = sizes.size();
            pvrCacheCount = pvrCache.getCount();
        }
        if(uncEnabled) {
            uncCache = new TmbIndex(uncTmbUri, gameName, getApplicationContext());
            uncCacheCount = uncCache.getCount();
        }
        // mipCount is the entry's index among Texture entries only, which is how TmbIndex records
        // are addressed. For A (texture), B (alias) and C (texture), A gets 0, B gets nothing and
        // C gets 1.
        int mipCount = 0;
        Iterator iter = cacheEntries.iterator();
        while(iter.hasNext()) {
            TextureDefinition entry = (TextureDefinition)iter.next();
            if(entry.getType().equals("Texture")) {
                entry.setMipCount(mipCount);
                mipCount++;
            }
        }
        Logger.logMessage("Offsets load success.");
        // totalCount counts every entry, aliases included. aliasCount adds the entries whose type
        // is Alias.
        totalCount = cacheEntries.size();
        Iterator aliasIter = cacheEntries.iterator();
        while(aliasIter.hasNext()) {
            if(((TextureDefinition)aliasIter.next()).getType().equals("Alias")) {
                aliasCount++;
            }
        }
    }

    /**
     * Broadcasts status 200 to this package with the URI of every enabled file, the txt, the cache
     * folder, the game and the txt name. It uses the same extra keys that onStartCommand reads.
     */
    private void broadcastResultPaths() {
        Intent resultIntent = new Intent("com.ixrorix.txdw.progressaction");
        resultIntent.setPackage("com.ixrorix.txdw");
        resultIntent.putExtra("PARAM_STATUS", 200);
        if (dxtEnabled) {
            resultIntent.putExtra("dxtdat", dxtDatUri.toString());
            resultIntent.putExtra("dxttmb", dxtTmbUri.toString());
            resultIntent.putExtra("dxttoc", dxtTocUri.toString());
        }
        if (etcEnabled) {
            resultIntent.putExtra("etcdat", etcDatUri.toString());
            resultIntent.putExtra("etctmb", etcTmbUri.toString());
            resultIntent.putExtra("etctoc", etcTocUri.toString());
        }
        if (pvrEnabled) {
            resultIntent.putExtra("pvrdat", pvrDatUri.toString());
            resultIntent.putExtra("pvrtmb", pvrTmbUri.toString());
            resultIntent.putExtra("pvrtoc", pvrTocUri.toString());
        }
        if (uncEnabled) {
            resultIntent.putExtra("unctmb", uncTmbUri.toString());
        }
        resultIntent.putExtra("txt", txtUri.toString());
        resultIntent.putExtra("cacheFolder", cacheFolderUri.toString());
        resultIntent.putExtra("game", gameName);
        resultIntent.putExtra("txtname", txtName);
        sendBroadcast(resultIntent);
    }

    /**
     * Every getString used for notification and status text resolves through the context returned
     * by LanguageContextHelper.wrapContext.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageContextHelper.wrapContext(newBase));
    }

    /**
     * Binding only returns the shared binder and does not start an import.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Sets defaults for every option before onStartCommand overrides them from the intent. All
     * formats start disabled and are enabled only when their URIs arrive.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        pendingUris = new ArrayList();
        catEntries = new ArrayList();
        cacheEntries = new ArrayList();
        dxtEnabled = false;
        etcEnabled = false;
        pvrEnabled = false;
        reservedFlag = false;
        uncEnabled = false;
        importType = 0;
        needReplace = false;
        needSibling = false;
        needNameFix = false;
        needCamNorm = true;
        checkHashSum = true;
        addAsRoads = false;
        needReduce = true;
        reduceSize = 2048;
        siblingName = "";
        dxtRecordCount = 0;
        etcRecordCount = 0;
        pvrRecordCount = 0;
        dxtCacheCount = 0;
        etcCacheCount = 0;
        pvrCacheCount = 0;
        uncCacheCount = 0;
        totalCount = 0;
        aliasCount = 0;
        txtName = "";
        rebuildExisting = false;
        overwriteNames = new HashSet();
        finished = false;
        indeterminate = true;
        isTxd = false;
        progress = 0;
    }

    /**
     * Releases the wake lock if it is still held. A wake lock that was never created makes isHeld
     * throw, and that is caught and logged.
     */
    @Override
    public void onDestroy() {
        try {
            if(wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        catch(Exception e) {
            Logger.logMessage("Can not release wakelock");
        }
        super.onDestroy();
    }

    /**
     * Enters the foreground first, posting the preparing notification under id 2730, then reads
     * every option from the intent and starts one task. From Android Q the dataSync foreground
     * type is passed. Boolean and int extras fall back to the defaults shown, so an absent
     * needcamnorm keeps camera normals on and an absent reducesize gives 2048. START_NOT_STICKY
     * means the system does not restart a killed service with a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = buildNotification(getString(R.string.import_preparing), 0, 0, true, null);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(2730, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        }
        else {
            startForeground(2730, notification);
        }
        String dxtDatString = intent.getStringExtra("dxtdat");
        String dxtTmbString = intent.getStringExtra("dxttmb");
        String dxtTocString = intent.getStringExtra("dxttoc");
        String etcDatString = intent.getStringExtra("etcdat");
        String etcTmbString = intent.getStringExtra("etctmb");
        String etcTocString = intent.getStringExtra("etctoc");
        String pvrDatString = intent.getStringExtra("pvrdat");
        String pvrTmbString = intent.getStringExtra("pvrtmb");
        String pvrTocString = intent.getStringExtra("pvrtoc");
        String uncTmbString = intent.getStringExtra("unctmb");

        String txtString = intent.getStringExtra("txt");
        String cacheFolderString = intent.getStringExtra("cacheFolder");
        txtUri = Uri.parse(txtString);
        cacheFolderUri = Uri.parse(cacheFolderString);
        // A format is enabled only when all three of its URIs are present. With one or two of
        // them, the format stays disabled and its URIs stay null.
        if(dxtDatString != null && dxtTmbString != null && dxtTocString != null) {
            dxtEnabled = true;
            dxtDatUri = Uri.parse(dxtDatString);
            dxtTmbUri = Uri.parse(dxtTmbString);
            dxtTocUri = Uri.parse(dxtTocString);
        }
        if(etcDatString != null && etcTmbString != null && etcTocString != null) {
            etcEnabled = true;
            etcDatUri = Uri.parse(etcDatString);
            etcTmbUri = Uri.parse(etcTmbString);
            etcTocUri = Uri.parse(etcTocString);
        }
        if(pvrDatString != null && pvrTmbString != null && pvrTocString != null) {
            pvrEnabled = true;
            pvrDatUri = Uri.parse(pvrDatString);
            pvrTmbUri = Uri.parse(pvrTmbString);
            pvrTocUri = Uri.parse(pvrTocString);
        }
        // The uncompressed cache has only a tmb, so unctmb alone enables it.
        if(uncTmbString != null) {
            uncEnabled = true;
            uncTmbUri = Uri.parse(uncTmbString);
        }
        gameName = intent.getStringExtra("game");
        txtName = intent.getStringExtra("txtname");
        List paths = intent.getStringArrayListExtra("paths");
        rleCompression = intent.getBooleanExtra("rle", true);
        mipmapsEnabled = intent.getBooleanExtra("mipmaps", true);
        dxtFormat = intent.getStringExtra("dxt");
        etcFormat = intent.getStringExtra("etc");
        etcDithering = intent.getBooleanExtra("etcdithering", false);
        rebuildExisting = intent.getBooleanExtra("rebuild", false);
        importType = intent.getIntExtra("importtype", 0);
        needReplace = intent.getBooleanExtra("needreplace", false);
        needSibling = intent.getBooleanExtra("needsibling", false);
        needNameFix = intent.getBooleanExtra("neednamefix", false);
        needCamNorm = intent.getBooleanExtra("needcamnorm", true);
        checkHashSum = intent.getBooleanExtra("checkhashsum", true);
        addAsRoads = intent.getBooleanExtra("addasroads", false);
        needReduce = intent.getBooleanExtra("needreduce", true);
        reduceSize = intent.getIntExtra("reducesize", 2048);
        siblingName = intent.getStringExtra("sibname");
        baseName = intent.getStringExtra("base");
        isTxd = intent.getBooleanExtra("istxd", false);
        statusText = getString(R.string.import_preparing);
        try {
            // A partial wake lock keeps the CPU running with the screen off. It is held until
            // finishImport or onDestroy releases it. Every start acquires the same
            // reference-counted lock.
            if(wakeLock == null)
                wakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "txdtool:importwakelock");
            wakeLock.acquire();
        }
        catch(Exception e) {
            Logger.logMessage("Can not acquire wakelock");
        }
        // The inputs keep the order of the paths extra. An entry that fails to parse is logged and
        // left out.
        Iterator iter = paths.iterator();
        while(iter.hasNext()) {
            String currentString = (String)iter.next();
            try {
                pendingUris.add(Uri.parse(currentString));
            }
            catch(Exception e) {
                Logger.logException(e);
            }
        }
        // isTxd is checked before importType, so a TXD run ignores importType 5.
        if(isTxd) {
            txdTask = new TxdImportTask(pendingUris);
            txdTask.execute();
        }
        else {
            // importType 5 uses FileImportTask, which appends files that TextureEncoder
            // prepares instead of decoding a bitmap in this class.
            if(importType == 5) {
                Log.i("TXD_Tool", "Import uncompressed low memory");
                Logger.logMessage("Import uncompressed low memory");
                fileTask = new FileImportTask(pendingUris);
                fileTask.execute();
            }
            else {
                imageTask = new ImageImportTask(pendingUris);
                imageTask.execute();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Imports every texture of one or more TXD archives loaded through the repository from
     * CacheLookup. An archive that fails to load is recorded with result code 4 and adds nothing
     * to txdTextureCount. Each texture is decoded to a bitmap, optionally downscaled and hashed,
     * then named, deduplicated and stored by the same rules as ImageImportTask. A history record
     * of all results is written at the end.
     */
    private class TxdImportTask extends AsyncTask<Void, Integer, Void> {

        private List uris;
        private List results;

        public TxdImportTask(List uris) {
            results = new ArrayList();
            this.uris = uris;
        }

        @Override
        protected Void doInBackground(Void... v) {
            ImportService.this.loadCacheIndex();
            TxdRepository cache = CacheLookup.INSTANCE.findCache(ImportService.this.getApplicationContext());
            List txds = new ArrayList();
            Logger.logMessage("Loading txds");
            Iterator uriIterator = uris.iterator();
            while(uriIterator.hasNext()) {
                Uri currentUri = (Uri)uriIterator.next();
                TextureArchive txdFile = cache.loadTxd(currentUri, UriUtils.getUriPath(currentUri, ImportService.this.getApplicationContext()));
                if(txdFile != null) {
                    txds.add(txdFile);
                    txdTextureCount += txdFile.getTextures().size();
                } else {
                    results.add(new ImportResult(UriUtils.getUriPath(currentUri, ImportService.this.getApplicationContext()), 4));
                }
            }
            //if there are replace names, fast delete them from txt
            if(rebuildExisting && needReplace) {
                indeterminate = true;
                // This notification and broadcast use the number of TXD URIs as max, while the
                // updates that follow use txdTextureCount.
                Notification notification = buildNotification(getString(R.string.removing_existing), uris.size(), progress, true, null);
                ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).notify(2730, notification);
                Intent progressIntent = new Intent("com.ixrorix.txdw.progressaction");
                progressIntent.setPackage("com.ixrorix.txdw");
                progressIntent.putExtra("PARAM_STATUS", 100);
                progressIntent.putExtra("PARAM_PROGRESS", progress);
                progressIntent.putExtra("PARAM_TEXTURE", getString(R.string.removing_existing));
                progressIntent.putExtra("PARAM_MAX", uris.size());
                progressIntent.putExtra("PARAM_INDETERMINATE", indeterminate);
                sendBroadcast(progressIntent);
                Log.i("TXD_Tool", "Started import with fast overwrite");
                Logger.logMessage("Started import with fast overwrite");
                deleteExistingTexturesFromTxd(txds);
            }
            Logger.logMessage("Preparing txd textures");
            indeterminate = false;
            statusText = getString(R.string.import_preparing);
            Notification preparingNotification = buildNotification(getString(R.string.import_preparing), txdTextureCount, progress, false, null);
            ((NotificationManager)ImportService.this.getSystemService(Context.NOTIFICATION_SERVICE)).notify(2730, preparingNotification);
            Intent preparingIntent = new Intent("com.ixrorix.txdw.progressaction");
            preparingIntent.setPackage("com.ixrorix.txdw");
            preparingIntent.putExtra("PARAM_STATUS", 100);
            preparingIntent.putExtra("PARAM_PROGRESS", progress);
            preparingIntent.putExtra("PARAM_TEXTURE", statusText);
            preparingIntent.putExtra("PARAM_MAX", txdTextureCount);
            preparingIntent.putExtra("PARAM_INDETERMINATE", indeterminate);
            ImportService.this.sendBroadcast(preparingIntent);
            // With more than one TXD, siblingName becomes each archive's name, so sibling-mode
            // names end in _ plus that name. With a single TXD the sibname extra is kept.
            int txdCount = txds.size();
            Iterator txdIter = txds.iterator();
            while(txdIter.hasNext()) {
                TextureArchive txd = (TextureArchive) txdIter.next();
                if (isCancelled()) {
                    break;
                }
                if (txdCount != 1) {
                    siblingName = txd.getName();
                }
                // System.gc before each archive and each texture only asks the runtime to reclaim
                // earlier bitmaps.
                System.gc();
                int limit = txd.getTextures().size();
                for (int i = 0; i < limit; i++) {
                    // cancel(false) lets the current texture finish, and AsyncTask then calls
                    // onCancelled instead of onPostExecute, which finishes the run. break leaves
                    // only the texture loop; the check above ends the TXD loop.
                    if(isCancelled()) {
                        Logger.logMessage("Import txd cancelled");
                        break;
                    }
                    System.gc();
                    // Both names start as the resolved texture name. currentString stays unchanged
                    // for the failure record, while cleanName is trimmed and may be renamed.
                    String currentString = ((TXDTexture) txd.getTextures().get(i)).resolveName();
                    String cleanName = ((TXDTexture) txd.getTextures().get(i)).resolveName();
                    statusText = cleanName;
                    Notification textureNotification = buildNotification(getString(R.string.importing_texture)+ " " + cleanName, txdTextureCount, progress, false, null);
                    ((NotificationManager) ImportService.this.getSystemService(Context.NOTIFICATION_SERVICE)).notify(2730, textureNotification);
                    Intent imageProgressIntent = new Intent("com.ixrorix.txdw.progressaction");
                    imageProgressIntent.setPackage("com.ixrorix.txdw");
                    imageProgressIntent.putExtra("PARAM_STATUS", 100);
                    imageProgressIntent.putExtra("PARAM_PROGRESS", progress);
                    imageProgressIntent.putExtra("PARAM_TEXTURE", cleanName);
                    imageProgressIntent.putExtra("PARAM_MAX", txdTextureCount);
                    imageProgressIntent.putExtra("PARAM_INDETERMINATE", indeterminate);
                    ImportService.this.sendBroadcast(imageProgressIntent);
                    // addAsRoads forces a 512-pixel reduction and turns off RLE. These fields stay
                    // changed for every later texture of the run, and camera normals are turned
                    // off when the entry is written.
                    if (addAsRoads) {
                        needReduce = true;
                        reduceSize = 512;
                        rleCompression = false;
                    }
                    try {
                        Logger.logMessage("Loading bitmap");
                        Bitmap bitmap = cache.decodeTexture((TXDTexture) txd.getTextures().get(i), ImportService.this.getApplicationContext());
                        // The whole texture is decoded and then scaled without filtering.
                        // computeSampleSize for 3000 by 2000 with a target of 2048 gives 2, so the
                        // bitmap becomes 1500 by 1000.
                        if (needReduce) {
                            int bitmapWidth = bitmap.getWidth();
                            int bitmapHeight = bitmap.getHeight();
                            int sampleSize = ImportService.this.computeSampleSize(bitmapWidth, bitmapHeight, reduceSize, reduceSize);
                            bitmap = Bitmap.createScaledBitmap(bitmap, bitmapWidth / sampleSize, bitmapHeight / sampleSize, false);
                        }
                        // hasAlpha gives 1 or 0. compressionType below is that value XOR 1, so an
                        // alpha texture gets 0 and an opaque one 1. A texture under 8 pixels on
                        // either side gets 4.
                        int textureFormat = ((TXDTexture) txd.getTextures().get(i)).getFormat().hasAlpha() ? 1 : 0;
                        Logger.logMessage("Calculating hash");
                        // Each ARGB pixel int is unpacked into four bytes in R, G, B, A order, so
                        // a 128 by 64 bitmap gives 32768 bytes.
                        int[] colors = new int[bitmap.getHeight() * bitmap.getWidth()];
                        bitmap.getPixels(colors, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                        byte[] hashData = new byte[bitmap.getWidth() * bitmap.getHeight() * 4];
                        int m = 0;
                        int n = 0;
                        while (m < colors.length) {
                            int r = Color.red(colors[m]);
                            int g = Color.green(colors[m]);
                            int b = Color.blue(colors[m]);
                            int a = Color.alpha(colors[m]);
                            hashData[n] = (byte) r;
                            hashData[n + 1] = (byte) g;
                            hashData[n + 2] = (byte) b;
                            hashData[n + 3] = (byte) a;
                            n += 4;
                            m++;
                        }
                        Logger.logMessage("Getting image params");
                        // The hash's hex string becomes the entry's image name, and later
                        // duplicate checks compare against it.
                        long imageHashInt = TextureDecoder.computeHash(hashData, ImportService.this.baseName, ImportService.this.getApplicationContext());
                        String imageHash = Long.toHexString(imageHashInt);
                        int imageWidth = bitmap.getWidth();
                        int imageHeight = bitmap.getHeight();
                        // Mipmaps stay as requested only if both sides are powers of two. 256 by
                        // 128 keeps them, while 256 by 96 turns them off.
                        boolean mipmaps = mipmapsEnabled;
                        if (ImportService.this.isPowerOfTwo(bitmap.getWidth())) {
                            if (!ImportService.this.isPowerOfTwo(bitmap.getHeight())) {
                                mipmaps = false;
                            }
                        } else {
                            mipmaps = false;
                        }
                        int compressionType = textureFormat ^ 1;
                        if (imageWidth < 8 || imageHeight < 8) {
                            compressionType = 4;
                        }
                        Logger.logMessage("Setting name");
                        // The extension is cut at the last dot, so tree.v2.png becomes tree.v2. A
                        // name that starts with its only dot is left whole.
                        int extensionIndex = cleanName.lastIndexOf(".");
                        if (extensionIndex > 0) {
                            cleanName = cleanName.substring(0, extensionIndex);
                        }
                        if (needNameFix) {
                            cleanName = cleanName.toLowerCase();
                        }
                        TextureDefinition texture = new TextureDefinition(cleanName, imageHash, imageWidth, imageHeight, textureFormat, mipmaps);
                        // found ends on the last entry with that name, but indexFound comes from
                        // indexOfEntry, which gives the first such entry.
                        int found = 0;
                        int indexFound = 0;
                        TextureDefinition texdef;
                        Iterator it = cacheEntries.iterator();
                        while (it.hasNext()) {
                            texdef = (TextureDefinition) it.next();
                            if (texdef.getName().equals(cleanName)) {
                                found = 1;
                                indexFound = indexOfEntry(texdef.getName());
                            }
                        }
                        // With neither replace nor sibling set, the first free numbered name is
                        // taken. If grass and grass(1) both exist, the texture becomes grass(2).
                        if (found != 0) {
                            if (!needReplace) {
                                if (!needSibling) {
                                    int idx = 1;
                                    while (true) {
                                        String numberedName = cleanName + "(" + String.valueOf(idx) + ")";
                                        boolean taken = false;
                                        Iterator siblingit = cacheEntries.iterator();
                                        while (siblingit.hasNext()) {
                                            if (((TextureDefinition) siblingit.next()).getName().equals(numberedName)) {
                                                taken = true;
                                                break;
                                            }
                                        }
                                        if (!taken) {
                                            cleanName = numberedName;
                                            break;
                                        }
                                        idx++;
                                    }
                                } else {
                                    // In sibling mode the new texture is named
                                    // cleanName_siblingName and any entry already holding that
                                    // name is deleted. The matched entry is then flagged
                                    // hasSibling and its txt line rebuilt.
                                    cleanName = cleanName + "_" + siblingName;
                                    int siblingIndex = -1;
                                    Iterator itsib = cacheEntries.iterator();
                                    while (itsib.hasNext()) {
                                        texdef = (TextureDefinition) itsib.next();
                                        if (texdef.getName().equals(cleanName)) {
                                            siblingIndex = indexOfEntry(texdef.getName());
                                        }
                                    }
                                    if (siblingIndex != -1) {
                                        try {
                                            deleteEntry(siblingIndex);
                                            // Deleting an entry before the matched one shifts it
                                            // down by one. A sibling at 2 and a match at 5 leave
                                            // the match at 4.
                                            if (siblingIndex < indexFound) {
                                                indexFound--;
                                            }
                                        } catch (Exception e) {
                                            throw new TxdException(e.getMessage());
                                        }
                                    }
                                    ((TextureDefinition) cacheEntries.get(indexFound)).setHasSibling(true);
                                    ((TextureDefinition) cacheEntries.get(indexFound)).buildLine();
                                }
                            } else {
                                // Replace mode copies the old entry's hasSibling onto the new
                                // texture and then deletes the old entry with its data. A delete
                                // failure becomes a TxdException and is recorded as code 4.
                                texture.setHasSibling(((TextureDefinition) cacheEntries.get(indexFound)).hasSibling());
                                try {
                                    deleteEntry(indexFound);
                                } catch (Exception e) {
                                    throw new TxdException(e.getMessage());
                                }
                            }
                        }
                        // Restores hasSibling for names that the bulk delete removed while they
                        // carried the flag.
                        if (overwriteNames.contains(texture.getName())) {
                            texture.setHasSibling(true);
                        }
                        boolean foundhash = false;
                        int indexfoundhash = 0;
                        // indexfoundhash counts entries up to the first one whose image name
                        // equals the hash, so it is the position addAlias points the alias at.
                        Iterator hashit = cacheEntries.iterator();
                        while (hashit.hasNext()) {
                            if (((TextureDefinition) hashit.next()).getImageName().equals(imageHash)) {
                                foundhash = true;
                                break;
                            }
                            indexfoundhash++;
                        }
                        // With checkHashSum, an identical image costs only an alias row. progress
                        // is advanced here because continue skips the increment at the bottom of
                        // the loop. Without checkHashSum the image is stored again.
                        if (foundhash) {
                            if (checkHashSum) {
                                addAlias(indexfoundhash, cleanName);
                                progress++;
                                publishProgress(progress);
                                results.add(new ImportResult(cleanName, 0));
                                continue;
                            }
                        }
                        int dxtOffset = 0;
                        int dxtSize = 0;
                        int etcOffset = 0;
                        int etcSize = 0;
                        int pvrOffset = 0;
                        int pvrSize = 0;
                        Logger.logMessage("Compression started");
                        // When the importformat preference is "1", its default, one
                        // TextureSource's DXT data and DXT thumbnail are appended to every enabled
                        // format. Any other value builds a TextureSource per format and uses that
                        // format's own data and thumbnail.
                        if (PreferenceManager.getDefaultSharedPreferences(ImportService.this).getString("importformat", "1").equals("1")) {
                            TextureSource encoder = new TextureSource(cleanName, bitmap, imageWidth, imageHeight, rleCompression, mipmapsEnabled, etcDithering, dxtFormat, etcFormat, gameName, ImportService.this.getApplicationContext());
                            TextureDataSelector selector = new TextureDataSelector(compressionType, rleCompression, mipmaps, gameName, imageWidth, imageHeight);
                            byte[] imageData = selector.getDxtData(encoder);
                            byte[] tmbData = selector.getDxtThumbnail(encoder);
                            if (dxtEnabled) {
                                Logger.logMessage("Setting DXT data");
                                // Each format goes through the same steps: append to the dat, add
                                // and save a toc row holding the data length, read back that row's
                                // offset and size for the entry, then append and sync the tmb
                                // record.
                                FileIo.appendBytes(imageData, dxtDatUri, getApplicationContext());
                                dxtOffsets.addEntry(imageData.length);
                                dxtOffsets.save();
                                dxtOffset = dxtOffsets.getLastOffset();
                                dxtSize = dxtOffsets.getLastSize();
                                dxtCache.appendBytes(tmbData);
                                dxtCache.sync();
                            }
                            if (etcEnabled) {
                                Logger.logMessage("Setting ETC data");
                                FileIo.appendBytes(imageData, etcDatUri, getApplicationContext());
                                etcOffsets.addEntry(imageData.length);
                                etcOffsets.save();
                                etcOffset = etcOffsets.getLastOffset();
                                etcSize = etcOffsets.getLastSize();
                                etcCache.appendBytes(tmbData);
                                etcCache.sync();
                            }
                            if (pvrEnabled) {
                                Logger.logMessage("Setting PVR data");
                                FileIo.appendBytes(imageData, pvrDatUri, getApplicationContext());
                                pvrOffsets.addEntry(imageData.length);
                                pvrOffsets.save();
                                pvrOffset = pvrOffsets.getLastOffset();
                                pvrSize = pvrOffsets.getLastSize();
                                pvrCache.appendBytes(tmbData);
                                pvrCache.sync();
                            }
                            // The uncompressed tmb receives the encoder's raw bytes and has no dat
                            // or toc.
                            if (uncEnabled) {
                                Logger.logMessage("Setting UNC data");
                                byte[] uncData = encoder.getRawBytes();
                                uncCache.appendBytes(uncData);
                                uncCache.sync();
                            }
                        } else {
                            TextureDataSelector selector = new TextureDataSelector(compressionType, rleCompression, mipmaps, gameName, imageWidth, imageHeight);
                            TextureSource encoder = null;
                            byte[] imageData = null;
                            byte[] tmbData = null;
                            if (dxtEnabled) {
                                encoder = new TextureSource(cleanName, bitmap, imageWidth, imageHeight, rleCompression, mipmapsEnabled, etcDithering, dxtFormat, etcFormat, gameName, ImportService.this.getApplicationContext());
                                imageData = selector.getDxtData(encoder);
                                tmbData = selector.getDxtThumbnail(encoder);
                                Logger.logMessage("Setting DXT data");
                                FileIo.appendBytes(imageData, dxtDatUri, getApplicationContext());
                                dxtOffsets.addEntry(imageData.length);
                                dxtOffsets.save();
                                dxtOffset = dxtOffsets.getLastOffset();
                                dxtSize = dxtOffsets.getLastSize();
                                dxtCache.appendBytes(tmbData);
                                dxtCache.sync();
                            }
                            if (etcEnabled) {
                                encoder = new TextureSource(cleanName, bitmap, imageWidth, imageHeight, rleCompression, mipmapsEnabled, etcDithering, dxtFormat, etcFormat, gameName, ImportService.this.getApplicationContext());
                                imageData = selector.getEtcData(encoder);
                                tmbData = selector.getEtcThumbnail(encoder);
                                Logger.logMessage("Setting ETC data");
                                FileIo.appendBytes(imageData, etcDatUri, getApplicationContext());
                                etcOffsets.addEntry(imageData.length);
                                etcOffsets.save();
                                etcOffset = etcOffsets.getLastOffset();
                                etcSize = etcOffsets.getLastSize();
                                etcCache.appendBytes(tmbData);
                                etcCache.sync();
                            }
                            if (pvrEnabled) {
                                encoder = new TextureSource(cleanName, bitmap, imageWidth, imageHeight, rleCompression, mipmapsEnabled, etcDithering, dxtFormat, etcFormat, gameName, ImportService.this.getApplicationContext());
                                imageData = selector.getPvrData(encoder);
                                tmbData = selector.getPvrThumbnail(encoder);
                                Logger.logMessage("Setting PVR data");
                                FileIo.appendBytes(imageData, pvrDatUri, getApplicationContext());
                                pvrOffsets.addEntry(imageData.length);
                                pvrOffsets.save();
                                pvrOffset = pvrOffsets.getLastOffset();
                                pvrSize = pvrOffsets.getLastSize();
                                pvrCache.appendBytes(tmbData);
                                pvrCache.sync();
                            }
                            if (uncEnabled) {
                                encoder = new TextureSource(cleanName, bitmap, imageWidth, imageHeight, rleCompression, mipmapsEnabled, etcDithering, dxtFormat, etcFormat, gameName, ImportService.this.getApplicationContext());
                                Logger.logMessage("Setting UNC data");
                                tmbData = encoder.getRawBytes();
                                uncCache.appendBytes(tmbData);
                                uncCache.sync();
                            }
                        }
                        bitmap.recycle();
                        Logger.logMessage("Writing txt");
                        texture.setName(cleanName);
                        // Offsets and sizes are set only for enabled formats, and the other
                        // formats keep the values they had when constructed.
                        if (dxtEnabled) {
                            texture.setDxtOffset(dxtOffset);
                            texture.setDxtSize(dxtSize);
                        }
                        if (etcEnabled) {
                            texture.setEtcOffset(etcOffset);
                            texture.setEtcSize(etcSize);
                        }
                        if (pvrEnabled) {
                            texture.setPvrOffset(pvrOffset);
                            texture.setPvrSize(pvrSize);
                        }
                        // More than one category line flags the entry with a category.
                        if (catEntries.size() > 1) {
                            texture.setHasCategory(true);
                        }
                        if (!needCamNorm) {
                            texture.setCameraNormal(false);
                        }
                        if (addAsRoads) {
                            texture.setCameraNormal(false);
                        }
                        // buildLine renders the entry's txt line, and the txt is rewritten for
                        // every texture, so each stored texture is on disk before the next one
                        // starts.
                        texture.buildLine();
                        cacheEntries.add(texture);
                        IntentUris.writeTxtFile(ImportService.this.txtUri, catEntries, cacheEntries);
                        bitmap.recycle();
                        results.add(new ImportResult(texture.getName(), 0));
                    } catch (Throwable e) {
                        // Any Throwable fails only this texture. TxdException maps to 4,
                        // OutOfMemoryError to 5 and anything else to 6, recorded under the
                        // resolved name.
                        int result;
                        if (e instanceof TxdException) {
                            result = 4;
                        } else if (e instanceof OutOfMemoryError) {
                            result = 5;
                        } else {
                            result = 6;
                        }
                        results.add(new ImportResult(currentString, result));
                        Logger.logException(e);
                    }
                    Logger.logMessage("Cleaning");
                    // progress advances once per texture, including failed ones, so it can reach
                    // txdTextureCount.
                    ImportService.this.progress++;
                    publishProgress(ImportService.this.progress);
                    Logger.logMessage("Import texture finished");
                }
            }
            // errors is 1 if any result has a nonzero code, otherwise 0. The history record stores
            // it with the txt path and all results.
            int errors = 0;
            Iterator resultIter = results.iterator();
            while(resultIter.hasNext()) {
                ImportResult currentResult = (ImportResult)resultIter.next();
                if(currentResult.getCode() != 0) {
                    errors = 1;
                    break;
                }
            }
            HistoryItem report = new HistoryItem(ImportService.this.txtUri.getPath(), errors, 1, results);
            // The database insert runs on the task's background thread, before onPostExecute or
            // onCancelled.
            TXD_Tool.getInstance().getDatabase().historyDao().insert(report);
            return null;
        }

        /**
         * Runs only for a run that was not cancelled; a cancelled run ends in onCancelled.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            finishImport();
            Logger.logMessage("Import finished");
        }

        @Override
        protected void onCancelled() {
            finishImport();
        }

        /**
         * Progress reaches the UI through broadcasts and the binder rather than through this
         * callback.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }
    /**
     * Low-memory import of prepared files. Each input's dat and tmb come from TextureEncoder and
     * are appended as they are.
     */
    private class FileImportTask extends AsyncTask<Void, Integer, Void> {

        private final List uris;
        private List results;

        public FileImportTask(List uris) {
            results = new ArrayList();
            this.uris = uris;
        }

        @Override
        protected Void doInBackground(Void... v) {
            ImportService.this.loadCacheIndex();
            List files = new ArrayList();
            // file URIs are wrapped from their path, and other schemes go through fromSingleUri. A
            // URI that fails is logged and left out, so files can hold fewer items than uris.
            Iterator iter = uris.iterator();
            while(iter.hasNext()) {
                Uri currentUri = (Uri)iter.next();
                try {
                    if(currentUri.getScheme().equals("file")) {
                        String currentString = currentUri.getPath();
                        files.add(DocumentFile.fromFile(new File(currentString)));
                    }
                    else {
                        files.add(DocumentFile.fromSingleUri(ImportService.this.getApplicationContext(), currentUri));
                    }
                }
                catch(Exception e) {
                    Logger.logException(e);
                }
            }
            //if there are replace names, fast delete them from txt
            if(rebuildExisting && needReplace) {
                indeterminate = true;
                Notification notification = buildNotification(getString(R.string.removing_existing), files.size(), progress, true, null);
                ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).notify(2730, notification);
                Intent progressIntent = new Intent("com.ixrorix.txdw.progressaction");
                progressIntent.setPackage("com.ixrorix.txdw");
                progressIntent.putExtra("PARAM_STATUS", 100);
                progressIntent.putExtra("PARAM_PROGRESS", progress);
                progressIntent.putExtra("PARAM_TEXTURE", getString(R.string.removing_existing));
                progressIntent.putExtra("PARAM_MAX", files.size());
                progressIntent.putExtra("PARAM_INDETERMINATE", indeterminate);
                sendBroadcast(progressIntent);
                deleteExistingTextures(files);
            }
            // From here the notification and broadcasts show a determinate bar with max
            // files.size().
            indeterminate = false;
            Iterator fileIterator = files.iterator();
            while(fileIterator.hasNext()) {
                DocumentFile file = (DocumentFile)fileIterator.next();

                try {
                    // A cancelled task never reaches onPostExecute; onCancelled finishes the run.
                    if (isCancelled()) {
                        Logger.logMessage("Cleaning after import");
                        Logger.logMessage("Import cancelled");
                        break;
                    }
                    if(addAsRoads) {
                        needReduce = true;
                        reduceSize = 512;
                        rleCompression = false;
                    }
                    Logger.logMessage("Preparing file");
                    String cleanName = file.getName();
                    String currentString = file.getName();
                    statusText = currentString;
                    Notification textureNotification = buildNotification(getString(R.string.importing_texture)+ " " + currentString, files.size(), progress, false, null);
                    ((NotificationManager)ImportService.this.getSystemService(Context.NOTIFICATION_SERVICE)).notify(2730, textureNotification);
                    Intent imageProgressIntent = new Intent("com.ixrorix.txdw.progressaction");
                    imageProgressIntent.setPackage("com.ixrorix.txdw");
                    imageProgressIntent.putExtra("PARAM_STATUS", 100);
                    imageProgressIntent.putExtra("PARAM_PROGRESS", progress);
                    imageProgressIntent.putExtra("PARAM_TEXTURE", currentString);
                    imageProgressIntent.putExtra("PARAM_MAX", files.size());
                    imageProgressIntent.putExtra("PARAM_INDETERMINATE", indeterminate);
                    ImportService.this.sendBroadcast(imageProgressIntent);
                    Logger.logMessage("Loading bitmap");
                    //low memory process
                    Logger.logMessage("LMCmprsd init");
                    // TextureEncoder is built from the file's name, the DocumentFile and gameName.
                    // writeDat and writeThumbnail return the prepared files, whose contents are
                    // appended unchanged to each enabled format.
                    TextureEncoder currentSource = new TextureEncoder(currentString, file, gameName, ImportService.this.getApplicationContext());
                    Logger.logMessage("LMCmprsd data");
                    File datFile = currentSource.writeDat();
                    Logger.logMessage("LMCmprsd tmb");
                    File tmbFile = currentSource.writeThumbnail();
                    Logger.logMessage("LMCmprsd file check");
                    // TextureEncoder prepares the dat and tmb files for one image. If either is
                    // empty, the plain Exception fails this file with code 6.
                    if(datFile.length() == 0 || tmbFile.length() == 0) {
                        throw new Exception();
                    }
                    Logger.logMessage("LMCmprsd img hash");
                    long imageHashInt = currentSource.getChecksum();
                    Logger.logMessage("Getting image params");
                    String imageHash = Long.toHexString(imageHashInt);
                    int imageWidth = currentSource.getWidth();
                    int imageHeight = currentSource.getHeight();
                    // This path always records file format 2 and no mipmaps. Width, height and
                    // checksum come from the encoder rather than from a decoded bitmap.
                    int fileFormat = 2;
                    boolean mipmaps = false;
                    Logger.logMessage("Setting name");
                    int extensionIndex = cleanName.lastIndexOf(".");
                    if(extensionIndex > 0) {
                        cleanName = cleanName.substring(0, extensionIndex);
                    }
                    if(needNameFix) {
                        cleanName = cleanName.toLowerCase();
                    }
                    TextureDefinition texture = new TextureDefinition(cleanName, imageHash, imageWidth, imageHeight, fileFormat, mipmaps);
                    boolean found = false;
                    TextureDefinition texdef;
                    int indexFound = 0;
                    Iterator it = cacheEntries.iterator();
                    while(it.hasNext()) {
                        texdef = (TextureDefinition)it.next();
                        if(texdef.getName().equals(cleanName)) {
                            found = true;
                            indexFound = ImportService.this.indexOfEntry(texdef.getName());
                        }
                    }
                    // Name clashes follow the same rules as the other tasks: a numbered name, a
                    // sibling suffix with a delete, or replacement of the old entry.
                    if(found) {
                        if(!needReplace) {
                            if(!needSibling) {
                                int idx = 1;
                                while(true) {
                                    String numberedName = cleanName + "(" + String.valueOf(idx) + ")";
                                    boolean taken = false;
                                    Iterator siblingit = cacheEntries.iterator();
                                    while(siblingit.hasNext()) {
                                        if(((TextureDefinition)siblingit.next()).getName().equals(numberedName)) {
                                            taken = true;
                                            break;
                                        }
                                    }
                                    if(!taken) {
                                        cleanName = numberedName;
                                        break;
                                    }
                                    idx++;
                                }
                            }
                            else {
                                //if sibling checked
                                cleanName = cleanName + "_" + siblingName;
                                int siblingIndex = -1;
                                Iterator itsib = cacheEntries.iterator();
                                while(itsib.hasNext()) {
                                    texdef = (TextureDefinition)itsib.next();
                                    if(texdef.getName().equals(cleanName)) {
                                        siblingIndex = ImportService.this.indexOfEntry(texdef.getName());
                                    }
                                }
                                if(siblingIndex != -1) {
                                    try {
                                        deleteEntry(siblingIndex);
                                        if (siblingIndex < indexFound) {
                                            indexFound--;
                                        }
                                    }
                                    catch(Exception e) {
                                        throw new TxdException(e.getMessage());
                                    }
                                }
                                ((TextureDefinition)cacheEntries.get(indexFound)).setHasSibling(true);
                                ((TextureDefinition)cacheEntries.get(indexFound)).buildLine();
                            }
                        }
                        else {
                            Log.i("TXD_Tool", "replacing");
                            texture.setHasSibling(((TextureDefinition)cacheEntries.get(indexFound)).hasSibling());
                            try {
                                deleteEntry(indexFound);
                            }
                            catch(Exception e) {
                                throw new TxdException(e.getMessage());
                            }
                        }
                    }
                    if(overwriteNames.contains(texture.getName())) {
                        texture.setHasSibling(true);
                    }
                    // An input whose checksum matches an existing image name becomes an alias when
                    // checkHashSum is set, and progress is advanced before continue.
                    boolean foundhash = false;
                    Iterator hashit = cacheEntries.iterator();
                    int indexfoundhash = 0;
                    while(hashit.hasNext()) {
                        if(((TextureDefinition)hashit.next()).getImageName().equals(imageHash)) {
                            foundhash = true;
                            break;
                        }
                        indexfoundhash++;
                    }
                    if(foundhash) {
                        if(checkHashSum) {
                            addAlias(indexfoundhash, cleanName);
                            progress++;
                            publishProgress(progress);
                            Logger.logMessage("Import texture finished");
                            results.add(new ImportResult(cleanName, 0));
                            continue;
                        }
                    }
                    int dxtOffset = 0;
                    int dxtSize = 0;
                    int etcOffset = 0;
                    int etcSize = 0;
                    int pvrOffset = 0;
                    int pvrSize = 0;
                    Logger.logMessage("Compression started");
                    //process based on cache engine type
                    //dxt,etc,pvr
                    if(dxtEnabled) {
                        Logger.logMessage("Setting DXT data");
                        // The same dat file is appended to every enabled format, and the toc row
                        // is the file length cast to int.
                        FileIo.appendFile(datFile, dxtDatUri, getApplicationContext());
                        dxtOffsets.addEntry((int)datFile.length());
                        dxtOffsets.save();
                        dxtOffset = dxtOffsets.getLastOffset();
                        dxtSize = dxtOffsets.getLastSize();
                        dxtCache.appendFile(tmbFile);
                        dxtCache.sync();
                    }
                    if(etcEnabled) {
                        Logger.logMessage("Setting ETC data");
                        FileIo.appendFile(datFile, etcDatUri, getApplicationContext());
                        etcOffsets.addEntry((int)datFile.length());
                        etcOffsets.save();
                        etcOffset = etcOffsets.getLastOffset();
                        etcSize = etcOffsets.getLastSize();
                        etcCache.appendFile(tmbFile);
                        etcCache.sync();
                    }
                    if(pvrEnabled) {
                        Logger.logMessage("Setting PVR data");
                        FileIo.appendFile(datFile, pvrDatUri, getApplicationContext());
                        pvrOffsets.addEntry((int)datFile.length());
                        pvrOffsets.save();
                        pvrOffset = pvrOffsets.getLastOffset();
                        pvrSize = pvrOffsets.getLastSize();
                        pvrCache.appendFile(tmbFile);
                        pvrCache.sync();
                    }
                    // The uncompressed tmb receives the same prepared tmb file as the compressed
                    // formats.
                    if(uncEnabled) {
                        Logger.logMessage("Setting UNC data");
                        uncCache.appendFile(tmbFile);
                        uncCache.sync();
                    }
                    Logger.logMessage("Writing txt");
                    texture.setName(cleanName);
                    if(dxtEnabled) {
                        texture.setDxtOffset(dxtOffset);
                        texture.setDxtSize(dxtSize);
                    }
                    if(etcEnabled) {
                        texture.setEtcOffset(etcOffset);
                        texture.setEtcSize(etcSize);
                    }
                    if(pvrEnabled) {
                        texture.setPvrOffset(pvrOffset);
                        texture.setPvrSize(pvrSize);
                    }
                    if(catEntries.size() > 1) {
                        texture.setHasCategory(true);
                    }
                    if(!needCamNorm) {
                        texture.setCameraNormal(false);
                    }
                    if(addAsRoads) {
                        texture.setCameraNormal(false);
                    }
                    texture.buildLine();
                    cacheEntries.add(texture);
                    IntentUris.writeTxtFile(ImportService.this.txtUri, catEntries, cacheEntries);
                    results.add(new ImportResult(texture.getName(), 0));
                    // The encoder's temporary directory is cleared after the entry has been
                    // written to the txt.
                    currentSource.clearTempDir();
                }
                catch(Throwable e) {
                    // A failure is recorded under the file's display name, or an empty string if
                    // it has none, with the same 4, 5 and 6 codes as the TXD path.
                    String failedName = file.getName();
                    if(failedName == null)
                        failedName = "";
                    int result;
                    if(e instanceof TxdException) {
                        result = 4;
                    }
                    else if(e instanceof OutOfMemoryError) {
                        result = 5;
                    }
                    else {
                        result = 6;
                    }
                    results.add(new ImportResult(failedName, result));
                    Logger.logException(e);
                }
                Logger.logMessage("Cleaning");
                progress++;
                publishProgress(progress);
                Logger.logMessage("Import texture finished");
            }
            // The history record is built the same way as in TxdImportTask: 1 if any result
            // failed, otherwise 0.
            int errors = 0;
            Iterator resultIter = results.iterator();
            while(resultIter.hasNext()) {
                ImportResult currentResult = (ImportResult)resultIter.next();
                if(currentResult.getCode() != 0) {
                    errors = 1;
                    break;
                }
            }
            HistoryItem report = new HistoryItem(ImportService.this.txtUri.getPath(), errors, 1, results);
            TXD_Tool.getInstance().getDatabase().historyDao().insert(report);
            return null;
        }

        @Override
        protected void onCancelled() {
            finishImport();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            finishImport();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }

    /**
     * Imports image files. Each image is decoded with BitmapFactory, optionally subsampled during
     * the decode, trimmed to multiples of 4 and hashed, then named, deduplicated and encoded into
     * every enabled format. Unlike TxdImportTask, the compression type comes from importType
     * rather than from the texture's alpha.
     */
    private class ImageImportTask extends AsyncTask<Void, Integer, Void> {

        private final List uris;
        private List results;

        public ImageImportTask(List uris) {
            results = new ArrayList();
            this.uris = uris;
        }

        @Override
        protected Void doInBackground(Void... v) {
            ImportService.this.loadCacheIndex();
            List files = new ArrayList();
            Iterator iter = uris.iterator();
            while(iter.hasNext()) {
                Uri currentUri = (Uri)iter.next();
                try {
                    if(currentUri.getScheme().equals("file")) {
                        String currentString = currentUri.getPath();
                        files.add(DocumentFile.fromFile(new File(currentString)));
                    }
                    else {
                        files.add(DocumentFile.fromSingleUri(ImportService.this.getApplicationContext(), currentUri));
                    }
                }
                catch(Exception e) {
                    Logger.logException(e);
                }
            }
            //if there are replace names, fast delete them from txt
            if(rebuildExisting && needReplace) {
                indeterminate = true;
                Notification notification = buildNotification(getString(R.string.removing_existing), files.size(), progress, true, null);
                ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).notify(2730, notification);
                Intent progressIntent = new Intent("com.ixrorix.txdw.progressaction");
                progressIntent.setPackage("com.ixrorix.txdw");
                progressIntent.putExtra("PARAM_STATUS", 100);
                progressIntent.putExtra("PARAM_PROGRESS", progress);
                progressIntent.putExtra("PARAM_TEXTURE", getString(R.string.removing_existing));
                progressIntent.putExtra("PARAM_MAX", files.size());
                progressIntent.putExtra("PARAM_INDETERMINATE", indeterminate);
                sendBroadcast(progressIntent);
                Log.i("TXD_Tool", "Started import with fast overwrite");
                Logger.logMessage("Started import with fast overwrite");
                deleteExistingTextures(files);
            }
            indeterminate = false;
            Iterator fileIterator = files.iterator();
            while(fileIterator.hasNext()) {
                DocumentFile file = (DocumentFile)fileIterator.next();

                try {
                    // A cancelled task never reaches onPostExecute; onCancelled finishes the run.
                    if (isCancelled()) {
                        Logger.logMessage("Cleaning after import");
                        Logger.logMessage("Import cancelled");
                        break;
                    }
                    if(addAsRoads) {
                        needReduce = true;
                        reduceSize = 512;
                        rleCompression = false;
                    }
                    System.gc();
                    Logger.logMessage("Preparing file");
                    String cleanName = file.getName();
                    String currentString = file.getName();
                    statusText = currentString;
                    Notification textureNotification = buildNotification(getString(R.string.importing_texture)+ " " + currentString, files.size(), progress, false, null);
                    ((NotificationManager)ImportService.this.getSystemService(Context.NOTIFICATION_SERVICE)).notify(2730, textureNotification);
                    Intent imageProgressIntent = new Intent("com.ixrorix.txdw.progressaction");
                    imageProgressIntent.setPackage("com.ixrorix.txdw");
                    imageProgressIntent.putExtra("PARAM_STATUS", 100);
                    imageProgressIntent.putExtra("PARAM_PROGRESS", progress);
                    imageProgressIntent.putExtra("PARAM_TEXTURE", currentString);
                    imageProgressIntent.putExtra("PARAM_MAX", files.size());
                    imageProgressIntent.putExtra("PARAM_INDETERMINATE", indeterminate);
                    ImportService.this.sendBroadcast(imageProgressIntent);
                    // With needReduce the image is decoded twice. A bounds-only pass stores the
                    // size in options, and the real decode uses the computed inSampleSize. Each
                    // pass opens a new stream, because decoding consumes the previous one.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    if(needReduce) {
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(ImportService.this.getApplicationContext().getContentResolver().openInputStream(file.getUri()), null, options);
                        options.inSampleSize = ImportService.this.calculateInSampleSize(options, reduceSize, reduceSize);
                        options.inJustDecodeBounds = false;
                    }
                    Logger.logMessage("Loading bitmap");
                    Bitmap bitmap = BitmapFactory.decodeStream(ImportService.this.getApplicationContext().getContentResolver().openInputStream(file.getUri()), null, options);
                    // Sides not divisible by 4 are scaled down to the nearest multiple, so 130 by
                    // 66 becomes 128 by 64. An image 4 pixels or smaller on either side is left as
                    // it is.
                    if(bitmap.getWidth() % 4 != 0 || bitmap.getHeight() % 4 != 0) {
                        if(bitmap.getWidth() > 4 && bitmap.getHeight() > 4) {
                            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() - bitmap.getWidth() % 4, bitmap.getHeight() - bitmap.getHeight() % 4, true);
                        }
                    }
                    // Pixels are packed as four bytes per pixel in R, G, B, A order, like the TXD
                    // path, so the hash is taken after trimming.
                    int[] colors = new int[bitmap.getHeight() * bitmap.getWidth()];
                    bitmap.getPixels(colors, 0 , bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                    byte[] hashData = new byte[bitmap.getWidth() * bitmap.getHeight() * 4];
                    Logger.logMessage("Calculating hash");
                    int j = 0;
                    int k = 0;
                    while (j < colors.length) {
                        int r = Color.red(colors[j]);
                        int g = Color.green(colors[j]);
                        int b = Color.blue(colors[j]);
                        int a = Color.alpha(colors[j]);
                        hashData[k] = (byte) r;
                        hashData[k + 1] = (byte) g;
                        hashData[k + 2] = (byte) b;
                        hashData[k + 3] = (byte) a;
                        k += 4;
                        j++;
                    }
                    // The hex form of this value becomes the image name compared by the duplicate
                    // check below.
                    long imageHashInt = TextureDecoder.computeHash(hashData, baseName, getApplicationContext());
                    Logger.logMessage("Getting image params");
                    String imageHash = Long.toHexString(imageHashInt);
                    int imageWidth = bitmap.getWidth();
                    int imageHeight = bitmap.getHeight();
                    boolean mipmaps = mipmapsEnabled;
                    // Mipmaps stay as requested only when both trimmed sides are powers of two.
                    if(isPowerOfTwo(bitmap.getWidth())) {
                        if(!isPowerOfTwo(bitmap.getHeight())) {
                            mipmaps = false;
                        }
                    }
                    else {
                        mipmaps = false;
                    }
                    // importType 0, 2 and 4 store file format 2, and any other value stores 0.
                    int fileFormat = 0;
                    if(importType == 0 || importType == 2 || importType == 4) {
                        fileFormat = 2;
                    }
                    Logger.logMessage("Setting name");
                    int extensionIndex = cleanName.lastIndexOf(".");
                    if(extensionIndex > 0) {
                        cleanName = cleanName.substring(0, extensionIndex);
                    }
                    if(needNameFix) {
                        cleanName = cleanName.toLowerCase();
                    }
                    TextureDefinition texture = new TextureDefinition(cleanName, imageHash, imageWidth, imageHeight, fileFormat, mipmaps);
                    boolean found = false;
                    TextureDefinition texdef;
                    int indexFound = 0;
                    Iterator it = cacheEntries.iterator();
                    while(it.hasNext()) {
                        texdef = (TextureDefinition)it.next();
                        if(texdef.getName().equals(cleanName)) {
                            found = true;
                            indexFound = ImportService.this.indexOfEntry(texdef.getName());
                        }
                    }
                    // Name clashes are handled as in TxdImportTask: a numbered name, a sibling
                    // suffix, or replacement with hasSibling carried over.
                    if(found) {
                        if(!needReplace) {
                            if(!needSibling) {
                                int idx = 1;
                                while(true) {
                                    String numberedName = cleanName + "(" + String.valueOf(idx) + ")";
                                    boolean taken = false;
                                    Iterator siblingit = cacheEntries.iterator();
                                    while(siblingit.hasNext()) {
                                        if(((TextureDefinition)siblingit.next()).getName().equals(numberedName)) {
                                            taken = true;
                                            break;
                                        }
                                    }
                                    if(!taken) {
                                        cleanName = numberedName;
                                        break;
                                    }
                                    idx++;
                                }
                            }
                            else {
                                //if sibling checked
                                cleanName = cleanName + "_" + siblingName;
                                int siblingIndex = -1;
                                Iterator itsib = cacheEntries.iterator();
                                while(itsib.hasNext()) {
                                    texdef = (TextureDefinition)itsib.next();
                                    if(texdef.getName().equals(cleanName)) {
                                        siblingIndex = ImportService.this.indexOfEntry(texdef.getName());
                                    }
                                }
                                if(siblingIndex != -1) {
                                    try {
                                        deleteEntry(siblingIndex);
                                        if (siblingIndex < indexFound) {
                                            indexFound--;
                                        }
                                    }
                                    catch(Exception e) {
                                        throw new TxdException(e.getMessage());
                                    }
                                }
                                ((TextureDefinition)cacheEntries.get(indexFound)).setHasSibling(true);
                                ((TextureDefinition)cacheEntries.get(indexFound)).buildLine();
                            }
                        }
                        else {
                            Log.i("TXD_Tool", "replacing");
                            texture.setHasSibling(((TextureDefinition)cacheEntries.get(indexFound)).hasSibling());
                            try {
                                deleteEntry(indexFound);
                            }
                            catch(Exception e) {
                                throw new TxdException(e.getMessage());
                            }
                        }
                    }
                    if(overwriteNames.contains(texture.getName())) {
                        texture.setHasSibling(true);
                    }
                    // The position of the first entry with the same image name becomes the alias
                    // target when checkHashSum is set.
                    boolean foundhash = false;
                    Iterator hashit = cacheEntries.iterator();
                    int indexfoundhash = 0;
                    while(hashit.hasNext()) {
                        if(((TextureDefinition)hashit.next()).getImageName().equals(imageHash)) {
                            foundhash = true;
                            break;
                        }
                        indexfoundhash++;
                    }
                    if(foundhash) {
                        if(checkHashSum) {
                            addAlias(indexfoundhash, cleanName);
                            progress++;
                            publishProgress(progress);
                            Logger.logMessage("Import texture finished");
                            results.add(new ImportResult(cleanName, 0));
                            continue;
                        }
                    }
                    Logger.logMessage("Compression started");
                    // compressionType is importType, except when either side is under 8 pixels,
                    // where it becomes 4.
                    int compressionType = importType;
                    if(imageWidth < 8 || imageHeight < 8) {
                        compressionType = 4;
                    }
                    int dxtOffset = 0;
                    int dxtSize = 0;
                    int etcOffset = 0;
                    int etcSize = 0;
                    int pvrOffset = 0;
                    int pvrSize = 0;
                    // The importformat preference chooses between one shared DXT encoding for
                    // every enabled format and a separate encoding per format, as in
                    // TxdImportTask.
                    if(PreferenceManager.getDefaultSharedPreferences(ImportService.this).getString("importformat", "1").equals("1")) {
                        TextureSource encoder = new TextureSource(cleanName, bitmap, imageWidth, imageHeight, rleCompression, mipmapsEnabled, etcDithering, dxtFormat, etcFormat, gameName, ImportService.this.getApplicationContext());
                        TextureDataSelector selector = new TextureDataSelector(compressionType, rleCompression, mipmaps, gameName, imageWidth, imageHeight);
                        byte[] imageData = selector.getDxtData(encoder);
                        byte[] tmbData = selector.getDxtThumbnail(encoder);
                        if(dxtEnabled) {
                            Logger.logMessage("Setting DXT data");
                            FileIo.appendBytes(imageData, dxtDatUri, getApplicationContext());
                            dxtOffsets.addEntry(imageData.length);
                            dxtOffsets.save();
                            dxtOffset = dxtOffsets.getLastOffset();
                            dxtSize = dxtOffsets.getLastSize();
                            dxtCache.appendBytes(tmbData);
                            dxtCache.sync();
                        }
                        if(etcEnabled) {
                            Logger.logMessage("Setting ETC data");
                            FileIo.appendBytes(imageData, etcDatUri, getApplicationContext());
                            etcOffsets.addEntry(imageData.length);
                            etcOffsets.save();
                            etcOffset = etcOffsets.getLastOffset();
                            etcSize = etcOffsets.getLastSize();
                            etcCache.appendBytes(tmbData);
                            etcCache.sync();
                        }
                        if(pvrEnabled) {
                            Logger.logMessage("Setting PVR data");
                            FileIo.appendBytes(imageData, pvrDatUri, getApplicationContext());
                            pvrOffsets.addEntry(imageData.length);
                            pvrOffsets.save();
                            pvrOffset = pvrOffsets.getLastOffset();
                            pvrSize = pvrOffsets.getLastSize();
                            pvrCache.appendBytes(tmbData);
                            pvrCache.sync();
                        }
                        if(uncEnabled) {
                            Logger.logMessage("Setting UNC data");
                            byte[] uncData = encoder.getRawBytes();
                            uncCache.appendBytes(uncData);
                            uncCache.sync();
                        }
                    }
                    else {
                        TextureDataSelector selector = new TextureDataSelector(compressionType, rleCompression, mipmaps, gameName, imageWidth, imageHeight);
                        TextureSource encoder = null;
                        byte[] imageData = null;
                        byte[] tmbData = null;
                        if(dxtEnabled) {
                            encoder = new TextureSource(cleanName, bitmap, imageWidth, imageHeight, rleCompression, mipmapsEnabled, etcDithering, dxtFormat, etcFormat, gameName, ImportService.this.getApplicationContext());
                            imageData = selector.getDxtData(encoder);
                            tmbData = selector.getDxtThumbnail(encoder);
                            Logger.logMessage("Setting DXT data");
                            FileIo.appendBytes(imageData, dxtDatUri, getApplicationContext());
                            dxtOffsets.addEntry(imageData.length);
                            dxtOffsets.save();
                            dxtOffset = dxtOffsets.getLastOffset();
                            dxtSize = dxtOffsets.getLastSize();
                            dxtCache.appendBytes(tmbData);
                            dxtCache.sync();
                        }
                        if(etcEnabled) {
                            encoder = new TextureSource(cleanName, bitmap, imageWidth, imageHeight, rleCompression, mipmapsEnabled, etcDithering, dxtFormat, etcFormat, gameName, ImportService.this.getApplicationContext());
                            imageData = selector.getEtcData(encoder);
                            tmbData = selector.getEtcThumbnail(encoder);
                            Logger.logMessage("Setting ETC data");
                            FileIo.appendBytes(imageData, etcDatUri, getApplicationContext());
                            etcOffsets.addEntry(imageData.length);
                            etcOffsets.save();
                            etcOffset = etcOffsets.getLastOffset();
                            etcSize = etcOffsets.getLastSize();
                            etcCache.appendBytes(tmbData);
                            etcCache.sync();
                        }
                        if(pvrEnabled) {
                            encoder = new TextureSource(cleanName, bitmap, imageWidth, imageHeight, rleCompression, mipmapsEnabled, etcDithering, dxtFormat, etcFormat, gameName, ImportService.this.getApplicationContext());
                            imageData = selector.getPvrData(encoder);
                            tmbData = selector.getPvrThumbnail(encoder);
                            Logger.logMessage("Setting PVR data");
                            FileIo.appendBytes(imageData, pvrDatUri, getApplicationContext());
                            pvrOffsets.addEntry(imageData.length);
                            pvrOffsets.save();
                            pvrOffset = pvrOffsets.getLastOffset();
                            pvrSize = pvrOffsets.getLastSize();
                            pvrCache.appendBytes(tmbData);
                            pvrCache.sync();
                        }
                        if(uncEnabled) {
                            encoder = new TextureSource(cleanName, bitmap, imageWidth, imageHeight, rleCompression, mipmapsEnabled, etcDithering, dxtFormat, etcFormat, gameName, ImportService.this.getApplicationContext());
                            Logger.logMessage("Setting UNC data");
                            tmbData = encoder.getRawBytes();
                            uncCache.appendBytes(tmbData);
                            uncCache.sync();
                        }
                    }
                    // The bitmap is recycled once every format has its data, because only the
                    // names and dimensions are needed after this point.
                    bitmap.recycle();
                    Logger.logMessage("Writing txt");
                    texture.setName(cleanName);
                    if(dxtEnabled) {
                        texture.setDxtOffset(dxtOffset);
                        texture.setDxtSize(dxtSize);
                    }
                    if(etcEnabled) {
                        texture.setEtcOffset(etcOffset);
                        texture.setEtcSize(etcSize);
                    }
                    if(pvrEnabled) {
                        texture.setPvrOffset(pvrOffset);
                        texture.setPvrSize(pvrSize);
                    }
                    if(catEntries.size() > 1) {
                        texture.setHasCategory(true);
                    }
                    if(!needCamNorm) {
                        texture.setCameraNormal(false);
                    }
                    if(addAsRoads) {
                        texture.setCameraNormal(false);
                    }
                    texture.buildLine();
                    cacheEntries.add(texture);
                    // The txt is rewritten after each stored image, so earlier images stay
                    // recorded if a later one fails.
                    IntentUris.writeTxtFile(ImportService.this.txtUri, catEntries, cacheEntries);
                    results.add(new ImportResult(texture.getName(), 0));
                }
                catch(Throwable e) {
                    // A failure is recorded under the file's display name, or an empty string if
                    // it has none, and the loop continues with the next file.
                    String failedName = file.getName();
                    if(failedName == null)
                        failedName = "";
                    int result;
                    if(e instanceof TxdException) {
                        result = 4;
                    }
                    else if(e instanceof OutOfMemoryError) {
                        result = 5;
                    }
                    else {
                        result = 6;
                    }
                    results.add(new ImportResult(failedName, result));
                    Logger.logException(e);
                }
                Logger.logMessage("Cleaning");
                progress++;
                publishProgress(progress);
                Logger.logMessage("Import texture finished");
            }
            // Any nonzero result code marks the history record as having errors.
            int errors = 0;
            Iterator resultIter = results.iterator();
            while(resultIter.hasNext()) {
                ImportResult currentResult = (ImportResult)resultIter.next();
                if(currentResult.getCode() != 0) {
                    errors = 1;
                    break;
                }
            }
            HistoryItem report = new HistoryItem(ImportService.this.txtUri.getPath(), errors, 1, results);
            TXD_Tool.getInstance().getDatabase().historyDao().insert(report);
            return null;
        }

        @Override
        protected void onCancelled() {
            finishImport();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            finishImport();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }

    /**
     * Returns a power-of-two divisor that brings a bitmapW by bitmapH image near the imageW by
     * imageH target. The loop doubles while both halved sides stay above the target, then one last
     * doubling is applied. For 3000 by 2000 at 2048, 1500 is not above 2048, so the loop never
     * runs and the result is 2. For 8192 by 8192 at 2048, 4096 passes and gives 2, 2048 does not
     * pass, and the last doubling gives 4. An image within the target returns 1.
     */
    public int computeSampleSize(int bitmapW, int bitmapH, int imageW, int imageH) {
        int inSampleSize = 1;

        if (bitmapH > imageH || bitmapW > imageW) {
            final int halfHeight = bitmapH / 2;
            final int halfWidth = bitmapW / 2;
            while ((halfHeight / inSampleSize) > imageH
                    && (halfWidth / inSampleSize) > imageW) {
                inSampleSize *= 2;
            }
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * Same computation as computeSampleSize, applied to the size that a bounds-only decode stored
     * in outWidth and outHeight. For 4000 by 3000 at 2048 it returns 2, and BitmapFactory then
     * decodes at 2000 by 1500.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * Returns the position of the first entry with entryName. If no entry matches it returns 0,
     * the same as a match at the front, so callers pass only names they have just found in
     * cacheEntries.
     */
    private int indexOfEntry(String entryName) {
        Iterator it = cacheEntries.iterator();
        int counter = 0;
        int counterIntermediate = 0;
        while(it.hasNext()) {
            if(((TextureDefinition)it.next()).getName().equals(entryName)) {
                counter = counterIntermediate;
                break;
            }
            counterIntermediate++;
        }
        return counter;
    }

    /**
     * Removes the alias at currentPosition. Its toc rows are discarded and saved, the entry is
     * dropped and the txt is rewritten. No dat or tmb data is touched, because aliases own none.
     */
    private void deleteAlias(int currentPosition) {
        if(dxtEnabled) {
            dxtOffsets.discardEntry(currentPosition);
            dxtOffsets.save();
        }
        if(etcEnabled) {
            etcOffsets.discardEntry(currentPosition);
            etcOffsets.save();
        }
        if(pvrEnabled) {
            pvrOffsets.discardEntry(currentPosition);
            pvrOffsets.save();
        }
        String currentname = ((TextureDefinition)cacheEntries.get(currentPosition)).getName();
        Iterator checkit = cacheEntries.iterator();
        while(checkit.hasNext()) {
            if(((TextureDefinition)checkit.next()).getName().equals(currentname)) {
                break;
            }
        }
        cacheEntries.remove(currentPosition);
        IntentUris.writeTxtFile(txtUri, catEntries, cacheEntries);
    }

    /**
     * Drops the entry at currentPosition, refreshes offsets, sizes and mipCounts, and rewrites the
     * txt. The caller must already have removed the texture's dat bytes, tmb record and toc rows,
     * or refreshOffsets would pair the remaining entries with the wrong rows.
     */
    private void deleteTexture(int currentPosition) {
        String currentname = ((TextureDefinition)cacheEntries.get(currentPosition)).getName();
        Iterator checkit = cacheEntries.iterator();
        while(checkit.hasNext()) {
            if(((TextureDefinition)checkit.next()).getName().equals(currentname)) {
                break;
            }
        }
        cacheEntries.remove(currentPosition);
        refreshOffsets();
        IntentUris.writeTxtFile(txtUri, catEntries, cacheEntries);
    }

    /**
     * Brings the in-memory entries back in line with the in-memory tocs after rows were removed:
     * the offset and size of row i go to entry i for each enabled format. It then reopens every
     * enabled TmbIndex from its file and renumbers mipCount. Unlike loadCacheIndex, nothing is
     * caught here, so a toc with fewer rows than entries throws IndexOutOfBoundsException to the
     * caller.
     */
    private void refreshOffsets() {
        List offsets = new ArrayList();
        List sizes = new ArrayList();
        int index = 0;
        if(dxtEnabled) {
            offsets = new ArrayList();
            sizes = new ArrayList();
            offsets = dxtOffsets.getEntries();
            sizes = dxtOffsets.getEntrySizes();
            index = 0;
            TextureDefinition entr;
            for (Iterator it = cacheEntries.iterator(); it.hasNext(); index++) {
                entr = (TextureDefinition) it.next();
                entr.setDxtOffset(((LittleEndianInt) offsets.get(index)).readInt());
                entr.setDxtSize((Integer) sizes.get(index));
            }
        }
        if(etcEnabled) {
            offsets = new ArrayList();
            sizes = new ArrayList();
            offsets = etcOffsets.getEntries();
            sizes = etcOffsets.getEntrySizes();
            index = 0;
            TextureDefinition entr;
            for (Iterator it = cacheEntries.iterator(); it.hasNext(); index++) {
                entr = (TextureDefinition) it.next();
                entr.setEtcOffset(((LittleEndianInt) offsets.get(index)).readInt());
                entr.setEtcSize((Integer) sizes.get(index));
            }
        }
        if(pvrEnabled) {
            offsets = new ArrayList();
            sizes = new ArrayList();
            offsets = pvrOffsets.getEntries();
            sizes = pvrOffsets.getEntrySizes();
            index = 0;
            TextureDefinition entr;
            for (Iterator it = cacheEntries.iterator(); it.hasNext(); index++) {
                entr = (TextureDefinition) it.next();
                entr.setPvrOffset(((LittleEndianInt) offsets.get(index)).readInt());
                entr.setPvrSize((Integer) sizes.get(index));
            }
        }
        // The tmb indexes are rebuilt from their files, so records removed or appended on disk are
        // picked up.
        TextureDefinition entr;
        if(dxtEnabled) {
            dxtCache = new TmbIndex(dxtTmbUri, gameName, getApplicationContext());
        }
        if(etcEnabled) {
            etcCache = new TmbIndex(etcTmbUri, gameName, getApplicationContext());
        }
        if(pvrEnabled) {
            pvrCache = new TmbIndex(pvrTmbUri, gameName, getApplicationContext());
        }
        if(uncEnabled) {
            uncCache = new TmbIndex(uncTmbUri, gameName, getApplicationContext());
        }

        // mipCount is renumbered over Texture entries only, so after a delete the later textures
        // move down to fill the removed tmb index.
        int mipCount = 0;
        Iterator it = cacheEntries.iterator();
        while(it.hasNext()) {
            entr = (TextureDefinition)it.next();
            if(entr.getType().equals("Texture")) {
                entr.setMipCount(mipCount);
                mipCount++;
            }
        }
    }
}
