/*
 * Stores one PNG thumbnail per download id in a single SQLite table and decodes it back on read.
 * putThumb encodes and writes, getThumb reads and decodes, and deleteThumb removes the row. Each
 * of them opens the database lazily through the helper.
 */
package com.lanvaria.superfastwebdl.downloads.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/** The thumbnails of downloaded files, stored as PNG by download id. */
public class Db_Thumb_Image extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "thumbs.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "thumbs";
	private static final String KEY_ID = "_id";
	private static final String KEY_IMAGE = "image";

	public Db_Thumb_Image(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id is the INTEGER PRIMARY KEY, so there is at most one row per download id.
		db.execSQL("CREATE TABLE " + TABLE + " (" + KEY_ID + " INTEGER PRIMARY KEY, " + KEY_IMAGE + " BLOB)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade throws away every stored thumbnail instead of migrating it.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	/** The stored thumbnail of a download, or null. */
	public Bitmap getThumb(long id) {
		Cursor c = getReadableDatabase().query(TABLE, new String[] { KEY_IMAGE }, KEY_ID + " = ?",
				new String[] { String.valueOf(id) }, null, null, null);
		try {
			if (c.moveToFirst()) {
				byte[] image = c.getBlob(0);
				// decodeByteArray returns null for bytes it cannot decode, so callers see null in
				// that case as well.
				return BitmapFactory.decodeByteArray(image, 0, image.length);
			}
			return null;
		} finally {
			c.close();
		}
	}

	public void putThumb(long id, Bitmap thumb) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect.
		thumb.compress(Bitmap.CompressFormat.PNG, 100, out);
		ContentValues values = new ContentValues();
		values.put(KEY_ID, id);
		values.put(KEY_IMAGE, out.toByteArray());
		// replace inserts a new row or overwrites the row with the same _id, so storing twice
		// keeps the latest image.
		getWritableDatabase().replace(TABLE, null, values);
	}

	public void deleteThumb(long id) {
		getWritableDatabase().delete(TABLE, KEY_ID + " = ?", new String[] { String.valueOf(id) });
	}
}
