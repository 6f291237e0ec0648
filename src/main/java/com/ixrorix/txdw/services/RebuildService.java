/*
 * Runs a texture-cache rebuild as a foreground service. onStartCommand posts foreground
 * notification 3030, broadcasts a first progress update, takes a partial wake lock and starts a
 * RebuildTask with the intent's CacheBundle. The task loads the cache, rebuilds and applies the
 * files of each format present and writes the txt file, calling updateProgress between stages. On
 * the main thread, onPostExecute copies the outcome into success and calls finishRebuild, which
 * broadcasts the result, posts notification 1, releases the lock and stops the service. Bound
 * clients read the same progress fields through RebuildBinder.
 */
package com.ixrorix.txdw.services;

import app.txd3.CacheRepository;
import app.txd3.TxdFileOps;

import app.txd2.UriPair;

import model.CacheBundle;
import model.CacheResult;
import model.TxdRebuildResult;

import texture2.IntentUris;
import texture2.LanguageContextHelper;
import texture2.Logger;
import texture2.PendingIntentFlags;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.ixrorix.txdw.TXD_Tool;
import com.ixrorix.txdw.activities.MainContentActivity;

import com.ixrorix.txdw.R;

public class RebuildService extends Service
{

    /**
     * Created on the first onStartCommand and reused afterwards. It stays null if creation failed;
     * the isHeld calls in onDestroy and finishRebuild sit inside try blocks, so that case only
     * logs a message.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Set in onPostExecute from the finishing task's own flag, which is true only after every
     * rebuild and apply step and the txt write completed; finishRebuild and broadcastResult read it.
     */
    private boolean success = false;
    /**
     * Step on a scale from 0 to maxProgress. updateProgress sets 1 while loading, 2 while
     * rebuilding and 3 while finishing, so the bar never passes 3 of 4.
     */
    private int progress = 0;
    /**
     * Fixed scale of 4, used for the progress bar and sent as PARAM_MAX.
     */
    private final int maxProgress = 4;
    /**
     * Last status line shown; RebuildBinder.getTextureName returns it, whatever it holds.
     */
    private String statusText = "";
    /**
     * One binder serves every client that binds.
     */
    RebuildBinder binder = new RebuildBinder();

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Every getString in the service resolves through the context that LanguageContextHelper
        // wraps here.
        super.attachBaseContext(LanguageContextHelper.wrapContext(newBase));
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    /**
     * Each getter reads the service's fields at call time, so a client polls for changes rather
     * than being told of them.
     */
    public class RebuildBinder extends Binder
    {
        public int getProgress()
        {
            return progress;
        }

        public int getMax()
        {
            return maxProgress;
        }

        public String getTextureName()
        {
            return statusText;
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * A non-null resultIntent marks the final result notification: it becomes the tap
     * target and the notification auto-cancels.
     */
    private Notification buildNotification(String status, int maxProgressValue, int currentProgress, PendingIntent resultIntent)
    {
        // Tapping opens MainContentActivity. With SINGLE_TOP and CLEAR_TOP, an existing instance
        // is brought forward, the activities above it are closed, and it gets the intent through
        // onNewIntent.
        Intent notificationIntent = new Intent(this, MainContentActivity.class);
        int flags = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        notificationIntent.setFlags(flags);
        // finishRebuild uses request code 1, because extras do not make intents differ: with the
        // same code the system would treat both as one PendingIntent and this extra-less intent
        // would replace the result's extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntentFlags.getPendingFlags());
        Notification notification;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            int importance = NotificationManager.IMPORTANCE_LOW;
            // Channels exist from Android O on; creating one again with the same id only updates
            // its name and description, so this runs on every build without adding channels.
            NotificationChannel notificationChannel = new NotificationChannel("REBUILD", this.getString(R.string.rebuild_title), importance);
            notificationChannel.setDescription(this.getString(R.string.rebuild_channel_description));
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
            Notification.Builder notificationBuilder = new Notification.Builder(this, "REBUILD")
                    .setContentTitle(this.getString(R.string.rebuild_title))
                    .setContentText(status)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setProgress(maxProgressValue, currentProgress, false)
                    .setAutoCancel(false)
                    .setContentIntent(contentIntent);
            if(resultIntent != null)
            {
                notificationBuilder.setContentIntent(resultIntent);
                notificationBuilder.setAutoCancel(true);

            }
            // From Android S the system may delay showing a foreground notification; IMMEDIATE
            // shows it at once.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                notificationBuilder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
            }

            notification = notificationBuilder.build();
        }
        else
        {
            // Before O there are no channels, so the compat builder is created without a channel
            // id.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setContentTitle(this.getString(R.string.rebuild_title))
                    .setContentText(status)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setProgress(maxProgressValue, currentProgress, false)
                    .setAutoCancel(false)
                    .setContentIntent(contentIntent);
            if(resultIntent != null)
            {
                notificationBuilder.setContentIntent(resultIntent);
                notificationBuilder.setAutoCancel(true);

            }
            notification = notificationBuilder.build();
        }


        return notification;
    }

    @Override
    public void onDestroy()
    {
        try
        {
            // Releases a lock the task never released, e.g. when the service is destroyed before a
            // rebuild finished.
            if (wakeLock.isHeld())
            {
                wakeLock.release();
            }
        }
        catch (Exception ex)
        {
            Logger.logMessage("Rebuild service : Can not release wakelock");
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread from onPostExecute. It reports the outcome twice, first by broadcast
     * and then as notification 1, whose tap intent carries the output URIs. That id differs from
     * 3030, so the result stays visible after stopForeground removes the progress notification.
     */
    private void finishRebuild(CacheResult cacheResult, String game, String txt, int startId)
    {
        broadcastResult(cacheResult, game, txt);
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(this, com.ixrorix.txdw.activities.MainContentActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Counts as failure if the task did not finish or any value it needed is missing; the test
        // matches the one in broadcastResult, so both reports agree.
        if(!success || cacheResult == null || game == null || txt == null)
        {
            statusText = this.getString(R.string.rebuild_failed);
            notificationIntent.putExtra("reload", false);
        }
        else
        {
            statusText = this.getString(R.string.rebuild_success);
            // A format's three URIs are added only when the cache has that format. For example, a
            // DXT-only cache adds dxtdat, dxttmb and dxttoc and no etc or pvr keys, so the
            // activity has to treat missing keys as absent formats.
            if (cacheResult.hasDxt())
            {
                notificationIntent.putExtra("dxtdat", cacheResult.getDxtDat().toString());
                notificationIntent.putExtra("dxttmb", cacheResult.getDxtTmb().toString());
                notificationIntent.putExtra("dxttoc", cacheResult.getDxtToc().toString());
            }
            if (cacheResult.hasEtc())
            {
                notificationIntent.putExtra("etcdat", cacheResult.getEtcDat().toString());
                notificationIntent.putExtra("etctmb", cacheResult.getEtcTmb().toString());
                notificationIntent.putExtra("etctoc", cacheResult.getEtcToc().toString());
            }
            if (cacheResult.hasPvr())
            {
                notificationIntent.putExtra("pvrdat", cacheResult.getPvrDat().toString());
                notificationIntent.putExtra("pvrtmb", cacheResult.getPvrTmb().toString());
                notificationIntent.putExtra("pvrtoc", cacheResult.getPvrToc().toString());
            }
            if (cacheResult.hasUncompressed())
            {
                notificationIntent.putExtra("unctmb", cacheResult.getUncompressedTmb().toString());
            }
            notificationIntent.putExtra("cacheFolder", cacheResult.getCacheFolder().toString());
            notificationIntent.putExtra("txt", cacheResult.getTxt().toString());
            notificationIntent.putExtra("game", game);
            notificationIntent.putExtra("txtname", txt);
            notificationIntent.putExtra("reload", true);
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, notificationIntent, PendingIntentFlags.getPendingFlags());
        // A max and progress of 0 remove the progress bar from the result notification.
        Notification notification = buildNotification(statusText, 0, 0, pendingIntent);

        // Posting with id 1 again replaces the previous run's result notification.
        notificationManager.notify(1,notification);
        try
        {
            if (wakeLock.isHeld())
            {
                wakeLock.release();
            }
        }
        catch (Exception ex)
        {
            Logger.logMessage("Can not release wakelock");
        }
        // Only the task of the latest start stops the service and removes notification 3030, so a
        // queued rebuild keeps the foreground; onDestroy then releases only a lock still held.
        if(stopSelfResult(startId))
            stopForeground(true);
    }

    /**
     * PARAM_STATUS 300 marks the final result, while progress updates send 100; setPackage limits
     * delivery to this app. The extras use the same keys as the intent in finishRebuild, without
     * reload.
     */
    private void broadcastResult(CacheResult cacheResult, String game, String txt)
    {
        Intent broadcastIntent = new Intent("com.ixrorix.txdw.progressaction");
        broadcastIntent.setPackage("com.ixrorix.txdw");
        broadcastIntent.putExtra("PARAM_STATUS", 300);
        if(!success || cacheResult == null || game == null || txt == null)
        {
            broadcastIntent.putExtra("PARAM_SUCCESS", false);
        }
        else
        {
            broadcastIntent.putExtra("PARAM_SUCCESS", true);
            if (cacheResult.hasDxt())
            {
                broadcastIntent.putExtra("dxtdat", cacheResult.getDxtDat().toString());
                broadcastIntent.putExtra("dxttmb", cacheResult.getDxtTmb().toString());
                broadcastIntent.putExtra("dxttoc", cacheResult.getDxtToc().toString());
            }
            if (cacheResult.hasEtc())
            {
                broadcastIntent.putExtra("etcdat", cacheResult.getEtcDat().toString());
                broadcastIntent.putExtra("etctmb", cacheResult.getEtcTmb().toString());
                broadcastIntent.putExtra("etctoc", cacheResult.getEtcToc().toString());
            }
            if (cacheResult.hasPvr())
            {
                broadcastIntent.putExtra("pvrdat", cacheResult.getPvrDat().toString());
                broadcastIntent.putExtra("pvrtmb", cacheResult.getPvrTmb().toString());
                broadcastIntent.putExtra("pvrtoc", cacheResult.getPvrToc().toString());
            }
            if (cacheResult.hasUncompressed())
            {
                broadcastIntent.putExtra("unctmb", cacheResult.getUncompressedTmb().toString());
            }
            broadcastIntent.putExtra("cacheFolder", cacheResult.getCacheFolder().toString());
            broadcastIntent.putExtra("txt", cacheResult.getTxt().toString());
            broadcastIntent.putExtra("game", game);
            broadcastIntent.putExtra("txtname", txt);
        }
        this.sendBroadcast(broadcastIntent);
    }

    /**
     * Called from the task's worker thread. It stores the status and step in the fields
     * RebuildBinder reads, posts notification 3030 again so the foreground notification shows the
     * new step, and broadcasts PARAM_STATUS 100 with the step, status and max.
     */
    private void updateProgress(String status, int currentProgress)
    {
        statusText = status;
        progress = currentProgress;
        Notification notification = buildNotification(status, maxProgress, progress, null);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(3030,notification);

        Intent broadcastIntent = new Intent("com.ixrorix.txdw.progressaction");
        broadcastIntent.setPackage("com.ixrorix.txdw");
        broadcastIntent.putExtra("PARAM_STATUS", 100);
        broadcastIntent.putExtra("PARAM_PROGRESS", progress);
        broadcastIntent.putExtra("PARAM_TEXTURE", status);
        broadcastIntent.putExtra("PARAM_MAX", maxProgress);
        broadcastIntent.putExtra("PARAM_INDETERMINATE", false);
        this.sendBroadcast(broadcastIntent);
    }

    /**
     * One task per start command. AsyncTask makes the fields set in doInBackground visible in
     * onPostExecute, and rebuilt is the only success signal.
     */
    class RebuildTask extends AsyncTask<Void, Void, Void>
    {
        private final CacheBundle cacheBundle;
        private CacheResult result = null;
        private String gameName = null;
        private String txtName = null;
        private boolean rebuilt = false;
        private final int startId;

        public RebuildTask(CacheBundle cacheBundle, int startId)
        {
            this.cacheBundle = cacheBundle;
            this.startId = startId;
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            CacheRepository cacheRepository = TXD_Tool.getInstance().getCacheRepository();
            gameName = cacheBundle.getGame();
            // "SA" maps to 2 and any other game name to 1.
            int gameId = gameName.equals("SA") ? 2 : 1;
            // Temp files in the cache folder are cleared before the run, and again in the catch
            // after a failure.
            TxdFileOps.cleanTempFiles(getApplicationContext(), cacheBundle.getCacheFolder());

            try
            {
                Log.i("TXD Tool - RebuildServ", "Start processing");
                txtName = TxdFileOps.getFileName(getApplicationContext(), cacheBundle.getTxtFile());
                // The loader's progress arrives untyped and is cast. Each report posts step 1
                // again with a count such as (3/10), and the callback returns null as its value.
                result = cacheRepository.loadCache(cacheBundle, gameId, loadProgress -> {
                    CacheRepository.Progress current = (CacheRepository.Progress) loadProgress;
                    updateProgress(getString(R.string.loading_cache) + "(" + current.getStatus() + "/" + current.getCount() + ")", 1);
                    return null;
                });
                // A null cache result returns before rebuilt is set, so finishRebuild reports
                // failure.
                if(result == null) return null;
                Log.i("TXD Tool - RebuildServ", "Checking");
                // The corruption check is only logged; the rebuild continues either way.
                if (result.isCorrupted())
                {
                    Log.i("TXD Tool - RebuildServ", "Cache seems to be corrupted");
                } else
                {
                    Log.i("TXD Tool - RebuildServ", "Cache seems to be ok");
                }

                // Rebuild phase: each present format's data and texture files are rebuilt into
                // locals and nothing is applied yet, so an exception here skips every apply call
                // below.
                TxdRebuildResult dxtResultTxd = null;
                UriPair dxtResultTmb = null;
                if (result.hasDxt())
                {
                    // Each format posts step 2 with its own label, so the step stays at 2 while
                    // the text changes.
                    updateProgress(getString(R.string.rebuilding_dxt), 2);
                    dxtResultTxd = TxdFileOps.rebuildTxdData(
                            result.getCacheFolder(),
                            result.getDxtDat(),
                            result.getDxtToc(),
                            result.getTextures(),
                            result.getDxtDatEntries(),
                            TXD_Tool.getInstance()
                    );
                    dxtResultTmb = TxdFileOps.rebuildTextureData(
                            result.getCacheFolder(),
                            result.getDxtTmb(),
                            result.getTextures(),
                            result.getDxtTmbEntries(),
                            TXD_Tool.getInstance()
                    );
                }

                TxdRebuildResult etcResultTxd = null;
                UriPair etcResultTmb = null;
                if (result.hasEtc())
                {
                    updateProgress(getString(R.string.rebuilding_etc), 2);
                    etcResultTxd = TxdFileOps.rebuildTxdData(
                            result.getCacheFolder(),
                            result.getEtcDat(),
                            result.getEtcToc(),
                            result.getTextures(),
                            result.getEtcDatEntries(),
                            TXD_Tool.getInstance()
                    );
                    etcResultTmb = TxdFileOps.rebuildTextureData(
                            result.getCacheFolder(),
                            result.getEtcTmb(),
                            result.getTextures(),
                            result.getEtcTmbEntries(),
                            TXD_Tool.getInstance()
                    );
                }

                TxdRebuildResult pvrResultTxd = null;
                UriPair pvrResultTmb = null;
                if (result.hasPvr())
                {
                    updateProgress(getString(R.string.rebuilding_pvr), 2);
                    pvrResultTxd = TxdFileOps.rebuildTxdData(
                            result.getCacheFolder(),
                            result.getPvrDat(),
                            result.getPvrToc(),
                            result.getTextures(),
                            result.getPvrDatEntries(),
                            TXD_Tool.getInstance()
                    );
                    pvrResultTmb = TxdFileOps.rebuildTextureData(
                            result.getCacheFolder(),
                            result.getPvrTmb(),
                            result.getTextures(),
                            result.getPvrTmbEntries(),
                            TXD_Tool.getInstance()
                    );
                }

                // Step 3 also covers the uncompressed texture file, which has no step of its own.
                updateProgress(getString(R.string.finishing_rebuild), 3);
                UriPair uncompressedTmb = null;
                if (result.hasUncompressed())
                {
                    uncompressedTmb = TxdFileOps.rebuildTextureData(
                            result.getCacheFolder(),
                            result.getUncompressedTmb(),
                            result.getTextures(),
                            result.getUncompressedTmbEntries(),
                            TXD_Tool.getInstance()
                    );
                }

                // Apply phase, guarded by the same has checks that filled the locals and run in
                // the order DXT, ETC, PVR, uncompressed; if one apply throws, the ones before it
                // have already run.
                if (result.hasDxt())
                {
                    TxdFileOps.applyRebuildResult(getApplicationContext(), dxtResultTxd);
                    TxdFileOps.applySimpleRebuildResult(getApplicationContext(), dxtResultTmb);
                }

                if (result.hasEtc())
                {
                    TxdFileOps.applyRebuildResult(getApplicationContext(), etcResultTxd);
                    TxdFileOps.applySimpleRebuildResult(getApplicationContext(), etcResultTmb);
                }

                if (result.hasPvr())
                {
                    TxdFileOps.applyRebuildResult(getApplicationContext(), pvrResultTxd);
                    TxdFileOps.applySimpleRebuildResult(getApplicationContext(), pvrResultTmb);
                }

                if (result.hasUncompressed())
                {
                    TxdFileOps.applySimpleRebuildResult(getApplicationContext(), uncompressedTmb);
                }


                // Written last; rebuilt becomes true only if nothing above threw.
                IntentUris.writeTxtFile(result.getTxt(), result.getProfiles(), result.getTextures());
                rebuilt = true;
            }
            catch (Exception ex)
            {
                // rebuilt stays false here, so finishRebuild reports failure even if result was
                // already set.
                TxdFileOps.cleanTempFiles(getApplicationContext(), cacheBundle.getCacheFolder());
                Log.e("TXD Tool - RebuildServ", "Failed to rebuild cache");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused)
        {
            // Runs on the main thread after doInBackground returns, so success is set before
            // finishRebuild reads it.
            success = rebuilt;
            finishRebuild(result, gameName, txtName, startId);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        statusText = this.getString(R.string.rebuild_starting);
        Notification notification = buildNotification(statusText, maxProgress, progress, null);

        // From Android Q the foreground service type is passed, here data sync.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(3030, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else
            startForeground(3030, notification);

        // The same broadcast updateProgress sends, carrying the current step, which is 0 on a
        // newly created service.
        Intent broadcastIntent = new Intent("com.ixrorix.txdw.progressaction");
        broadcastIntent.setPackage("com.ixrorix.txdw");
        broadcastIntent.putExtra("PARAM_STATUS", 100);
        broadcastIntent.putExtra("PARAM_PROGRESS", progress);
        broadcastIntent.putExtra("PARAM_TEXTURE", statusText);
        broadcastIntent.putExtra("PARAM_MAX", maxProgress);
        broadcastIntent.putExtra("PARAM_INDETERMINATE", false);
        this.sendBroadcast(broadcastIntent);

        try
        {
            final PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off; acquire() has no
            // timeout, so the lock is held until finishRebuild or onDestroy releases it. One
            // reference-counted lock serves every start, one count each.
            if (wakeLock == null)
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "txdtool:rebuildwakelock");
            wakeLock.acquire();
        }
        catch (Exception ex)
        {
            Logger.logMessage("Rebuild service : Can not create wakelock");
        }

        // The bundle is read as a Parcelable; the startId goes with the task to finishRebuild.
        CacheBundle cacheBundle = intent.getParcelableExtra("cacheBundle");
        // execute() uses AsyncTask's serial executor, so tasks from several starts run one after
        // another, never at once.
        new RebuildTask(cacheBundle, startId).execute();

        // If the process is killed, the service is not recreated, so onStartCommand never gets a
        // null intent from a restart.
        return Service.START_NOT_STICKY;
    }
}
