/*
 * Tests the downloader end to end: DownloaderService receives the intents the app sends, downloads
 * run on background threads against a LocalHttpServer, and the Downloads tab's options act on the
 * entries. Entries live in the static App.infos list, so setUp empties it and tearDown cancels any
 * downloader still running. Robolectric only records started services, so run() builds
 * DownloaderService and calls its start command directly, and until() polls while draining the
 * main looper. stopEarly leaves a download partly fetched and measures what the server sent, so
 * the resume tests can check that exactly the missing bytes are fetched.
 */
package com.lanvaria.superfastwebdl.downloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvaria.superfastwebdl.Activity_Home;
import com.lanvaria.superfastwebdl.LocalHttpServer;
import com.lanvaria.superfastwebdl.R;
import com.lanvaria.superfastwebdl.database.Utils;
import com.lanvaria.superfastwebdl.downloader.DownloadInfo.DownloadState;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The downloader's jobs, from the service intents and the Downloads tab as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderJobsTest {
	Application app;
	LocalHttpServer server;
	Activity_Home home;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// App.infos and fileData are static and would keep entries from earlier tests; the tests
		// find entries by position, so the list must start empty.
		App.infos.clear();
		App.fileData.clear();
		// A static flag on Activity_Home, put back to false so one test's value does not reach the
		// next.
		Activity_Home.destroy = false;
	}

	@After
	public void tearDown() {
		// Cancels every downloader still running so it stops fetching into the next test's time;
		// the loop walks a copied array rather than the shared list.
		for (DownloadInfo info : App.infos.toArray(new DownloadInfo[0]))
			if (info.downloader != null)
				info.downloader.cancel(true);
		if (server != null)
			server.close();
	}

	static void until(Callable<Boolean> done) throws Exception {
		// Polls for up to 60 seconds and idles the main looper each turn so work posted by
		// download threads runs. The last idle flushes whatever the final step posted.
		long end = System.currentTimeMillis() + 60000;
		while (!done.call()) {
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean ended(DownloadInfo info, DownloadState state) {
		// Finished means both conditions hold: no runner is attached and the entry is in the
		// expected state.
		return info.runner == null && info.state == state;
	}

	/** Activity_Home's start, up to the DownloaderService start that ends it. */
	Activity_Home home() throws Exception {
		home = Robolectric.buildActivity(Activity_Home.class).setup().get();
		// Startup ends by starting DownloaderService, so seeing that intent shows the entries have
		// been loaded. Taking it also clears it from the queue.
		until(() -> startedService() != null);
		return home;
	}

	/** The Downloads tab of a started Activity_Home. */
	ListView tab() throws Exception {
		home();
		((FragmentTabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		// Runs the tab switch's fragment transaction now so the Downloads fragment's view exists
		// for the lookup.
		home.getSupportFragmentManager().executePendingTransactions();
		return (ListView) home.getSupportFragmentManager().findFragmentByTag("Downloads").getView().findViewById(R.id.list);
	}

	Intent startedService() {
		return shadowOf(app).getNextStartedService();
	}

	static void run(Intent intent) {
		// Calls the start command with flags 0 and start id 1 on a freshly created service; the
		// service's work then goes on off the main thread.
		Robolectric.buildService(DownloaderService.class, intent).create().startCommand(0, 1);
	}

	/** The intent Activity_Store_Video sends. */
	DownloadInfo download(String path, String name) {
		// Extras as Activity_Store_Video sends them; the new entry is the last one in App.infos.
		Intent intent = new Intent(app, DownloaderService.class).putExtra("url", server.url(path))
				.putExtra("file_name", name).putExtra("file_path", Utils.getFile(app, "LibraryScreen").toString())
				.putExtra("file_type", "video");
		run(intent);
		return App.infos.get(App.infos.size() - 1);
	}

	byte[] bytes(DownloadInfo info) throws Exception {
		// The path is fileDir and fileName joined with no separator added, so fileDir already ends
		// with one.
		return Files.readAllBytes(new File(info.fileDir + info.fileName).toPath());
	}

	/** Taps row i of the Downloads tab; returns the options dialog. */
	AlertDialog tap(int i) {
		ListView list = (ListView) home.getSupportFragmentManager().findFragmentByTag("Downloads").getView().findViewById(R.id.list);
		// Position and id are both i; the row view is not needed for the tab's click handler.
		list.performItemClick(null, i, i);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String[] items(AlertDialog dialog) {
		// Reads the options as the dialog's list adapter holds them, so asserts can compare the
		// item texts in order.
		ListAdapter a = dialog.getListView().getAdapter();
		String[] s = new String[a.getCount()];
		for (int i = 0; i < s.length; i++)
			s[i] = a.getItem(i).toString();
		return s;
	}

	/**
	 * Stops a download once its parts have bytes: holding the entry's lock holds the parts at their
	 * first chunk. Then waits for the server to settle; returns the bytes it sent.
	 */
	long stopEarly(DownloadInfo info, Runnable stop) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		// Waits until the service has attached a runner, since parts exist only after that.
		while (info.runner == null && System.currentTimeMillis() < end)
			Thread.yield();
		synchronized (info) {
			// Holding the entry's monitor keeps the parts at their first chunk; waiting for part 0
			// to hold bytes, then stopping inside the lock, leaves the download strictly between
			// empty and complete.
			while ((info.parts == null || info.parts[0].downloaded == 0) && System.currentTimeMillis() < end)
				Thread.yield();
			stop.run();
		}
		until(() -> info.runner == null);
		long sent;
		// Repeats until the server's count stays the same for 300 ms, so bytes already in flight
		// at the stop are counted. The caller then expects a resume to send exactly total -
		// downloaded more: of 8,000,000 bytes with 1,200,000 kept, 6,800,000.
		do {
			sent = server.bytesSent.get();
			Thread.sleep(300);
		} while (sent != server.bytesSent.get());
		assertTrue(info.downloaded > 0 && info.downloaded < info.total);
		return sent;
	}

	@Test
	public void newDownloadIsSavedInPartsStoredAndReported() throws Exception {
		home();
		server = new LocalHttpServer(LocalHttpServer.randomBody(300_000), true);
		DownloadInfo info = download("/clip.mp4", "clip.mp4");
		until(() -> ended(info, DownloadState.FINISHED));
		// The joined parts must match the served body byte for byte, and there must be
		// App.getThreads() of them.
		assertArrayEquals(server.body, bytes(info));
		assertEquals(App.getThreads(), info.parts.length);
		assertEquals(1, new DownloadsDbAdapter(app).open().fetchCompletedDownload(true).getCount());
		// Completion is also announced to the rest of the app with an update_list broadcast.
		until(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "update_list".equals(i.getAction())));

		// Served with false as the second argument, the same body arrives in a single part.
		try (LocalHttpServer plain = new LocalHttpServer(server.body, false)) {
			Intent intent = new Intent(app, DownloaderService.class).putExtra("url", plain.url("/b.mp4"))
					.putExtra("file_name", "b.mp4").putExtra("file_path", info.fileDir);
			run(intent);
			DownloadInfo one = App.infos.get(1);
			until(() -> ended(one, DownloadState.FINISHED));
			assertEquals(1, one.parts.length);
			assertArrayEquals(server.body, bytes(one));
		}
	}

	@Test
	public void pauseAndStartFromTheTabFetchesOnlyTheRest() throws Exception {
		tab();
		server = new LocalHttpServer(LocalHttpServer.randomBody(8_000_000), true);
		DownloadInfo info = download("/big.mp4", "big.mp4");
		// Pauses through row 0's first option, Pause, so the path under test is the tab's own one.
		long sent = stopEarly(info, () -> {
			AlertDialog pause = tap(0);
			assertEquals("Pause", items(pause)[0]);
			shadowOf(pause).clickOnItem(0);
		});
		assertEquals(DownloadState.PAUSEDBYUSER, info.state);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The paused notification's intent carries the "download" extra, which brings
		// Activity_Home up on its Downloads tab.
		assertTrue(shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent().hasExtra("download"));
		long rest = info.total - info.downloaded;

		AlertDialog options = tap(0);
		assertEquals("Start", items(options)[0]);
		// On a paused entry the first option becomes Start. That only starts a service intent,
		// which run() then carries out.
		shadowOf(options).clickOnItem(0);
		run(startedService());
		until(() -> ended(info, DownloadState.FINISHED) && server.bytesSent.get() - sent >= rest);
		assertArrayEquals(server.body, bytes(info));
		// The server sent exactly the rest, so a resume never fetches again what is already saved.
		assertEquals(rest, server.bytesSent.get() - sent);
	}

	@Test
	public void redownloadAndRestartFetchFromZero() throws Exception {
		tab();
		server = new LocalHttpServer(LocalHttpServer.randomBody(200_000), true);
		DownloadInfo info = download("/r.mp4", "r.mp4");
		until(() -> ended(info, DownloadState.FINISHED));
		long sent = server.bytesSent.get();
		FileDownloader first = info.downloader;
		// Option 2 on a finished entry re-downloads it: a new FileDownloader fetches the whole
		// body again.
		shadowOf(tap(0)).clickOnItem(2);
		until(() -> info.downloader != first && ended(info, DownloadState.FINISHED)
				&& server.bytesSent.get() - sent >= server.body.length);

		long again = server.bytesSent.get();
		FileDownloader second = info.downloader;
		// The restart extra with index 0 also fetches from zero with a new downloader.
		run(new Intent(app, DownloaderService.class).putExtra("restart", 0));
		until(() -> info.downloader != second && ended(info, DownloadState.FINISHED)
				&& server.bytesSent.get() - again >= server.body.length);
		assertArrayEquals(server.body, bytes(info));
	}

	@Test
	public void downloadsTabShowsEntriesAndItsOptionsWork() throws Exception {
		ListView list = tab();
		server = new LocalHttpServer(LocalHttpServer.randomBody(50_000), true);
		DownloadInfo done = download("/a.mp4", "a.mp4");
		DownloadInfo failed = download("/missing/b.mp4", "b.mp4");
		// The 404 address ends STOPPED while the other finishes, giving one row of each kind.
		until(() -> ended(done, DownloadState.FINISHED) && ended(failed, DownloadState.STOPPED));

		View row = list.getAdapter().getView(0, null, list);
		assertEquals("a.mp4", ((TextView) row.findViewById(R.id.txt_download_name)).getText().toString());
		assertEquals("Completed", ((TextView) row.findViewById(R.id.txt_download_status)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.txt_download_progress)).getText().toString().startsWith("100%"));

		// The failed row offers only Delete and Re-download; the finished row adds Open.
		assertArrayEquals(new String[] { "Delete", "Re-download" }, items(tap(1)));
		AlertDialog options = tap(0);
		assertArrayEquals(new String[] { "Open...", "Delete...", "Re-download" }, items(options));
		shadowOf(options).clickOnItem(0);
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Open starts an ACTION_VIEW intent typed video/mp4, taken from the .mp4 name.
		assertEquals("video/mp4", view.getType());

		File file = new File(done.fileDir + done.fileName);
		// Delete removes the file, the entry and its database row, leaving only the failed
		// download's row.
		shadowOf(tap(0)).clickOnItem(1);
		assertFalse(file.exists());
		assertFalse(App.infos.contains(done));
		assertEquals(1, new DownloadsDbAdapter(app).open().fetchAllDownloads().getCount());
	}

	@Test
	public void processRestartBringsDownloadsBackAndResumes() throws Exception {
		home();
		server = new LocalHttpServer(LocalHttpServer.randomBody(8_000_000), true);
		DownloadInfo info = download("/p.mp4", "p.mp4");
		// Cancelling the downloader stands in for the process ending mid-download.
		long sent = stopEarly(info, () -> info.downloader.cancel(true));
		long rest = info.total - info.downloaded;

		// With the list emptied, a second Activity_Home start must rebuild the entry from the
		// database as a new object holding the same byte count.
		App.infos.clear();
		home();
		DownloadInfo back = App.infos.get(0);
		assertNotSame(info, back);
		assertEquals(info.total - rest, back.downloaded);
		// A plain service intent with no extras resumes the rebuilt entry, again fetching only the
		// missing bytes.
		run(new Intent(app, DownloaderService.class));
		until(() -> ended(back, DownloadState.FINISHED) && server.bytesSent.get() - sent >= rest);
		assertArrayEquals(server.body, bytes(back));
		assertEquals(rest, server.bytesSent.get() - sent);
	}

	@Test
	public void failingAddressesEndAsFailedEntries() throws Exception {
		server = new LocalHttpServer(new byte[10], true);
		DownloadInfo missing = download("/missing/x.mp4", "x.mp4");
		int port;
		// Opening and at once closing a socket on port 0 gives a free port nothing listens on, so
		// the connection is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		run(new Intent(app, DownloaderService.class).putExtra("url", "http://127.0.0.1:" + port + "/y.mp4")
				.putExtra("file_name", "y.mp4").putExtra("file_path", missing.fileDir));
		DownloadInfo refused = App.infos.get(1);
		until(() -> ended(missing, DownloadState.STOPPED) && ended(refused, DownloadState.STOPPED));
		// A 404 ends with its HTTP code in the status; a refused connection only needs the
		// "Failed: " prefix.
		assertEquals("Failed: HTTP 404", missing.downloader.status);
		assertTrue(refused.downloader.status.startsWith("Failed: "));
		// Both failures are stored with status "5".
		assertEquals(2, new DownloadsDbAdapter(app).open().fetchDownloadByStatus("5").getCount());
	}

	@Test
	public void connectivityChangeRelaunchesOnlyNetworkPausedDownloads() throws Exception {
		home();
		// Drops the startup service intent so startedService() later sees only what the
		// connectivity change starts.
		shadowOf(app).clearStartedServices();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo up = cm.getActiveNetworkInfo();
		// With no active network, new downloads end PAUSED instead of fetching.
		shadowOf(cm).setActiveNetworkInfo(null);
		server = new LocalHttpServer(LocalHttpServer.randomBody(100_000), true);
		DownloadInfo net = download("/n.mp4", "n.mp4");
		DownloadInfo user = download("/u.mp4", "u.mp4");
		until(() -> ended(net, DownloadState.PAUSED) && ended(user, DownloadState.PAUSED));
		// The user pause marks this entry PAUSEDBYUSER, which must keep it out of the network
		// relaunch.
		user.downloader.pauseDownload();

		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		new DownloaderStopReceiver().onReceive(app, change);
		// The receiver only starts NetWorkCheckService; running it while still offline must start
		// nothing.
		Robolectric.buildService(NetWorkCheckService.class, startedService()).create().startCommand(0, 1);
		assertNull(startedService());

		shadowOf(cm).setActiveNetworkInfo(up);
		new DownloaderStopReceiver().onReceive(app, change);
		Robolectric.buildService(NetWorkCheckService.class, startedService()).create().startCommand(0, 1);
		// Back online, the check service starts DownloaderService, which finishes only the entry
		// the network paused.
		run(startedService());
		until(() -> ended(net, DownloadState.FINISHED));
		assertArrayEquals(server.body, bytes(net));
		assertEquals(DownloadState.PAUSEDBYUSER, user.state);
		// The user-paused entry has fetched nothing and waits for the resume extra, given here as
		// index 1.
		assertEquals(0, user.downloaded);
		run(new Intent(app, DownloaderService.class).putExtra("resume", 1));
		until(() -> ended(user, DownloadState.FINISHED));
		assertArrayEquals(server.body, bytes(user));
	}
}
