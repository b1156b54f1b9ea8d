/*
 * Exercises VideoViewSubtitle as the app launches it: from Utils.show_dialog for library and
 * playlist items, from the browser's detected media and from ACTION_VIEW intents.
 * ShadowMediaPlayer gives every known path a 60 s clip, and the create listener hands the test
 * each new MediaPlayer and its shadow, so assertPlaying always checks the latest one. Buttons are
 * found by their text inside the VideoView's MediaController and clicked, and time is moved with
 * idle. Activity_PlayList_List.media_url is static and is refilled with A, B and C before each
 * test, as the playlist order for Next, Prev and completion.
 */
package com.lanvaria.superfastwebdl.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvaria.superfastwebdl.Activity_Home;
import com.lanvaria.superfastwebdl.R;
import com.lanvaria.superfastwebdl.database.Utils;
import com.lanvaria.superfastwebdl.media_player.VideoViewSubtitle;
import com.lanvaria.superfastwebdl.playlist.Activity_PlayList_List;

import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import ru.bartwell.exfilepicker.ExFilePickerActivity;

/** The player's jobs, each opened as the app opens the player. Every video lasts 60 s. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	static final String A = "/sdcard/a.mp4", B = "/sdcard/b.mp4", C = "/sdcard/c.mp4",
			URL = "http://127.0.0.1/v.mp4", EXT = "file:///sdcard/x.mp4";
	ShadowMediaPlayer player;
	MediaPlayer mp;
	ActivityController<VideoViewSubtitle> ctl;

	@Before
	public void setUp() {
		for (String p : new String[] { A, B, C, URL, EXT })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(p), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// The player creates a new MediaPlayer for each clip, so these fields always refer to the
		// latest one.
		ShadowMediaPlayer.setCreateListener((m, shadow) -> {
			mp = m;
			player = shadow;
		});
		// media_url is static and outlives a test; clearing it first keeps one test's trimming
		// from reaching the next.
		Activity_PlayList_List.media_url.clear();
		Activity_PlayList_List.media_url.addAll(Arrays.asList(A, B, C));
	}

	/** Play in Utils.show_dialog, as the library and the playlists offer it. */
	VideoViewSubtitle play(String path, int position, boolean library) {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// position is the clip's index in media_url; library true marks a library launch, false a
		// playlist launch.
		Utils.show_dialog(host, path, position, library);
		// Item 0 of the dialog starts the player; its intent is taken from the host and run by
		// open.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		return open(shadowOf(host).getNextStartedActivity());
	}

	VideoViewSubtitle open(Intent i) {
		ctl = Robolectric.buildActivity(VideoViewSubtitle.class, i).setup();
		// idle(0) runs only what is already due, which is enough for the prepared clip to begin at
		// position 0.
		idle(0);
		return ctl.get();
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static VideoView video(Activity a) {
		return (VideoView) a.findViewById(R.id.surface_view);
	}

	/**
	 * Depth-first search for a Button whose text equals word; null if there is none, so press
	 * fails with a NullPointerException on a missing button.
	 */
	static Button button(View v, String word) {
		if (v instanceof Button && word.equals(((Button) v).getText().toString()))
			return (Button) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Button b = button(((ViewGroup) v).getChildAt(i), word);
			if (b != null)
				return b;
		}
		return null;
	}

	static void press(Activity a, String word) {
		button(video(a).getMediaController(), word).performClick();
		idle(0);
	}

	void assertPlaying(String path, long position) {
		assertEquals(DataSource.toDataSource(path), player.getDataSource());
		assertTrue(mp.isPlaying());
		// Position checks allow 100 ms either way.
		assertEquals(position, mp.getCurrentPosition(), 100); // each frame moves the clock 15 ms
	}

	@Test
	public void playsAFileAndSkips() {
		VideoViewSubtitle a = play(A, 0, true);
		assertPlaying(A, 0);
		idle(20000);
		// After 20 s of play, +10s seeks to 30000 and -10s then returns to 20000.
		press(a, "+10s");
		assertPlaying(A, 30000);
		press(a, "-10s");
		assertPlaying(A, 20000);
		// 35 s more puts playback at 55000, still short of the 60 s end.
		idle(35000);
		assertFalse(a.isFinishing());
		// A +10s skip beyond the end closes the player, like completion does.
		press(a, "+10s");
		assertTrue(a.isFinishing());
	}

	@Test
	public void completionClosesRepeatsOrMovesOn() {
		Activity_Home home = Robolectric.buildActivity(Activity_Home.class).setup().get();
		// The browser fragment's WebView is found by tag and fed a page start and a media resource
		// load, as a page playing URL would cause.
		WebView web = (WebView) home.getSupportFragmentManager().findFragmentByTag("Browser").getView().findViewWithTag("webview");
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://127.0.0.1/page", null);
		shadowOf(web).getWebViewClient().onLoadResource(web, URL);
		idle(0);
		// Item 1 of the dialog the detected media brings up is the one that starts the player.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		VideoViewSubtitle a = open(shadowOf(home).getNextStartedActivity());
		assertPlaying(URL, 0);
		press(a, "Repeat");
		// With Repeat on, 70 s runs through the end at 60 s and restarts, so the clip is 10 s into
		// its second pass and the activity stays open.
		idle(70000);
		assertFalse(a.isFinishing());
		assertPlaying(URL, 10000);
		press(a, "Repeat");
		// After turning Repeat off at 10 s, 50 s reaches the end and the player closes.
		idle(50000);
		assertTrue(a.isFinishing());
		// Playing B at index 1 of the playlist moves on to C, index 2, when B completes.
		a = play(B, 1, false);
		idle(60000);
		assertFalse(a.isFinishing());
		assertPlaying(C, 0);
		// Trimming media_url to A alone leaves no next clip, so A's completion closes the player.
		Activity_PlayList_List.media_url.subList(1, 3).clear();
		a = play(A, 0, false);
		idle(60000);
		assertTrue(a.isFinishing());
	}

	/** Leaving the screen stops a playing video and resumes it where it was; a paused one stays paused, rotated too. */
	@Test
	public void pauseResumeAndRotation() {
		VideoViewSubtitle a = play(A, 0, true);
		idle(10000);
		// A full background and foreground round trip after 10 s resumes the same clip where it
		// stopped.
		ctl.pause().stop().restart().resume();
		idle(0);
		assertPlaying(A, 10000);
		press(a, "Pause");
		// The paused state is read from MediaController's static isPaused flag.
		assertTrue(MediaController.isPaused);
		Configuration land = new Configuration(a.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The rotation and the lifecycle round trip that follows must both keep the video paused.
		ctl.configurationChange(land);
		ctl.pause().stop().restart().resume();
		idle(5000);
		assertTrue(MediaController.isPaused);
		assertFalse(mp.isPlaying());
		press(a, "Play");
		idle(1000);
		// 1 s after Play the position is 11000, which shows that the 5 s after the rotation did
		// not advance the clip from 10000.
		assertPlaying(A, 11000);
	}

	@Test
	public void nextAndPreviousWrapInAPlaylistOnly() {
		// A plain ACTION_VIEW launch has no playlist, so its Next button is hidden.
		assertEquals(View.GONE, button(video(open(new Intent(Intent.ACTION_VIEW, Uri.parse(EXT)))).getMediaController(), "Next").getVisibility());
		VideoViewSubtitle a = play(C, 2, false);
		assertEquals(View.VISIBLE, button(video(a).getMediaController(), "Next").getVisibility());
		// Next from C, the last index, wraps round to A.
		press(a, "Next");
		idle(5000);
		assertPlaying(A, 5000);
		// Prev 5 s into a clip restarts it at 0; pressed again at its very start it goes back to
		// the previous clip, wrapping from A to C.
		press(a, "Prev");
		assertPlaying(A, 0);
		press(a, "Prev");
		assertPlaying(C, 0);
		idle(1500);
		// After 1.5 s into C, Prev restarts C instead of going back to B.
		press(a, "Prev");
		assertPlaying(C, 0);
		press(a, "Next");
		assertPlaying(A, 0);
	}

	@Test
	public void subtitlesFromThePicker() throws Exception {
		File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
		movies.mkdirs();
		// Two cues: Hello from 2 s to 4 s and World from 6 s to 7.5 s.
		new FileWriter(new File(movies, "a.srt")).append("1\n00:00:02,000 --> 00:00:04,000\nHello\n\n2\n00:00:06,000 --> 00:00:07,500\nWorld\n").close();
		new File(movies, "a.mp4").createNewFile();
		VideoViewSubtitle a = play(A, 0, true);
		press(a, "Subtitle");
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		// The picker starts in the directory that holds the a.srt file written above, with a
		// trailing slash.
		assertEquals(movies + "/", pick.getStringExtra("StartDirectory"));
		// Pausing the player while the picker is in front, and resuming after the result, mirrors
		// a real trip to another activity.
		ctl.pause();
		ExFilePickerActivity picker = Robolectric.buildActivity(ExFilePickerActivity.class, pick).setup().get();
		ListView list = picker.getListView();
		// Only one entry is offered, so the mp4 beside the subtitle file is left out of the list.
		assertEquals(1, list.getCount());
		list.performItemClick(null, 0, 0);
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		ctl.resume();
		TextView sub = (TextView) a.findViewById(R.id.subtitle_view);
		// At 2.5 s Hello shows, at 4.5 s the gap between cues leaves the view empty, and at 6.5 s
		// World shows.
		idle(2500);
		assertEquals("Hello", sub.getText().toString());
		idle(2000);
		assertEquals("", sub.getText().toString());
		idle(2000);
		assertEquals("World", sub.getText().toString());
	}

	@Test
	public void shareCloseAndEmptyPath() {
		VideoViewSubtitle a = play(A, 0, true);
		press(a, "Share");
		// Share starts a chooser, whose wrapped ACTION_SEND carries the played file as a file Uri.
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(new File(A)), send.getParcelableExtra(Intent.EXTRA_STREAM));
		press(a, "Close");
		assertTrue(a.isFinishing());
		// Close finishes the player and records exit_media_player as 1 in the apprater
		// preferences.
		assertEquals(1, a.getSharedPreferences("apprater", 0).getLong("exit_media_player", 0));
		a = open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(EXT), "video/mp4"));
		press(a, "Share");
		send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(new File("/sdcard/x.mp4")), send.getParcelableExtra(Intent.EXTRA_STREAM));
		open(new Intent(Intent.ACTION_VIEW, Uri.parse("")));
		// An empty data Uri cannot be played and ends in a toast.
		assertEquals("Unable to play video.", ShadowToast.getTextOfLatestToast());
	}
}
