/*
 * Shared setup for the bookmark and video tests. Before each test it clears the BookmarkManager
 * and PlayListManager singletons and App.infos, starts Activity_Home, and takes the Browser
 * fragment's WebView from its private field. The static helpers step the main looper, poll for
 * background work, read list rows, click views and answer the text prompt dialog.
 */
package com.lanvaria.superfastwebdl.bookmarks;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.*;

import com.lanvaria.superfastwebdl.*;
import com.lanvaria.superfastwebdl.bookmark.BookmarkManager;
import com.lanvaria.superfastwebdl.downloader.App;
import com.lanvaria.superfastwebdl.playlist.PlayListManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** Activity_Home started, its Browser tab's WebView, and helpers of both issues' tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class Base {
	Activity_Home home;
	WebView web;
	IntentForResult started;
	BookmarkManager bm;

	/**
	 * Sets the static mInstance field to null, so the next getInstance call builds a new instance
	 * instead of returning one left by an earlier test.
	 */
	static void fresh(Class<?> store) throws Exception {
		Field f = store.getDeclaredField("mInstance");
		f.setAccessible(true);
		f.set(null, null);
	}

	@Before
	public void start() throws Exception {
		fresh(BookmarkManager.class);
		fresh(PlayListManager.class);
		// App.infos is static, so download entries from an earlier test would otherwise remain.
		App.infos.clear();
		home = Robolectric.buildActivity(Activity_Home.class).setup().get();
		idle();
		Object browser = home.getSupportFragmentManager().findFragmentByTag("Browser");
		// The WebView is read from the Browser fragment's private "browser" field, since no
		// accessor is used here.
		Field f = browser.getClass().getDeclaredField("browser");
		f.setAccessible(true);
		web = (WebView) f.get(browser);
		bm = BookmarkManager.getInstance(home);
	}

	static void idle() {
		// Moves the main looper clock forward one second, so posted and delayed work up to that
		// time runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static List<Object> rows(ListView list) {
		List<Object> rows = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
			rows.add(list.getItemAtPosition(i));
		return rows;
	}

	/** Waits for background work, 30 s at most. */
	static void until(BooleanSupplier done) throws Exception {
		// Allows 3000 polls of 10 ms, about 30 s. On timeout it returns without failing, so the
		// caller's next assertion reports the problem.
		for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Types into the open layout_prompt dialog and presses OK. */
	static void prompt(String text) {
		// Assumes the most recent AlertDialog is the layout_prompt one with the
		// editTextDialogUserInput field.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.editTextDialogUserInput)).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}
}
