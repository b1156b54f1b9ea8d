package com.lanvaria.superfastwebdl.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentTabHost;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.lanvaria.superfastwebdl.Activity_Home;
import com.lanvaria.superfastwebdl.R;
import com.lanvaria.superfastwebdl.database.Utils;
import com.lanvaria.superfastwebdl.downloader.DownloadInfo;
import com.lanvaria.superfastwebdl.downloader.DownloadsDbAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Library tab of Activity_Home, over finished downloads stored as the downloader stores them. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	Activity_Home home;
	DownloadsDbAdapter db;

	@Before
	public void setUp() {
		db = new DownloadsDbAdapter(RuntimeEnvironment.getApplication()).open();
	}

	/** A finished download: its file under LibraryScreen/folder and its row. */
	long add(String folder, String name) throws Exception {
		File dir = Utils.getFile(RuntimeEnvironment.getApplication(), folder);
		new FileOutputStream(new File(dir, name)).close();
		return db.createDownload(name, dir.getPath() + "/", "http://127.0.0.1/" + name,
				DownloadInfo.DownloadState.FINISHED.toInt(), "video");
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Runs the action, then waits for the list's next load. */
	static void reload(ListView list, Runnable action) throws Exception {
		ListAdapter before = list.getAdapter();
		action.run();
		for (int i = 0; i < 500 && list.getAdapter() == before; i++) {
			Thread.sleep(10);
			idle();
		}
		idle();
		System.out.println("RELOAD " + (System.currentTimeMillis() - T));
	}
	static long T = System.currentTimeMillis();

	SwipeMenuListView library() throws Exception {
		System.out.println("START " + (System.currentTimeMillis() - T));
		home = Robolectric.buildActivity(Activity_Home.class).setup().get();
		System.out.println("HOME " + (System.currentTimeMillis() - T));
		((FragmentTabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		idle();
		SwipeMenuListView list = (SwipeMenuListView) home.getSupportFragmentManager().findFragmentByTag("Library").getView().findViewById(R.id.list);
		reload(list, () -> {});
		return list;
	}

	static String rows(ListView list) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View t = list.getChildAt(i).findViewById(R.id.txt_title);
			b.append(i == 0 ? "" : ",").append(((TextView) (t != null ? t : list.getChildAt(i).findViewById(R.id.txt_media_title))).getText());
		}
		return b.toString();
	}

	@Test
	public void listsFinishedDownloads() throws Exception {
		SwipeMenuListView list = library();
		View empty = home.findViewById(R.id.empty);
		assertEquals(View.VISIBLE, empty.getVisibility());
		add("Movies", "a.mp4");
		add("Movies", "b.mp4");
		add("", "clip.mp4");
		reload(list, () -> home.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra("local_uri", "x")));
		assertEquals("Movies,clip.mp4", rows(list));
		assertEquals(View.GONE, empty.getVisibility());
		assertNotNull(((ImageView) list.getChildAt(1).findViewById(R.id.img_icon)).getDrawable());
	}
}
