/*
 * Keeps the in-memory list of downloads (infos) in step with the downloads table. Each download's
 * progress is stored as a string in SharedPreferences under its file name. newDownload and initDB
 * add entries; updateFile and deleteDownload change the table, the list and the preferences
 * together. saveProgress and readProgress share one text format, so a FileDownloader can resume
 * its byte ranges after the process restarts. SaveFileData can read progress ahead of initDB,
 * which then takes it from fileData.
 */
package com.lanvaria.superfastwebdl.downloader;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.lanvaria.superfastwebdl.database.BrowserApp;
import com.lanvaria.superfastwebdl.database.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The downloads of the application: the list shown in the Downloads tab (infos), kept in step
 * with the downloads table, and each download's progress, kept in the SharedPreferences file
 * PreferenceManager.DOWNLOADS under the download's file name (clearPreference drops it) so that
 * it survives the process.
 */
public class App {

	public static final String PREFS_NAME = PreferenceManager.DOWNLOADS;
	/**
	 * The part count for loaded entries, and the one FileDownloader.probe uses when an entry's own
	 * threads value is 0 or less.
	 */
	private static final int THREADS = 4;

	/**
	 * A synchronized list, so single calls lock it themselves; iterating over it must hold the
	 * list's lock, as find does.
	 */
	public static final List<DownloadInfo> infos = Collections.synchronizedList(new ArrayList<DownloadInfo>());

	/** Progress read by SaveFileData, by file name, for initDB. */
	static final Map<String, String> fileData = Collections.synchronizedMap(new HashMap<String, String>());

	public static int getThreads() {
		return THREADS;
	}

	static Context context() {
		return BrowserApp.getAppContext();
	}

	static String withSeparator(String dir) {
		if (dir.startsWith("file://"))
			dir = Uri.parse(dir).getPath();
		// Trailing separators are trimmed and one is added back: "/sdcard/dl//" gives
		// "/sdcard/dl/", so fileDir always ends with exactly one.
		while (dir.endsWith(File.separator))
			dir = dir.substring(0, dir.length() - 1);
		return dir + File.separator;
	}

	/** Makes the entry, stores its row and adds it to infos. */
	public static synchronized DownloadInfo newDownload(int state, String url, String fileName, String filePath, int threads,
			String fileType) {
		DownloadInfo info = new DownloadInfo();
		info.url = url;
		info.fileName = fileName;
		info.fileDir = withSeparator(filePath);
		// A null type is stored as "".
		info.type = fileType == null ? "" : fileType;
		info.threads = threads;
		info.state = DownloadInfo.DownloadState.fromInt(state);
		// The folder is made before the row is written, so the downloader finds its directory.
		new File(info.fileDir).mkdirs();
		DownloadsDbAdapter db = new DownloadsDbAdapter(context()).open();
		// The row id becomes the entry's id, which find, the adapter and FileDownloader's
		// notification ids use.
		info.id = db.createDownload(fileName, info.fileDir, url, info.state.toInt(), info.type);
		infos.add(info);
		return info;
	}

	/** Reads the stored progress of one download, which initDB then gives to its entry. */
	public static void SaveFileData(String fileName, Context ctx) {
		if (fileName == null)
			return;
		// Nothing is put for a name without stored progress, so initDB then reads the preferences
		// itself.
		String data = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(fileName, null);
		if (data != null)
			fileData.put(fileName, data);
	}

	/** Adds to infos each stored download that it does not hold yet, with its stored progress. */
	public static synchronized void initDB(Context ctx) {
		Cursor c = new DownloadsDbAdapter(ctx).open().fetchAllDownloads();
		try {
			// find skips rows already in infos, so a second initDB adds no duplicates. Being
			// synchronized with newDownload, the two never interleave.
			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				long id = c.getLong(c.getColumnIndex(DownloadsDbAdapter.KEY_ROWID));
				if (find(id) != null)
					continue;
				DownloadInfo info = new DownloadInfo();
				info.id = id;
				info.fileName = c.getString(c.getColumnIndex(DownloadsDbAdapter.KEY_NAME));
				info.fileDir = withSeparator(c.getString(c.getColumnIndex(DownloadsDbAdapter.KEY_DIRECTORY)));
				info.url = c.getString(c.getColumnIndex(DownloadsDbAdapter.KEY_URL));
				info.type = c.getString(c.getColumnIndex(DownloadsDbAdapter.KEY_TYPE));
				info.state = DownloadInfo.DownloadState.fromInt(c.getInt(c.getColumnIndex(DownloadsDbAdapter.KEY_STATUS)));
				// The table holds no part count, so every loaded entry gets THREADS.
				info.threads = getThreads();
				// Taken out of fileData, which then no longer holds it; a miss reads the
				// preferences directly.
				String data = fileData.remove(info.fileName);
				if (data == null)
					data = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(info.fileName, null);
				readProgress(info, data);
				// A downloader is made for the entry but not started.
				info.downloader = new FileDownloader(info, ctx);
				infos.add(info);
			}
		} finally {
			c.close();
		}
	}

	static DownloadInfo find(long id) {
		// Iterating a synchronized list needs its lock held.
		synchronized (infos) {
			for (DownloadInfo info : infos) {
				if (info.id == id)
					return info;
			}
		}
		return null;
	}

	/** "total|elapsedTime|firstByte:lastByte:downloaded,..." */
	static void saveProgress(Context ctx, DownloadInfo info) {
		StringBuilder sb = new StringBuilder();
		// For a 1000-byte file fetched for 5200 ms in two parts, this writes
		// "1000|5200|0:499:500,500:999:120".
		sb.append(info.total).append('|').append(info.elapsedTime).append('|');
		DownloadInfo.Part[] parts = info.parts;
		if (parts != null) {
			for (int i = 0; i < parts.length; i++) {
				if (i > 0)
					sb.append(',');
				sb.append(parts[i].firstByte).append(':').append(parts[i].lastByte).append(':').append(parts[i].downloaded);
			}
		}
		// commit writes before returning.
		ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(info.fileName, sb.toString()).commit();
	}

	static void readProgress(DownloadInfo info, String data) {
		if (data == null)
			return;
		try {
			// Limit -1 keeps a trailing empty field, so "-1|0|" gives three fields with f[2] equal
			// to "".
			String[] f = data.split("\\|", -1);
			info.total = Long.parseLong(f[0]);
			info.elapsedTime = Long.parseLong(f[1]);
			if (f[2].length() > 0) {
				String[] ps = f[2].split(",");
				DownloadInfo.Part[] parts = new DownloadInfo.Part[ps.length];
				long downloaded = 0;
				for (int i = 0; i < ps.length; i++) {
					String[] p = ps[i].split(":");
					parts[i] = new DownloadInfo.Part(Long.parseLong(p[0]), Long.parseLong(p[1]));
					parts[i].downloaded = Long.parseLong(p[2]);
					// The entry's downloaded is rebuilt as the sum of its parts: 620 in the
					// saveProgress example.
					downloaded += parts[i].downloaded;
				}
				info.parts = parts;
				info.downloaded = downloaded;
			}
		} catch (RuntimeException e) {
			Log.e("App", "bad progress for " + info.fileName, e);
		}
	}

	/** Removes the entry from infos and its row and progress from storage. */
	public static void deleteDownload(DownloadInfo info) {
		// Removing the entry first makes FileDownloader.save skip it, so a running download no
		// longer writes its progress back.
		infos.remove(info);
		Context ctx = context();
		new DownloadsDbAdapter(ctx).open().deleteDownload(info.id);
		ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove(info.fileName).commit();
	}

	/** Opens the file with the application that views its MIME type. */
	public static void launchFile(Context ctx, String dir, String name) {
		File file = new File(withSeparator(dir) + name);
		String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
		String type = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
		// NEW_TASK is required because ctx may be the application context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			ctx.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// Without an app for the type, a toast is shown instead of an exception.
			Toast.makeText(ctx, "No application can open " + name, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Renames or moves a stored file (oldPath is its full path, possibly a file:// address) to
	 * newDir + newName, and updates its row and its entry.
	 */
	public static boolean updateFile(String newName, String newDir, String oldName, String oldPath,
			boolean isFolderChange, long id) {
		String dir = withSeparator(newDir);
		File from = new File(oldPath.startsWith("file://") ? Uri.parse(oldPath).getPath() : oldPath);
		File to = new File(dir + newName);
		// An unchanged path moves nothing; only the row and the entry are rewritten.
		if (!from.getAbsolutePath().equals(to.getAbsolutePath())) {
			to.getParentFile().mkdirs();
			// When renameTo fails, as it does across file systems, the file is copied and the
			// source deleted. A failed copy returns false before the row is touched.
			if (!from.renameTo(to)) {
				if (!copy(from, to))
					return false;
				from.delete();
			}
		}
		ContentValues values = new ContentValues();
		values.put(DownloadsDbAdapter.KEY_NAME, newName);
		values.put(DownloadsDbAdapter.KEY_DIRECTORY, dir);
		Context ctx = context();
		new DownloadsDbAdapter(ctx).open().updateDownload(id, values);
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String data = prefs.getString(oldName, null);
		// Progress is keyed by file name, so it moves to the new key when the name changes.
		if (data != null && !oldName.equals(newName))
			prefs.edit().remove(oldName).putString(newName, data).commit();
		// The in-memory entry is updated in place, so the list shows the new place at once.
		DownloadInfo info = find(id);
		if (info != null) {
			info.fileName = newName;
			info.fileDir = dir;
		}
		return true;
	}

	private static boolean copy(File from, File to) {
		byte[] buf = new byte[8192];
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
			int n;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return true;
		} catch (IOException e) {
			Log.e("App", "copy failed", e);
			return false;
		}
	}
}
