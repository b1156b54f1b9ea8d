/*
 * Checks small helpers shared across the app: where Utils.getFile puts library folders, how a name
 * and an extension are cut from a URL, which addresses Fragment_Browser.isVideo accepts, and how
 * the download-complete notification keeps and resets the stored counter. The notification test
 * follows the counter through the broadcast, the notification's text, its content intent reopening
 * Activity_Home, and its delete intent reaching NotificationDeleteReceiver.
 */
package com.lanvaria.superfastwebdl.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.lanvaria.superfastwebdl.Activity_Home;
import com.lanvaria.superfastwebdl.database.PreferenceManager;
import com.lanvaria.superfastwebdl.database.Utils;
import com.lanvaria.superfastwebdl.downloader.NotificationDeleteReceiver;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * Core helpers: library layout, names from URLs, video detection, the completion notification.
 * In package browser to reach Fragment_Browser.isVideo (package-private).
 */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Drains the main looper after setup so startup work the activity posted has finished before a
	 * test looks at it.
	 */
	private Activity_Home home() {
		Activity_Home home = Robolectric.buildActivity(Activity_Home.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	@Test
	public void getFileKeepsEverythingUnderLibraryScreen() {
		File root = new File(Environment.getExternalStorageDirectory(), "LibraryScreen");
		// An empty name gives the LibraryScreen root on external storage itself.
		assertEquals(root, Utils.getFile(app, ""));
		File downloads = Utils.getFile(app, "LibraryScreen");
		assertEquals(new File(root, "LibraryScreen"), downloads);
		// getFile also creates the directory it returns.
		assertTrue(downloads.isDirectory());
		assertEquals(new File(root, "Movies"), Utils.getFile(app, "Movies"));
	}

	@Test
	public void namesFromUrls() {
		// Dots in a folder name and in the query must be ignored: the name runs from the last
		// slash of the path to its last dot, giving "my.clip" and ".mp4".
		String url = "http://127.0.0.1/v.d/my.clip.mp4?sig=a.b/c#t";
		assertEquals("my.clip", Utils.get_fileName(url));
		assertEquals(".mp4", Utils.get_fileExtension(url));
		// Here the only dot sits in the query, so the name is the whole last segment and the
		// extension is empty.
		assertEquals("stream", Utils.get_fileName("http://127.0.0.1/v.d/stream?x=1.flv"));
		assertEquals("", Utils.get_fileExtension("http://127.0.0.1/v.d/stream?x=1.flv"));
	}

	@Test
	public void browserSpotsListedExtensions() {
		Fragment_Browser browser = (Fragment_Browser) home().getSupportFragmentManager().findFragmentByTag("Browser");
		assertTrue(browser.isVideo("http://127.0.0.1/a/movie.mp4"));
		// The accepted extensions are not only video ones: .pdf is accepted too, while .html and
		// no extension are not.
		assertTrue(browser.isVideo("https://127.0.0.1/a/book.pdf"));
		assertFalse(browser.isVideo("http://127.0.0.1/a/page.html"));
		assertFalse(browser.isVideo("http://127.0.0.1/a/movie"));
	}

	@Test
	public void completionNotificationOpensHomeAndResetsOnDelete() throws Exception {
		home();
		PreferenceManager prefs = PreferenceManager.getInstance();
		// Starting from 2 means one completion broadcast must leave 3, and the notification text
		// must begin with that count.
		prefs.setNotificationCounter(2);
		Intent done = new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		done.putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, 1L);
		done.putExtra("local_uri", "/x/a.mp4");
		app.sendBroadcast(done);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, prefs.getNotificationCounter());

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(0);
		assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("3 "));

		ShadowPendingIntent open = shadowOf(n.contentIntent);
		assertTrue(open.isActivityIntent());
		Intent opened = open.getSavedIntent();
		assertEquals(Activity_Home.class.getName(), opened.getComponent().getClassName());
		assertTrue(opened.hasExtra("notification_counter"));
		// Launching Activity_Home with the saved intent is what sets the counter back to 0.
		Robolectric.buildActivity(Activity_Home.class, opened).setup();
		assertEquals(0, prefs.getNotificationCounter());

		prefs.setNotificationCounter(3);
		ShadowPendingIntent delete = shadowOf(n.deleteIntent);
		assertTrue(delete.isBroadcastIntent());
		assertEquals(NotificationDeleteReceiver.class.getName(), delete.getSavedIntent().getComponent().getClassName());
		// Sending the delete intent delivers it to NotificationDeleteReceiver, which also sets the
		// counter to 0.
		n.deleteIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, prefs.getNotificationCounter());
	}
}
