/*
 * When the broadcast arrives, logs it and starts NetWorkCheckService; nothing in the received
 * intent is read.
 */
package com.lanvaria.superfastwebdl.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DownloaderStopReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("onReceive", "YES");
        context.startService(new Intent(context, NetWorkCheckService.class));
    }

}
