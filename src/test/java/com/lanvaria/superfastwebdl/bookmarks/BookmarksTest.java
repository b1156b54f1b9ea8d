package com.lanvaria.superfastwebdl.bookmarks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvaria.superfastwebdl.Activity_Home;
import com.lanvaria.superfastwebdl.R;
import com.lanvaria.superfastwebdl.bookmark.*;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 6: the bookmark screens, reached from the Browser tab's bookmark menu. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
	Activity_Home home;
	BookmarkManager bm;
	WebView web;
	IntentForResult started;

	@Before
	public void setUp() throws Exception {
		Field f = BookmarkManager.class.getDeclaredField("mInstance");
		f.setAccessible(true);
		f.set(null, null);
		home = Robolectric.buildActivity(Activity_Home.class).setup().get();
		idle();
		Object browser = home.getSupportFragmentManager().findFragmentByTag("Browser");
		f = browser.getClass().getDeclaredField("browser");
		f.setAccessible(true);
		web = (WebView) f.get(browser);
		bm = BookmarkManager.getInstance(home);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	void page(String url) {
		web.loadUrl(url);
		shadowOf(web).setFavicon(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
	}

	/** Picks an item of the bookmark menu and builds the screen it starts. */
	<T extends Activity> T menu(int which, Class<T> cls) {
		home.findViewById(R.id.btnBookmark).performClick();
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		idle();
		started = shadowOf(home).getNextStartedActivityForResult();
		return Robolectric.buildActivity(cls, started.intent).setup().get();
	}

	static BookmarkItem item(String url, String title, String folder) {
		BookmarkItem b = new BookmarkItem(url, title);
		b.setFolder(folder);
		return b;
	}

	static List<Object> rows(ListView list) {
		List<Object> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(list.getAdapter().getItem(i));
		}
		return rows;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static AlertDialog prompt(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.editTextDialogUserInput)).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return d;
	}

	/** Drags a row sideways across most of the list, as a finger would. */
	static void swipe(ListView list, int position) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float y = row.getTop() + row.getHeight() / 2f, w = list.getWidth();
		long t = SystemClock.uptimeMillis();
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		float[] xs = {5, 40, w * 0.8f, w * 0.8f};
		for (int i = 0; i < 4; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, actions[i], xs[i], y, 0));
		}
		idle();
	}

	@Test
	public void savesCurrentPage() {
		page("http://127.0.0.1:1/page");
		Activity_SaveBookmark save = menu(0, Activity_SaveBookmark.class);
		assertEquals("http://127.0.0.1:1/page", text(save, R.id.txt_book_link));
		assertEquals("http://127.0.0.1:1/page", text(save, R.id.edt_book_title)); // the shadow's title is the url
		assertNotNull(((ImageView) save.findViewById(R.id.img_book_icon)).getDrawable());
		((EditText) save.findViewById(R.id.edt_book_title)).setText(" ");
		save.findViewById(R.id.save).performClick();
		assertEquals("Please add bookmark name", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(bm.getBookmarks(false).isEmpty());
		((EditText) save.findViewById(R.id.edt_book_title)).setText("Page");
		save.findViewById(R.id.save).performClick();
		assertTrue(save.isFinishing());
		BookmarkItem b = bm.getBookmarksFromFolder(text(save, R.id.tv_SaveBookmark)).get(0);
		assertEquals("Bookmarks/Page/http://127.0.0.1:1/page", b.getFolder() + "/" + b.getTitle() + "/" + b.getUrl());
	}

	@Test
	public void choosesAndMakesFolder() {
		page("http://127.0.0.1:1/two");
		Activity_SaveBookmark save = menu(0, Activity_SaveBookmark.class);
		save.findViewById(R.id.rl_bookmarksaveto).performClick();
		IntentForResult req = shadowOf(save).getNextStartedActivityForResult();
		assertEquals(10, req.requestCode);
		Activity_AddBookmark chooser = Robolectric.buildActivity(Activity_AddBookmark.class, req.intent).setup().get();
		ListView list = chooser.findViewById(R.id.list);
		chooser.findViewById(R.id.btn_add).performClick();
		prompt("  ");
		chooser.findViewById(R.id.btn_add).performClick();
		prompt("Work");
		assertEquals(Arrays.asList("Bookmarks", "Work"), rows(list));
		shadowOf(list).performItemClick(1);
		assertEquals(10, shadowOf(chooser).getResultCode());
		shadowOf(save).receiveResult(req.intent, 10, shadowOf(chooser).getResultIntent());
		assertEquals("Work", text(save, R.id.tv_SaveBookmark));
		save.findViewById(R.id.save).performClick();
		assertEquals("http://127.0.0.1:1/two", bm.getBookmarksFromFolder("Work").get(0).getUrl());
	}

	@Test
	public void showsFolderAndOpensBookmark() {
		Activity_ShowBookmark show = menu(1, Activity_ShowBookmark.class);
		IntentForResult fromHome = started;
		ListView folders = show.findViewById(R.id.list);
		assertEquals(Arrays.asList("Bookmarks"), rows(folders));
		bm.addBookmark(item("http://127.0.0.1:1/b", "B", "Bookmarks"));
		shadowOf(folders).performItemClick(0);
		IntentForResult req = shadowOf(show).getNextStartedActivityForResult();
		Activity_ShowBookmark_List marks = Robolectric.buildActivity(Activity_ShowBookmark_List.class, req.intent).setup().get();
		ListView list = marks.findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		assertEquals(11, shadowOf(marks).getResultCode());
		shadowOf(show).receiveResult(req.intent, 11, shadowOf(marks).getResultIntent());
		assertEquals(11, shadowOf(show).getResultCode());
		assertTrue(show.isFinishing());
		shadowOf(home).receiveResult(fromHome.intent, 11, shadowOf(show).getResultIntent());
		assertEquals("http://127.0.0.1:1/b", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void swipeDeletes() {
		bm.addBookmark(item("", "", "Bookmarks"));
		bm.addBookmark(item("", "", "Work"));
		bm.addBookmark(item("http://127.0.0.1:1/x", "X", "Work"));
		bm.addBookmark(item("http://127.0.0.1:1/y", "Y", "Work"));
		bm.addBookmark(item("http://127.0.0.1:1/z", "Z", "Bookmarks"));
		Activity_ShowBookmark show = menu(1, Activity_ShowBookmark.class);
		ListView folders = show.findViewById(R.id.list);
		shadowOf(folders).performItemClick(1);
		Activity_ShowBookmark_List marks = Robolectric.buildActivity(Activity_ShowBookmark_List.class,
				shadowOf(show).getNextStartedActivity()).setup().get();
		ListView list = marks.findViewById(R.id.list);
		swipe(list, 0);
		System.out.println("DBG store=" + bm.getBookmarksFromFolder("Work").size() + " w=" + list.getWidth() + " children=" + list.getChildCount() + " count=" + list.getAdapter().getCount() + " tx=" + list.getChildAt(0).getTranslationX());
		assertEquals("Y", ((TextView) list.getChildAt(0).findViewById(R.id.txt_bookmark_title)).getText());
		assertEquals(View.GONE, marks.findViewById(R.id.empty).getVisibility());
		swipe(list, 0);
		assertEquals(View.VISIBLE, marks.findViewById(R.id.empty).getVisibility());
		assertTrue(bm.getBookmarksFromFolder("Work").isEmpty());
		swipe(folders, 0);
		assertEquals(Arrays.asList("Bookmarks", "Work"), rows(folders));
		swipe(folders, 1);
		assertEquals(Arrays.asList("Bookmarks"), rows(folders));
		assertEquals(0, folders.getChildCount() - 1);
		assertTrue(bm.getBookmarksFromFolder1("Work").isEmpty());
		assertEquals(1, bm.getBookmarksFromFolder("Bookmarks").size());
	}

	@Test
	public void managerRules() throws Exception {
		assertTrue(bm.addBookmark(item("http://127.0.0.1:1/a", "A", "Work")));
		assertFalse(bm.addBookmark(item("HTTP://127.0.0.1:1/A", "A2", "work")));
		assertTrue(bm.addBookmark(item("http://127.0.0.1:1/a", "A", "Home")));
		assertFalse(bm.addBookmark(item(null, "N", "Home")));
		assertTrue(bm.addBookmark(item("", "", "Work")));
		assertEquals(1, bm.getBookmarksFromFolder("Work").size());
		assertEquals(2, bm.getBookmarksFromFolder1("Work").size());
		assertTrue(bm.deleteBookmarkFolder("Work"));
		assertEquals("Home", bm.getFolders().get(0).getTitle());
		assertEquals(1, bm.getFolders().size());
		setUp(); // read again from the file
		assertFalse(bm.addBookmark(item("http://127.0.0.1:1/a", "A", "Home")));
		assertTrue(bm.addBookmark(item("http://127.0.0.1:1/a", "A", "Work")));
	}
}
