/*
 * Wraps the platform download manager behind the app's own Request and Query types, so callers
 * never touch android.app.DownloadManager directly. Each call looks up the system service again
 * through the application context. Each wrapper holds the platform object, which enqueue and query
 * unwrap.
 */
package com.lanvaria.superfastwebdl.downloads.providers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lanvaria.superfastwebdl.database.BrowserApp;

/**
 * The app's client of Android's system download provider (android.app.DownloadManager), for the
 * files that the browser hands over instead of fetching them with the app's own downloader.
 */
public class DownloadManager {

	/** The system provider serves the calling package's downloads, so neither argument is kept. */
	public DownloadManager(ContentResolver resolver, String packageName) {
	}

	/**
	 * Other applications' downloads need a system-only permission; the system provider lists this
	 * package's downloads, which are all the app reads.
	 */
	public void setAccessAllDownloads(boolean accessAllDownloads) {
	}

	/**
	 * Looked up on every call. It is null while BrowserApp has no context, which enqueue turns
	 * into -1 and query into null.
	 */
	private static android.app.DownloadManager system() {
		Context context = BrowserApp.getAppContext();
		return context == null ? null : (android.app.DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	/** Hands the request to the system provider; returns its download id, or -1 without one. */
	public long enqueue(Request request) {
		android.app.DownloadManager manager = system();
		return manager == null ? -1 : manager.enqueue(request.mRequest);
	}

	/** The system provider's rows for the query (its column names), or null without a provider. */
	public Cursor query(Query query) {
		android.app.DownloadManager manager = system();
		try {
			return manager == null ? null : manager.query(query.mQuery);
		} catch (RuntimeException e) {
			return null;
		}
	}

	public static class Request {
		/**
		 * Package-private so that enqueue can pass it on; the setters change it and return this,
		 * so calls can be chained.
		 */
		final android.app.DownloadManager.Request mRequest;

		public Request(Uri uri) {
			mRequest = new android.app.DownloadManager.Request(uri);
		}

		public Request setDestinationInExternalFilesDir(Context context, String dirType, String subPath) {
			mRequest.setDestinationInExternalFilesDir(context, dirType, subPath);
			return this;
		}

		public Request setTitle(CharSequence title) {
			mRequest.setTitle(title);
			return this;
		}
	}

	public static class Query {
		final android.app.DownloadManager.Query mQuery = new android.app.DownloadManager.Query();

		public Query setFilterById(long... ids) {
			mQuery.setFilterById(ids);
			return this;
		}

		/**
		 * flags are the platform STATUS_ constants ORed together; for example, STATUS_RUNNING |
		 * STATUS_PAUSED matches both states.
		 */
		public Query setFilterByStatus(int flags) {
			mQuery.setFilterByStatus(flags);
			return this;
		}
	}
}
