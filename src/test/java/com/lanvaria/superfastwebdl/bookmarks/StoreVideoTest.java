/*
 * Tests saving a video. The Browser reports a resource URL, the download button opens
 * Activity_Store_Video, and its dialogs are answered by hand with result codes. service() takes
 * the DownloaderService intent that was started, and the service is run against LocalHttpServer
 * until the file matches the served bytes. Other tests cover folder choice, refused names, and
 * editing a finished file, which moves it and updates the downloads database and the playlist.
 */
package com.lanvaria.superfastwebdl.bookmarks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.*;

import com.lanvaria.superfastwebdl.*;
import com.lanvaria.superfastwebdl.database.*;
import com.lanvaria.superfastwebdl.downloader.*;
import com.lanvaria.superfastwebdl.downloads.FileDialog;
import com.lanvaria.superfastwebdl.downloads.ui.*;
import com.lanvaria.superfastwebdl.playlist.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** Saving a video, from the Browser's download button and from the library's Edit. */
public class StoreVideoTest extends Base {
	LocalHttpServer server;

	@Before
	public void setUp() throws Exception {
		// Serves a fixed 40000-byte body with Range support for every download in these tests.
		server = new LocalHttpServer(LocalHttpServer.randomBody(40000), true);
	}

	@After
	public void tearDown() {
		server.close();
	}

	/** A video seen on the page, then the download button. */
	Activity_Store_Video open(String name) {
		// Reports the video as a resource the page loaded, so the download button has a URL to
		// offer.
		shadowOf(web).getWebViewClient().onLoadResource(web, server.url("/" + name));
		click(home, R.id.btnDownload);
		return Robolectric.buildActivity(Activity_Store_Video.class, shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
	}

	Intent service() {
		Intent i;
		while (!(i = shadowOf(home.getApplication()).getNextStartedService()).hasExtra("url")) ;
		return i;
	}

	static void returned(Activity_Store_Video s, boolean done) {
		// Result code 18 carries is_downloaded; the default passed is the opposite of the expected
		// value, so a missing extra fails.
		assertEquals(18, shadowOf(s).getResultCode());
		assertEquals(done, shadowOf(s).getResultIntent().getBooleanExtra("is_downloaded", !done));
	}

	@Test
	public void newDownload() throws Exception {
		Activity_Store_Video s = open("clip.mp4");
		// The suggested name is the URL's file name without its extension; the target folder
		// defaults to LibraryScreen.
		assertEquals("clip", text(s, R.id.edt_book_title));
		assertEquals("LibraryScreen", text(s, R.id.tv_savevideo));
		// The first visit opens an intro dialog with asv_dialog_msg; its first option closes it.
		IntentForResult intro = shadowOf(s).getNextStartedActivityForResult();
		Activity_Dialog d = Robolectric.buildActivity(Activity_Dialog.class, intro.intent).setup().get();
		assertEquals(s.getString(R.string.asv_dialog_msg), text(d, R.id.txt_alert_message));
		click(d, R.id.txt_alert_option1);
		shadowOf(s).receiveResult(intro.intent, shadowOf(d).getResultCode(), null);
		click(s, R.id.save);
		IntentForResult ask = shadowOf(s).getNextStartedActivityForResult();
		assertEquals(s.getString(R.string.asv_dialog_msg_savebtn), ask.intent.getStringExtra("message"));
		// Result code 13 accepts the save confirmation; the screen then returns is_downloaded
		// true.
		shadowOf(s).receiveResult(ask.intent, 13, null);
		returned(s, true);
		Intent svc = service();
		File lib = Utils.getFile(s, "LibraryScreen");
		// The service receives the source URL, the file name with its extension, the library
		// folder and the type "video".
		assertEquals(server.url("/clip.mp4") + " clip.mp4 " + lib + " video", svc.getStringExtra("url") + " "
				+ svc.getStringExtra("file_name") + " " + svc.getStringExtra("file_path") + " " + svc.getStringExtra("file_type"));
		Robolectric.buildService(DownloaderService.class, svc).create().startCommand(0, 1);
		// The service downloads on another thread; the test waits until the first entry of
		// App.infos is FINISHED, then compares its bytes.
		until(() -> App.infos.get(0).state == DownloadInfo.DownloadState.FINISHED);
		assertArrayEquals(server.body, Files.readAllBytes(new File(lib, "clip.mp4").toPath()));
		s = open("two.mp4");
		click(s, R.id.save);
		// The second save asks for no confirmation and starts the service right away.
		assertNull(shadowOf(s).getNextStartedActivityForResult());
		assertEquals("two.mp4", service().getStringExtra("file_name"));
	}

	@Test
	public void choosesFolder() throws Exception {
		PreferenceManager.getInstance().setASVSDialog(true);
		Activity_Store_Video s = open("clip.mp4");
		click(s, R.id.rl_videosaveto);
		IntentForResult pick = shadowOf(s).getNextStartedActivityForResult();
		FileDialog f = Robolectric.buildActivity(FileDialog.class, pick.intent).setup().get();
		ListView list = f.findViewById(R.id.list);
		click(f, R.id.btn_new_folder);
		prompt("Clips");
		// The new folder Clips is listed next to the existing LibraryScreen.
		assertEquals(Arrays.asList("Clips", "LibraryScreen"), rows(list));
		shadowOf(list).performItemClick(0);
		// Inside Clips only ".." is listed, because the folder is empty.
		assertEquals(Arrays.asList(".."), rows(list));
		click(f, R.id.btn_select);
		shadowOf(s).receiveResult(pick.intent, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
		File clips = Utils.getFile(s, "Clips");
		assertEquals("Clips", text(s, R.id.tv_savevideo));
		// The chosen folder is saved as a preference, so the next video defaults to it.
		assertEquals(clips.getPath(), PreferenceManager.getInstance().getSelectedDirectory());
		s = open("two.mp4");
		assertEquals("Clips", text(s, R.id.tv_savevideo));
		click(s, R.id.save);
		assertEquals(clips, new File(service().getStringExtra("file_path")));
	}

	@Test
	public void refusals() throws Exception {
		Activity_Store_Video s = open("clip.mp4");
		EditText name = s.findViewById(R.id.edt_book_title);
		new File(Utils.getFile(s, "LibraryScreen"), "taken.mp4").createNewFile();
		// A blank name and the name of an existing file each show their own message and start
		// nothing.
		for (String[] t : new String[][] {{" ", "Please add file name"}, {"taken", "File already exists"}}) {
			name.setText(t[0]);
			click(s, R.id.save);
			assertEquals(t[1], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		}
		name.setText("");
		for (String c : new String[] {"a", "/", ".", "b"})
			name.getText().append(c);
		assertEquals("ab", name.getText().toString());
		// Back returns code 18 with is_downloaded false and the original URL.
		s.onBackPressed();
		returned(s, false);
		assertEquals(server.url("/clip.mp4"), shadowOf(s).getResultIntent().getStringExtra("url"));
	}

	@Test
	public void editsFinishedFile() throws Exception {
		File lib = Utils.getFile(home, "LibraryScreen"), clips = Utils.getFile(home, "Clips"), moved = new File(clips, "new.mp4");
		File old = new File(lib, "old.mp4");
		Files.write(old.toPath(), server.body);
		// The stored directory ends with "/", as the adapter's rows are given here.
		long id = new DownloadsDbAdapter(home).open().createDownload("old.mp4", lib + "/", server.url("/old.mp4"), 4, "video");
		PlayListItem entry = new PlayListItem(old.getPath(), "old.mp4");
		entry.setFolder("Fav");
		// A playlist entry points at the old file, so the edit must also update the playlist.
		PlayListManager.getInstance(home).overwritePlaylist(Arrays.asList(entry));
		Intent edit = new Intent(home, Activity_Store_Video.class).putExtra("file_name", "old").putExtra("file_extension", ".mp4")
				.putExtra("file_path", old.getPath()).putExtra("file_id", (int) id);
		Activity_Store_Video s = Robolectric.buildActivity(Activity_Store_Video.class, edit).setup().get();
		assertEquals("Update Video", text(s, R.id.main));
		click(s, R.id.rl_videosaveto);
		// Result code 12 with RESULT_PATH and selectedFile stands for the folder chooser's answer.
		shadowOf(s).receiveResult(shadowOf(s).getNextStartedActivity(), 12,
				new Intent().putExtra("RESULT_PATH", clips.getPath()).putExtra("selectedFile", "Clips"));
		((EditText) s.findViewById(R.id.edt_book_title)).setText("new");
		click(s, R.id.save);
		// The move finishes in the background, so the test waits for the screen to finish before
		// checking.
		until(s::isFinishing);
		assertEquals(19, shadowOf(s).getResultCode());
		assertTrue(shadowOf(s).getResultIntent().getBooleanExtra("file_edited", false));
		assertTrue(moved.exists() && !old.exists());
		Cursor c = new DownloadsDbAdapter(home).open().fetchAllDownloads();
		c.moveToFirst();
		// The database row's directory and name now point at the moved file.
		assertEquals(moved, new File(c.getString(c.getColumnIndex("directory")), c.getString(c.getColumnIndex("name"))));
		entry = PlayListManager.getInstance(home).getPlaylist(false).get(0);
		// The playlist entry has the new title with its extension, and the moved path.
		assertEquals("new.mp4 " + moved, entry.getTitle() + " " + new File(entry.getUrl()));
		edit.putExtra("file_name", "new").putExtra("file_path", "file://" + moved.getPath());
		s = Robolectric.buildActivity(Activity_Store_Video.class, edit).setup().get();
		((EditText) s.findViewById(R.id.edt_book_title)).setText("newer");
		click(s, R.id.save);
		until(s::isFinishing);
		assertTrue(new File(clips, "newer.mp4").exists());
	}
}
