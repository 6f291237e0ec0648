/*
 * Runs a started, unbound foreground service that exports a batch of texture archives into a
 * folder chosen as a document URI. onStartCommand first posts an ongoing notification, then acts
 * on the intent action. EXPORT takes a wake lock and launches ExportTask on a background thread.
 * STATUS broadcasts whether an export is running. CANCEL cancels the task and stops the service.
 * ExportTask loads every archive through the repository, then exports each one in the preferred
 * format while updating the progress notification, and finishes through releaseAndStop. The
 * exporting flag, exportTask and wakeLock are the state shared by these paths.
 */
package com.ixrorix.txdw.services;

import androidx.documentfile.provider.DocumentFile;

import app.texture2.TextureArchive;

import texture2.CacheLookup;
import texture2.LanguageContextHelper;
import texture2.Logger;
import texture2.PendingIntentFlags;
import texture2.UriUtils;

import app.txd3.TxdRepository;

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
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.ixrorix.txdw.activities.MainContentActivity;

import java.util.ArrayList;
import java.util.List;

import com.ixrorix.txdw.R;


public class TXDExportService extends Service {



    /**
     * Set by EXPORT and reported by STATUS.
     */
    private boolean exporting = false;
    /**
     * Holds the task from the most recent EXPORT, so CANCEL reaches only that task.
     */
    private ExportTask exportTask;
    /**
     * Null until the first EXPORT creates it; if creation fails it stays null, and the release
     * paths catch the resulting exception.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Builds, but does not post, a notification. max_progress and current_progress feed
     * setProgress, indeterminateProgress shows a spinner bar, and done marks a final notice that
     * may be dismissed on tap.
     */
    private Notification buildNotification(String content,  int max_progress, int current_progress, boolean indeterminateProgress, boolean done)
    {
        Intent notificationIntent = new Intent(  getApplicationContext(), MainContentActivity.class);
        // Together these flags bring an existing MainContentActivity to the front on tap instead
        // of stacking a new instance.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |  Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent resultPending = PendingIntent.getActivity(getApplicationContext(),0, notificationIntent, PendingIntentFlags.getPendingFlags());
        Notification result;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            // The channel is recreated on every call; re-creating an existing id does not
            // duplicate it. Low importance means the notification posts without sound.
            NotificationChannel notificationChannel = new NotificationChannel(   "MULTIPLETXDEXPORT",  getApplicationContext().getString(R.string.exportChannelName), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription( getApplicationContext().getString(R.string.exportChannelName));
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            NotificationManager notificationManager = (NotificationManager)getApplicationContext().getSystemService( Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
            Notification.Builder notificationBuilder = new Notification.Builder( getApplicationContext(), "MULTIPLETXDEXPORT")
                    .setContentTitle( getApplicationContext().getString(R.string.exportChannelName))
                    .setContentText(content)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setProgress(max_progress,current_progress,indeterminateProgress)
                    .setAutoCancel(done)
                    .setContentIntent(resultPending);


            if(resultPending!=null)
            {
                notificationBuilder = notificationBuilder
                        .setContentIntent(resultPending);
                notificationBuilder = notificationBuilder
                        .setAutoCancel(true);
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                // From Android 12, foreground-service notifications may be delayed; this asks for
                // the notification to be shown at once.
                notificationBuilder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
            }

            result = notificationBuilder.build();
        }
        else
        {
            // Before Android 8 there are no channels, and the title comes from a different string
            // than in the branch above.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder( getApplicationContext())
                    .setContentTitle( getApplicationContext().getString(R.string.exportNotificationTitle))
                    .setContentText(content)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setProgress(max_progress,current_progress,indeterminateProgress)
                    .setAutoCancel(done)
                    .setContentIntent(resultPending);
            if(resultPending!=null)
            {
                notificationBuilder = notificationBuilder
                        .setContentIntent(resultPending);
                notificationBuilder = notificationBuilder
                        .setAutoCancel(true);
            }

            result = notificationBuilder.build();
        }
        return result;
    }

    class ExportTask extends AsyncTask<Void,Void,Void> {
        private String[] uris;
        private String[] names;
        private String savePath;

        /**
         * The arrays are stored as given. names is indexed in step with uris, so it must be at
         * least as long as uris.
         */
        public ExportTask(String[] uris,String names[],  String savePath,boolean subfolder){
            this.uris = uris;
            this.names = names;
            this.savePath = savePath;
            this.subfolders = subfolder;
        }

        private boolean subfolders;

        @Override
        protected Void doInBackground(Void... params) {
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Resolves the repository and reads the "format" preference, defaulting to "PNG", once
            // for the whole batch.
            TxdRepository repository = CacheLookup.INSTANCE.findCache(getApplicationContext());
            String format = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("format","PNG");
            List<Uri> l_uris = new ArrayList<>();
            for(String uri: uris)
            {
                l_uris.add(Uri.parse(uri));
            }

            // If the save folder cannot be resolved, the task ends without any notice;
            // onPostExecute still runs and stops the service.
            DocumentFile f = UriUtils.resolveDocumentFile(Uri.parse(savePath),getApplicationContext());
            if(f == null)
            {
                return null;
            }
            int current = 0;
            List<TextureArchive> txds = new ArrayList<>();
            for( Uri u : l_uris)
            {

                // A missing name, a failed load or a null result only drops that archive. For
                // example, with 3 uris of which one fails, txds holds 2.
                try {
                    TextureArchive t = repository.loadTxd(u,this.names[current]);
                    if(t!=null) {
                        txds.add(t);
                    }
                }
                catch( Exception err)
                {
                    Logger.logException(err);
                }
                // names[] runs parallel to uris[], so advance for every uri
                current++;
            }
            // Reset so current now counts archives exported, not uris read.
            current = 0;

            for(TextureArchive c : txds)
            {
                // Cancellation is checked only between archives; an export already running
                // continues until exportTxd returns.
                if(isCancelled())
                {
                    // Uses id 3130, the foreground notification's id, so the cancelled notice
                    // replaces the progress bar.
                    notificationManager.notify(3130,buildNotification(getApplicationContext().getString(R.string.exportCancelledText),0,0,false,true));
                    break;
                }
                // Progress is posted before each export, so with 2 archives it shows 0/2 then 1/2,
                // and the done notice follows.
                notificationManager.notify(3130,buildNotification(getApplicationContext().getString(R.string.exportProgressText) + ":" +c.getName(),txds.size(),current,false,false));
                try {
                    // A failed export is logged and the loop moves on to the next archive.
                    repository.exportTxd(c,format, f, this.subfolders);
                }
                catch(Exception err)
                {
                    Log.e("TXD Tool - TXDExpServ",String.valueOf(err.getMessage()));
                }
                current++;
            }
            if(!isCancelled()) {
                // The done notice uses id 2, the same id CANCEL posts to, so it stays apart from
                // the ongoing notification.
                notificationManager.notify(2, buildNotification(getApplicationContext().getString(R.string.exportDoneText), 0, 0, false, true));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // AsyncTask calls this only when the task was not cancelled; the CANCEL path calls
            // releaseAndStop itself.
            releaseAndStop();
        }


    }

    /**
     * Shared finish for normal completion and CANCEL: releases the wake lock, broadcasts the idle
     * status, and stops the service.
     */
    private  void releaseAndStop()
    {
        try {

            // isHeld guards against releasing an unheld lock; a null wakeLock throws here and is
            // caught and logged.
            if(wakeLock.isHeld()) {
                wakeLock.release();
            }

        }
        catch (Exception err)
        {
            Log.e("TXD Tool - TXDExpServ","Can not release wakelock");
        }
        sendStatusBroadcast(false);
        // false leaves the last posted notification showing after the service leaves the
        // foreground.
        stopForeground(false);
        stopSelf();
    }

    private void sendStatusBroadcast(boolean isExporting)
    {
        // 100: an export is running
        // 200: no export is running
        if(isExporting)
        {
            Intent i = new Intent("com.ixrorix.txdw.multiexport");
            // Restricting the broadcast to this package keeps other apps from receiving it.
            i.setPackage("com.ixrorix.txdw");
            i.putExtra("PARAM_STATUS",100);
            sendBroadcast(i);
        }
        else
        {
            Intent i = new Intent("com.ixrorix.txdw.multiexport");
            i.setPackage("com.ixrorix.txdw");
            i.putExtra("PARAM_STATUS",200);
            sendBroadcast(i);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every string this service loads, including notification texts, comes from the context
        // returned by LanguageContextHelper.wrapContext.
        super.attachBaseContext(LanguageContextHelper.wrapContext(newBase));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binder, so clients can only start the service, not bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // Covers the system destroying the service without releaseAndStop having run.
        try {

            if(wakeLock.isHeld()) {
                wakeLock.release();
            }

        }
        catch (Exception err)
        {
            Log.e("TXD Tool - TXDExpServ","TXD Export service : Can not release wakelock");
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // startForeground runs before the action is checked, so every start, including STATUS and
        // a null intent, first enters the foreground with the "started" notification.
        Notification notification = buildNotification(getApplicationContext().getString(R.string.exportStartedText),0,0,true,false);
        int NOTIFICATION_ID = 3130;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            // From Android 10 the foreground call also declares the service's type.
            startForeground(NOTIFICATION_ID,notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        }
        else
        {
            startForeground(NOTIFICATION_ID,notification);
        }
        if(intent!=null&&intent.getAction()!=null) {
            if (intent.getAction().equals("com.ixrorix.txdw.action.EXPORT")) {


                try{
                    PowerManager pwmgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    // A partial lock keeps the CPU running with the screen off. It has no timeout
                    // and is held until releaseAndStop or onDestroy. A second EXPORT acquires the
                    // same reference-counted lock again.
                    if(wakeLock == null)
                        wakeLock = pwmgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "txdtool:txdexportwakelock");
                    wakeLock.acquire();
                }
                catch (Exception err)
                {
                    Log.e("TXD Tool - TXDExpServ","TXD Export service : Can not create wakelock");
                    Log.e("TXD Tool - TXDExpServ",String.valueOf(err.getMessage()));
                }

                // All three extras must be present: a null uris or savepath fails inside the
                // background task, not here.
                String [] uris = intent.getStringArrayExtra("uris");
                String [] txdsnames = intent.getStringArrayExtra("names");
                String savepath = intent.getStringExtra("savepath");
                boolean subfolders = intent.getBooleanExtra("subfolders",false);

                // Each EXPORT overwrites exportTask. Plain execute queues tasks on AsyncTask's
                // serial executor, so a second batch waits for the first to finish.
                exportTask = new ExportTask(uris,txdsnames,savepath,subfolders);

                exportTask.execute();
                exporting = true;
                sendStatusBroadcast(true);
            } else if(intent.getAction().equals("com.ixrorix.txdw.action.STATUS"))
            {
                sendStatusBroadcast(exporting);
                // With no export running, removes the notification this start just posted, since
                // STATUS produces no result of its own; a running export is left to finish.
                if (!exporting) {
                    stopForeground(true);
                    stopSelf();
                }
            }
            else if(intent.getAction().equals("com.ixrorix.txdw.action.CANCEL"))
            {
                if (exportTask!=null)
                {
                    // cancel(true) also interrupts the worker thread and suppresses onPostExecute.
                    exportTask.cancel(true);
                }

                ((NotificationManager) getApplicationContext().getSystemService(getApplicationContext().NOTIFICATION_SERVICE)).notify(2, buildNotification(getApplicationContext().getString(R.string.exportCancelledText),0,0,false,true));
                // Stops at once; the background thread may still be finishing the archive it is
                // exporting.
                releaseAndStop();
            }

        }
        else
        {
            Log.e("TXD Tool - TXDExpServ","Received null intent");
        }

        // If the process is killed, the system does not recreate the service, so an interrupted
        // batch is not resumed.
        return Service.START_NOT_STICKY;
    }
}
