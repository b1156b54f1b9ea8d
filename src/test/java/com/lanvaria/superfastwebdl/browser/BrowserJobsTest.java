/*
 * Tests the Browser tab of Activity_Home under Robolectric. The WebView's client gets the
 * callbacks a real WebView would make, because the Robolectric WebView only records loads and
 * history. start() builds a fresh Activity_Home, finds the browser fragment's view, WebView and
 * client, and waits until the fragment has its history database and has loaded a first address.
 * visit() and arrive() stand in for navigations, and click(), menu() and go() drive the toolbar;
 * all of them drain the main looper so posted work runs before the asserts. Tests that need real
 * page content serve it from a LocalHttpServer made by html(), which stop() closes.
 */
package com.lanvaria.superfastwebdl.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;

import com.lanvaria.superfastwebdl.Activity_Home;
import com.lanvaria.superfastwebdl.LocalHttpServer;
import com.lanvaria.superfastwebdl.R;
import com.lanvaria.superfastwebdl.bookmark.Activity_SaveBookmark;
import com.lanvaria.superfastwebdl.bookmark.Activity_ShowBookmark;
import com.lanvaria.superfastwebdl.database.HistoryDatabase;
import com.lanvaria.superfastwebdl.database.PreferenceManager;
import com.lanvaria.superfastwebdl.downloader.DownloadsDbAdapter;
import com.lanvaria.superfastwebdl.downloads.ui.Activity_Dialog;
import com.lanvaria.superfastwebdl.downloads.ui.Activity_Store_Video;
import com.lanvaria.superfastwebdl.history.HistoryManager;
import com.lanvaria.superfastwebdl.settings.Fragment_Setting;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the Browser tab, through Activity_Home's first tab; the WebView's callbacks are driven as it would. */
@RunWith(RobolectricTestRunner.class)
public class BrowserJobsTest {
	/**
	 * Base for page addresses handed to the WebView and its client. loadUrl on the Robolectric
	 * WebView only records them, so these pages are never fetched.
	 */
	static final String V = "http://127.0.0.1:1/";
	Activity_Home home;
	View root;
	WebView web;
	WebViewClient client;
	/**
	 * Set only by html(); it stays null in tests that never call it, which is why stop() checks
	 * before closing.
	 */
	LocalHttpServer server;

	/** Starts the app as a new process would: no page state kept from an earlier start. */
	@Before
	public void start() throws Exception {
		// webViewBundle is static, so it outlives one activity in the JVM, and a second start()
		// call inside a test would otherwise see it too. Setting it to null through reflection
		// (null target, since the field is static) makes the fragment begin with no saved page.
		Field f = Fragment_Browser.class.getDeclaredField("webViewBundle");
		f.setAccessible(true);
		f.set(null, null);
		// Another static that would carry over between tests in one JVM, so it is reset before the
		// activity is built.
		Fragment_Setting.url = "";
		home = Robolectric.buildActivity(Activity_Home.class).setup().get();
		final Fragment_Browser b = (Fragment_Browser) home.getSupportFragmentManager().findFragmentByTag("Browser");
		root = b.getView();
		web = (WebView) root.findViewWithTag("webview");
		// Captured once; every simulated page event below goes through this client with the same
		// WebView.
		client = shadowOf(web).getWebViewClient();
		final Field db = Fragment_Browser.class.getDeclaredField("mHistoryDatabase");
		db.setAccessible(true);
		// The fragment fills mHistoryDatabase and loads its first address after setup returns, so
		// this polls for both before any test acts; otherwise history asserts and last() would
		// race that startup.
		waitFor(() -> db.get(b) != null && last() != null);
	}

	@After
	public void stop() {
		if (server != null) server.close();
	}

	@Test
	public void opensAddressOrSearch() {
		go("example.com");
		assertEquals("http://example.com", last());
		go("https://www.example.org/a?b=1");
		assertEquals("https://www.example.org/a?b=1", last());
		go("funny cats");
		// Text with a space is treated as a search: the query is percent-encoded ("funny cats"
		// becomes "funny%20cats") and appended as the q parameter. The message argument shows the
		// actual address if the check fails.
		assertTrue(last(), last().startsWith("https://www.google.co.in/search?") && last().endsWith("&q=funny%20cats"));
		// Empty input loads nothing and only shows a toast.
		go("");
		assertEquals("Please enter a valid url.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backForwardAndReload() {
		visit(V + "a");
		// Two visits give the shadow history a back entry, so the back icon turns active while
		// forward stays inactive.
		visit(V + "b");
		assertEquals(R.drawable.back_active, icon(R.id.btnBack));
		assertEquals(R.drawable.forward, icon(R.id.btnForward));
		click(R.id.btnBack);
		// Going back moves the shadow WebView within its pushed history, but the page callbacks
		// still have to be fired by hand, as a real WebView would.
		arrive(V + "a");
		assertEquals(V + "a", web.getUrl());
		// Forward becomes active only after a back step and turns inactive again once the newest
		// entry is reached.
		assertEquals(R.drawable.forward_active, icon(R.id.btnForward));
		click(R.id.btnForward);
		arrive(V + "b");
		assertEquals(V + "b", web.getUrl());
		assertEquals(R.drawable.forward, icon(R.id.btnForward));
		click(R.id.btnBack);
		arrive(V + "a");
		click(R.id.btnReload);
		// Reload shows up as a fresh load of the current address.
		assertEquals(V + "a", last());
	}

	@Test
	public void pageUpdatesToolbarAndHistory() throws Exception {
		final String u = html("<title>T</title>");
		// commit() writes synchronously, so the flag is already set when the visit's callbacks
		// run. The page visited while it is true must leave no history row: the final history
		// below holds only u.
		home.getSharedPreferences(PreferenceManager.PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean("incognito_cookies", true).commit();
		visit(u + "?private");
		home.getSharedPreferences(PreferenceManager.PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean("incognito_cookies", false).commit();
		arrive(u); // a link: the WebView still holds the last page's title
		// onPageFinished is what copies the address into the URL field and into the fragment's
		// static getUrl, getTitle and getFavIcon.
		client.onPageFinished(web, u);
		assertEquals(u, ((EditText) root.findViewById(R.id.edtUrlField)).getText().toString());
		assertEquals(u, Fragment_Browser.getUrl());
		assertEquals(web.getTitle(), Fragment_Browser.getTitle());
		assertNotNull(Fragment_Browser.getFavIcon());
		// A second arrival at the same address must raise its visits count rather than add a row.
		// The row may not be written yet when arrive returns, so the query is polled.
		arrive(u);
		waitFor(() -> {
			Cursor c = HistoryDatabase.getInstance(home).getReadableDatabase().rawQuery("SELECT visits FROM history WHERE url = ?", new String[] { u });
			return c.moveToFirst() && c.getInt(0) == 2;
		});
		assertEquals(1, HistoryManager.getInstance(home).getHistory(true).size());
		assertEquals(u, HistoryManager.getInstance(home).getHistory(true).get(0).getUrl());
	}

	@Test
	public void detectsVideos() throws Exception {
		visit(V + "watch");
		// A script resource must not be taken for a video, so the download icon stays in its
		// normal state.
		client.onLoadResource(web, V + "app.js");
		assertEquals(R.drawable.download_normal, icon(R.id.btnDownload));
		// A query after the extension still counts: the .mp4 resource switches the icon and opens
		// the four-item options dialog.
		client.onLoadResource(web, V + "clip.mp4?x=1");
		idle();
		assertEquals(R.drawable.download_hover, icon(R.id.btnDownload));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("[Download, Play, Share by e-mail, Copy link]", Arrays.toString(shadowOf(d).getItems()));
		client.onLoadResource(web, V + "clip2.webm");
		idle();
		// A second video seen while the dialog is up must not open another one, so the latest
		// dialog is the same object.
		assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
		String fb = "https://m.facebook.com/story";
		// A real WebView asks shouldOverrideUrlLoading before navigating, so that call comes
		// before the visit.
		client.shouldOverrideUrlLoading(web, fb);
		visit(fb);
		client.onLoadResource(web, V + "fb.mp4");
		idle();
		// On this page the options list has no Play item.
		assertEquals("[Download, Share by e-mail, Copy link]", Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
		String u = html("<a href='" + V + "movie.mp4'>film</a>");
		visit(u);
		// A new visit puts the icon back to normal, so a video from the page before is not offered
		// here.
		assertEquals(R.drawable.download_normal, icon(R.id.btnDownload));
		client.onPageFinished(web, u);
		// After onPageFinished the fragment finds the video link in the served page's HTML, not
		// from a resource load, and does so after the call returns, hence the polling.
		waitFor(() -> icon(R.id.btnDownload) == R.drawable.download_hover);
		click(R.id.btnDownload);
		assertEquals(V + "movie.mp4", started().getStringExtra("url"));
	}

	@Test
	public void downloadButton() {
		// With no video found, the button opens Activity_Dialog carrying the fbd_dialog_msg text.
		click(R.id.btnDownload);
		Intent i = started();
		assertEquals(Activity_Dialog.class.getName(), i.getComponent().getClassName());
		assertEquals(home.getString(R.string.fbd_dialog_msg), i.getStringExtra("message"));
		// Answering that dialog with result code 13 stops the same prompt from coming back: the
		// next click starts nothing.
		shadowOf(home).receiveResult(i, 13, null);
		idle();
		click(R.id.btnDownload);
		assertNull(started());
		visit(V + "page");
		client.onLoadResource(web, V + "clip.mp4");
		click(R.id.btnDownload);
		i = started();
		assertEquals(Activity_Store_Video.class.getName(), i.getComponent().getClassName());
		assertEquals(V + "clip.mp4", i.getStringExtra("url"));
		// file_id -1 is what a brand-new download carries.
		assertEquals(-1, i.getIntExtra("file_id", 0));
		DownloadsDbAdapter db = new DownloadsDbAdapter(home).open();
		// Five stored downloads reach the limit named in the alert, so the next click starts no
		// activity and shows the limit alert instead.
		for (int k = 0; k < 5; k++) {
			db.createDownload("f" + k + ".mp4", "/sdcard/", V + k, 0, "video");
		}
		click(R.id.btnDownload);
		assertNull(started());
		assertEquals("Application will allow upto 5 donwloads", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void shareMenu() {
		String u = V + "shared";
		visit(u);
		// Item 0 opens a chooser; the wrapped intent carries the current address in its HTML text.
		menu(R.id.btnShare, 0);
		Intent c = started();
		assertEquals(Intent.ACTION_CHOOSER, c.getAction());
		assertTrue(((Intent) c.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_HTML_TEXT).contains(u));
		menu(R.id.btnShare, 1);
		Intent sms = started();
		// Item 1 opens an sms: intent whose sms_body holds the address.
		assertEquals("sms:", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").contains(u));
		menu(R.id.btnShare, 2);
		ClipboardManager cm = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
		// Item 2 copies the bare address to the clipboard, with no extra text around it.
		assertEquals(u, cm.getPrimaryClip().getItemAt(0).getText().toString());
		menu(R.id.btnShare, 3);
		// Item 3 opens a chooser around an e-mail intent sent to the support_email address.
		Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { home.getString(R.string.support_email) }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(mail.getStringExtra(Intent.EXTRA_HTML_TEXT).contains(u));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void fullScreenAndBack() throws Exception {
		View tabs = ((TabHost) home.findViewById(android.R.id.tabhost)).getTabWidget();
		View page = root.findViewById(R.id.webView1);
		page.setBackgroundColor(0xFFFFEB3B); // makes the page's area show in the pictures
		// snap lays the window out at 480x800, which also gives the page a real height to compare
		// against after the click.
		snap("before");
		int h = page.getHeight();
		click(R.id.btnFullScreen);
		snap("full");
		// Full screen must leave the page shown and taller than before, with the bottom controls,
		// tab bar and ad all GONE and the preference set.
		assertTrue(page.isShown() && page.getHeight() > h);
		for (int id : new int[] { R.id.ll_tControlsBottom, R.id.bottom_view }) {
			assertEquals(View.GONE, root.findViewById(id).getVisibility());
		}
		assertEquals(View.GONE, tabs.getVisibility());
		assertEquals(View.GONE, Activity_Home.mAdView.getVisibility());
		assertTrue(PreferenceManager.getInstance().getFullScreenView());
		// Minimize must undo every change: the bars and ad are shown again, the minimize strip is
		// hidden and the preference is false.
		click(R.id.btnMinimize);
		assertTrue(tabs.isShown() && root.findViewById(R.id.ll_tControlsBottom).isShown() && root.findViewById(R.id.bottom_view).isShown());
		assertFalse(root.findViewById(R.id.ll_minimize_layout).isShown());
		assertTrue(Activity_Home.mAdView.isShown());
		assertFalse(PreferenceManager.getInstance().getFullScreenView());
	}

	@Test
	public void bookmarkMenuAndHomePage() throws Exception {
		String u = V + "home";
		visit(u);
		// Item 0 opens Activity_SaveBookmark; item 1 opens Activity_ShowBookmark, whose result
		// under request code 11 loads the picked address.
		menu(R.id.btnBookmark, 0);
		assertEquals(Activity_SaveBookmark.class.getName(), started().getComponent().getClassName());
		menu(R.id.btnBookmark, 1);
		Intent show = started();
		assertEquals(Activity_ShowBookmark.class.getName(), show.getComponent().getClassName());
		shadowOf(home).receiveResult(show, 11, new Intent().putExtra("url", V + "picked"));
		idle();
		assertEquals(V + "picked", last());
		// Item 2 makes the current page the home page. Calling start() again clears webViewBundle
		// and builds a new activity, so the first address it loads comes from the stored home page
		// alone.
		menu(R.id.btnBookmark, 2);
		start();
		assertEquals(u, last());
	}

	/**
	 * Runs every task queued on the main looper, including ones posted from background threads.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Tries up to 200 times, 25 ms apart, for about 5 seconds. Sleeping lets background threads
	 * move on, and idle() then runs what they posted. The final assert fails the test if the
	 * condition never held.
	 */
	static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(25);
			idle();
		}
		assertTrue(done.call());
	}

	String last() {
		return shadowOf(web).getLastLoadedUrl();
	}

	void click(int id) {
		root.findViewById(id).performClick();
		idle();
	}

	/**
	 * Gives the resource id the button's drawable was created from, so icon state can be compared
	 * with R.drawable values.
	 */
	int icon(int id) {
		return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Removes and returns the next started activity, or null when none is left, so each intent is
	 * seen only once.
	 */
	Intent started() {
		return shadowOf(home).getNextStartedActivity();
	}

	/**
	 * The button opens an AlertDialog list; the item is chosen by its index.
	 */
	void menu(int button, int item) {
		click(button);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	void go(String text) {
		EditText e = (EditText) root.findViewById(R.id.edtUrlField);
		e.setText(text);
		// Sends IME_ACTION_GO, as the keyboard's Go key does, which is what makes the fragment act
		// on the typed text.
		e.onEditorAction(EditorInfo.IME_ACTION_GO);
		idle();
	}

	/** A navigation the WebView makes: the load, its history entry, the start and a first resource. */
	void visit(String url) {
		web.loadUrl(url);
		shadowOf(web).pushEntryToHistory(url);
		arrive(url);
	}

	void arrive(String url) {
		// Fires only the callbacks, with no load or history entry: this is how a back or forward
		// step, or a followed link, appears.
		client.onPageStarted(web, url, null);
		client.onLoadResource(web, url);
		idle();
	}

	String html(String body) throws Exception {
		// Each call replaces the test's server with a new one serving this HTML as text/html.
		server = new LocalHttpServer(("<html><body>" + body + "</body></html>").getBytes("UTF-8"), false);
		server.contentType = "text/html";
		return server.url("/page.html");
	}

	void snap(String name) throws Exception {
		View v = home.getWindow().getDecorView();
		// A fixed 480x800 layout makes the before and after pictures the same size; the PNGs are
		// written two folders above the robolectric.properties resource and are not asserted on.
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
		Bitmap bm = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bm));
		File dir = new File(getClass().getResource("/robolectric.properties").toURI()).getParentFile().getParentFile();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "browser-" + name + ".png"))) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
