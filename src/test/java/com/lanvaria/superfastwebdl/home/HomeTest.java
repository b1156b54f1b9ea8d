/*
 * Tests Activity_Home: loading stored downloads at start, the ad and PRO state, leaving with two
 * back presses, start-intent extras, the rate prompt, the Settings items and the handling of
 * download-complete broadcasts. Much of this state is static, so reset() clears it before each
 * test. home() and start() build the activity and drain the main looper, and waitFor polls for
 * work the app does off the main thread. badge() reaches the count view placed over the Downloads
 * tab's title.
 */
package com.lanvaria.superfastwebdl.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.lanvaria.superfastwebdl.*;
import com.lanvaria.superfastwebdl.database.PreferenceManager;
import com.lanvaria.superfastwebdl.downloader.*;
import com.lanvaria.superfastwebdl.inapp.IabHelper;
import com.lanvaria.superfastwebdl.settings.Fragment_Setting;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Activity_Home's start, ads and PRO, back, start intents, rating, Settings, completion notice. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	Application app;
	PreferenceManager pref;

	@Before
	public void reset() {
		app = RuntimeEnvironment.getApplication();
		pref = PreferenceManager.getInstance();
		// These statics outlive a test in one JVM. Clearing the test purchase keeps ads and PRO as
		// for a normal user unless a test sets one.
		Activity_Home.destroy = false;
		App.infos.clear();
		IabHelper.setTestPurchase(null);
		Fragment_Setting.url = null;
		Fragment_Setting.mHelper = null;
		DownloadsList.d_cancel = false;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	ActivityController<Activity_Home> home(Intent i) {
		ActivityController<Activity_Home> c = Robolectric.buildActivity(Activity_Home.class, i).setup();
		idle();
		return c;
	}

	Activity_Home start(Intent i) {
		return home(i).get();
	}

	/** Waits for the app's background work, running what it hands to the main thread. */
	static void waitFor(Callable<Boolean> done) throws Exception {
		// Tries up to 100 times, 50 ms apart, for about 5 seconds, idling the main looper so
		// posted work runs; the assert fails if the condition never held.
		for (int i = 0; i < 100 && !done.call(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(done.call());
	}

	static FragmentTabHost tabs(Activity_Home a) {
		return (FragmentTabHost) a.findViewById(android.R.id.tabhost);
	}

	static void tab(Activity_Home a, int i) {
		tabs(a).setCurrentTab(i);
		idle();
	}

	/** The badge the app put over the Downloads indicator's title. */
	static View badge(Activity_Home a) {
		// Tab 1's indicator holds a title group at child 1, whose child 1 is the BadgeView.
		ViewGroup title = (ViewGroup) ((ViewGroup) tabs(a).getTabWidget().getChildTabViewAt(1)).getChildAt(1);
		return (BadgeView) title.getChildAt(1);
	}

	NotificationManager nm() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	static void click(ListView l, String item) {
		// Clicks every row whose item equals the text; the label is matched exactly.
		for (int i = 0; i < l.getCount(); i++)
			if (item.equals(l.getItemAtPosition(i)))
				l.performItemClick(null, i, i);
		idle();
	}

	@Test
	public void startLoadsDownloadsStartsServiceAndBadges() throws Exception {
		DownloadsDbAdapter db = new DownloadsDbAdapter(app).open();
		// Two stored downloads, with status 2 and 4. The badge shows "1", and once the first row
		// is also set to 4 the count reaches zero and the badge is hidden.
		long id = db.createDownload("a.mp4", "/tmp/", "http://127.0.0.1/a.mp4", 2, "video");
		db.createDownload("b.mp4", "/tmp/", "http://127.0.0.1/b.mp4", 4, "video");
		Activity_Home a = start(null);
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		assertEquals(DownloaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(2, App.infos.size());
		assertEquals(View.VISIBLE, badge(a).getVisibility());
		assertEquals("1", ((BadgeView) badge(a)).getText().toString());
		db.updateStatus(id, 4);
		Activity_Home.update_badge(a);
		assertEquals(View.GONE, badge(a).getVisibility());
		Field f = Activity_Home.class.getDeclaredField("mCursor");
		f.setAccessible(true);
		// mCursor is a static field read through reflection; the startup query must have closed it
		// after use.
		assertTrue(((Cursor) f.get(null)).isClosed());
	}

	@Test
	public void adShowsUntilPurchasedThenNoRatePrompt() {
		start(null);
		assertEquals(View.VISIBLE, Activity_Home.mAdView.getVisibility());
		// With the SKU as a test purchase, the next start marks the app PRO and hides the ad.
		IabHelper.setTestPurchase(app.getString(R.string.in_app_sku));
		Activity_Home a = start(null);
		assertTrue(pref.isProVersion());
		assertEquals(View.GONE, Activity_Home.mAdView.getVisibility());
		// Five browse visits that would open the rate prompt for a normal user open nothing in
		// PRO.
		for (int i = 0; i < 5; i++) {
			tab(a, 2);
			tab(a, 0);
		}
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void backTwiceWithinFourSecondsLeaves() {
		Activity_Home a = start(null);
		a.onBackPressed();
		// The first back press only shows a popup.
		PopupWindow p = shadowOf(app).getLatestPopupWindow();
		assertTrue(p.isShowing());
		// Four seconds later it has closed, so the next press starts over; only a second press
		// within the window finishes the activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertFalse(p.isShowing());
		a.onBackPressed();
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void startIntents() throws Exception {
		Intent i = new Intent(app, Activity_Home.class);
		// The "download" extra opens on the Downloads tab, index 1.
		assertEquals(1, tabs(start(new Intent(i).putExtra("download", "1"))).getCurrentTab());
		pref.setNotificationCounter(3);
		start(new Intent(i).putExtra("notification_counter", "3"));
		assertEquals(0, pref.getNotificationCounter());
		// A plain start also sets the counter to 0 and removes the notification posted here.
		com.lanvaria.superfastwebdl.database.Utils.sendNotification(app, 2, "");
		pref.setNotificationCounter(2);
		start(i);
		assertEquals(0, pref.getNotificationCounter());
		assertEquals(0, shadowOf(nm()).size());
	}

	@Test
	public void fifthVisitOpensRatePrompt() {
		ActivityController<Activity_Home> c = home(null);
		Activity_Home a = c.get();
		// Four round trips to tab 2 open nothing; the fifth switch to tab 2 starts
		// Activity_RateApp.
		for (int i = 0; i < 4; i++) {
			tab(a, 2);
			tab(a, 0);
		}
		assertNull(shadowOf(a).getNextStartedActivity());
		tab(a, 2);
		Intent rate = shadowOf(a).getNextStartedActivity();
		assertEquals(Activity_RateApp.class.getName(), rate.getComponent().getClassName());
		tab(a, 0);
		Activity_RateApp r = Robolectric.buildActivity(Activity_RateApp.class, rate).setup().get();
		r.findViewById(R.id.btn_later).performClick();
		// Later stores 0 under launch_browser in the apprater preferences.
		assertEquals(0, app.getSharedPreferences("apprater", 0).getLong("launch_browser", -1));
		r = Robolectric.buildActivity(Activity_RateApp.class, rate).setup().get();
		// Rate opens a market: address and marks the app PRO, so after pause and resume the ad is
		// hidden.
		r.findViewById(R.id.btn_rate).performClick();
		assertEquals("market", shadowOf(r).getNextStartedActivity().getData().getScheme());
		assertTrue(pref.isProVersion());
		c.pause().resume();
		assertEquals(View.GONE, Activity_Home.mAdView.getVisibility());
	}

	@Test
	public void settingsUpgradeHomePageReport() throws Exception {
		Activity_Home a = start(null);
		tab(a, 4);
		click((ListView) a.findViewById(R.id.list_setting), "Upgrade to PRO");
		// With no test purchase the upgrade fails with a toast, PRO stays off and the billing
		// helper is cleared again.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("did not go through"));
		assertFalse(pref.isProVersion());
		assertNull(Fragment_Setting.mHelper);

		click((ListView) a.findViewById(R.id.list_setting), "Home page");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		String url = "http://127.0.0.1:9/home";
		((EditText) shadowOf(d).getView()).setText(url);
		// Confirming the typed home page switches to tab 0, loads it in the browser's WebView and
		// stores it as the homepage preference.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, tabs(a).getCurrentTab());
		WebView w = (WebView) a.getWindow().getDecorView().findViewWithTag("webview");
		waitFor(() -> url.equals(shadowOf(w).getLastLoadedUrl()));
		assertEquals(url, pref.getHomepage());

		tab(a, 4);
		click((ListView) a.findViewById(R.id.list_setting), "Report");
		Intent report = shadowOf(a).getNextStartedActivity();
		Activity_Report_Dialog r = Robolectric.buildActivity(Activity_Report_Dialog.class, report).setup().get();
		// The report dialog's first option stores report_dialog as true.
		r.findViewById(R.id.txt_alert_option1).performClick();
		assertTrue(app.getSharedPreferences(PreferenceManager.PREFERENCES, 0).getBoolean("report_dialog", false));
	}

	@Test
	public void completionNoticeCountsNotifiesAndBadges() throws Exception {
		Activity_Home a = start(null);
		new DownloadsDbAdapter(app).open().createDownload("c.mp4", "/tmp/", "u", 1, "video");
		Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName())
				.putExtra("local_uri", "file:///tmp/c.mp4");
		// A completion broadcast aimed at the app's own package raises the counter to 1, shows the
		// badge and sends update_list.
		app.sendBroadcast(done);
		idle();
		assertEquals(1, pref.getNotificationCounter());
		assertEquals(View.VISIBLE, badge(a).getVisibility());
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "update_list".equals(i.getAction())));
		// The notification's delete intent sets the counter back to 0.
		shadowOf(nm()).getAllNotifications().get(0).deleteIntent.send();
		idle();
		assertEquals(0, pref.getNotificationCounter());
		// While d_cancel is set, a completion is not counted and the flag is cleared.
		DownloadsList.d_cancel = true;
		app.sendBroadcast(done);
		idle();
		assertEquals(0, pref.getNotificationCounter());
		assertFalse(DownloadsList.d_cancel);
		DownloadManager.Request r = new DownloadManager.Request(Uri.parse("http://127.0.0.1/f.mp4"));
		// A completion carrying a download id is counted by the DownloadManager status: the failed
		// broadcast adds nothing and the successful one adds 1.
		done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName()).putExtra(
				DownloadManager.EXTRA_DOWNLOAD_ID, ((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(r));
		for (int status : new int[] {DownloadManager.STATUS_FAILED, DownloadManager.STATUS_SUCCESSFUL}) {
			shadowOf(r).setStatus(status);
			app.sendBroadcast(done);
			idle();
		}
		assertEquals(1, pref.getNotificationCounter());
	}
}
