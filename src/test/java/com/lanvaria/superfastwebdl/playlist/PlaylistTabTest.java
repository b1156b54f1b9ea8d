/*
 * Covers the Playlist tab of Activity_Home and the screens it opens: creating and deleting
 * playlists, adding videos through Activity_Playlist_Media_List, playing from a playlist, and
 * export and import. setUp clears the static PlayListManager instance and
 * Fragment_Setting.mHelper, opens the tab and keeps the store and the LibraryScreen directory that
 * video writes into. Screens are chained by hand: tap or start takes the next intent started for a
 * result and builds that activity, and back or receiveResult sends the child's result to the
 * parent, which is how the parent gets to see it. Assertions read both the rendered rows and the
 * store's contents.
 */
package com.lanvaria.superfastwebdl.playlist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.lanvaria.superfastwebdl.Activity_Home;
import com.lanvaria.superfastwebdl.R;
import com.lanvaria.superfastwebdl.database.PreferenceManager;
import com.lanvaria.superfastwebdl.database.Utils;
import com.lanvaria.superfastwebdl.downloader.DownloadInfo;
import com.lanvaria.superfastwebdl.downloader.DownloadsDbAdapter;
import com.lanvaria.superfastwebdl.downloads.FileDialog;
import com.lanvaria.superfastwebdl.media_player.VideoViewSubtitle;
import com.lanvaria.superfastwebdl.settings.Fragment_Setting;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the Playlist tab, from Activity_Home's fourth tab. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTabTest {
	Activity_Home home;
	View tab;
	PlayListManager store;
	File lib;

	@Before
	public void setUp() throws Exception {
		// PlayListManager keeps its instance in a static field, so it is cleared to start each
		// test from an empty manager.
		Field f = PlayListManager.class.getDeclaredField("mInstance");
		f.setAccessible(true);
		f.set(null, null);
		// The static mHelper is cleared as well, so no object from an earlier test's activity is
		// carried into this one.
		Fragment_Setting.mHelper = null;
		home = Robolectric.buildActivity(Activity_Home.class).setup().get();
		((FragmentTabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(3);
		idle();
		tab = home.getSupportFragmentManager().findFragmentByTag("Playlist").getView();
		store = PlayListManager.getInstance(home);
		lib = Utils.getFile(home, "LibraryScreen");
	}

	static void idle() {
		// idle() runs only tasks already due, without advancing the clock as the other test
		// classes do.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finished video as the downloader leaves it: its file and its row. */
	String video(String name) throws Exception {
		// The file gets content and a FINISHED row, matching what the add-videos screen lists as a
		// finished video.
		new FileWriter(new File(lib, name)).append("data").close();
		new DownloadsDbAdapter(home).createDownload(name, lib.getPath() + "/", "http://127.0.0.1/" + name,
				DownloadInfo.DownloadState.FINISHED.toInt(), "video");
		// The returned path is the form the store keeps as an entry's URL.
		return lib.getPath() + "/" + name;
	}

	void entry(String folder, String path) {
		// Adds straight to the store, without the UI, using the file name as the title and the
		// given folder as the playlist.
		PlayListItem item = new PlayListItem(path, new File(path).getName());
		item.setFolder(folder);
		store.addPlaylist(item);
	}

	void newPlaylist(String name) {
		tab.findViewById(R.id.btn_new_playlist).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.editTextDialogUserInput)).setText(name);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	List<String> rows(View screen) {
		ListView list = (ListView) screen.findViewById(R.id.list);
		List<String> names = new ArrayList<String>();
		// Asks the adapter for every row view, so it counts rows that are not laid out on screen
		// as well.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((android.widget.TextView) list.getAdapter().getView(i, null, list)
					.findViewById(R.id.txt_title)).getText().toString());
		return names;
	}

	List<String> titles(String folder) {
		List<String> t = new ArrayList<String>();
		for (PlayListItem i : store.getPlaylistFromFolder(folder))
			t.add(i.getTitle());
		return t;
	}

	/** Taps a row of a screen's list and starts the activity it asked for. */
	<T extends Activity> T tap(Activity from, View screen, int row, Class<T> next) {
		ListView list = (ListView) screen.findViewById(R.id.list);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		return start(from, next);
	}

	<T extends Activity> T start(Activity from, Class<T> next) {
		// Every screen here is started for a result; the intent is taken off the queue and checked
		// for the expected class before it is built.
		Intent i = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(next.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(next, i).setup().get();
	}

	void back(Activity child, Activity parent, Intent request) {
		child.onBackPressed();
		// The child's result code and intent are sent back against the same request intent that
		// started it, as the system would.
		ShadowActivity c = shadowOf(child);
		shadowOf(parent).receiveResult(request, c.getResultCode(), c.getResultIntent());
		idle();
	}

	void option(int which) {
		tab.findViewById(R.id.btn_options).performClick();
		// The options button opens a list dialog; item 0 exports, 1 imports browser bookmarks and
		// 2 imports from a file, as the tests below use them.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		idle();
	}

	@Test
	public void makePlaylist() {
		assertEquals(View.VISIBLE, tab.findViewById(R.id.empty).getVisibility());
		// The name is trimmed, so " Road " is stored as Road.
		newPlaylist(" Road ");
		assertEquals(Arrays.asList("Road"), rows(tab));
		assertEquals(View.GONE, tab.findViewById(R.id.empty).getVisibility());
		assertTrue(titles("Road").isEmpty());
		newPlaylist("  ");
		assertEquals("Please add playlist name", ShadowToast.getTextOfLatestToast());
		// Names are compared without case, so ROAD is refused as a duplicate of Road.
		newPlaylist("ROAD");
		assertEquals("Playlist already exists", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Road"), rows(tab));
	}

	@Test
	public void addVideos() throws Exception {
		video("a.mp4");
		video("b.mp4");
		video("c.mp4");
		newPlaylist("Mix");
		Activity_PlayList_List pl = tap(home, tab, 0, Activity_PlayList_List.class);
		View plv = pl.getWindow().getDecorView();
		assertEquals(View.VISIBLE, plv.findViewById(R.id.empty).getVisibility());

		plv.findViewById(R.id.btn_add).performClick();
		Activity_Playlist_Media_List media = start(pl, Activity_Playlist_Media_List.class);
		View mv = media.getWindow().getDecorView();
		ListView ml = (ListView) mv.findViewById(R.id.list);
		assertEquals(3, ml.getAdapter().getCount());
		// A tap on a video adds it, closes the media list and returns a result, handed to the
		// playlist screen under code 16.
		ml.performItemClick(null, 0, 0);
		assertTrue(media.isFinishing());
		shadowOf(pl).receiveResult(media.getIntent(), 16, shadowOf(media).getResultIntent());
		assertEquals(Arrays.asList("a.mp4"), titles("Mix"));
		assertEquals(1, ((ListView) plv.findViewById(R.id.list)).getAdapter().getCount());

		plv.findViewById(R.id.btn_add).performClick();
		media = start(pl, Activity_Playlist_Media_List.class);
		ml = (ListView) media.getWindow().getDecorView().findViewById(R.id.list);
		boolean[] checked = new boolean[3];
		// On a second visit the checkboxes reflect the playlist: only a.mp4 starts ticked.
		for (int i = 0; i < 3; i++)
			checked[i] = ((CheckBox) ml.getAdapter().getView(i, null, ml).findViewById(R.id.chk_media)).isChecked();
		assertArrayEquals(new boolean[] { true, false, false }, checked);
		for (int i = 0; i < 3; i++) // the row itself, inside the swipe list's wrapper
			((View) ml.getAdapter().getView(i, null, ml).findViewById(R.id.chk_media).getParent()).performClick();
		back(media, pl, media.getIntent());
		assertEquals(Arrays.asList("b.mp4", "c.mp4"), titles("Mix"));
		assertEquals(2, ((ListView) plv.findViewById(R.id.list)).getAdapter().getCount());
	}

	@Test
	public void addVideoNamedWithPlusAndPercent() throws Exception {
		String a = video("1+1 100%.mp4");
		newPlaylist("P");
		Activity_PlayList_List pl = tap(home, tab, 0, Activity_PlayList_List.class);
		pl.findViewById(R.id.btn_add).performClick();
		((ListView) start(pl, Activity_Playlist_Media_List.class).findViewById(R.id.list)).performItemClick(null, 0, 0);
		// The stored URL keeps + and % as they are in the file path.
		assertEquals(a, store.getPlaylistFromFolder("P").get(0).getUrl());
	}

	@Test
	public void playFromPlaylist() throws Exception {
		String a = video("a.mp4"), b = video("b.mp4");
		newPlaylist("P");
		entry("P", a);
		entry("P", b);
		entry("P", lib.getPath() + "/gone.mp4");
		Activity_PlayList_List pl = tap(home, tab, 0, Activity_PlayList_List.class);
		// The entry for a file that does not exist is left out, so only a.mp4 and b.mp4 remain.
		assertEquals(Arrays.asList("a.mp4", "b.mp4"), titles("P"));

		ListView list = (ListView) pl.findViewById(R.id.list);
		// Row 1 is b.mp4; item 0 of the dialog starts the player.
		list.performItemClick(null, 1, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent play = shadowOf(pl).getNextStartedActivity();
		assertEquals(VideoViewSubtitle.class.getName(), play.getComponent().getClassName());
		assertEquals(b, play.getStringExtra("path"));
		assertEquals(1, play.getIntExtra("position", -1));
		assertFalse(play.getBooleanExtra("isLibraryList", true));
		// The player is given b's index and playlist mode, and media_url is filled with the
		// playlist's paths in order.
		assertEquals(Arrays.asList(a, b), Activity_PlayList_List.media_url.subList(0, 2));
	}

	@Test
	public void deletePlaylist() throws Exception {
		String a = video("a.mp4");
		newPlaylist("A");
		newPlaylist("B");
		entry("A", a);
		entry("B", a);
		ListView list = (ListView) tab.findViewById(R.id.list);
		// A long press on row 0, playlist A, followed by confirming, deletes A.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Arrays.asList("B"), rows(tab));
		// Deleting A removes its entries, while B's entry for the same file stays.
		for (PlayListItem i : store.getPlaylist(false))
			assertEquals("B", i.getFolder());
		assertEquals(Arrays.asList("a.mp4"), titles("B"));
		// a line that is not a whole entry does not cost the entries after it
		new FileWriter(new File(home.getFilesDir(), "playlist.dat"), true).append("{\"title\":\"x\"}\n").close();
		entry("B", "b.mp4");
		// deletePlaylist takes an entry's URL and its folder, removing only the entry for a from
		// B.
		store.deletePlaylist(a, "B");
		assertEquals(Arrays.asList("b.mp4"), titles("B"));
	}

	@Test
	public void exportAndImport() throws Exception {
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		downloads.mkdirs();
		newPlaylist("A");
		entry("A", video("a.mp4"));
		option(0);
		// Exporting twice keeps the first file and writes the second as PlaylistExport-1.txt.
		option(0);
		File export = new File(downloads, "PlaylistExport.txt");
		assertTrue(export.exists());
		assertTrue(new File(downloads, "PlaylistExport-1.txt").exists());

		store.deletePlaylistFolder("A");
		option(2);
		// peek leaves the intent queued so that start can take it and build the FileDialog, while
		// pick keeps it as the request for the result.
		Intent pick = shadowOf(home).peekNextStartedActivityForResult().intent;
		FileDialog dialog = start(home, FileDialog.class);
		ListView files = (ListView) dialog.findViewById(R.id.list);
		files.performItemClick(null, 0, 0);
		// The dialog's result goes back to home under request code 12.
		shadowOf(home).receiveResult(pick, 12, shadowOf(dialog).getResultIntent());
		idle();
		// The import brings back playlist A together with its entry.
		assertEquals(Arrays.asList("A"), rows(tab));
		assertEquals(Arrays.asList("a.mp4"), titles("A"));

		File bad = new File(downloads, "bad.txt");
		new FileWriter(bad).append("{\"title\":\"x\"}\nnot a playlist").close();
		option(2);
		pick = shadowOf(home).getNextStartedActivityForResult().intent;
		// A chosen file that is not a valid export shows the import_bookmark_error message.
		shadowOf(home).receiveResult(pick, 12, new Intent().putExtra("RESULT_PATH", bad.getPath()));
		idle();
		assertEquals(home.getString(R.string.import_bookmark_error),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// After the failed import the store holds 2 entries.
		assertEquals(2, store.getPlaylist(false).size());

		PreferenceManager.getInstance().setSystemBrowserPresent(true);
		// A fake bookmark cursor: moveToNext returns ++row < 1, which is false on the first call,
		// so there is exactly one row, whose column 0 (the title) is null and whose other columns
		// hold the URL.
		shadowOf(home.getContentResolver()).setCursor(new BaseCursor() { // one bookmark, with no title
			int row;
			public boolean moveToFirst() { return true; }
			public boolean moveToNext() { return ++row < 1; }
			public String getString(int column) { return column == 0 ? null : "http://www.example.com/v.mp4"; }
			public void close() {}
		});
		option(1);
		// A bookmark without a title is named after the URL's host without www and lands in the
		// playlist folder "".
		assertEquals(Arrays.asList("example.com"), titles(""));

		PreferenceManager.getInstance().setSystemBrowserPresent(false);
		// With no system browser, the bookmark import shows dialog_import_error.
		option(1);
		assertEquals(home.getString(R.string.dialog_import_error),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
