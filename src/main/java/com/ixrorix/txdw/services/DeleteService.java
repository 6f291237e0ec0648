/*
 * Runs an Android foreground service that removes texture and alias entries from a set of files: a
 * text list of entries and, for each format present (DXT, ETC, PVR), a dat, tmb and toc file, plus
 * an optional unc tmb. onStartCommand parses the file URIs from intent extras, sets the has* flags
 * and starts one of three AsyncTasks: SingleDeleteTask deletes one entry by position, DeleteTask
 * edits the files name by name, and RebuildTask writes new dat and tmb copies and renames them
 * into place. Each task first calls loadEntries, which lines textureEntries up by position with
 * the toc entries and by mip index with the TmbIndex objects. Later edits keep that alignment by
 * changing the tocs before refreshTextureIndices re-reads them. When a task ends it stores a
 * HistoryItem, and notifyFinished broadcasts the file set, posts a reopen notification, releases
 * the wake lock and stops the service.
 */
package com.ixrorix.txdw.services;

import com.ixrorix.txdw.data.HistoryItem;
import app.txd2.ImportResult;
import app.txd2.LittleEndianInt;
import app.txd2.ProfileSettings;
import app.txd2.TextureDefinition;
import app.txd2.UriPair;

import util.CacheException;
import texture2.FileIo;
import texture2.FormatCodes;
import texture2.IntentUris;
import texture2.LanguageContextHelper;
import texture2.Logger;
import texture2.PendingIntentFlags;
import texture2.TextureException;
import texture2.TmbIndex;
import texture2.TxdEntryFile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.ixrorix.txdw.TXD_Tool;
import com.ixrorix.txdw.activities.MainContentActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import com.ixrorix.txdw.R;

/**
 * Mutable state lives in instance fields that are shared by the main thread (onStartCommand,
 * binder calls, notifyFinished and the AsyncTask callbacks) and the running task's background
 * thread.
 */
public class DeleteService extends Service {

    /**
     * Every onBind returns this same instance, so all bound clients read the same progress fields
     * and reach the same cancel hook.
     */
    DeleteBinder binder = new DeleteBinder();
    /**
     * A format's three URIs are parsed only when all three of its extras are present, and the
     * matching has* flag tells which groups hold values. txtUri and cacheFolderUri are parsed on
     * every start.
     */
    private Uri dxtDatUri, dxtTmbUri, dxtTocUri, etcDatUri, etcTmbUri, etcTocUri, pvrDatUri, pvrTmbUri,
            pvrTocUri, uncTmbUri, txtUri, cacheFolderUri;
    /**
     * Built by loadEntries and built again by refreshTextureIndices. They are addressed by an
     * entry's mip index, which counts only Texture-type entries.
     */
    private TmbIndex dxtCache, etcCache, pvrCache, uncCache;
    /**
     * Toc entry i belongs to textureEntries element i, aliases included. Every removal from
     * textureEntries needs a matching removeEntryAt or discardEntry here to keep the two aligned.
     */
    private TxdEntryFile dxtIndex, etcIndex, pvrIndex;
    /**
     * catEntries holds the ProfileSettings from "cat" lines and textureEntries holds the
     * TextureDefinitions in file order. IntentUris.writeTxtFile writes both back together, which
     * is how the text file is rewritten after each change.
     */
    private List catEntries = new ArrayList(), textureEntries = new ArrayList();
    private boolean hasDxt = false, hasEtc = false, hasPvr = false, hasUnused = false, hasUnc = false;
    /**
     * The *Count fields take the number of toc entry sizes and the *Total fields take
     * TmbIndex.getCount, both set in loadEntries. entryCount includes aliases.
     */
    private int dxtCount = 0, etcCount = 0, pvrCount = 0, dxtTotal = 0, etcTotal = 0, pvrTotal = 0,
            uncTotal = 0, entryCount = 0, aliasCount = 0;
    /**
     * Passed back unchanged in the result broadcast and the reopen intent. gameName is also handed
     * to every TmbIndex that is built.
     */
    private String txtName = "", gameName;
    /**
     * In the shown code finished only ever becomes true: in cancelDeleting, and in single mode as
     * soon as the task is started.
     */
    private boolean indeterminate = true, finished = false;
    /**
     * maxProgress and progress are written on the task's background thread and read by
     * DeleteBinder callers. progress counts handled names and starts at 0 in a new service
     * instance.
     */
    private int maxProgress;
    private int progress = 0;
    private String currentTexture;

    /**
     * Kept so cancelDeleting can reach the running work. It calls cancel on deleteTask and
     * rebuildTask.
     */
    private SingleDeleteTask singleDeleteTask;
    private DeleteTask deleteTask;
    private RebuildTask rebuildTask;

    /**
     * Created on the first start that reaches the wake lock code and reused by later starts.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Requests a stop without waiting for it. It shows the "stopping" state right away through the
     * notification, the binder fields and a progress broadcast with zero progress and max, then
     * asks the batch tasks to cancel. DeleteTask sees the request at its next isCancelled check.
     * RebuildTask does not call isCancelled, so it runs to its end, and the cancel only routes its
     * completion to onCancelled instead of onPostExecute.
     */
    private void cancelDeleting() {
        indeterminate = true;
        finished = true;

        currentTexture = getString(R.string.stopping);

        Notification notification = this.buildNotification(getString(R.string.stopping), 0, 0, indeterminate, null);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same id as the foreground notification from onStartCommand, so the ongoing
        // notification is replaced rather than a second one being added.
        manager.notify(2830, notification);

        Intent intent = new Intent("com.ixrorix.txdw.progressaction");
        intent.setPackage("com.ixrorix.txdw");
        // Progress broadcasts carry status 100. broadcastResult sends status 200 together with
        // the file set when the work ends.
        intent.putExtra("PARAM_STATUS", 100);

        intent.putExtra("PARAM_PROGRESS", 0);
        intent.putExtra("PARAM_TEXTURE", currentTexture);
        intent.putExtra("PARAM_MAX", 0);
        intent.putExtra("PARAM_INDETERMINATE", indeterminate);
        sendBroadcast(intent);

        // false means the worker thread is not interrupted, so a file write in progress is not cut
        // off mid-stream.
        if (deleteTask != null) deleteTask.cancel(false);

        if (rebuildTask != null) rebuildTask.cancel(false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Builds every notification this service posts. Tapping it opens MainContentActivity with
     * CLEAR_TOP and SINGLE_TOP, so an existing instance is reused. When onResult is given it
     * replaces that tap action and the notification clears itself on tap; notifyFinished uses this
     * for the reload intent. max, progress and indeterminate go straight to setProgress.
     */
    private Notification buildNotification(String text, int max, int progress, boolean indeterminate, PendingIntent onResult)
    {
        Intent activityIntent = new Intent(this, MainContentActivity.class);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, activityIntent, PendingIntentFlags.getPendingFlags());
        // Android O and later require a channel. The channel is created on each call, and creating
        // one that already exists is allowed by the platform. IMPORTANCE_LOW posts the
        // notification without sound.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("DELETE", getString(R.string.delete_title), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(getString(R.string.delete_channel_description));
            channel.enableLights(true);
            channel.enableVibration(true);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);

            Notification.Builder builder = new Notification.Builder(this, "DELETE")
                    .setContentTitle(getString(R.string.delete_title))
                    .setContentText(text)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setProgress(max, progress, indeterminate)
                    .setAutoCancel(false)
                    .setContentIntent(contentIntent);

            if(onResult != null)
            {
                builder.setContentIntent(onResult);
                builder.setAutoCancel(true);
            }

            // On Android S and later, a foreground service notification can be delayed by the
            // system. FOREGROUND_SERVICE_IMMEDIATE asks for it to be shown at once.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
            }
            return builder.build();
        } else {
            // Below O there are no channels, so the builder is created without a channel id.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setContentTitle(getString(R.string.delete_title))
                    .setContentText(text)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setProgress(max, progress, indeterminate)
                    .setAutoCancel(false)
                    .setContentIntent(contentIntent);

            if(onResult != null)
            {
                builder.setContentIntent(onResult);
                builder.setAutoCancel(true);
            }
            return builder.build();
        }
    }

    /**
     * Runs on the main thread from onPostExecute or onCancelled. The steps go in this order:
     * broadcast the final file set, post a tappable "finished" notification that reopens the
     * activity with the same URIs plus reload=true, release the wake lock, then leave the
     * foreground state and stop.
     */
    private void notifyFinished()
    {
        broadcastResult();

        Intent activityIntent;
        activityIntent = new Intent(this, MainContentActivity.class);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Only groups whose flag is set are added, so the activity must treat a missing key as a
        // missing format. Their URIs are non-null whenever the flag is set.
        if(hasDxt)
        {
            activityIntent.putExtra("dxtdat", dxtDatUri.toString());
            activityIntent.putExtra("dxttmb", dxtTmbUri.toString());
            activityIntent.putExtra("dxttoc", dxtTocUri.toString());
        }
        if(hasEtc)
        {
            activityIntent.putExtra("etcdat", etcDatUri.toString());
            activityIntent.putExtra("etctmb", etcTmbUri.toString());
            activityIntent.putExtra("etctoc", etcTocUri.toString());
        }
        if(hasPvr)
        {
            activityIntent.putExtra("pvrdat", pvrDatUri.toString());
            activityIntent.putExtra("pvrtmb", pvrTmbUri.toString());
            activityIntent.putExtra("pvrtoc", pvrTocUri.toString());
        }
        if(hasUnc)
        {
            activityIntent.putExtra("unctmb", uncTmbUri.toString());
        }
        activityIntent.putExtra("txt", txtUri.toString());
        activityIntent.putExtra("cacheFolder", cacheFolderUri.toString());
        activityIntent.putExtra("game", gameName);
        activityIntent.putExtra("txtname", txtName);
        activityIntent.putExtra("reload", true);
        // Request code 1 keeps it apart from buildNotification's extra-less PendingIntent (code 0),
        // which would otherwise replace these extras.
        PendingIntent onResult = PendingIntent.getActivity(this, 1, activityIntent, PendingIntentFlags.getPendingFlags());


        // Posted under id 1, not 2830. stopForeground(true) below removes the 2830 foreground
        // notification, and this one stays visible.
        Notification notification = this.buildNotification(getString(R.string.delete_finished), 0, 0, false, onResult);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1, notification);

        try
        {
            // isHeld guards against releasing a lock this run never acquired. The catch also
            // covers a null wakeLock when acquisition failed in onStartCommand.
            if(wakeLock.isHeld()) wakeLock.release();
        }
        catch(Exception e)
        {
            Logger.logMessage("Can not release wakelock");
        }

        // true removes the foreground notification. stopSelf then ends the service, and onDestroy
        // runs.
        stopForeground(true);
        stopSelf();
    }

    /**
     * Polled by a bound client to show progress. Each getter returns the field as last written by
     * the service or its task, with no copy or locking.
     */
    public class DeleteBinder extends Binder {

        /**
         * Only requests the stop; see cancelDeleting for when the running task actually notices
         * it.
         */
        public void cancel()
        {
            DeleteService.this.cancelDeleting();
        }

        public boolean isFinished()
        {
            return DeleteService.this.finished;
        }

        public boolean isIndeterminate()
        {
            return DeleteService.this.indeterminate;
        }

        public int getMax()
        {
            return maxProgress;
        }

        public int getProgress()
        {
            return progress;
        }

        public String getTextureName()
        {
            return currentTexture;
        }

    }

    /**
     * Lines of three characters or fewer are skipped. Lines starting with "cat" become
     * ProfileSettings, and all others become TextureDefinitions in file order. A line that cannot
     * be parsed is logged and skipped. If reading fails, whatever was read before the failure is
     * kept. Entries of an earlier call are dropped first.
     */
    private void loadEntries()
    {
        catEntries.clear();
        textureEntries.clear();
        BufferedReader txtReader;
        try
        {
            // Opened through the content resolver, so txtUri can be a document or content URI. The
            // reader uses the platform default charset.
            txtReader = new BufferedReader(new InputStreamReader(getContentResolver().openInputStream(txtUri)));
            String line;
            while((line = txtReader.readLine()) != null)
            {
                try
                {
                    // For example, "cat" alone or a blank line is skipped. "category x" starts
                    // with "cat" and becomes ProfileSettings.
                    if(line.length() > 3)
                    {
                        String subLine = line.substring(0, 3);
                        if(subLine.equals("cat"))catEntries.add(new ProfileSettings(line));
                        else textureEntries.add(new TextureDefinition(line));
                    }
                    else
                        {
                        Logger.logMessage("Not enough line length. Skipping this line...");
                    }
                }
                catch (Exception e)
                {
                    Logger.logMessage("Unable to parse line: " + line);
                    Logger.logException(e);
                }
            }
            txtReader.close();
        }
        catch(Exception e)
        {
            Logger.logMessage("Error while reading txt file.");
            Logger.logException(e);
        }

        // Offsets and sizes are copied onto entries by position. The toc yields LittleEndianInt
        // offsets and Integer sizes, as the casts show. If the toc has fewer entries than the
        // list, get throws and the empty catch ends the loop. For example, with 10 text entries
        // and 8 toc entries, entries 0 to 7 get values and entries 8 and 9 keep whatever their
        // constructor gave them.
        if(hasDxt)
        {
            dxtCache = new TmbIndex(dxtTmbUri, gameName, getApplicationContext());
            dxtIndex = new TxdEntryFile(dxtTocUri, getApplicationContext());
            List dxtOffsets = new ArrayList();
            List dxtSizes = new ArrayList();
            dxtOffsets = dxtIndex.getEntries();
            dxtSizes = dxtIndex.getEntrySizes();
            dxtCount = dxtSizes.size();
            dxtTotal = dxtCache.getCount();
            try
            {
                int i = 0;
                TextureDefinition currentEntry;
                for (Iterator iterator = textureEntries.iterator(); iterator.hasNext(); i++)
                {
                    currentEntry = (TextureDefinition)iterator.next();

                    // Position i in the toc belongs to the i-th text entry, aliases included.
                    int currentOffset = ((LittleEndianInt)dxtOffsets.get(i)).readInt();
                    currentEntry.setDxtOffset(currentOffset);

                    int currentSize = ((Integer)dxtSizes.get(i)).intValue();
                    currentEntry.setDxtSize(currentSize);
                }
            }
            catch(Exception exception) {}
        }
        // Same position mapping as the DXT block, applied to the ETC toc and tmb.
        if(hasEtc)
        {
            etcCache = new TmbIndex(etcTmbUri, gameName, getApplicationContext());
            etcIndex = new TxdEntryFile(etcTocUri, getApplicationContext());
            List etcOffsets = new ArrayList();
            List etcSizes = new ArrayList();
            etcOffsets = etcIndex.getEntries();
            etcSizes = etcIndex.getEntrySizes();
            etcCount = etcSizes.size();
            etcTotal = etcCache.getCount();
            try
            {
                TextureDefinition currentEntry;
                int i = 0;
                for (Iterator iterator = textureEntries.iterator(); iterator.hasNext(); i++)
                {
                    currentEntry = (TextureDefinition)iterator.next();

                    int currentOffset = ((LittleEndianInt)etcOffsets.get(i)).readInt();
                    currentEntry.setEtcOffset(currentOffset);

                    int currentSize = ((Integer)etcSizes.get(i)).intValue();
                    currentEntry.setEtcSize(currentSize);
                }
            }
            catch(Exception exception) {}
        }
        // Same mapping for PVR. Here the counts are read after the loop, which makes no difference
        // because the loop does not change the toc.
        if(hasPvr)
        {
            pvrCache = new TmbIndex(pvrTmbUri, gameName, getApplicationContext());
            pvrIndex = new TxdEntryFile(pvrTocUri, getApplicationContext());
            List pvrOffsets = new ArrayList();
            List pvrSizes = new ArrayList();
            pvrOffsets = pvrIndex.getEntries();
            pvrSizes = pvrIndex.getEntrySizes();
            try
            {
                TextureDefinition currentEntry;
                int i = 0;
                for (Iterator iterator = textureEntries.iterator(); iterator.hasNext(); i++)
                {
                    currentEntry = (TextureDefinition)iterator.next();
                    int currentOffset = ((LittleEndianInt)pvrOffsets.get(i)).readInt();
                    currentEntry.setPvrOffset(currentOffset);
                    int currentSize = ((Integer)pvrSizes.get(i)).intValue();
                    currentEntry.setPvrSize(currentSize);
                }
            }
            catch(Exception exception) {}
            pvrCount = pvrSizes.size();
            pvrTotal = pvrCache.getCount();
        }
        // The unc group has only a tmb, so it gets a TmbIndex but no toc or offsets.
        if(hasUnc)
        {
            uncCache = new TmbIndex(uncTmbUri, gameName, getApplicationContext());
            uncTotal = uncCache.getCount();
        }
        // The mip index is a running count over Texture-type entries only, with aliases skipped.
        // For [Texture A, Alias B, Texture C], A gets 0 and C gets 1. This is the index the
        // TmbIndex calls receive, while the tocs use the plain list position (C is at position 2).
        int currentMipCount = 0;
        for (Iterator iterator = textureEntries.iterator(); iterator.hasNext();)
        {
            TextureDefinition currentEntry = (TextureDefinition)iterator.next();
            if(currentEntry.getType().equals("Texture"))
            {
                currentEntry.setMipCount(currentMipCount);
                currentMipCount++;
            }
        }
        Logger.logMessage("Offsets load success.");

        entryCount = textureEntries.size();
        for (Iterator iterator = textureEntries.iterator(); iterator.hasNext();)
        {
            TextureDefinition currentEntry = (TextureDefinition)iterator.next();
            if(currentEntry.getType().equals("Alias")) aliasCount++;
        }
    }

    /**
     * Sends the final state with the full file set. setPackage limits delivery to receivers inside
     * this app's package. The URI groups follow the same has* rules as the reopen intent in
     * notifyFinished.
     */
    private void broadcastResult()
    {
        Intent intent = new Intent("com.ixrorix.txdw.progressaction");
        intent.setPackage("com.ixrorix.txdw");
        intent.putExtra("PARAM_STATUS", 200);
        if(hasDxt)
        {
            intent.putExtra("dxtdat", dxtDatUri.toString());
            intent.putExtra("dxttmb", dxtTmbUri.toString());
            intent.putExtra("dxttoc", dxtTocUri.toString());
        }
        if(hasEtc)
        {
            intent.putExtra("etcdat", etcDatUri.toString());
            intent.putExtra("etctmb", etcTmbUri.toString());
            intent.putExtra("etctoc", etcTocUri.toString());
        }
        if(hasPvr)
        {
            intent.putExtra("pvrdat", pvrDatUri.toString());
            intent.putExtra("pvrtmb", pvrTmbUri.toString());
            intent.putExtra("pvrtoc", pvrTocUri.toString());
        }
        if(hasUnc)
        {
            intent.putExtra("unctmb", uncTmbUri.toString());
        }
        intent.putExtra("txt", txtUri.toString());
        intent.putExtra("cacheFolder", cacheFolderUri.toString());
        intent.putExtra("game", gameName);
        intent.putExtra("txtname", txtName);
        sendBroadcast(intent);
    }

    /**
     * Deletes every alias whose target name matches no entry's name. Names are collected first and
     * deleted afterwards, because removing from textureEntries while iterating it would break the
     * iterator. Targets are checked against the list as it was before this pass. With C aliasing B
     * and B aliasing a missing A, only B is removed here, because B still existed when C was
     * checked.
     */
    public void removeEmptyAliases()
    {
        List deleteEntries = new ArrayList();
        loop: for (Iterator iterator = textureEntries.iterator(); iterator.hasNext();)
        {
            TextureDefinition currentEntry = (TextureDefinition)iterator.next();
            if(currentEntry.getType().equals("Alias"))
            {
                String targetName = currentEntry.getAliasTarget();
                for (Iterator iterator1 = textureEntries.iterator(); iterator1.hasNext();)
                {
                    TextureDefinition subEntry = (TextureDefinition)iterator1.next();
                    if(subEntry.getName().equals(targetName))continue loop;
                }

                deleteEntries.add(currentEntry.getName());

            }
        }

        for (Iterator iterator2 = deleteEntries.iterator(); iterator2.hasNext();)
        {
            String deleteName = (String)iterator2.next();

            // The position is looked up again for each name, because each deleteAlias call shifts
            // the later entries down by one.
            deleteAlias(indexOfEntry(deleteName));
        }

    }

    /**
     * Linear scan from the start. With duplicate names, the first one wins.
     */
    public int indexOfEntry(String entryName)
    {
        // -1 when no entry has that name
        int index = -1;
        int position = 0;
        TextureDefinition currentDefinition;
        for (Iterator iterator = textureEntries.iterator(); iterator.hasNext();)
        {
            currentDefinition = (TextureDefinition)iterator.next();
            if(currentDefinition.getName().equals(entryName))
            {
                index = position;
                break;
            }
            position++;
        }

        return index;
    }

    /**
     * Removes an alias at a list position. Each present toc drops that position with discardEntry
     * and is saved at once, then the list entry is removed and the whole text file is rewritten.
     * Dat files and TmbIndex objects are not touched. Offsets are not refreshed here, so a caller
     * that needs them calls refreshTextureIndices. entryIndex must be a valid position in both the
     * list and the tocs.
     */
    public void deleteAlias(int entryIndex)
    {
        if(hasDxt)
        {
            dxtIndex.discardEntry(entryIndex);
            dxtIndex.save();
        }
        if(hasEtc)
        {
            etcIndex.discardEntry(entryIndex);
            etcIndex.save();
        }
        if(hasPvr)
        {
            pvrIndex.discardEntry(entryIndex);
            pvrIndex.save();
        }
        String entryName = ((TextureDefinition)textureEntries.get(entryIndex)).getName();
        textureEntries.remove(entryIndex);
        IntentUris.writeTxtFile(txtUri, catEntries, textureEntries);
    }

    /**
     * The tocs must already have dropped this position, because refreshTextureIndices re-reads
     * offsets by position right after the list shrinks. Otherwise every later entry would take its
     * neighbour's offset and size. Then the text file is rewritten from the updated lists.
     */
    public void removeEntry(int entryIndex)
    {
        String entryName = ((TextureDefinition)textureEntries.get(entryIndex)).getName();
        textureEntries.remove(entryIndex);
        refreshTextureIndices();
        IntentUris.writeTxtFile(txtUri, catEntries, textureEntries);
    }

    /**
     * Re-applies the loadEntries mapping after an edit. Unlike loadEntries it has no try around
     * the loops, so a toc shorter than the list throws IndexOutOfBoundsException to the caller.
     * The TmbIndex objects are rebuilt from their files, so a removeEntry and sync done before
     * this call is read back from disk.
     */
    public void refreshTextureIndices()
    {
        if(hasDxt)
        {
            List dxtOffsets = new ArrayList();
            List dxtSizes = new ArrayList();
            dxtOffsets = dxtIndex.getEntries();
            dxtSizes = dxtIndex.getEntrySizes();
            int i = 0;
            TextureDefinition currentEntry;
            for (Iterator iterator = textureEntries.iterator(); iterator.hasNext(); i++)
            {
                currentEntry = (TextureDefinition)iterator.next();

                int currentOffset = ((LittleEndianInt)dxtOffsets.get(i)).readInt();
                currentEntry.setDxtOffset(currentOffset);

                int currentSize = ((Integer)dxtSizes.get(i)).intValue();
                currentEntry.setDxtSize(currentSize);
            }
        }
        if(hasEtc)
        {
            List etcOffsets = new ArrayList();
            List etcSizes = new ArrayList();
            etcOffsets = etcIndex.getEntries();
            etcSizes = etcIndex.getEntrySizes();
            TextureDefinition currentEntry;
            int i = 0;
            for (Iterator iterator = textureEntries.iterator(); iterator.hasNext(); i++)
            {
                currentEntry = (TextureDefinition)iterator.next();

                int currentOffset = ((LittleEndianInt)etcOffsets.get(i)).readInt();
                currentEntry.setEtcOffset(currentOffset);

                int currentSize = ((Integer)etcSizes.get(i)).intValue();
                currentEntry.setEtcSize(currentSize);
            }
        }
        if(hasPvr)
        {
            List pvrOffsets = new ArrayList();
            List pvrSizes = new ArrayList();
            pvrOffsets = pvrIndex.getEntries();
            pvrSizes = pvrIndex.getEntrySizes();
            int i = 0;
            TextureDefinition currentEntry;
            for (Iterator iterator2 = textureEntries.iterator(); iterator2.hasNext(); i++)
            {
                currentEntry = (TextureDefinition)iterator2.next();

                int currentOffset = ((LittleEndianInt)pvrOffsets.get(i)).readInt();
                currentEntry.setPvrOffset(currentOffset);

                int currentSize = ((Integer)pvrSizes.get(i)).intValue();
                currentEntry.setPvrSize(currentSize);
            }
        }

        if(hasDxt) dxtCache = new TmbIndex(dxtTmbUri, gameName, getApplicationContext());
        if(hasEtc) etcCache = new TmbIndex(etcTmbUri, gameName, getApplicationContext());
        if(hasPvr) pvrCache = new TmbIndex(pvrTmbUri, gameName, getApplicationContext());
        if(hasUnc) uncCache = new TmbIndex(uncTmbUri, gameName, getApplicationContext());

        // Mip indices are renumbered to match the shortened list. For example, after Texture A
        // (mip 0) is deleted from [A, C], C goes from 1 to 0.
        int currentMipCount = 0;
        for (Iterator iterator = textureEntries.iterator(); iterator.hasNext();)
        {
            TextureDefinition currentEntry = (TextureDefinition)iterator.next();
            if (currentEntry.getType().equals("Texture"))
            {
                currentEntry.setMipCount(currentMipCount);
                currentMipCount++;
            }
        }
    }

    /**
     * Wraps the base context so that strings read later through getString, such as notification
     * and progress text, come from LanguageContextHelper's context.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LanguageContextHelper.wrapContext(base));
    }

    /**
     * Releases the lock if the service is destroyed while it is still held, for example when it is
     * stopped before a task has reached notifyFinished.
     */
    @Override
    public void onDestroy() {

        try
        {
            if(wakeLock.isHeld()) wakeLock.release();
        }
        catch(Exception e)
        {
            Logger.logMessage("Can not release wakelock");
        }

        super.onDestroy();
    }

    /**
     * Goes to the foreground first, with an indeterminate "preparing" notification under id 2830,
     * which the tasks later replace with progress. On Android Q and later the dataSync service
     * type is declared in the call.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Notification notification = this.buildNotification(getString(R.string.preparing), 0, 0, true, null);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            startForeground(2830, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        }
        else
        {
            startForeground(2830, notification);
        }

        String dxtDat, dxtTmb, dxtToc, etcDat, etcTmb, etcToc, pvrDat, pvrTmb, pvrToc, uncTmb, txt, cacheFolder;

        dxtDat = intent.getStringExtra("dxtdat");
        dxtTmb = intent.getStringExtra("dxttmb");
        dxtToc = intent.getStringExtra("dxttoc");
        etcDat = intent.getStringExtra("etcdat");
        etcTmb = intent.getStringExtra("etctmb");
        etcToc = intent.getStringExtra("etctoc");
        pvrDat = intent.getStringExtra("pvrdat");
        pvrTmb = intent.getStringExtra("pvrtmb");
        pvrToc = intent.getStringExtra("pvrtoc");
        uncTmb = intent.getStringExtra("unctmb");
        txt = intent.getStringExtra("txt");
        cacheFolder = intent.getStringExtra("cacheFolder");
        // txt and cacheFolder have no null check. If either extra is missing, Uri.parse throws
        // NullPointerException and the start fails before any task runs.
        txtUri = Uri.parse(txt);
        cacheFolderUri = Uri.parse(cacheFolder);
        // A format is only enabled when its dat, tmb and toc extras are all present. With one of
        // the three missing, that format is skipped entirely rather than partly edited.
        if(dxtDat != null && dxtTmb != null && dxtToc != null)
        {
            hasDxt = true;
            dxtDatUri = Uri.parse(dxtDat);
            dxtTmbUri = Uri.parse(dxtTmb);
            dxtTocUri = Uri.parse(dxtToc);
        }
        if(etcDat != null && etcTmb != null && etcToc != null)
        {
            hasEtc = true;
            etcDatUri = Uri.parse(etcDat);
            etcTmbUri = Uri.parse(etcTmb);
            etcTocUri = Uri.parse(etcToc);
        }
        if(pvrDat != null && pvrTmb != null && pvrToc != null)
        {
            hasPvr = true;
            pvrDatUri = Uri.parse(pvrDat);
            pvrTmbUri = Uri.parse(pvrTmb);
            pvrTocUri = Uri.parse(pvrToc);
        }
        if(uncTmb != null)
        {
            hasUnc = true;
            uncTmbUri = Uri.parse(uncTmb);
        }


        gameName = intent.getStringExtra("game");
        txtName = intent.getStringExtra("txtname");

        // The defaults select single mode. An intent with none of these extras deletes list
        // position 0 and treats it as a texture.
        boolean single = intent.getBooleanExtra("single", true);
        boolean rebuild = intent.getBooleanExtra("rebuild", false);
        if(single)
        {
            int n = intent.getIntExtra("n", 0);
            boolean isTexture = intent.getBooleanExtra("istexture", true);
            // Set before the task runs, so a client polling the binder already sees finished=true
            // and max 1 while the single delete is still working.
            finished = true;
            maxProgress = 1;
            singleDeleteTask = new SingleDeleteTask(n, isTexture);
            singleDeleteTask.execute();
        }
        else
        {
            // The names come from the list the caller built. Their order sets the processing order
            // in DeleteTask and RebuildTask.
            ArrayList deleteNames = intent.getStringArrayListExtra("deletenames");

            if(rebuild)
            {
                Log.i("TXD_Tool", "Rebuild delete");
                Logger.logMessage("Rebuild delete");

                rebuildTask = new RebuildTask(deleteNames);
                rebuildTask.execute();
            }
            else
            {
                Log.i("TXD_Tool", "Normal delete");
                Logger.logMessage("Normal delete");

                deleteTask = new DeleteTask(deleteNames);
                deleteTask.execute();
            }
        }

        currentTexture = getString(R.string.preparing);
        try
        {
            PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
            // A partial lock keeps the CPU running while the screen is off. It has no timeout and
            // is released in notifyFinished and onDestroy. Every start acquires the same
            // reference-counted lock.
            if(wakeLock == null)
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "txdtool:deletewakelock");
            wakeLock.acquire();
        }
        catch(Exception e)
        {
            Logger.logMessage("Can not acacquire wakelock");
        }

        // If the process is killed, the system will not restart the service. This matters because
        // onStartCommand reads extras from intent without a null check.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Deletes the given names one by one, writing each change to disk before moving to the next.
     * Each name gets an ImportResult: 0 on success, 1 when moving dat data failed
     * (TextureException), 2 when updating tmb or toc failed (CacheException), and 3 for any other
     * failure or a name that is not in the list.
     */
    private class DeleteTask extends AsyncTask<Void, Integer, Void>
    {
        private List names = new ArrayList();
        private int processedCount = 0;
        private int resultCode = 1;
        private List results = new ArrayList();

        public DeleteTask(List deleteNames)
        {
            names = deleteNames;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // Runs on the worker thread, so file reading stays off the main thread. Every later
            // index lookup depends on the lists and offsets it fills.
            loadEntries();
            Logger.logMessage("Deleting started");
            int currentName = 0;

            maxProgress = names.size();
            indeterminate = false;
            for (Iterator iteration1 = names.iterator(); iteration1.hasNext(); currentName++)
            {
                String currentTexture = (String)iteration1.next();
                // Checked once before each name, so the entry already being processed always
                // finishes. A cancelled AsyncTask runs onCancelled instead of onPostExecute.
                if(isCancelled())
                {
                    // Even when stopped early, the alias cleanup and offset refresh run before
                    // break. The same cleanup then runs again after the loop.
                    removeEmptyAliases();
                    refreshTextureIndices();
                    break;
                }

                DeleteService.this.currentTexture = currentTexture;
                // The notification and broadcast show the count before this name is handled. With
                // 5 names, the third one is shown as 2 of 5.
                Notification notification = buildNotification(getString(R.string.deleting) + " " + DeleteService.this.currentTexture, maxProgress, progress, false, null);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(2830, notification);

                Intent intent = new Intent("com.ixrorix.txdw.progressaction");
                intent.setPackage("com.ixrorix.txdw");
                intent.putExtra("PARAM_STATUS", 100);

                intent.putExtra("PARAM_PROGRESS", progress);
                intent.putExtra("PARAM_TEXTURE", DeleteService.this.currentTexture);
                intent.putExtra("PARAM_MAX", maxProgress);
                intent.putExtra("PARAM_INDETERMINATE", indeterminate);
                sendBroadcast(intent);

                // Looked up by name on every pass because earlier removals shift positions. A name
                // not in the list deletes nothing and is recorded as failed.
                int index = indexOfEntry(currentTexture);
                if(index < 0)
                {
                    results.add(new ImportResult(currentTexture, 3));
                }
                else if(((TextureDefinition)textureEntries.get(index)).isTexture())
                {
                    try
                    {
                        try
                        {
                            // Every enabled dat file is changed first, using the entry's offset
                            // and size in that format. Any failure in this stage is rethrown as
                            // TextureException so the outer catch records status 1.
                            if(hasDxt)
                            {
                                FileIo.shiftFileData(((TextureDefinition)textureEntries.get(index)).getDxtOffset(), ((TextureDefinition)textureEntries.get(index)).getDxtSize(), dxtDatUri, getApplicationContext());
                                Logger.logMessage("DXT file delete success");
                            }
                            if(hasEtc)
                            {
                                FileIo.shiftFileData(((TextureDefinition)textureEntries.get(index)).getEtcOffset(), ((TextureDefinition)textureEntries.get(index)).getEtcSize(), etcDatUri, getApplicationContext());
                                Logger.logMessage("ETC file delete success");
                            }
                            if(hasPvr)
                            {
                                FileIo.shiftFileData(((TextureDefinition)textureEntries.get(index)).getPvrOffset(), ((TextureDefinition)textureEntries.get(index)).getPvrSize(), pvrDatUri, getApplicationContext());
                                Logger.logMessage("PVR file delete success");
                            }
                        }
                        catch(Exception e)
                        {
                            throw new TextureException(e.getMessage());
                        }
                        try
                        {
                            // The tmb caches are addressed by the entry's mip index, and the tocs
                            // by its list position. For [Texture A, Alias B, Texture C], deleting
                            // C removes tmb entry 1 and toc position 2. Each file is synced or
                            // saved right away, and failures become CacheException, which gives
                            // status 2.
                            if(hasDxt)
                            {
                                dxtCache.removeEntry(((TextureDefinition)textureEntries.get(index)).getMipCount());
                                dxtCache.sync();
                                dxtIndex.removeEntryAt(index);
                                dxtIndex.save();
                                Logger.logMessage("DXT all delete success");
                            }
                            if(hasEtc)
                            {
                                etcCache.removeEntry(((TextureDefinition)textureEntries.get(index)).getMipCount());
                                etcCache.sync();
                                etcIndex.removeEntryAt(index);
                                etcIndex.save();
                                Logger.logMessage("ETC all delete success");
                            }
                            if(hasPvr)
                            {
                                pvrCache.removeEntry(((TextureDefinition)textureEntries.get(index)).getMipCount());
                                pvrCache.sync();
                                pvrIndex.removeEntryAt(index);
                                pvrIndex.save();
                                Logger.logMessage("PVR all delete success");
                            }
                            if(hasUnc)
                            {
                                uncCache.removeEntry(((TextureDefinition)textureEntries.get(index)).getMipCount());
                                uncCache.sync();
                                Logger.logMessage("UNC all delete success");
                            }
                        }
                        catch(Exception e)
                        {
                            throw new CacheException(e.getMessage());
                        }

                        // Removes the entry from the list, re-reads the offsets from the
                        // just-saved tocs and rewrites the text file. The next name then sees the
                        // positions and offsets as they now are on disk.
                        removeEntry(index);

                        Logger.logMessage("Texture delete success");
                        results.add(new ImportResult(currentTexture, 0));
                    }
                    catch(Exception e)
                    {
                        if(e instanceof TextureException)
                        {
                            results.add(new ImportResult(currentTexture, 1));
                        }
                        else if(e instanceof CacheException)
                        {
                            results.add(new ImportResult(currentTexture, 2));
                        }
                        else
                        {
                            results.add(new ImportResult(currentTexture, 3));
                        }
                        Logger.logException(e);
                    }
                }
                else
                {
                    try
                    {
                        // For entries that are not textures, only the toc positions and the list
                        // change; see deleteAlias.
                        deleteAlias(index);
                        results.add(new ImportResult(currentTexture, 0));
                        Logger.logMessage("Alias delete success");
                    }
                    catch(Exception e)
                    {
                        results.add(new ImportResult(currentTexture, 3));
                        Logger.logException(e);
                    }
                }

                // Counted for every name, including failed or missing ones, so progress reaches
                // maxProgress when the loop completes.
                DeleteService.this.progress++;

                // onProgressUpdate does nothing; progress reaches clients through the shared
                // fields and the broadcasts instead.
                publishProgress(currentName + 1);
            }

            // Removes aliases whose target was deleted above, then realigns offsets. A failure
            // here is only logged and does not change any result.
            try
            {
                removeEmptyAliases();
                refreshTextureIndices();
            }
            catch(Exception ex)
            {
                Logger.logMessage("Error while deleting empty aliases");
            }

            processedCount = currentName;
            Logger.logMessage("Finalize deleting");
            // 0 only when every recorded status is 0. An empty name list also gives 0.
            resultCode = 0;
            ImportResult result;
            for(Iterator iterator = results.iterator(); iterator.hasNext();)
            {
                result = (ImportResult)iterator.next();
                if(result.getStatus() != 0)
                {
                    resultCode = 1;
                    break;
                }
            }

            // Written to the database on the worker thread, before onPostExecute or onCancelled
            // calls notifyFinished.
            HistoryItem report = new HistoryItem(txtUri.getPath(), resultCode, 0, results);
            TXD_Tool.getInstance().getDatabase().historyDao().insert(report);

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Deleting finished
            notifyFinished();
        }

        /**
         * Reached after cancelDeleting, once doInBackground returns. It finishes the same way as a
         * normal end, so the broadcast, notification and stop still happen.
         */
        @Override
        protected void onCancelled()
        {
            notifyFinished();
        }

        @Override
        protected void onProgressUpdate(Integer... integers) {

        }
    }

    /**
     * Deletes the named textures by writing new dat and tmb files into cacheFolderUri that leave
     * out the deleted textures, then renaming them over the old ones. Toc and list edits stay in
     * memory until the new files are in place. On success every name is recorded with status 0.
     * Any exception in the try marks every name with status 3. results is a HashSet, so the report
     * order does not follow the name order.
     */
    private class RebuildTask extends AsyncTask<Void, Integer, Void>
    {
        private List names = new ArrayList();
        private int processedCount = 0;
        private int resultCode = 1;
        private HashSet results = new HashSet();

        public RebuildTask(List deleteNames)
        {
            names = deleteNames;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            loadEntries();
            Logger.logMessage("Deleting started");
            maxProgress = names.size();
            indeterminate = false;

            int currentName = 0;

            ImportResult result;
            try
            {
                // Mip indices of the textures to drop and definitions of the textures that stay
                List cacheDelete = new ArrayList();
                List remainingTextures = new ArrayList();

                for (Iterator iterator1 = textureEntries.iterator(); iterator1.hasNext();)
                {
                    TextureDefinition currentDefinition = (TextureDefinition)iterator1.next();

                    // An entry is picked by name, and only when it is a texture. Aliases in names
                    // are not added to either list. remainingTextures keeps list order, which is
                    // the order passed to copyRegions.
                    if (names.contains(currentDefinition.getName()) && currentDefinition.isTexture())
                    {
                        cacheDelete.add(Integer.valueOf(currentDefinition.getMipCount()));
                    }
                    else
                    {
                        if (currentDefinition.isTexture())
                        {
                            remainingTextures.add(currentDefinition);
                        }
                    }
                }

                // Runs before any new file is written. Each pass removes one position from the
                // in-memory tocs and the list, so indexOfEntry has to run again for each name.
                for (Iterator iterator2 = names.iterator(); iterator2.hasNext(); currentName++)
                {
                    String currentTexture = (String)iterator2.next();
                    DeleteService.this.currentTexture = currentTexture;
                    Notification notification = buildNotification(getString(R.string.deleting) + " " + DeleteService.this.currentTexture, maxProgress, progress, false, null);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(2830, notification);

                    Intent intent = new Intent("com.ixrorix.txdw.progressaction");
                    intent.setPackage("com.ixrorix.txdw");
                    intent.putExtra("PARAM_STATUS", 100);

                    intent.putExtra("PARAM_PROGRESS", progress);
                    intent.putExtra("PARAM_TEXTURE", DeleteService.this.currentTexture);
                    intent.putExtra("PARAM_MAX", maxProgress);
                    intent.putExtra("PARAM_INDETERMINATE", indeterminate);
                    sendBroadcast(intent);

                    int index = indexOfEntry(currentTexture);

                    // Toc edits stay in memory here and are saved only after the rebuilt files are
                    // in place. A name not in the list deletes nothing and is recorded as failed.
                    if(index < 0)
                    {
                        results.add(new ImportResult(currentTexture, 3));
                    }
                    else if(((TextureDefinition)textureEntries.get(index)).isTexture())
                    {
                        if (hasDxt)
                        {
                            dxtIndex.removeEntryAt(index);
                        }
                        if (hasEtc)
                        {
                            etcIndex.removeEntryAt(index);
                        }
                        if (hasPvr)
                        {
                            pvrIndex.removeEntryAt(index);
                        }
                        textureEntries.remove(index);
                    }
                    else
                    {
                        try
                        {
                            if(hasDxt)
                            {
                                dxtIndex.discardEntry(index);
                            }
                            if(hasEtc)
                            {
                                etcIndex.discardEntry(index);
                            }
                            if(hasPvr)
                            {
                                pvrIndex.discardEntry(index);
                            }
                            textureEntries.remove(index);
                            results.add(new ImportResult(currentTexture, 0));
                            Logger.logMessage("Alias delete success");
                        }
                        catch(Exception e)
                        {
                            results.add(new ImportResult(currentTexture, 3));
                            Logger.logException(e);
                        }
                    }

                    DeleteService.this.progress++;

                    publishProgress(currentName + 1);
                }

                // Each pair is replaced by what the export for its format returns. The check below
                // then rejects the rebuild if any enabled format's pair is not set.
                UriPair dxtNewTmb = new UriPair();
                UriPair dxtNewDat = new UriPair();
                UriPair etcNewTmb = new UriPair();
                UriPair etcNewDat = new UriPair();
                UriPair pvrNewTmb = new UriPair();
                UriPair pvrNewDat = new UriPair();
                UriPair uncTmb = new UriPair();

                if (hasDxt)
                {
                    // Builds a new dat from the kept textures and the current dat, and a new tmb
                    // without the mip indices in cacheDelete. Both are written under
                    // cacheFolderUri, and the originals are not changed yet.
                    dxtNewDat = FileIo.copyRegions(remainingTextures, FormatCodes.DXT, cacheFolderUri, dxtDatUri, getApplicationContext());
                    dxtNewTmb = dxtCache.exportExcluding(cacheDelete, cacheFolderUri);
                }

                if (hasEtc)
                {
                    etcNewDat = FileIo.copyRegions(remainingTextures, FormatCodes.ETC, cacheFolderUri, etcDatUri, getApplicationContext());
                    etcNewTmb = etcCache.exportExcluding(cacheDelete, cacheFolderUri);
                }

                if (hasPvr)
                {
                    pvrNewDat = FileIo.copyRegions(remainingTextures, FormatCodes.PVR, cacheFolderUri, pvrDatUri, getApplicationContext());
                    pvrNewTmb = pvrCache.exportExcluding(cacheDelete, cacheFolderUri);
                }

                if (hasUnc)
                {
                    uncTmb = uncCache.exportExcluding(cacheDelete, cacheFolderUri);
                }

                boolean dxtFailed, etcFailed;

                dxtFailed = (hasDxt && (!dxtNewTmb.isSet() || !dxtNewDat.isSet()));
                etcFailed = (hasEtc && (!etcNewTmb.isSet() || !etcNewDat.isSet()));
                // Fails before any rename or toc save, so the original dat, tmb and toc files are
                // left as they were. The catch then records status 3 for every name.
                if ((hasPvr && (!pvrNewTmb.isSet() || !pvrNewDat.isSet())) || (
                        hasUnc && !uncTmb.isSet()) || dxtFailed || etcFailed)
                {
                    throw new TextureException("Error while rebuilding cache");
                }

                // Each format renames its new dat and tmb into place and only then saves the toc
                // edited above, so a toc is written only after its data files have been replaced.
                if (hasDxt)
                {
                    FileIo.renameFile(getApplicationContext(), dxtNewDat);
                    FileIo.renameFile(getApplicationContext(), dxtNewTmb);
                    dxtIndex.save();
                }

                if (hasEtc)
                {
                    FileIo.renameFile(getApplicationContext(), etcNewDat);
                    FileIo.renameFile(getApplicationContext(), etcNewTmb);
                    etcIndex.save();
                }

                if (hasPvr)
                {
                    FileIo.renameFile(getApplicationContext(), pvrNewDat);
                    FileIo.renameFile(getApplicationContext(), pvrNewTmb);
                    pvrIndex.save();
                }

                if (hasUnc)
                {
                    FileIo.renameFile(getApplicationContext(), uncTmb);
                }

                // The text list is written last, once every format's files and tocs are in place.
                IntentUris.writeTxtFile(txtUri, catEntries, textureEntries);

                for (Iterator iterator3 = names.iterator(); iterator3.hasNext();)
                {
                    String currentTexture = (String)iterator3.next();
                    results.add(new ImportResult(currentTexture, 0));
                }
            }
            catch (Exception ex)
            {
                Logger.logException(ex);
                for (Iterator iterator4 = names.iterator(); iterator4.hasNext();)
                {
                    String currentTexture = (String)iterator4.next();
                    results.add(new ImportResult(currentTexture, 3));
                }
                // The files are unchanged, so the list and tocs are read again before the
                // cleanup below writes them.
                loadEntries();
            }

            // Runs on both the success and the failure path. After a failure it works on the list
            // freshly reloaded in the catch.
            try
            {
                removeEmptyAliases();
                refreshTextureIndices();
            }
            catch(Exception ex)
            {
                Logger.logMessage("Error while deleting empty aliases");
            }

            processedCount = currentName;
            Logger.logMessage("Finalize deleting");
            resultCode = 0;
            for (Iterator iterator5 = results.iterator(); iterator5.hasNext();)
            {
                result = (ImportResult)iterator5.next();
                if (result.getStatus() != 0)
                {
                    resultCode = 1;
                    break;
                }
            }

            // The HashSet is copied into a List for HistoryItem. Its order is the set's iteration
            // order.
            List subResults = new ArrayList();
            subResults.addAll(results);

            HistoryItem report = new HistoryItem(txtUri.getPath(), resultCode, 0, subResults);
            TXD_Tool.getInstance().getDatabase().historyDao().insert(report);

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Deleting finished
            notifyFinished();
        }

        @Override
        protected void onCancelled()
        {
            notifyFinished();
        }

        @Override
        protected void onProgressUpdate(Integer... integers) {

        }
    }

    /**
     * Deletes one entry by its list position. The isTexture flag from the intent, not the entry's
     * own type, chooses between the texture path and the alias path. Result statuses follow
     * DeleteTask: 1 for a dat failure, 2 for a tmb or toc failure, 3 otherwise. progress is never
     * incremented here, so the progress display stays at its starting value against the max of 1
     * set in onStartCommand.
     */
    private class SingleDeleteTask extends AsyncTask<Void, Integer, Void>
    {
        private boolean isTexture = true;
        private int entryIndex = 0;
        private String textureName = "";
        private int resultCode = 1;
        private List results = new ArrayList();

        public SingleDeleteTask(int n, boolean isTexture)
        {
            entryIndex = n;
            this.isTexture = isTexture;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            loadEntries();
            Logger.logMessage("Deleting started");
            // entryIndex must be a valid position in the list as loadEntries just read it. The
            // name is taken before any change, so the result is recorded under the deleted entry's
            // name.
            String currentTexture = ((TextureDefinition)textureEntries.get(entryIndex)).getName();

            textureName = currentTexture;
            DeleteService.this.currentTexture = currentTexture;
            indeterminate = false;
            Notification notification = buildNotification(getString(R.string.deleting) + " " + DeleteService.this.currentTexture, maxProgress, progress, false, null);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(2830, notification);

            Intent intent = new Intent("com.ixrorix.txdw.progressaction");
            intent.setPackage("com.ixrorix.txdw");
            intent.putExtra("PARAM_STATUS", 100);

            intent.putExtra("PARAM_PROGRESS", progress);
            intent.putExtra("PARAM_TEXTURE", DeleteService.this.currentTexture);
            intent.putExtra("PARAM_MAX", maxProgress);
            intent.putExtra("PARAM_INDETERMINATE", indeterminate);
            sendBroadcast(intent);

            if(isTexture)
            {
                try
                {
                    try
                    {
                        // Same first stage as DeleteTask: move the data in every enabled dat file,
                        // wrapping any failure as TextureException.
                        if(hasDxt)
                        {
                            FileIo.shiftFileData(((TextureDefinition)textureEntries.get(entryIndex)).getDxtOffset(), ((TextureDefinition)textureEntries.get(entryIndex)).getDxtSize(), dxtDatUri, getApplicationContext());
                            Logger.logMessage("DXT file delete success");
                        }
                        if(hasEtc)
                        {
                            FileIo.shiftFileData(((TextureDefinition)textureEntries.get(entryIndex)).getEtcOffset(), ((TextureDefinition)textureEntries.get(entryIndex)).getEtcSize(), etcDatUri, getApplicationContext());
                            Logger.logMessage("ETC file delete success");
                        }
                        if(hasPvr)
                        {
                            FileIo.shiftFileData(((TextureDefinition)textureEntries.get(entryIndex)).getPvrOffset(), ((TextureDefinition)textureEntries.get(entryIndex)).getPvrSize(), pvrDatUri, getApplicationContext());
                            Logger.logMessage("PVR file delete success");
                        }
                    }
                    catch(Exception e)
                    {
                        throw new TextureException(e.getMessage());
                    }
                    try
                    {
                        // Same second stage as DeleteTask, using the mip index for the tmb caches
                        // and the list position for the tocs.
                        if(hasDxt)
                        {
                            dxtCache.removeEntry(((TextureDefinition)textureEntries.get(entryIndex)).getMipCount());
                            dxtCache.sync();
                            dxtIndex.removeEntryAt(entryIndex);
                            dxtIndex.save();
                            Logger.logMessage("DXT all delete success");
                        }
                        if(hasEtc)
                        {
                            etcCache.removeEntry(((TextureDefinition)textureEntries.get(entryIndex)).getMipCount());
                            etcCache.sync();
                            etcIndex.removeEntryAt(entryIndex);
                            etcIndex.save();
                            Logger.logMessage("ETC all delete success");
                        }
                        if(hasPvr)
                        {
                            pvrCache.removeEntry(((TextureDefinition)textureEntries.get(entryIndex)).getMipCount());
                            pvrCache.sync();
                            pvrIndex.removeEntryAt(entryIndex);
                            pvrIndex.save();
                            Logger.logMessage("PVR all delete success");
                        }
                        if(hasUnc)
                        {
                            uncCache.removeEntry(((TextureDefinition)textureEntries.get(entryIndex)).getMipCount());
                            uncCache.sync();
                            Logger.logMessage("UNC all delete success");
                        }
                    }
                    catch(Exception e)
                    {
                        throw new CacheException(e.getMessage());
                    }

                    // removeEntry already refreshes offsets. Removing aliases of the deleted
                    // texture shifts positions again, so the second refresh realigns offsets and
                    // mip indices with the final list.
                    removeEntry(entryIndex);
                    removeEmptyAliases();
                    refreshTextureIndices();
                    results.add(new ImportResult(textureName, 0));
                    Logger.logMessage("Texture delete success");
                }
                catch(Exception e)
                {
                    if(e instanceof TextureException)
                    {
                        results.add(new ImportResult(textureName, 1));
                    }
                    else if(e instanceof CacheException)
                    {
                        results.add(new ImportResult(textureName, 2));
                    }
                    else
                    {
                        results.add(new ImportResult(textureName, 3));
                    }
                    Logger.logException(e);
                }
            }
            else
            {
                try
                {
                    // The alias is removed from the tocs and the list, then offsets are realigned,
                    // because deleteAlias does not refresh them itself.
                    deleteAlias(entryIndex);
                    refreshTextureIndices();
                    results.add(new ImportResult(textureName, 0));
                    Logger.logMessage("Alias delete success");
                }
                catch(Exception e)
                {
                    results.add(new ImportResult(textureName, 3));
                    Logger.logException(e);
                }
            }

            // With a single entry, resultCode is 0 exactly when that entry's status is 0.
            resultCode = 0;
            ImportResult result;
            for(Iterator iterator = results.iterator(); iterator.hasNext();)
            {
                result = (ImportResult)iterator.next();
                if(result.getStatus() != 0)
                {
                    resultCode = 1;
                    break;
                }
            }

            HistoryItem report = new HistoryItem(txtUri.getPath(), resultCode, 0, results);
            TXD_Tool.getInstance().getDatabase().historyDao().insert(report);

            return null;
        }

        /**
         * This task has no onCancelled override, so notifyFinished runs only through this normal
         * completion.
         */
        @Override
        protected void onPostExecute(Void result)
        {
            // Deleting finished
            notifyFinished();
        }
    }
}
