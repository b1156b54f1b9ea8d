/*
 * Reacts to download-complete broadcasts by counting each valid finished download in a persisted
 * counter, then refreshing the notification, the badges and any listener of an "update_list"
 * broadcast. A static flag in DownloadsList suppresses one completion event: when it is set, that
 * event is skipped and the flag is cleared. A download is valid if it carries a "local_uri" extra,
 * or else if the system DownloadManager reports a successful status for its id.
 */
package com.lanvaria.superfastwebdl.downloads;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lanvaria.superfastwebdl.Activity_Home;
import com.lanvaria.superfastwebdl.database.PreferenceManager;
import com.lanvaria.superfastwebdl.database.Utils;
import com.lanvaria.superfastwebdl.downloads.ui.Db_Thumb_Image;
import com.lanvaria.superfastwebdl.downloader.DownloadsList;

public class DownloadBroadcastReceiver extends BroadcastReceiver {
    int notificationCount;
    PreferenceManager mPreferences;
    private Db_Thumb_Image mdb = null;
    private SQLiteDatabase db = null;

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();


        mPreferences = PreferenceManager.getInstance();


        // Defaults to 0 when the extra is absent; the id is only used when no "local_uri" extra is
        // present.
        Long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {


            if (!DownloadsList.d_cancel) {


                String downloadedFile = intent.getExtras().getString("local_uri");

                // The app's own downloader names the finished file and sends this only on success;
                // the system's download manager sends it for failures too, so its status is read.
                if (downloadedFile != null || validDownload(reference, context)) {
                    // Read, increment, store: for example, a stored 2 becomes 3 and is saved back
                    // before it is passed to the notification and badge updates.
                    notificationCount = mPreferences.getNotificationCounter();

                    notificationCount++;

                    System.out.println("DownloadBroadcastReceiver--> notification counter --> " + notificationCount);

                    mPreferences.setNotificationCounter(notificationCount);

                    Utils.sendNotification(context, notificationCount, "");

                    Activity_Home.update_badge(context);
                    Utils.update_badge(context);

                    Intent i_down = new Intent();
                    i_down.setAction("update_list");

                    context.sendBroadcast(i_down);

                }

            } else {
                // Clearing the flag lets the next completion be counted again, so only this one
                // event is skipped.
                DownloadsList.d_cancel = false;
            }
        }
    }

    /**
     * Returns true only if the DownloadManager holds a row for the id with STATUS_SUCCESSFUL; a
     * missing row or any other status, such as pending, running, paused or failed, gives false.
     */
    private boolean validDownload(long downloadId, Context context) {
        Log.d("Checking download status for id", " : " + downloadId);
        boolean bReturn = true;
        DownloadManager downloadManager = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();

        Cursor c = downloadManager.query(query.setFilterById(downloadId));
        if (c.moveToFirst()) {
            int status = c.getInt(c
                    .getColumnIndex(DownloadManager.COLUMN_STATUS));

            // Anything other than a finished download counts as invalid
            if (status != DownloadManager.STATUS_SUCCESSFUL) {
                bReturn = false;
                int reason = c.getInt(c
                        .getColumnIndex(DownloadManager.COLUMN_REASON));
                Log.d("",
                        "Download not correct, status [" + status
                                + "] reason [" + reason + "]");
            }
        } else {
            bReturn = false;
        }
        // Closed on both paths before returning, since the result is already held in bReturn.
        c.close();
        return bReturn;
    }
}
