/*
 * Starts Activity_Home under Robolectric and walks its five tabs in order. For each tab it checks
 * the indicator title, prints the visible view tree of the tab content, lays out the whole window
 * at 480×800 and saves it as a PNG. It finishes back on the Browser tab and checks that the URL
 * field and bottom controls are shown.
 */
package com.lanvaria.superfastwebdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host: creates Activity_Home as Android would, visits its five tabs,
 * prints what each shows and writes a picture of each to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncherTest {

	@Test
	public void startsWithFiveTabs() throws Exception {
		// setup() takes the activity through create, start, resume and visible, as a launch would.
		Activity_Home home = Robolectric.buildActivity(Activity_Home.class).setup().get();
		// Runs the posted work on the main looper, such as fragment transactions, so the tabs and
		// their fragments exist before they are queried.
		shadowOf(Looper.getMainLooper()).idle();
		FragmentTabHost tabHost = (FragmentTabHost) home.findViewById(android.R.id.tabhost);
		String[] titles = { "Browser", "Downloads", "Library", "Playlist", "Settings" };
		assertEquals(titles.length, tabHost.getTabWidget().getTabCount());
		File dir = new File("target/screens");
		dir.mkdirs();
		// Tab i must show titles[i]; each fragment is also looked up by its title, so the tab tags
		// must equal the titles.
		for (int i = 0; i < titles.length; i++) {
			tabHost.setCurrentTab(i);
			// Idling after each switch lets the new tab's fragment attach before its views are
			// printed and drawn.
			shadowOf(Looper.getMainLooper()).idle();
			View indicator = tabHost.getTabWidget().getChildTabViewAt(i);
			assertEquals(titles[i], ((TextView) indicator.findViewById(R.id.title)).getText().toString());
			View content = home.findViewById(R.id.realtabcontent);
			System.out.println("== Tab " + titles[i] + " (" + home.getSupportFragmentManager().findFragmentByTag(titles[i]).getClass().getSimpleName() + ")");
			print(content, "  ");
			View root = home.getWindow().getDecorView();
			// The window is measured and laid out at a fixed size so every picture is 480 by 800,
			// whatever the host window size.
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			// NATIVE graphics mode makes this draw real pixels into the bitmap.
			root.draw(new Canvas(bitmap));
			// File names start with the tab index, such as "0-Browser.png", so the pictures sort
			// in tab order.
			try (FileOutputStream out = new FileOutputStream(new File(dir, i + "-" + titles[i] + ".png"))) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		// Returns to the first tab to check that the Browser tab's views still show after the
		// others have been visited.
		tabHost.setCurrentTab(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(home.findViewById(R.id.edtUrlField));
		assertEquals(View.VISIBLE, home.findViewById(R.id.ll_tControlsBottom).getVisibility());
	}

	/** Prints the shown views: their type, id and text. */
	private static void print(View view, String indent) {
		// A view that is not VISIBLE is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Views without an id print no "#name" part; the others print their resource entry name.
		String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + id + text);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
