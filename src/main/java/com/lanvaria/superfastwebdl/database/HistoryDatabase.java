/*
 * getInstance hands out one helper per application context, and SQLiteOpenHelper creates the
 * history table on the first open. visitHistoryItem looks up the row for a url, then either
 * inserts it or raises its visit count, setting the current time and title either way.
 */
package com.lanvaria.superfastwebdl.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The browser's history table: one row an address, with its last title, last visit time and visit count. */
public class HistoryDatabase extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "historyManager";
	private static final int DATABASE_VERSION = 1;
	public static final String TABLE_HISTORY = "history";
	public static final String KEY_ID = "id";
	public static final String KEY_URL = "url";
	public static final String KEY_TITLE = "title";
	public static final String KEY_TIME_VISITED = "time";
	public static final String KEY_VISITS = "visits";

	private static HistoryDatabase mInstance;

	private final Context mContext;

	/** The database of the running application (a new application gets a new instance). */
	public static synchronized HistoryDatabase getInstance(Context context) {
		Context app = context.getApplicationContext();
		// The identity check replaces the helper when it was built for a different application
		// context than the one passed now.
		if (mInstance == null || mInstance.mContext != app) {
			mInstance = new HistoryDatabase(app);
		}
		return mInstance;
	}

	private HistoryDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// UNIQUE on url gives each address at most one row, which the update path relies on.
		db.execSQL("CREATE TABLE " + TABLE_HISTORY + " (" + KEY_ID + " INTEGER PRIMARY KEY, " + KEY_URL
				+ " TEXT UNIQUE, " + KEY_TITLE + " TEXT, " + KEY_TIME_VISITED + " INTEGER, " + KEY_VISITS
				+ " INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table with all its history, then recreates it empty.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY);
		onCreate(db);
	}

	/** Records a visit of url: a new row with one visit, or one more visit and the new title and time. */
	public synchronized void visitHistoryItem(String url, String title) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		// A null title is stored as an empty string.
		values.put(KEY_TITLE, title == null ? "" : title);
		// The time is in milliseconds since the epoch.
		values.put(KEY_TIME_VISITED, System.currentTimeMillis());
		Cursor c = db.query(TABLE_HISTORY, new String[] { KEY_VISITS }, KEY_URL + " = ?", new String[] { url },
				null, null, null);
		try {
			if (c.moveToFirst()) {
				// For example, a url visited 3 times gets visits 4, and its title and time are
				// replaced.
				values.put(KEY_VISITS, c.getInt(0) + 1);
				db.update(TABLE_HISTORY, values, KEY_URL + " = ?", new String[] { url });
			} else {
				values.put(KEY_URL, url);
				values.put(KEY_VISITS, 1);
				db.insert(TABLE_HISTORY, null, values);
			}
		} finally {
			// The cursor is closed even if the update or insert throws.
			c.close();
		}
	}
}
