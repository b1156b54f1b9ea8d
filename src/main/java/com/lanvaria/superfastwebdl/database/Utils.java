/*
 * Static helpers that screens call. They build file and url names, the intents for mail, rating,
 * playing and sharing, and the clipboard, keyboard, toast and dialog calls. The download helpers
 * read the downloads table through DownloadsDbAdapter, which shares one database helper, and read
 * stored thumbnails through Db_Thumb_Image, which each call opens and closes. get_thumb ties these
 * together: it takes the stored thumbnail first, else a frame of the file whose path it finds in
 * the downloads table, and then stores that frame. sendNotification always posts under one id, so
 * each call replaces the completed-downloads notification shown before.
 */
package com.lanvaria.superfastwebdl.database;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.lanvaria.superfastwebdl.Activity_Home;
import com.lanvaria.superfastwebdl.R;
import com.lanvaria.superfastwebdl.downloader.DownloadsDbAdapter;
import com.lanvaria.superfastwebdl.downloader.NotificationDeleteReceiver;
import com.lanvaria.superfastwebdl.downloads.providers.DownloadManager;
import com.lanvaria.superfastwebdl.downloads.ui.Db_Thumb_Image;
import com.lanvaria.superfastwebdl.media_player.VideoViewSubtitle;

import java.io.File;

/** Helpers that every screen calls. */
public class Utils {

	/**
	 * Tag of the lines that read_db logs.
	 */
	private static final String TAG = "Utils";

	/** The folder that holds everything the app saves, on external storage. */
	public static final String LIBRARY = "LibraryScreen";

	/**
	 * Every sendNotification call posts under this id, so a new count replaces the shown
	 * notification instead of adding a second one.
	 */
	private static final int NOTIFICATION_ID = 0;

	/**
	 * Side in pixels of the grey placeholder that get_thumb returns when no thumbnail can be found
	 * or read.
	 */
	private static final int THUMB_SIZE = 96;

	/** The folder <external storage>/LibraryScreen/<name>, made if missing. */
	public static File getFile(Context context, String name) {
		// mkdirs also makes the LibraryScreen folder when it is missing. Its result is ignored, so
		// callers get the File whether or not the folder could be made.
		File file = new File(new File(Environment.getExternalStorageDirectory(), LIBRARY), name);
		file.mkdirs();
		return file;
	}

	/** The last path segment of a url, without query, fragment and directories. */
	private static String lastSegment(String url) {
		// The path ends at the first '?', or at a '#' that comes before it: "v/b.mp4?x=1#f" and
		// "v/b.mp4#f" both keep "v/b.mp4".
		int end = url.length();
		int query = url.indexOf('?');
		if (query >= 0) {
			end = query;
		}
		int fragment = url.indexOf('#');
		if (fragment >= 0 && fragment < end) {
			end = fragment;
		}
		String path = url.substring(0, end);
		// With no slash, lastIndexOf gives -1 and +1 keeps the whole path; a trailing slash gives
		// "". Percent escapes are decoded only after the split, so an encoded slash stays inside
		// the name.
		return Uri.decode(path.substring(path.lastIndexOf('/') + 1));
	}

	/** The file name of a url's last path segment, without its extension. */
	public static String get_fileName(String url) {
		String name = lastSegment(url);
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a leading dot as part of the name: ".hidden" stays ".hidden", while
		// "clip.mp4" gives "clip".
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/** The extension of a url's last path segment with its dot (".mp4"), or "" when it has none. */
	public static String get_fileExtension(String url) {
		String name = lastSegment(url);
		int dot = name.lastIndexOf('.');
		// Uses the same dot rule as get_fileName, so the two results rejoin into the segment:
		// "clip.tar.gz" gives "clip.tar" and ".gz".
		return dot > 0 ? name.substring(dot) : "";
	}

	/** An e-mail with an HTML body; empty addresses are left out. */
	public static Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
		// The body is sent twice: as styled text from Html.fromHtml in EXTRA_TEXT, and as raw HTML
		// in EXTRA_HTML_TEXT.
		Intent intent = new Intent(Intent.ACTION_SEND);
		if (!TextUtils.isEmpty(address)) {
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
		}
		if (!TextUtils.isEmpty(cc)) {
			intent.putExtra(Intent.EXTRA_CC, new String[] { cc });
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
		intent.putExtra(Intent.EXTRA_HTML_TEXT, body);
		// The message/rfc822 type limits the apps that accept the intent to those that handle
		// mail.
		intent.setType("message/rfc822");
		return intent;
	}

	public static void copyString(Context context, String text) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied text also serves as the clip's label.
		clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
		showToast(context, context.getString(R.string.message_text_copied));
	}

	public static void hideKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		// With no focused view, the decor view's window token is used, so the keyboard is still
		// hidden for the activity's window.
		if (view == null) {
			view = activity.getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/** A dialog that shows a message with an OK button. */
	public static void createInformativeDialog(Context context, String title, String message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	@SuppressWarnings("deprecation")
	public static boolean isScreenOn(Context context) {
		// PowerManager.isScreenOn is deprecated on newer API levels, which the annotation
		// silences.
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return pm.isScreenOn();
	}

	/** The favicon centred on a light square with a margin; the app icon when there is none. */
	public static Bitmap padFavicon(Bitmap favicon) {
		if (favicon == null) {
			// A null favicon falls back to the app icon, so a bitmap is always returned.
			favicon = BitmapFactory.decodeResource(BrowserApp.getAppContext().getResources(), R.mipmap.app_icon);
		}
		int width = favicon.getWidth();
		int height = favicon.getHeight();
		// The margin is a quarter of the longer side, at least 4 px. A 16x16 favicon gets padding
		// 4 and a 24x24 square; a 64x32 one gets padding 16 and a 96x96 square.
		int padding = Math.max(4, Math.max(width, height) / 4);
		int size = Math.max(width, height) + 2 * padding;
		Bitmap padded = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(padded);
		canvas.drawColor(Color.rgb(0xEE, 0xEE, 0xEE));
		// These offsets centre the favicon: the 64x32 example is drawn at (16, 32) on its 96x96
		// square.
		canvas.drawBitmap(favicon, (size - width) / 2f, (size - height) / 2f, null);
		return padded;
	}

	/** The host of a url without "www."; the url itself when it has no host. */
	public static String getDomainName(String url) {
		// An address without a scheme, such as "example.org/page", parses with no host and is
		// returned as given.
		String host = Uri.parse(url).getHost();
		if (host == null) {
			return url;
		}
		return host.startsWith("www.") ? host.substring(4) : host;
	}

	/** Opens the app's page in the store app, else in the browser. */
	public static void rate_app(Context context) {
		String packageName = context.getPackageName();
		try {
			// Without an app for market: addresses, the call throws ActivityNotFoundException. The
			// fallback then opens R.string.app_url with the package name appended.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		} catch (ActivityNotFoundException e) {
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse(context.getString(R.string.app_url) + packageName)));
		}
	}

	/**
	 * Notification 0: how many downloads have completed. Tapping it opens Activity_Home with
	 * "notification_counter"; removing it tells NotificationDeleteReceiver. Both reset the count.
	 */
	public static void sendNotification(Context context, int count, String text) {
		Intent open = new Intent(context, Activity_Home.class);
		// The count is sent as a String extra, so a reader must use getStringExtra.
		open.putExtra("notification_counter", String.valueOf(count));
		open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
		// extras with the latest count.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent deleteIntent = PendingIntent.getBroadcast(context, 0,
				new Intent(context, NotificationDeleteReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.mipmap.app_icon)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(context.getResources().getQuantityString(R.plurals.notification_downloads_completed,
						count, count))
				.setNumber(count)
				.setAutoCancel(true)
				.setContentIntent(contentIntent)
				.setDeleteIntent(deleteIntent);
		// The sub-text line is added only for non-empty text.
		if (!TextUtils.isEmpty(text)) {
			builder.setSubText(text);
		}
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(NOTIFICATION_ID, builder.build());
	}

	/** The launcher icon's badge: the number of unfinished downloads. */
	public static void update_badge(Context context) {
		DownloadsDbAdapter dbAdapter = new DownloadsDbAdapter(context);
		// The adapter is never closed: open hands back the database of the one shared helper.
		dbAdapter.open();
		// 0, 1, 2, 3 and 5 are every DownloadState except FINISHED (4). The badge therefore counts
		// downloads that are waiting, running, paused or failed.
		Cursor cursor = dbAdapter.fetchDownloadByStatus("0,1,2,3,5");
		int count = 0;
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		// The badge is sent as a broadcast with these extras; if no receiver listens for the
		// action, the broadcast has no effect.
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", Activity_Home.class.getName());
		context.sendBroadcast(intent);
	}

	/** Logs the downloads that the system download provider holds for this package. */
	public static void read_db(ContentResolver resolver, String packageName) {
		DownloadManager downloadManager = new DownloadManager(resolver, packageName);
		// An unfiltered Query; each row is logged as name=value pairs of all its columns.
		Cursor cursor = downloadManager.query(new DownloadManager.Query());
		if (cursor == null) {
			return;
		}
		try {
			while (cursor.moveToNext()) {
				StringBuilder row = new StringBuilder();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					row.append(cursor.getColumnName(i)).append('=').append(cursor.getString(i)).append(' ');
				}
				Log.d(TAG, "download: " + row);
			}
		} finally {
			// Closed in finally, so a failing read still releases the cursor.
			cursor.close();
		}
	}

	/** The options of a media file (R.array.video_option): Play in the player, Share. */
	public static void show_dialog(final Activity activity, final String path, final int position,
			final boolean isLibrary) {
		new AlertDialog.Builder(activity).setTitle(new File(path).getName())
				.setItems(R.array.video_option, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which is the index of the tapped entry of R.array.video_option, so the
						// order of that array must match these cases.
						switch (which) {
						case 0:
							Intent play = new Intent(activity, VideoViewSubtitle.class);
							// The player receives the path, the list position and which list the
							// item came from under these keys.
							play.putExtra("path", path);
							play.putExtra("position", position);
							play.putExtra("isLibraryList", isLibrary);
							activity.startActivity(play);
							break;
						case 1:
							Intent share = new Intent(Intent.ACTION_SEND);
							share.setType("video/*");
							share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path.replace("file://", ""))));
							activity.startActivity(Intent.createChooser(share, null));
							break;
						}
					}
				}).show();
	}

	/**
	 * The thumbnail of a download: the stored one, else a frame of its video file (then stored),
	 * else a plain placeholder.
	 */
	public static Bitmap get_thumb(Context context, long id) {
		// The thumbnail store is closed in finally, on every path out of the method.
		Db_Thumb_Image thumbs = new Db_Thumb_Image(context);
		try {
			Bitmap thumb = thumbs.getThumb(id);
			if (thumb == null) {
				String path = downloadPath(context, id);
				if (path != null) {
					thumb = videoFrame(path);
					if (thumb != null) {
						// Only a real frame is stored, never the placeholder, so a later call
						// tries the file again.
						thumbs.putThumb(id, thumb);
					}
				}
			}
			if (thumb == null) {
				thumb = Bitmap.createBitmap(THUMB_SIZE, THUMB_SIZE, Bitmap.Config.ARGB_8888);
				thumb.eraseColor(Color.DKGRAY);
			}
			return thumb;
		} finally {
			thumbs.close();
		}
	}

	private static Bitmap videoFrame(String path) {
		try {
			// createVideoThumbnail returns null when it cannot read a frame. The catch also turns
			// a thrown RuntimeException into null, so get_thumb falls through to the placeholder.
			return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
		} catch (RuntimeException e) {
			// not a video, or no frame could be read
			return null;
		}
	}

	/** directory + name of the download's row, or null when there is no such row. */
	private static String downloadPath(Context context, long id) {
		DownloadsDbAdapter dbAdapter = new DownloadsDbAdapter(context);
		dbAdapter.open();
		// Scans every row and compares ids one by one; the cursor is closed on every return.
		Cursor cursor = dbAdapter.fetchAllDownloads();
		if (cursor == null) {
			return null;
		}
		try {
			while (cursor.moveToNext()) {
				if (cursor.getLong(cursor.getColumnIndexOrThrow("_id")) == id) {
					// Directories in the table end with a separator, so directory + name is the
					// full path.
					return cursor.getString(cursor.getColumnIndexOrThrow("directory"))
							+ cursor.getString(cursor.getColumnIndexOrThrow("name"));
				}
			}
			return null;
		} finally {
			cursor.close();
		}
	}

	public static void DeleteThumb(Context context, long id) {
		// Drops the stored thumbnail, so the next get_thumb for this id builds it again.
		Db_Thumb_Image thumbs = new Db_Thumb_Image(context);
		thumbs.deleteThumb(id);
		thumbs.close();
	}
}
