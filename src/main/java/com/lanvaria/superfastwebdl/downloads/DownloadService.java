/*
 * Does no work of its own: every start request is stopped straight away.
 */
package com.lanvaria.superfastwebdl.downloads;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by Fragment_Browser before it hands a file to the system download provider (through
 * downloads.providers.DownloadManager), which does the transfer itself; so this service has
 * nothing left to run and stops at once.
 */
public class DownloadService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Stopping by startId keeps the service alive if a newer start has arrived, and
		// START_NOT_STICKY means the system does not recreate it after a kill.
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
