/*
 * One download's data, shared by the list, the adapter and FileDownloader's threads. Fields that
 * the fetching threads write are volatile, and state, parts and the downloaded sum are changed
 * under the entry's own lock.
 */
package com.lanvaria.superfastwebdl.downloader;

/**
 * One entry of the downloads list: where the file comes from and goes to, its state and its
 * progress, split into byte ranges (parts) that are fetched in parallel.
 */
public class DownloadInfo {

	/** The numbers are the values of the "status" column of the downloads table. */
	public enum DownloadState {
		TOSTART(0), STARTED(1), PAUSED(2), PAUSEDBYUSER(3), FINISHED(4), STOPPED(5);

		private final int value;

		DownloadState(int value) {
			this.value = value;
		}

		public int toInt() {
			return value;
		}

		public static DownloadState fromInt(int value) {
			for (DownloadState s : values()) {
				if (s.value == value)
					return s;
			}
			// Unknown numbers become TOSTART, so a row with an unexpected status counts as not
			// started.
			return TOSTART;
		}
	}

	/** The byte range firstByte..lastByte of the file (lastByte -1: up to the end, length unknown). */
	public static class Part {
		public long firstByte;
		public long lastByte;
		/**
		 * Bytes written from firstByte on; a run resumes the part at firstByte + downloaded.
		 */
		public volatile long downloaded;
		public volatile boolean cancelled;
		/**
		 * Set by other threads; fetch checks them between reads.
		 */
		public volatile boolean paused;

		public Part(long firstByte, long lastByte) {
			this.firstByte = firstByte;
			this.lastByte = lastByte;
		}

		boolean isComplete() {
			// A part is complete once the next byte to fetch lies past lastByte: part 0..499
			// completes at 500 downloaded. A part with a negative lastByte (unknown end) is never
			// complete.
			return lastByte >= 0 && firstByte + downloaded > lastByte;
		}
	}

	public long id;
	public String url;
	public String fileName;
	/** Always ends with a separator. */
	public String fileDir;
	public String type;
	public int threads;

	public volatile DownloadState state = DownloadState.TOSTART;
	/**
	 * Sum of the parts' downloaded counts.
	 */
	public volatile long downloaded;
	/** Length of the file in bytes, -1 while unknown. */
	public volatile long total = -1;
	/**
	 * Milliseconds spent fetching over all runs; lastStarted is when the current run began.
	 */
	public volatile long elapsedTime;
	public volatile long lastStarted;
	public volatile Part[] parts;
	/**
	 * The downloader whose status is shown and whose pause and restart are offered; runner is the
	 * one that holds the entry while fetching.
	 */
	public volatile FileDownloader downloader;

	/** The downloader that is fetching the parts right now, if any. */
	volatile FileDownloader runner;
}
