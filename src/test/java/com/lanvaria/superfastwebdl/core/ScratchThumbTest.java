package com.lanvaria.superfastwebdl.core;

import static org.junit.Assert.*;
import android.app.Application;
import android.graphics.Bitmap;
import com.lanvaria.superfastwebdl.database.Utils;
import com.lanvaria.superfastwebdl.downloader.DownloadsDbAdapter;
import com.lanvaria.superfastwebdl.downloads.ui.Db_Thumb_Image;
import java.io.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScratchThumbTest {
	@Test
	public void thumbs() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File dir = Utils.getFile(app, "LibraryScreen");
		File f = new File(dir, "a.mp4");
		try (FileOutputStream o = new FileOutputStream(f)) { o.write(new byte[1000]); }
		long id = new DownloadsDbAdapter(app).open().createDownload("a.mp4", dir + "/", "http://127.0.0.1/a.mp4", 4, "video/mp4");
		Bitmap b = Utils.get_thumb(app, id);
		System.out.println("placeholder " + b.getWidth() + "x" + b.getHeight());
		Bitmap t = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		new Db_Thumb_Image(app).putThumb(id, t);
		b = Utils.get_thumb(app, id);
		assertEquals(40, b.getWidth());
		Utils.DeleteThumb(app, id);
		assertEquals(96, Utils.get_thumb(app, id).getWidth());
		System.out.println("domain " + Utils.getDomainName("https://www.youtube.com/watch?v=1"));
		Bitmap p = Utils.padFavicon(null);
		System.out.println("pad " + p.getWidth());
		Utils.read_db(app.getContentResolver(), app.getPackageName());
		Utils.update_badge(app);
		Utils.copyString(app, "x");
		Utils.rate_app(app);
		System.out.println("started " + org.robolectric.Shadows.shadowOf(app).getNextStartedActivity());
	}
}
