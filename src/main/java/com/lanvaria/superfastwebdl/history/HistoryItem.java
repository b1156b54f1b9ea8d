/*
 * Holds one history entry: the address and title are fixed when it is built, and the visit time is
 * set afterwards.
 */
package com.lanvaria.superfastwebdl.history;

/** One visited page: its address, title and the time of the visit ("yyyy-MM-dd HH:mm:ss"). */
public class HistoryItem {

	private final String mUrl;
	private final String mTitle;
	/**
	 * Starts empty rather than null, so the time sort in HistoryManager can compare it directly;
	 * an empty time sorts after every real one.
	 */
	private String mDateTime = "";

	public HistoryItem(String url, String title) {
		mUrl = url;
		mTitle = title;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDateTime() {
		return mDateTime;
	}

	public void setDateTime(String dateTime) {
		mDateTime = dateTime;
	}
}
