/*
 * Drives the bookmark screens: saving the current page, picking and creating folders, opening a
 * bookmark in the browser, and deleting by swipe or by a direct dismiss call. menu() picks an item
 * from the Browser's bookmark menu and builds the screen it started; each result is passed back by
 * hand with receiveResult. managerRules checks BookmarkManager directly: duplicates, folder
 * entries, folder deletion, and state that survives a fresh instance.
 */
package com.lanvaria.superfastwebdl.bookmarks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.*;
import android.widget.*;

import com.lanvaria.superfastwebdl.R;
import com.lanvaria.superfastwebdl.SwipeDismissListViewTouchListener;
import com.lanvaria.superfastwebdl.bookmark.*;

import java.util.Arrays;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The bookmark screens, reached from the Browser tab's bookmark menu. */
public class BookmarksTest extends Base {
	/**
	 * The base of every test URL; no server runs for these pages, because the tests only feed the
	 * WebView callbacks.
	 */
	static final String U = "http://127.0.0.1:1/";
	/** Picks an item of the bookmark menu and builds the screen it starts. */
	<T extends Activity> T menu(int which, Class<T> cls) {
		click(home, R.id.btnBookmark);
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		// Stored in `started` so a later result can be returned to home for this exact request.
		started = shadowOf(home).getNextStartedActivityForResult();
		return Robolectric.buildActivity(cls, started.intent).setup().get();
	}

	Activity_SaveBookmark save(String url) {
		web.loadUrl(url);
		// A favicon and a finished page are given to the WebView, so the save screen has an icon
		// and the page URL to show.
		shadowOf(web).setFavicon(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		return menu(0, Activity_SaveBookmark.class);
	}

	boolean add(String url, String title, String folder) {
		BookmarkItem b = new BookmarkItem(url, title);
		b.setFolder(folder);
		return bm.addBookmark(b);
	}

	/** A finger's drag (down, move, move, up) across most of a row. */
	static void swipe(ListView list, int position) {
		// The drag runs 5 px below the row's top, from x=5 to 80% of the list width.
		float y = list.getChildAt(position).getY() + 5, w = list.getWidth() * .8f;
		long t = SystemClock.uptimeMillis();
		float[] xs = {5, 40, w, w};
		// The action codes are MotionEvent DOWN (0), MOVE (2) and UP (1), sent 100 ms apart.
		int[] actions = {0, 2, 2, 1};
		for (int i = 0; i < 4; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, actions[i], xs[i], y, 0));
		idle();
	}

	@Test
	public void savesCurrentPage() {
		Activity_SaveBookmark save = save(U + "page");
		EditText title = save.findViewById(R.id.edt_book_title);
		assertEquals(U + "page", text(save, R.id.txt_book_link));
		assertEquals(U + "page", title.getText().toString());
		assertNotNull(((ImageView) save.findViewById(R.id.img_book_icon)).getDrawable());
		// A blank title is refused with a dialog and nothing is stored.
		title.setText(" ");
		click(save, R.id.save);
		assertEquals("Please add bookmark name", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(bm.getBookmarks(false).isEmpty());
		title.setText("Page");
		click(save, R.id.save);
		// The bookmark goes into the folder the save screen shows in tv_SaveBookmark.
		BookmarkItem b = bm.getBookmarksFromFolder(text(save, R.id.tv_SaveBookmark)).get(0);
		assertEquals("Page " + U + "page", b.getTitle() + " " + b.getUrl());
	}

	@Test
	public void choosesAndMakesFolder() {
		Activity_SaveBookmark save = save(U + "two");
		click(save, R.id.rl_bookmarksaveto);
		IntentForResult req = shadowOf(save).getNextStartedActivityForResult();
		Activity_AddBookmark chooser = Robolectric.buildActivity(Activity_AddBookmark.class, req.intent).setup().get();
		ListView list = chooser.findViewById(R.id.list);
		// A blank folder name adds nothing, so only Work appears next to the Bookmarks row.
		for (String name : new String[] {"  ", "Work"}) {
			click(chooser, R.id.btn_add);
			prompt(name);
		}
		assertEquals(Arrays.asList("Bookmarks", "Work"), rows(list));
		shadowOf(list).performItemClick(1);
		// The chooser's result is returned to the save screen, which then shows Work as its
		// target.
		shadowOf(save).receiveResult(req.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		assertEquals("Work", text(save, R.id.tv_SaveBookmark));
		click(save, R.id.save);
		assertEquals(U + "two", bm.getBookmarksFromFolder("Work").get(0).getUrl());
	}

	@Test
	public void showsFolderAndOpensBookmark() {
		Activity_ShowBookmark show = menu(1, Activity_ShowBookmark.class);
		ListView folders = show.findViewById(R.id.list);
		assertEquals(Arrays.asList("Bookmarks"), rows(folders));
		// The bookmark is added after the folder list is shown; the bookmark list built later
		// still finds it.
		add(U + "b", "B", "Bookmarks");
		shadowOf(folders).performItemClick(0);
		IntentForResult req = shadowOf(show).getNextStartedActivityForResult();
		Activity_ShowBookmark_List marks = Robolectric.buildActivity(Activity_ShowBookmark_List.class, req.intent).setup().get();
		ListView list = marks.findViewById(R.id.list);
		assertEquals(1, list.getCount());
		shadowOf(list).performItemClick(0);
		shadowOf(show).receiveResult(req.intent, shadowOf(marks).getResultCode(), shadowOf(marks).getResultIntent());
		// Result code 11 closes the folder screen and is passed on to home, which loads the chosen
		// URL in the WebView.
		assertEquals(11, shadowOf(show).getResultCode());
		assertTrue(show.isFinishing());
		shadowOf(home).receiveResult(started.intent, 11, shadowOf(show).getResultIntent());
		assertEquals(U + "b", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void swipeDeletes() {
		// A bookmark with an empty URL and title marks the Work folder; managerRules shows that
		// getBookmarksFromFolder leaves such entries out.
		add("", "", "Work");
		add(U + "x", "X", "Work");
		add(U + "y", "Y", "Work");
		add(U + "z", "Z", "Bookmarks");
		Activity_ShowBookmark show = menu(1, Activity_ShowBookmark.class);
		ListView folders = show.findViewById(R.id.list);
		shadowOf(folders).performItemClick(0);
		Activity_ShowBookmark_List marks = Robolectric.buildActivity(Activity_ShowBookmark_List.class,
				shadowOf(show).getNextStartedActivity()).setup().get();
		ListView list = marks.findViewById(R.id.list);
		View empty = marks.findViewById(R.id.empty);
		// Row 0 is X; after the swipe, Y moves up to row 0.
		swipe(list, 0);
		assertEquals("Y", ((TextView) list.getChildAt(0).findViewById(R.id.txt_bookmark_title)).getText());
		assertEquals(View.GONE, empty.getVisibility());
		swipe(list, 0);
		// Removing the last bookmark shows the empty view.
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertTrue(bm.getBookmarksFromFolder("Work").isEmpty());
		// Folder rows are Work and Bookmarks here: the Bookmarks row stays after its swipe and
		// keeps its bookmark, while swiping Work removes the folder and its entry.
		swipe(folders, 1);
		swipe(folders, 0);
		assertEquals(Arrays.asList("Bookmarks"), rows(folders));
		// Checks the shown rows as well as the adapter, so a list left drawn but not refreshed
		// would fail.
		assertEquals(1, folders.getChildCount());
		assertTrue(bm.getAllBookmarksFromFolder("Work").isEmpty());
		assertEquals(1, bm.getBookmarksFromFolder("Bookmarks").size());
	}

	/** Rows dismissed together, as a swipe listener may report them: highest position first. */
	static void dismiss(ListView list, int... at) {
		// Takes the touch listener from View's private mListenerInfo, then its mCallbacks, and
		// calls onDismiss directly with the given positions.
		Object touch = ReflectionHelpers.getField(ReflectionHelpers.getField(list, "mListenerInfo"), "mOnTouchListener");
		((SwipeDismissListViewTouchListener.DismissCallbacks) ReflectionHelpers.getField(touch, "mCallbacks")).onDismiss(list, at);
		idle();
	}

	@Test
	public void dismissesSeveralAtOnce() {
		add("", "", "Work");
		add(U + "x", "X", "Work");
		add(U + "y", "Y", "Work");
		add("", "", "Home");
		Activity_ShowBookmark show = menu(1, Activity_ShowBookmark.class);
		ListView folders = show.findViewById(R.id.list);
		shadowOf(folders).performItemClick(0);
		Activity_ShowBookmark_List marks = Robolectric.buildActivity(Activity_ShowBookmark_List.class,
				shadowOf(show).getNextStartedActivity()).setup().get();
		// Rows 1 and 0 are Y and X; both are removed in one call.
		dismiss(marks.findViewById(R.id.list), 1, 0);
		assertTrue(bm.getBookmarksFromFolder("Work").isEmpty());
		// Two folder rows removed in one call leave only Bookmarks.
		dismiss(folders, 1, 0);
		assertEquals(Arrays.asList("Bookmarks"), rows(folders));
	}

	@Test
	public void managerRules() throws Exception {
		assertTrue(add(U + "a", "A", "Work"));
		assertFalse(add(U.toUpperCase() + "A", "A2", "work"));
		// The same URL is accepted in a different folder.
		assertTrue(add(U + "a", "A", "Home"));
		assertFalse(add(null, "N", "Home"));
		// This is the folder entry, which getAllBookmarksFromFolder counts but
		// getBookmarksFromFolder does not: 2 against 1.
		assertTrue(add("", "", "Work"));
		assertEquals(1, bm.getBookmarksFromFolder("Work").size());
		assertEquals(2, bm.getAllBookmarksFromFolder("Work").size());
		// Deleting Work removes its bookmark and entry, leaving Home as the only folder.
		assertTrue(bm.deleteBookmarkFolder("Work"));
		assertEquals("Home", bm.getFolders().get(0).getTitle());
		assertEquals(1, bm.getFolders().size());
		// With a fresh instance the Home bookmark still counts as a duplicate, while Work accepts
		// the URL again, so both the adds and the deletion outlived the old instance.
		fresh(BookmarkManager.class);
		bm = BookmarkManager.getInstance(home);
		assertFalse(add(U + "a", "A", "Home"));
		assertTrue(add(U + "a", "A", "Work"));
	}
}
