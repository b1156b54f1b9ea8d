/*
 * An AsyncTask whose background run owns one DownloadInfo at a time. It waits for any earlier
 * runner of the same entry, marks the entry STARTED and probes the server when the entry has no
 * parts yet. It then starts one thread per unfinished part and polls them every 250 ms to update
 * elapsed time, the notification and the stored progress, each at most once a second. The fetch
 * threads write straight into the file at their offsets and add to the entry's sum under its lock.
 * end turns the outcome into FINISHED, PAUSEDBYUSER, STOPPED or PAUSED, while pauseDownload and
 * restartDownload act from other threads through the parts' flags.
 */
package com.lanvaria.superfastwebdl.downloader;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lanvaria.superfastwebdl.Activity_Home;
import com.lanvaria.superfastwebdl.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

/**
 * Fetches one download: reads its length, splits it into byte ranges when the server takes Range
 * requests (one range otherwise), fetches the ranges in parallel into the file at their offsets and
 * keeps the entry's progress, state, database row and notification current. A run continues each
 * range from firstByte + downloaded, or starts from nothing when the entry has no parts.
 */
public class FileDownloader extends AsyncTask<Void, Void, Void> {

	private static final String TAG = "FileDownloader";
	private static final int BUFFER = 8192;
	/**
	 * The notification id is this base plus the entry id, apart from the id 0 of
	 * Utils.sendNotification.
	 */
	private static final int NOTIFICATION_BASE = 2000;

	/**
	 * The text that DownloadsAdapter and the notification show.
	 */
	public volatile String status;

	private final DownloadInfo info;
	private final Context context;
	private NotificationCompat.Builder builder;
	/**
	 * Counted down when doInBackground ends, so a later downloader of the same entry, waiting in
	 * run, can start.
	 */
	private final CountDownLatch done = new CountDownLatch(1);
	/**
	 * Set for failures that end the run as STOPPED; other failures end it as PAUSED.
	 */
	private volatile boolean refused;
	private volatile String failure;
	/**
	 * lastSaved and lastNotified limit saves and notification updates to about one a second.
	 */
	private long lastSaved;
	private long lastNotified;

	/** An answer of the server that ends the download as failed. */
	private static class RefusedException extends IOException {
		RefusedException(String message) {
			super(message);
		}
	}

	public FileDownloader(DownloadInfo info, Context context) {
		this(info, context, null);
	}

	public FileDownloader(DownloadInfo info, Context context, NotificationCompat.Builder builder) {
		this.info = info;
		// The application context, since the task outlives the screen that started it.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.builder = builder;
		this.status = statusOf(info.state);
	}

	static String statusOf(DownloadInfo.DownloadState state) {
		switch (state) {
		case STARTED:
			return "Downloading...";
		case PAUSED:
			return "Paused (network)";
		case PAUSEDBYUSER:
			return "Paused";
		case FINISHED:
			return "Completed";
		case STOPPED:
			return "Failed";
		default:
			return "Starting...";
		}
	}

	static boolean isNetworkUp(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	/** Stops the parts; the entry stays paused by the user until it is started again. */
	public void pauseDownload() {
		synchronized (info) {
			// Finished and failed entries are left as they are.
			if (info.state == DownloadInfo.DownloadState.FINISHED || info.state == DownloadInfo.DownloadState.STOPPED)
				return;
			info.state = DownloadInfo.DownloadState.PAUSEDBYUSER;
			DownloadInfo.Part[] parts = info.parts;
			if (parts != null) {
				for (DownloadInfo.Part part : parts)
					part.paused = true;
			}
		}
		status = statusOf(DownloadInfo.DownloadState.PAUSEDBYUSER);
		FileDownloader current = info.downloader;
		// The entry's current downloader gets the text too, since that is the one the adapter
		// shows.
		if (current != null)
			current.status = status;
		new DownloadsDbAdapter(context).open().updateStatus(info.id, DownloadInfo.DownloadState.PAUSEDBYUSER.toInt());
	}

	/** Drops the progress and fetches the file again from its first byte. */
	public void restartDownload() {
		// A new task is needed because an AsyncTask runs once. The builder is handed on, so the
		// same notification is updated.
		FileDownloader again = new FileDownloader(info, context, builder);
		synchronized (info) {
			DownloadInfo.Part[] parts = info.parts;
			if (parts != null) {
				for (DownloadInfo.Part part : parts)
					part.cancelled = true;
			}
			info.state = DownloadInfo.DownloadState.TOSTART;
			// With no parts, the new run probes again, which truncates the file and fetches from
			// byte 0.
			info.parts = null;
			info.downloaded = 0;
			info.elapsedTime = 0;
		}
		again.status = "Restarting...";
		info.downloader = again;
		// The thread pool lets it run alongside other downloads instead of queueing behind them.
		again.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			run();
		} catch (InterruptedException e) {
			Log.i(TAG, "cancelled " + info.fileName);
		} catch (RuntimeException e) {
			// Any unexpected exception ends the run as STOPPED, with the exception text as the
			// reason.
			Log.e(TAG, "download failed " + info.fileName, e);
			failure = e.toString();
			refused = true;
			end(false);
		} finally {
			synchronized (info) {
				// The entry is released only by its holder. done.countDown then wakes a downloader
				// waiting in run.
				if (info.runner == this)
					info.runner = null;
			}
			done.countDown();
		}
		return null;
	}

	private void run() throws InterruptedException {
		// A downloader still fetching this entry finishes first; meanwhile it stays the entry's own.
		while (true) {
			FileDownloader previous;
			synchronized (info) {
				// After each wait the check repeats, since another waiter may have taken the entry
				// first.
				previous = info.runner;
				if (previous == null || previous == this) {
					info.runner = this;
					break;
				}
			}
			// While this task waits, the entry points at the downloader that is fetching, so pause
			// and status reach that one.
			info.downloader = previous;
			previous.done.await();
		}
		synchronized (info) {
			DownloadInfo.DownloadState state = info.state;
			// A task cancelled before it starts leaves the state untouched.
			if (isCancelled())
				return;
			// Finished, failed and user-paused entries are not fetched; their status text is
			// refreshed and the run ends.
			if (state == DownloadInfo.DownloadState.FINISHED || state == DownloadInfo.DownloadState.STOPPED
					|| state == DownloadInfo.DownloadState.PAUSEDBYUSER) {
				status = statusOf(state);
				return;
			}
			info.state = DownloadInfo.DownloadState.STARTED;
		}
		info.downloader = this;
		status = statusOf(DownloadInfo.DownloadState.STARTED);
		info.lastStarted = System.currentTimeMillis();
		new DownloadsDbAdapter(context).open().updateStatus(info.id, DownloadInfo.DownloadState.STARTED.toInt());
		notifyProgress(true);

		// Without a network the run ends as PAUSED with a reason, since refused is still false.
		if (!isNetworkUp(context)) {
			failure = "waiting for network";
			end(false);
			return;
		}
		File file = new File(info.fileDir + info.fileName);
		file.getParentFile().mkdirs();
		HttpURLConnection first = null;
		if (info.parts == null) {
			try {
				first = probe(file);
			} catch (IOException e) {
				Log.e(TAG, "cannot start " + info.url, e);
				failure = e instanceof RefusedException ? e.getMessage() : e.toString();
				// Nothing fetched yet: with the network up the server refused the address.
				refused = e instanceof RefusedException || isNetworkUp(context);
				end(false);
				return;
			}
		}
		DownloadInfo.Part[] parts = info.parts;
		// Ranged means several parts, or one part with a known end on a fresh connection. The
		// probe's own connection already asked for bytes=0-, so it needs no new Range. Example: a
		// 200 answer of 5000 bytes gives one part 0..4999; on a later run first is null, so fetch
		// sends a Range to resume.
		boolean ranged = parts.length > 1 || (parts.length == 1 && parts[0].lastByte >= 0 && first == null);
		Thread[] threads = new Thread[parts.length];
		for (int i = 0; i < parts.length; i++) {
			final DownloadInfo.Part part = parts[i];
			// Flags are cleared only while the entry is still STARTED, so a pause that arrived
			// since is kept.
			if (info.state == DownloadInfo.DownloadState.STARTED) {
				part.paused = false;
				part.cancelled = false;
			}
			// Complete parts get no thread; their slot stays null, and the join loops skip it.
			if (part.isComplete())
				continue;
			// Only part 0 gets the probe's connection, because its body starts at byte 0.
			final HttpURLConnection connection = i == 0 ? first : null;
			final boolean byRange = ranged;
			threads[i] = new Thread(new Runnable() {
				@Override
				public void run() {
					fetch(part, connection, byRange, file);
				}
			});
			threads[i].start();
		}
		// When part 0 needs no thread, nothing reads the probe's connection, so it is closed here.
		if (first != null && threads[0] == null)
			first.disconnect();
		long base = info.elapsedTime;
		long started = info.lastStarted;
		try {
			for (Thread thread : threads) {
				while (thread != null && thread.isAlive()) {
					// Polls every 250 ms. Elapsed time is the time from earlier runs plus the time
					// since this run started.
					thread.join(250);
					info.elapsedTime = base + System.currentTimeMillis() - started;
					notifyProgress(false);
					// Progress is stored at most about once a second while the parts run.
					if (System.currentTimeMillis() - lastSaved > 1000)
						save();
				}
			}
		} catch (InterruptedException e) {
			// cancel(true): stop every part, keep what was fetched
			for (DownloadInfo.Part part : parts)
				part.cancelled = true;
			for (Thread thread : threads) {
				while (thread != null && thread.isAlive()) {
					try {
						// Joins again after an interrupt, so no part writes after the save below.
						thread.join();
					} catch (InterruptedException again) {
						// keep waiting for the part to stop
					}
				}
			}
			save();
			cancelNotification();
			// Rethrown so doInBackground logs the cancel and releases the entry.
			throw e;
		}
		info.elapsedTime = base + System.currentTimeMillis() - started;
		boolean complete = true;
		for (DownloadInfo.Part part : parts)
			complete &= part.isComplete();
		end(complete);
		if (complete)
			sendComplete(file);
	}

	/**
	 * Asks for the whole file from byte 0 and makes the parts from the answer. Returns the open
	 * connection, whose body is part 0.
	 */
	private HttpURLConnection probe(File file) throws IOException {
		HttpURLConnection connection = open();
		// Asking for bytes=0- shows whether the server takes ranges: a 206 with Content-Range
		// means it does.
		connection.setRequestProperty("Range", "bytes=0-");
		int code = connection.getResponseCode();
		if (code >= 400) {
			connection.disconnect();
			throw new RefusedException("HTTP " + code);
		}
		long total = -1;
		String range = connection.getHeaderField("Content-Range");
		if (code == HttpURLConnection.HTTP_PARTIAL && range != null && range.lastIndexOf('/') >= 0) {
			try {
				// The total follows the '/': "bytes 0-999/1000" gives 1000. A "*" fails to parse
				// and leaves -1.
				total = Long.parseLong(range.substring(range.lastIndexOf('/') + 1).trim());
			} catch (NumberFormatException e) {
				total = -1;
			}
		}
		DownloadInfo.Part[] parts;
		if (total >= 0) {
			// One part per thread, but never more parts than bytes. 1000 bytes in 4 parts gives
			// 0-249, 250-499, 500-749 and 750-999. With 1003 bytes the last part, 750-1002, takes
			// the remainder.
			int count = (int) Math.max(1, Math.min(info.threads > 0 ? info.threads : App.getThreads(), total));
			long size = total / count;
			// A total of 0 gives no parts.
			parts = new DownloadInfo.Part[total == 0 ? 0 : count];
			for (int i = 0; i < parts.length; i++)
				parts[i] = new DownloadInfo.Part(i * size, i == count - 1 ? total - 1 : (i + 1) * size - 1);
		} else {
			// Without ranges there is one part. An unknown length gives -1, so lastByte is
			// negative, which the part treats as an unknown end.
			total = code == HttpURLConnection.HTTP_OK ? connection.getContentLength() : -1;
			parts = new DownloadInfo.Part[] { new DownloadInfo.Part(0, total - 1) };
		}
		RandomAccessFile out = new RandomAccessFile(file, "rw");
		try {
			// The file is emptied, so bytes from an earlier file of the same name do not remain.
			out.setLength(0);
		} finally {
			out.close();
		}
		info.total = total;
		info.downloaded = 0;
		info.parts = parts;
		// A pause that arrived during the probe is carried over to the new parts.
		if (info.state == DownloadInfo.DownloadState.PAUSEDBYUSER) {
			for (DownloadInfo.Part part : parts)
				part.paused = true;
		}
		// Stored at once, so a later run after a restart finds the same split.
		save();
		return connection;
	}

	private HttpURLConnection open() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(info.url).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		// Identity encoding keeps offsets and lengths those of the file itself, not of a
		// compressed body.
		connection.setRequestProperty("Accept-Encoding", "identity");
		return connection;
	}

	private boolean stopped(DownloadInfo.Part part) {
		// A part stops on its own flags, on the task's cancel, or on the entry's user pause.
		return part.paused || part.cancelled || isCancelled() || info.state == DownloadInfo.DownloadState.PAUSEDBYUSER;
	}

	/** Fetches the rest of one part into the file at its offset. */
	private void fetch(DownloadInfo.Part part, HttpURLConnection connection, boolean ranged, File file) {
		InputStream in = null;
		RandomAccessFile out = null;
		try {
			long from = part.firstByte + part.downloaded;
			if (connection == null) {
				connection = open();
				if (ranged || from > 0)
					connection.setRequestProperty("Range", "bytes=" + from + "-" + (part.lastByte >= 0 ? part.lastByte : ""));
				int code = connection.getResponseCode();
				if (code >= 400)
					throw new RefusedException("HTTP " + code);
				// A server that ignores the Range sends the whole body from byte 0. Only a part
				// starting at byte 0 can use that; it starts over, and its bytes are taken off the
				// entry's sum.
				if (code != HttpURLConnection.HTTP_PARTIAL && from > 0) {
					if (part.firstByte != 0)
						throw new RefusedException("the server no longer takes ranges");
					// the whole body again: this only part starts over
					synchronized (info) {
						info.downloaded -= part.downloaded;
					}
					part.downloaded = 0;
					from = 0;
				}
			}
			in = connection.getInputStream();
			out = new RandomAccessFile(file, "rw");
			// Each part writes in place at its own offset of the shared file.
			out.seek(from);
			byte[] buffer = new byte[BUFFER];
			while (!stopped(part)) {
				int max = BUFFER;
				if (part.lastByte >= 0) {
					// Reads never pass lastByte: part 500..999 with 120 bytes fetched has 380
					// left.
					long left = part.lastByte + 1 - part.firstByte - part.downloaded;
					if (left <= 0)
						break;
					max = (int) Math.min(max, left);
				}
				int n = in.read(buffer, 0, max);
				if (n < 0) {
					if (part.lastByte < 0) {
						// length unknown until the end of the body
						part.lastByte = part.firstByte + part.downloaded - 1;
						// The entry's total also takes the length found, so end and the adapter
						// see the real size.
						info.total = part.lastByte + 1;
					}
					break;
				}
				out.write(buffer, 0, n);
				part.downloaded += n;
				// Several part threads add to the sum, so the addition holds the entry's lock.
				synchronized (info) {
					info.downloaded += n;
				}
			}
		} catch (RefusedException e) {
			// A refused answer makes end mark the download STOPPED.
			failure = e.getMessage();
			refused = true;
		} catch (IOException e) {
			// An IOException after a pause or cancel is expected and not logged. Any other keeps
			// its text as the reason, and end marks the download PAUSED.
			if (!stopped(part)) {
				Log.e(TAG, "part failed " + info.fileName, e);
				failure = e.toString();
			}
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				Log.e(TAG, "close", e);
			}
			// This also closes the probe's connection when it served part 0.
			if (connection != null)
				connection.disconnect();
		}
	}

	/** Writes the stored progress, unless the entry was deleted. */
	private void save() {
		lastSaved = System.currentTimeMillis();
		// A deleted entry's progress is not written back.
		if (App.infos.contains(info))
			App.saveProgress(context, info);
	}

	/** The end of a run: the state that the parts reached, in the entry, its row and notification. */
	private void end(boolean complete) {
		DownloadInfo.DownloadState state;
		synchronized (info) {
			if (complete) {
				state = DownloadInfo.DownloadState.FINISHED;
				// An unknown total becomes the number of bytes fetched.
				if (info.total < 0)
					info.total = info.downloaded;
			} else if (info.state == DownloadInfo.DownloadState.PAUSEDBYUSER) {
				state = DownloadInfo.DownloadState.PAUSEDBYUSER;
			} else if (refused) {
				state = DownloadInfo.DownloadState.STOPPED;
			} else {
				state = DownloadInfo.DownloadState.PAUSED;
			}
			info.state = state;
		}
		if (state == DownloadInfo.DownloadState.STOPPED)
			status = "Failed: " + failure;
		else if (state == DownloadInfo.DownloadState.PAUSED && failure != null)
			status = "Paused: " + failure;
		else
			status = statusOf(state);
		save();
		// The row receives the same state as the entry.
		new DownloadsDbAdapter(context).open().updateStatus(info.id, state.toInt());
		if (complete)
			cancelNotification();
		else
			notifyProgress(true);
	}

	private void sendComplete(File file) {
		// The platform DownloadManager's completion action, sent only within this package, with
		// the entry id and the file's address.
		Intent intent = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		intent.setPackage(context.getPackageName());
		intent.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, info.id);
		intent.putExtra("local_uri", Uri.fromFile(file).toString());
		context.sendBroadcast(intent);
	}

	private NotificationManager notificationManager() {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The progress notification; tapping it opens the Downloads tab. */
	private void notifyProgress(boolean now) {
		long time = System.currentTimeMillis();
		// Updates are limited to one a second unless now is set.
		if (!now && time - lastNotified < 1000)
			return;
		lastNotified = time;
		try {
			if (builder == null)
				builder = new NotificationCompat.Builder(context);
			Intent open = new Intent(context, Activity_Home.class);
			open.putExtra("download", true);
			open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// FLAG_IMMUTABLE exists from API level 23 on.
			int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
			boolean running = info.state == DownloadInfo.DownloadState.STARTED;
			long total = info.total;
			builder.setSmallIcon(R.mipmap.app_icon)
					.setContentTitle(info.fileName)
					.setContentText(status)
					.setOngoing(running)
					.setAutoCancel(!running)
					.setContentIntent(PendingIntent.getActivity(context, (int) info.id, open, flags))
					.setProgress(running ? 100 : 0, total > 0 ? (int) (info.downloaded * 100 / total) : 0, running && total <= 0);
			notificationManager().notify(NOTIFICATION_BASE + (int) info.id, builder.build());
		} catch (RuntimeException e) {
			// Notification errors are only logged, so they never end a download.
			Log.e(TAG, "notification", e);
		}
	}

	private void cancelNotification() {
		// The id is the same one notifyProgress posts under.
		notificationManager().cancel(NOTIFICATION_BASE + (int) info.id);
	}
}
