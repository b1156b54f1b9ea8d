/*
 * Restarts the download service whenever a connectivity check finds the network up, then ends at
 * once.
 */
package com.lanvaria.superfastwebdl.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by DownloaderStopReceiver on a connectivity change: with the network up it starts
 * DownloaderService with no extras, which relaunches the downloads that the network paused.
 */
public class NetWorkCheckService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (FileDownloader.isNetworkUp(this)) {
			startService(new Intent(this, DownloaderService.class));
		}
		// stopSelf(startId) stops only if this was the latest start request, so a check queued
		// meanwhile still runs, and START_NOT_STICKY keeps a killed check from being replayed.
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
