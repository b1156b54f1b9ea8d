/*
 * Counts tab visits in the "apprater" preference file and opens Activity_RateApp once one tab's
 * count reaches LAUNCHES_UNTIL_PROMPT. Each tab number has its own counter, a first-launch time is
 * stored once, and a prompt zeroes all counters.
 */
package com.lanvaria.superfastwebdl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class AppRater
{
	private final static int	DAYS_UNTIL_PROMPT		= 0;
	private final static int	LAUNCHES_UNTIL_PROMPT	= 5;

	/**
	 * Counts a visit to the given tab and opens the rate screen once enough
	 * visits have been counted
	 *
	 * @param mContext
	 * @param show_tab_number
	 */
	public static void app_launched(Context mContext, int show_tab_number)
	{
		SharedPreferences prefs = mContext.getSharedPreferences("apprater", 0);
		// A stored dontshowagain flag stops all counting and prompting.
		if (prefs.getBoolean("dontshowagain", false))
		{
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();

		// Increment launch counter
		long launch_count = 0;

		// A tab number with no case leaves launch_count at 0, so it never prompts, though the
		// first-launch time is still recorded.
		switch (show_tab_number)
		{
			case 0:
				launch_count = prefs.getLong("launch_browser", 0) + 1;
				editor.putLong("launch_browser", launch_count);
				break;
			case 2:
				launch_count = prefs.getLong("launch_playlist", 0) + 1;
				editor.putLong("launch_playlist", launch_count);
				break;
			case 3:
				launch_count = prefs.getLong("launch_media_lib", 0) + 1;
				editor.putLong("launch_media_lib", launch_count);
				break;
			case 5:
				launch_count = prefs.getLong("exit_media_player", 0) + 1;
				editor.putLong("exit_media_player", launch_count);
				break;
		}

		// Get date of first launch
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// Zero means never stored; the current time is saved once and kept after that.
		if (date_firstLaunch == 0)
		{
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}

		// Wait at least n days before opening
		if (launch_count >= LAUNCHES_UNTIL_PROMPT)
		{
			if (System.currentTimeMillis() >= date_firstLaunch
					+ (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000))
			{

				editor.putLong("launch_browser", 0);
				editor.putLong("launch_playlist", 0);
				editor.putLong("launch_media_lib", 0);
				editor.putLong("exit_media_player", 0);
				Intent i = new Intent(mContext, Activity_RateApp.class);
				mContext.startActivity(i);
			}
		}

		// One commit saves the new count, the first-launch time and any reset together.
		editor.commit();
	}

}
