/*
 * Resets the stored notification counter to zero whenever this receiver gets a broadcast, printing
 * the stack trace of any failure instead of letting it escape.
 */
package com.lanvaria.superfastwebdl.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvaria.superfastwebdl.database.BrowserApp;

public class NotificationDeleteReceiver extends BroadcastReceiver {

	public NotificationDeleteReceiver() {
	}


	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			BrowserApp.mpref.setNotificationCounter(0);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
