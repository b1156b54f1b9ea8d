/*
 * getInstance builds the manager from BrowserApp's stored application context, so it works only
 * after BrowserApp.onCreate has run. The constructor opens both private SharedPreferences files
 * once. Each getter reads mPrefs with a fixed default, and each setter saves with apply. Only
 * clearPreference touches the downloads file.
 */
package com.lanvaria.superfastwebdl.database;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one SharedPreferences file (PREFERENCES). The downloader keeps each
 * download's data in a second file (DOWNLOADS) under the file's name, so that no file name can
 * clash with a setting; clearPreference drops it.
 */
public class PreferenceManager {

	public static final String PREFERENCES = "settings";

	public static final String DOWNLOADS = "downloads";

	/**
	 * getHomepage returns this until a homepage is saved.
	 */
	public static final String DEFAULT_HOMEPAGE = "https://www.google.com";

	private static final String PRO_VERSION = "pro_version";
	private static final String SELECTED_DIRECTORY = "selected_directory";
	private static final String ASV_DIALOG = "asv_dialog";
	private static final String ASVS_DIALOG = "asvs_dialog";
	private static final String FBD_DIALOG = "fbd_dialog";
	private static final String NOTIFICATION_COUNTER = "notification_counter";
	private static final String FULL_SCREEN_VIEW = "full_screen_view";
	private static final String HOMEPAGE = "homepage";
	private static final String SYSTEM_BROWSER_PRESENT = "system_browser_present";
	private static final String INCOGNITO_COOKIES = "incognito_cookies";
	private static final String REPORT_DIALOG = "report_dialog";

	private static PreferenceManager mInstance;

	private final Context mContext;
	private final SharedPreferences mPrefs;
	private final SharedPreferences mDownloads;

	private PreferenceManager(Context context) {
		mContext = context;
		mPrefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		mDownloads = context.getSharedPreferences(DOWNLOADS, Context.MODE_PRIVATE);
	}

	/** The settings of the running application (a new application gets a new instance). */
	public static synchronized PreferenceManager getInstance() {
		Context context = BrowserApp.getAppContext();
		// The instance is rebuilt when BrowserApp holds a different context from the one it was
		// made with.
		if (mInstance == null || mInstance.mContext != context) {
			mInstance = new PreferenceManager(context);
		}
		return mInstance;
	}

	private void putBoolean(String key, boolean value) {
		// apply updates memory at once and writes the file later, so a getter sees the new value
		// right away.
		mPrefs.edit().putBoolean(key, value).apply();
	}

	public boolean isProVersion() {
		return mPrefs.getBoolean(PRO_VERSION, false);
	}

	public void setProVersion(boolean value) {
		putBoolean(PRO_VERSION, value);
	}

	public String getSelectedDirectory() {
		// Empty until setSelectedDirectory stores a value.
		return mPrefs.getString(SELECTED_DIRECTORY, "");
	}

	public void setSelectedDirectory(String directory) {
		mPrefs.edit().putString(SELECTED_DIRECTORY, directory).apply();
	}

	/**
	 * Each of these dialog flags reads false until its setter stores true.
	 */
	public boolean getASVDialog() {
		return mPrefs.getBoolean(ASV_DIALOG, false);
	}

	public void setASVDialog(boolean value) {
		putBoolean(ASV_DIALOG, value);
	}

	public boolean getASVSDialog() {
		return mPrefs.getBoolean(ASVS_DIALOG, false);
	}

	public void setASVSDialog(boolean value) {
		putBoolean(ASVS_DIALOG, value);
	}

	public boolean getFBDDialog() {
		return mPrefs.getBoolean(FBD_DIALOG, false);
	}

	public void setFBDDialog(boolean value) {
		putBoolean(FBD_DIALOG, value);
	}

	public int getNotificationCounter() {
		// Starts at 0 when never set.
		return mPrefs.getInt(NOTIFICATION_COUNTER, 0);
	}

	public void setNotificationCounter(int count) {
		mPrefs.edit().putInt(NOTIFICATION_COUNTER, count).apply();
	}

	public boolean getFullScreenView() {
		return mPrefs.getBoolean(FULL_SCREEN_VIEW, false);
	}

	public void setFullScreenView(boolean value) {
		putBoolean(FULL_SCREEN_VIEW, value);
	}

	public String getHomepage() {
		return mPrefs.getString(HOMEPAGE, DEFAULT_HOMEPAGE);
	}

	public void setHomepage(String url) {
		mPrefs.edit().putString(HOMEPAGE, url).apply();
	}

	public boolean getSystemBrowserPresent() {
		return mPrefs.getBoolean(SYSTEM_BROWSER_PRESENT, false);
	}

	public void setSystemBrowserPresent(boolean value) {
		putBoolean(SYSTEM_BROWSER_PRESENT, value);
	}

	public boolean getIncognitoCookiesEnabled() {
		return mPrefs.getBoolean(INCOGNITO_COOKIES, false);
	}

	public void setReportDialog(boolean value) {
		putBoolean(REPORT_DIALOG, value);
	}

	/** Drops what the downloader stores for a download's file (see DOWNLOADS). */
	public void clearPreference(String name) {
		// commit writes right away, unlike the apply used for settings, so the removal is on disk
		// when this returns.
		mDownloads.edit().remove(name).commit();
	}
}
