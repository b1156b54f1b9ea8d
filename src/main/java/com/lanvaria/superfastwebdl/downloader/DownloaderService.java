/*
 * Runs downloads in the background as an Android service, driven by the extras of each start
 * intent. onStartCommand picks one action per intent: a new download from url, file_name,
 * file_path and file_type; resuming or restarting the App.infos entry at a given index; or, when
 * none of those extras is present, launching every stored entry. Each path attaches a new
 * FileDownloader to a DownloadInfo and starts it from a short-lived background-priority thread on
 * AsyncTask's shared thread pool, so the service's main thread does not wait on it. App.infos is
 * the shared list that all these methods read and change.
 */
package com.lanvaria.superfastwebdl.downloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lanvaria.superfastwebdl.Logger;
import com.lanvaria.superfastwebdl.Activity_Home;
import com.lanvaria.superfastwebdl.R;

public class DownloaderService extends Service {

    boolean keepService = false;

    private boolean mPendingUpdate;


    /**
     * Handed to downloaders created by startDownload; the other launch paths build their
     * FileDownloader without it.
     */
    NotificationCompat.Builder mBuilder;
    NotificationManager mNotifyManager;
    String start_from = "";

    // ==========================================================================================
    // Overriding onBind methods | onCreate | onStartCommand | onDestroy
    // ==========================================================================================

    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

        super.onCreate();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        Log.e("OnStart", "Startcommand" + App.infos.size());
        Logger.log(DownloaderService.this, "Startcommand App.infos.size = " + App.infos.size());
        // A null intent skips every branch, and only the default Service result is returned.
        if (intent != null) {
            Log.e("OnStart", "Startcommand" + intent);

            // Only one action runs per intent, with url checked first, then resume, then restart.
            if (intent.hasExtra("url")) {

                try {
                    String url = intent.getStringExtra("url");
                    Logger.log(DownloaderService.this, "intent.hasExtra url = " + url);

                    String file_name = intent.getStringExtra("file_name");
                    String file_path = intent.getStringExtra("file_path");
                    String file_type = intent.getStringExtra("file_type");
                    // If creating or starting the new entry throws, every stored entry is launched
                    // instead. An exception from that fallback, or from reading the extras, is
                    // swallowed by the outer catch.
                    try {
                        DownloadInfo dwnload = App.newDownload(0, url, file_name, file_path, App.getThreads(), file_type);
                        startDownload(dwnload, App.getThreads());
                    } catch (Exception e) {
                        startAllDownloaders();
                    }

                } catch (Exception e) {
                }
            }
            else if (intent.hasExtra("resume")) {
                Logger.log(DownloaderService.this, "intent.hasExtra resume = ");
                // The extra is an index into App.infos; Bundle.getInt gives 0, the first entry, if
                // the value is not an int.
                int id = intent.getExtras().getInt("resume");
                resumeDownloader(id);

            } else if (intent.hasExtra("restart")) {
                int id = intent.getExtras().getInt("restart");
                restartDownloader(id);

            } else {
                Log.e("OnStart", "Startcommand in else");
                startAllDownloaders();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Only logs; no running downloader is stopped or cancelled here.
     */
    @Override
    public void onDestroy() {
        Log.e("onDestroy", "YES");
    }
// ==========================================================================================
// Overriding onBind methods END
// ==========================================================================================


    private void play(String url, String file_name, String file_path, String file_type) {

        // Promotes the service to the foreground with an ongoing notification that cannot be
        // cleared and opens Activity_Home. It then starts a new download the same way as the url
        // branch of onStartCommand.
        Notification note = new Notification(R.mipmap.app_icon,
                "Service Started",
                System.currentTimeMillis());

        Intent i = new Intent(this, Activity_Home.class);

        // Tapping the notification brings an existing Activity_Home to the top and clears the
        // activities above it.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pi = PendingIntent.getActivity(this, 0,
                i, 0);

        note.setLatestEventInfo(this, "Service Started",
                "",
                pi);

        note.flags |= Notification.FLAG_NO_CLEAR;

        note.flags |= Notification.FLAG_ONGOING_EVENT;

        startForeground(1000, note);

        try {
            DownloadInfo dwnload = App.newDownload(0, url, file_name, file_path, App.getThreads(), file_type);
            startDownload(dwnload, App.getThreads());
        } catch (Exception e) {
            // Unlike onStartCommand, a failure here is only printed and does not fall back to
            // startAllDownloaders.
            e.printStackTrace();
        }
    }


    @Override
    public boolean stopService(Intent name) {
        return super.stopService(name);
    }

    /**
     * Entries in PAUSEDBYUSER are left untouched. Any other state gets a downloader built with
     * mBuilder, queued on AsyncTask.THREAD_POOL_EXECUTOR.
     */
    public void startDownload(final DownloadInfo info, int threads) {
        Log.e("startDownload : ", "" + info.state);
        if (info.state != DownloadInfo.DownloadState.PAUSEDBYUSER) {

            info.downloader = new FileDownloader(info, this, mBuilder);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Lowers the priority of this launching thread only; the download work itself
                    // runs on a pool thread.
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    info.downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                }
            }).start();
        }
    }


    /**
     * Walks App.infos in order and relaunches each entry according to its state. PAUSED entries
     * are marked STARTED and shown as Starting..., PAUSEDBYUSER entries are skipped, and every
     * other state is relaunched as it stands.
     */
    void startAllDownloaders() {
        Log.e("App.infos.size()", "App : " + App.infos.size());
        for (int j = 0; j < App.infos.size(); j++) {
            final DownloadInfo info = App.infos.get(j);
            Log.e("App.infos.size()", "App : " + info.state);
            if (info.state == DownloadInfo.DownloadState.PAUSED) {
                info.downloader = new FileDownloader(info, this);
                new Thread(new Runnable() {
                    @Override
                    public void run() {


                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                        // The state is set before executeOnExecutor, so the task is queued with
                        // STARTED already in place.
                        info.state = DownloadInfo.DownloadState.STARTED;

                        info.downloader.status = "Starting...";
                        info.downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                    }
                }).start();

            } else if (info.state == DownloadInfo.DownloadState.PAUSEDBYUSER) {
            } else {

                info.downloader = new FileDownloader(info, this);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                        info.downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                    }
                }).start();
            }
        }
    }

    /**
     * Continues one download from its saved progress; an entry paused before it had parts starts
     * from nothing.
     */
    void resumeDownloader(int pos) {

        Log.e("App.infos.size()", "App : " + App.infos.size());
        Logger.log(DownloaderService.this, "App.infos.size() App : " + App.infos.size());
        // pos arrives from the resume extra and indexes App.infos directly.
        final DownloadInfo info = App.infos.get(pos);
        Logger.log(DownloaderService.this, "App : " + info.state+"Name : "+info.fileName);
        info.downloader = new FileDownloader(info, this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                info.state = DownloadInfo.DownloadState.STARTED;
                Logger.log(DownloaderService.this, "State : " + info.state);
                Logger.log(DownloaderService.this, "downloaded : " + info.downloaded);

                Logger.log(DownloaderService.this, "elapsedTime : " + info.elapsedTime);
                // Only lastStarted is refreshed. downloaded and elapsedTime keep their saved
                // values, which is what separates a resume from restartDownloader.
                info.lastStarted =System.currentTimeMillis();
                Logger.log(DownloaderService.this, "lastStarted : " + info.lastStarted);

                // Clears the cancel and pause flags on each saved part, logging its byte range and
                // progress. When parts is null the loop body never runs.
                for (int i=0; info.parts != null && i<info.parts.length; i++){
                    info.parts[i].cancelled = false;
                    info.parts[i].paused = false;
                    Logger.log(DownloaderService.this, "DownloaderService info1.parts[j] cancelled : " + info.parts[i].cancelled);
                    Logger.log(DownloaderService.this, "DownloaderService info1.parts[j] paused : " + info.parts[i].paused);
                    Logger.log(DownloaderService.this, "Range DownloaderService : firstByte : "+info.parts[i].firstByte+" - lastbyte : "+info.parts[i].lastByte+" - downloaded : "+info.parts[i].downloaded);
                    Log.e("Range", "firstByte : "+info.parts[i].firstByte+" - lastbyte : "+info.parts[i].lastByte+" - downloaded : "+info.parts[i].downloaded);

                }
                Logger.log(DownloaderService.this, "info1.total : " + info.total);
                info.downloader.status = "Starting...";
                Logger.log(DownloaderService.this, "DownloaderService info1.downloader.status : " + info.downloader.status);
                info.downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            }
        }).start();
    }

    /**
     * Restarts the entry at pos from scratch on a new FileDownloader, using the same thread and
     * executor pattern as resumeDownloader.
     */
    void restartDownloader(int pos) {
        final DownloadInfo info = App.infos.get(pos);
        Log.e("App.infos.size()", "App : " + info.state);
        info.downloader = new FileDownloader(info, this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                info.downloader.status = "Restarting...";
                // All reset fields are written before the task is queued, so the downloader starts
                // from TOSTART with no progress.
                info.state = DownloadInfo.DownloadState.TOSTART;
                info.downloaded = 0;
                info.elapsedTime = 0;
                // Clearing parts together with downloaded and elapsedTime throws away every saved
                // byte range and counter.
                info.parts = null;

                info.downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            }
        }).start();
    }

}
