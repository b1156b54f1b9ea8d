/*
 * Loads the whole history file into mItems once per application instance. It then hands out copies
 * of that list and appends new entries to both the file and the list. getHistory and addHistory
 * lock the instance, so callers on several threads see one consistent list.
 */
package com.lanvaria.superfastwebdl.history;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps the visited pages in the file "history" of the app's files folder, one JSON object a line,
 * each address once (its first visit).
 */
public class HistoryManager {

	private static final String FILE = "history";
	private static HistoryManager mInstance;

	private final Context mContext;
	private final File mFile;
	private final List<HistoryItem> mItems = new ArrayList<HistoryItem>();

	/** The history of the running application (a new application gets a new instance). */
	public static synchronized HistoryManager getInstance(Context context) {
		Context app = context.getApplicationContext();
		// The contexts are compared by identity, so a new application context replaces the
		// instance and the file is read again.
		if (mInstance == null || mInstance.mContext != app) {
			mInstance = new HistoryManager(app);
		}
		return mInstance;
	}

	private HistoryManager(Context context) {
		mContext = context;
		mFile = new File(context.getFilesDir(), FILE);
		if (mFile.exists()) {
			// A line that fails to parse ends the load: the entries before it are kept and the
			// rest are not loaded.
			try (BufferedReader in = new BufferedReader(new FileReader(mFile))) {
				String line;
				while ((line = in.readLine()) != null) {
					JSONObject o = new JSONObject(line);
					// url is required, since getString throws without it; title and time default
					// to empty.
					HistoryItem item = new HistoryItem(o.getString("url"), o.optString("title"));
					item.setDateTime(o.optString("time"));
					mItems.add(item);
				}
			} catch (IOException | JSONException e) {
				Log.e("HistoryManager", "cannot read history", e);
			}
		}
	}

	/** The visited pages; sorted newest first when sort is true, else in the order of the visits. */
	public synchronized List<HistoryItem> getHistory(boolean sort) {
		// Returns a copy, so callers can sort or change it without touching mItems.
		List<HistoryItem> list = new ArrayList<HistoryItem>(mItems);
		if (sort) {
			Collections.sort(list, new Comparator<HistoryItem>() {
				@Override
				public int compare(HistoryItem a, HistoryItem b) {
					// Reversing the string order gives newest first, because every field of the
					// time format is fixed-width and zero-padded from year down to second.
					return b.getDateTime().compareTo(a.getDateTime());
				}
			});
		}
		return list;
	}

	/** Adds and saves the item; false when its address is already kept or it cannot be saved. */
	public synchronized boolean addHistory(HistoryItem item) {
		if (item.getUrl() == null) {
			return false;
		}
		// The address check is exact and case-sensitive, so the first visit's title and time are
		// the ones kept.
		for (HistoryItem h : mItems) {
			if (h.getUrl().equals(item.getUrl())) {
				return false;
			}
		}
		// Append mode adds one line without rewriting the file. mItems is updated only after the
		// write succeeds, so memory never holds an entry the file lacks.
		try (FileWriter out = new FileWriter(mFile, true)) {
			JSONObject o = new JSONObject();
			o.put("url", item.getUrl());
			o.put("title", item.getTitle());
			o.put("time", item.getDateTime());
			out.write(o.toString() + "\n");
		} catch (IOException | JSONException e) {
			Log.e("HistoryManager", "cannot save history", e);
			return false;
		}
		mItems.add(item);
		return true;
	}
}
