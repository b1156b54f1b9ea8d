/*
 * SQLite access to the downloads table. Every adapter shares one static DatabaseHelper, and so one
 * database; a query opens it through db when open was not called. Adapters are never closed, so
 * the many short-lived adapters in App, Utils and FileDownloader all work on the same open
 * database.
 */
package com.lanvaria.superfastwebdl.downloader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The downloads table: one row a download with its file name, directory (ending with a
 * separator), url, state number (DownloadInfo.DownloadState.toInt()) and type ("video",
 * "document" or "").
 */
public class DownloadsDbAdapter {

	public static final String KEY_ROWID = "_id";
	public static final String KEY_NAME = "name";
	public static final String KEY_DIRECTORY = "directory";
	public static final String KEY_URL = "url";
	public static final String KEY_STATUS = "status";
	public static final String KEY_TYPE = "type";

	private static final String DATABASE_NAME = "downloads.db";
	private static final String DATABASE_TABLE = "downloads";
	private static final int DATABASE_VERSION = 1;

	private static DatabaseHelper sHelper;

	private final Context mCtx;
	private SQLiteDatabase mDb;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		final Context context;

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// AUTOINCREMENT keeps SQLite from reusing the ids of deleted rows, so a new download
			// never gets an old one's id, thumbnail or notification id.
			db.execSQL("CREATE TABLE " + DATABASE_TABLE + " (" + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ KEY_NAME + " TEXT NOT NULL, " + KEY_DIRECTORY + " TEXT NOT NULL, " + KEY_URL + " TEXT, "
					+ KEY_STATUS + " INTEGER NOT NULL DEFAULT 0, " + KEY_TYPE + " TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public DownloadsDbAdapter(Context ctx) {
		// The application context keeps the shared helper from holding an activity. It also makes
		// the identity check in open match for callers from any screen.
		this.mCtx = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
	}

	/** One helper is shared by every adapter of the application, so callers need not close it. */
	public DownloadsDbAdapter open() {
		synchronized (DownloadsDbAdapter.class) {
			// The helper is remade only for a different context; with the application context it
			// is made once.
			if (sHelper == null || sHelper.context != mCtx) {
				sHelper = new DatabaseHelper(mCtx);
			}
			// getWritableDatabase creates the table on the first call and returns the same open
			// database afterwards.
			mDb = sHelper.getWritableDatabase();
		}
		return this;
	}

	private SQLiteDatabase db() {
		// Opens lazily, so calls work even when open was skipped.
		if (mDb == null)
			open();
		return mDb;
	}

	public long createDownload(String name, String directory, String url, int status, String type) {
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, name);
		values.put(KEY_DIRECTORY, directory);
		values.put(KEY_URL, url);
		values.put(KEY_STATUS, status);
		values.put(KEY_TYPE, type);
		// insert returns the new row id, or -1 on failure.
		return db().insert(DATABASE_TABLE, null, values);
	}

	public boolean updateDownload(long rowId, ContentValues values) {
		// True when at least one row changed.
		return db().update(DATABASE_TABLE, values, KEY_ROWID + "=?", new String[] { String.valueOf(rowId) }) > 0;
	}

	public boolean updateStatus(long rowId, int status) {
		ContentValues values = new ContentValues();
		values.put(KEY_STATUS, status);
		return updateDownload(rowId, values);
	}

	/** Rows whose directory is oldDirectory get the given values. */
	public int updateDownloadFolder(String oldDirectory, ContentValues values) {
		// Returns the number of rows changed.
		return db().update(DATABASE_TABLE, values, KEY_DIRECTORY + "=?", new String[] { oldDirectory });
	}

	public boolean deleteDownload(long rowId) {
		return db().delete(DATABASE_TABLE, KEY_ROWID + "=?", new String[] { String.valueOf(rowId) }) > 0;
	}

	public Cursor fetchAllDownloads() {
		// Ordered by id, which is the order the downloads were created.
		return db().query(DATABASE_TABLE, null, null, null, null, null, KEY_ROWID);
	}

	/** statuses: comma-separated state numbers, e.g. "0,1,2,3,5". */
	public Cursor fetchDownloadByStatus(String statuses) {
		String[] parts = statuses.split(",");
		String[] args = new String[parts.length];
		StringBuilder in = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			// Each number is parsed and reformatted, so text that is not a number throws
			// NumberFormatException. The values are bound to placeholders: "0,1,2,3,5" gives
			// "status IN (?,?,?,?,?)".
			args[i] = String.valueOf(Integer.parseInt(parts[i].trim()));
			in.append(i == 0 ? "?" : ",?");
		}
		return db().query(DATABASE_TABLE, null, KEY_STATUS + " IN (" + in + ")", args, null, null, KEY_ROWID);
	}

	/** The finished downloads: only the videos when onlyVideos, else every finished file. */
	public Cursor fetchCompletedDownload(boolean onlyVideos) {
		// FINISHED's number is bound as text; the status column has INTEGER affinity, so SQLite
		// compares it as a number.
		String finished = String.valueOf(DownloadInfo.DownloadState.FINISHED.toInt());
		if (onlyVideos) {
			return db().query(DATABASE_TABLE, null, KEY_STATUS + "=? AND " + KEY_TYPE + "=?",
					new String[] { finished, "video" }, null, null, KEY_ROWID);
		}
		return db().query(DATABASE_TABLE, null, KEY_STATUS + "=?", new String[] { finished }, null, null, KEY_ROWID);
	}
}
