/*
 * Drives the Library tab of Activity_Home end to end under Robolectric, against files and
 * DownloadsDbAdapter rows laid out as the downloader leaves them. Each test seeds downloads with
 * add, opens the tab with library, and then acts through real touch events: drag for taps and
 * swipes, menu for the Edit and Delete items a swipe reveals. Loads run as serial AsyncTasks, so
 * every action that reloads goes through reload, which waits for those tasks to drain before the
 * rows are read. The tests then check the shown titles, the files on disk, the database rows and
 * the playlist and preference state that a rename or delete must keep in step.
 */
package com.lanvaria.superfastwebdl.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentTabHost;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvaria.superfastwebdl.Activity_Home;
import com.lanvaria.superfastwebdl.R;
import com.lanvaria.superfastwebdl.database.PreferenceManager;
import com.lanvaria.superfastwebdl.database.Utils;
import com.lanvaria.superfastwebdl.downloader.DownloadInfo.DownloadState;
import com.lanvaria.superfastwebdl.downloader.DownloadsDbAdapter;
import com.lanvaria.superfastwebdl.downloads.ui.Activity_Store_Video;
import com.lanvaria.superfastwebdl.downloads.ui.Db_Thumb_Image;
import com.lanvaria.superfastwebdl.media_lib.Activity_Media_Lib_List;
import com.lanvaria.superfastwebdl.media_player.VideoViewSubtitle;
import com.lanvaria.superfastwebdl.playlist.PlayListItem;
import com.lanvaria.superfastwebdl.playlist.PlayListManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Library tab of Activity_Home over finished downloads laid out as the downloader stores them. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	/**
	 * Shared by every test: tests may call add before library, since the rows and files only have
	 * to exist when the tab loads.
	 */
	Application app;
	Activity_Home home;
	DownloadsDbAdapter db;
	ListView list;

	@Before
	public void setUp() throws Exception {
		// The helpers below hold app, which is why setUp must run before add or dir.
		app = RuntimeEnvironment.getApplication();
		db = new DownloadsDbAdapter(app).open();
		// Clears PlayListManager's static instance by reflection, so each test gets a fresh
		// manager from getInstance instead of one a previous test filled.
		Field f = PlayListManager.class.getDeclaredField("mInstance");
		f.setAccessible(true);
		f.set(null, null);
	}

	/**
	 * Resolves a path relative to the library root through Utils.getFile; dir("") is the root
	 * itself, where top-level files such as clip.mp4 live.
	 */
	File dir(String folder) {
		return Utils.getFile(app, folder);
	}

	/** A finished download: its file in LibraryScreen/folder and its row. */
	long add(String folder, String name, DownloadState state) throws Exception {
		// Creates an empty file, since the tests only check names and existence, never contents.
		new FileOutputStream(new File(dir(folder), name)).close();
		// The directory column is stored with a trailing slash; the folder-rename test expects the
		// same form back after a rename.
		return db.createDownload(name, dir(folder).getPath() + "/", "http://127.0.0.1/" + name, state.toInt(), "video");
	}

	long add(String folder, String name) throws Exception {
		return add(folder, name, DownloadState.FINISHED);
	}

	/**
	 * Runs the main looper 300 ms ahead, covering posted and delayed UI work such as row layout
	 * and dialog display.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/** Runs the action, then waits for the loads it started (serial AsyncTasks) and their results. */
	void reload(Runnable action) throws Exception {
		action.run();
		// The first idle lets the action post its work and start its AsyncTasks before the marker
		// below is queued behind them.
		idle();
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs one task at a time in order, so this countDown runs only after
		// every load queued before it has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		// The 20 s timeout makes a stuck load fail the test instead of hanging it; the second idle
		// then delivers the loads' results to the list on the main thread.
		assertTrue(done.await(20, TimeUnit.SECONDS));
		idle();
	}

	void library() throws Exception {
		// Tab 2 is selected only after setup, so the Library fragment creates its view here, and
		// its first load is awaited by reload with an empty action.
		home = Robolectric.buildActivity(Activity_Home.class).setup().get();
		((FragmentTabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		idle();
		list = (ListView) home.findViewById(R.id.list);
		reload(() -> {});
	}

	/** The titles of the rows shown. */
	static String rows(ListView list) {
		// Reads only laid-out children (getChildCount), so it reports what is on screen, not the
		// adapter's full count; an empty list yields "".
		String s = "";
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView t = (TextView) row.findViewById(R.id.txt_title);
			// Folder rows and file rows use different title views, so txt_media_title is used
			// whenever a row has no txt_title.
			s += (i == 0 ? "" : ",") + (t != null ? t : (TextView) row.findViewById(R.id.txt_media_title)).getText();
		}
		return s;
	}

	/** A finger on a row from x0 to x1 through real MotionEvents (a tap when they are equal). */
	static void drag(ListView list, int row, float x0, float x1) {
		View v = list.getChildAt(row);
		// Aims at the vertical middle of the row; x0 and x1 are in pixels from the list's left
		// edge.
		float y = v.getTop() + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		// Five MOVE steps at 10 ms intervals split the distance evenly; for x0 = 100 and x1 = 50
		// they land at 90, 80, 70, 60 and 50.
		for (int i = 1; i <= 5; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y, 0));
		idle();
	}

	/** Swipes the row open and taps menu item 0 (Edit) or 1 (Delete), each 90dp wide. */
	void menu(int row, int index) {
		// The first drag swipes from 10 px inside the right edge to a third of the width, which
		// opens the row's menu.
		float w = list.getWidth(), dp = app.getResources().getDisplayMetrics().density;
		drag(list, row, w - 10, w / 3);
		// The second drag is a tap at the centre of the chosen 90dp item, counted from the right
		// edge: with density 1 and w = 480, index 0 taps x = 345 and index 1 taps x = 435.
		drag(list, row, w - (2 - index) * 90 * dp + 45 * dp, w - (2 - index) * 90 * dp + 45 * dp);
	}

	static AlertDialog dialog() {
		// Always the most recent AlertDialog, so a dialog opened later in a test hides the earlier
		// one from these helpers.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	static void click(int button) {
		// Uses a real button click, so the dialog's own listener runs, including any dialog it
		// opens in turn.
		dialog().getButton(button).performClick();
		idle();
	}

	@Test
	public void listsFilesAndFoldersAndRefreshesOnDownloadComplete() throws Exception {
		library();
		View empty = home.findViewById(R.id.empty);
		// Before any download exists the tab shows its empty view.
		assertEquals(View.VISIBLE, empty.getVisibility());
		add("Movies", "a.mp4");
		add("Movies", "b.mp4");
		add("", "clip.mp4");
		// The broadcast stands for a finished system download; the tab has to reload on it,
		// without being reopened.
		reload(() -> app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra("local_uri", "")));
		// The two files in Movies collapse into a single folder row, while the top-level file gets
		// a row of its own.
		assertEquals("Movies,clip.mp4", rows(list));
		assertEquals(View.GONE, empty.getVisibility());
		// Row 1 is the file row, which is expected to get an icon drawable.
		assertNotNull(((ImageView) list.getChildAt(1).findViewById(R.id.img_icon)).getDrawable());
	}

	@Test
	public void tapPlaysFileAndOpensFolder() throws Exception {
		add("Movies", "a.mp4");
		add("Movies", "b.mp4");
		add("Old/Movies", "c.mp4"); // a second folder named Movies
		add("", "clip.mp4");
		library();
		// A tap is a drag with equal ends; row 1 is clip.mp4, and item 0 of the dialog it opens
		// starts the player with the file's full path.
		drag(list, 1, 50, 50);
		shadowOf(dialog()).clickOnItem(0);
		Intent play = shadowOf(home).getNextStartedActivity();
		assertEquals(VideoViewSubtitle.class.getName(), play.getComponent().getClassName());
		assertEquals(new File(dir(""), "clip.mp4").getPath(), play.getStringExtra("path"));

		// Tapping the folder row starts Activity_Media_Lib_List, which the test builds from the
		// recorded intent.
		drag(list, 0, 50, 50);
		Activity_Media_Lib_List folder = Robolectric.buildActivity(Activity_Media_Lib_List.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		ListView files = (ListView) folder.findViewById(R.id.list);
		idle();
		// Only a.mp4 and b.mp4 appear: c.mp4 in the other folder named Movies is kept out of this
		// one.
		assertEquals("a.mp4,b.mp4", rows(files));
		drag(files, 1, 50, 50);
		shadowOf(dialog()).clickOnItem(0);
		assertEquals(new File(dir("Movies"), "b.mp4").getPath(), shadowOf(folder).getNextStartedActivity().getStringExtra("path"));
	}

	@Test
	public void swipeEditRenamesFileAndDeleteRemovesIt() throws Exception {
		long id = add("", "clip.mp4");
		add("", "other.mp4");
		Db_Thumb_Image thumbs = new Db_Thumb_Image(app);
		// A thumbnail saved under the download's id lets the later delete be checked against the
		// thumbnail store as well.
		thumbs.putThumb(id, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		library();
		// Edit on row 0 starts Activity_Store_Video, which the test builds and fills in as a user
		// would.
		menu(0, 0);
		Intent edit = shadowOf(home).getNextStartedActivity();
		Activity_Store_Video store = Robolectric.buildActivity(Activity_Store_Video.class, edit).setup().get();
		((EditText) store.findViewById(R.id.edt_book_title)).setText("renamed");
		store.findViewById(R.id.save).performClick();
		// The save finishes the activity off the main looper, so the loop polls for up to 300
		// rounds of 10 ms, idling each time.
		for (int i = 0; i < 300 && !store.isFinishing(); i++) {
			Thread.sleep(10);
			idle();
		}
		// Returns the editor's result to home under request code 19, as the system would, and
		// waits for the reload it triggers.
		reload(() -> shadowOf(home).receiveResult(edit, 19, shadowOf(store).getResultIntent()));
		// Only the base name was typed; the .mp4 extension is kept.
		assertEquals("renamed.mp4,other.mp4", rows(list));
		assertTrue(new File(dir(""), "renamed.mp4").exists());

		reload(() -> menu(0, 1));
		assertEquals("other.mp4", rows(list));
		assertFalse(new File(dir(""), "renamed.mp4").exists());
		// Deleting a file also removes its thumbnail under the same id.
		assertNull(thumbs.getThumb(id));
	}

	@Test
	public void folderEditRefusesBlankTakenAndBusyThenRenames() throws Exception {
		add("Movies", "a.mp4");
		add("Movies", "b.mp4");
		add("", "clip.mp4");
		String movies = dir("Movies").getPath();
		// A playlist entry and the selected directory both point into Movies, so the rename has to
		// update them along with the file and its row.
		PlayListManager.getInstance(app).addPlaylist(new PlayListItem(movies + "/b.mp4", "b.mp4"));
		PreferenceManager.getInstance().setSelectedDirectory(movies);
		// A download still in STARTED state anywhere blocks folder Edit and Delete, each with its
		// own message.
		long busy = add("", "part.mp4", DownloadState.STARTED);
		library();
		menu(0, 0);
		assertEquals("You cannot Edit the name while a Download is in progress.", message());
		menu(0, 1);
		assertEquals("You cannot Delete folder while a Download is in progress.", message());
		// Removing only the row is enough to lift the block.
		db.deleteDownload(busy);

		menu(0, 0);
		((EditText) dialog().findViewById(R.id.editTextDialogUserInput)).setText(" ");
		// A name of only a space counts as blank.
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("The folder name must not be blank", message());
		// Confirming the error dialog brings back the name dialog, which the next lines read again
		// through dialog().
		click(DialogInterface.BUTTON_POSITIVE);
		((EditText) dialog().findViewById(R.id.editTextDialogUserInput)).setText("clip.mp4");
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("A Folder with this name already exists. Please rename the new Folder.", message());
		click(DialogInterface.BUTTON_POSITIVE);
		((EditText) dialog().findViewById(R.id.editTextDialogUserInput)).setText("Films");
		reload(() -> click(DialogInterface.BUTTON_POSITIVE));

		assertEquals("Films,clip.mp4", rows(list));
		String films = dir("Films").getPath();
		// The rename moves the folder: the old path is gone and its files sit under Films.
		assertFalse(new File(movies).exists());
		assertTrue(new File(films, "b.mp4").exists());
		assertEquals(films + "/b.mp4", PlayListManager.getInstance(app).getPlaylist(false).get(0).getUrl());
		assertEquals(films, PreferenceManager.getInstance().getSelectedDirectory());
		Cursor c = db.fetchAllDownloads();
		c.moveToFirst();
		// The download row's directory is rewritten with the new path and its trailing slash.
		assertEquals(films + "/", c.getString(c.getColumnIndex("directory")));
	}

	@Test
	public void swipeDeleteRemovesFolderWithFilesAndRows() throws Exception {
		add("Movies", "a.mp4");
		add("Movies", "b.mp4");
		add("", "clip.mp4");
		add("Music", "c.mp4");
		library();
		// In the shown order, row 2 is the Music folder; deleting it removes the folder from disk.
		reload(() -> menu(2, 1));
		assertFalse(new File(dir("").getPath(), "Music").exists());
		// Deleting the Movies folder takes its files and both their rows with it, while the
		// top-level clip.mp4 and its row stay.
		reload(() -> menu(0, 1));
		assertEquals("clip.mp4", rows(list));
		assertTrue(new File(dir(""), "clip.mp4").exists());
		assertFalse(new File(dir("").getPath(), "Movies").exists());
		assertEquals(1, db.fetchAllDownloads().getCount());
	}

	@Test
	public void folderListKeepsPlusAndPercentEditsDotlessNameAndEmpties() throws Exception {
		// Names with + and % and one with no extension check that names reach the folder list and
		// the editor unaltered.
		add("Movies", "50%.mp4");
		add("Movies", "a+b.mp4");
		add("Movies", "notes");
		library();
		assertEquals("Movies", rows(list));
		drag(list, 0, 50, 50);
		Activity_Media_Lib_List folder = Robolectric.buildActivity(Activity_Media_Lib_List.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		list = (ListView) folder.findViewById(R.id.list);
		idle();
		// The same folder Activity_Media_Lib_List shows every file in the folder, the
		// extensionless one included.
		assertEquals("50%.mp4,a+b.mp4,notes", rows(list));
		drag(list, 1, 50, 50);
		shadowOf(dialog()).clickOnItem(0);
		assertEquals(new File(dir("Movies"), "a+b.mp4").getPath(), shadowOf(folder).getNextStartedActivity().getStringExtra("path"));
		menu(2, 0);
		Intent edit = shadowOf(folder).getNextStartedActivity();
		// A name without a dot goes to the editor whole, with an empty extension.
		assertEquals("notes", edit.getStringExtra("file_name"));
		assertEquals("", edit.getStringExtra("file_extension"));
		// Three deletes of row 0 empty the folder list, since each delete brings the next file to
		// the top.
		for (int i = 0; i < 3; i++) {
			menu(0, 1);
		}
		assertEquals("", rows(list));
	}

	@Test
	public void reloadKeepsShownListInStepAndListensOnce() throws Exception {
		add("Movies", "a.mp4");
		add("", "clip.mp4");
		library();
		FragmentTabHost tabs = (FragmentTabHost) home.findViewById(android.R.id.tabhost);
		// Leaving the tab and coming back recreates the fragment's view, so the list view is
		// looked up again below.
		tabs.setCurrentTab(1);
		tabs.setCurrentTab(2);
		reload(() -> {});
		list = (ListView) home.findViewById(R.id.list);
		// However often the tab is shown, exactly one receiver listens for update_list, so a
		// broadcast reloads once.
		assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("update_list")).size());
		// while the load waits, no row stands for the emptied lists
		CountDownLatch hold = new CountDownLatch(1);
		// Holding the serial executor with this latch keeps the load the broadcast starts waiting
		// behind it.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
			}
		});
		try {
			app.sendBroadcast(new Intent("update_list"));
			idle();
			// While the load is held, the list shows no rows, rather than rows standing for data
			// that was just cleared.
			assertEquals("", rows(list));
		} finally {
			// Released in finally so that a failed assertion cannot leave the executor blocked for
			// later AsyncTasks.
			hold.countDown();
		}
		reload(() -> {});
		assertEquals("Movies,clip.mp4", rows(list));
	}
}
