/*
 * onCreate runs before any activity starts. It stores the application context statically, then
 * creates the PreferenceManager.
 */
package com.lanvaria.superfastwebdl.database;

import android.app.Application;
import android.content.Context;

/**
 * The application class (named in the manifest). Keeps the application context for code that has
 * none of its own, and the app's preferences.
 */
public class BrowserApp extends Application {

	private static Context context;

	public static PreferenceManager mpref;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		// Must come after the line above, because PreferenceManager.getInstance reads
		// getAppContext().
		mpref = PreferenceManager.getInstance();
	}

	public static Context getAppContext() {
		return context;
	}
}
