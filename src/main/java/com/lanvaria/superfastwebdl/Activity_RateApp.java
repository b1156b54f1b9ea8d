/*
 * Rate prompt screen opened by AppRater. Tapping rate calls Utils.rate_app, stores the pro flag
 * and sets a static flag that Activity_Home.onResume turns into a one-time toast; tapping later
 * zeroes the visit counters so prompting starts again from scratch.
 */
package com.lanvaria.superfastwebdl;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanvaria.superfastwebdl.database.PreferenceManager;
import com.lanvaria.superfastwebdl.database.Utils;

public class Activity_RateApp extends Activity implements View.OnClickListener
{
	private Button	btn_rate;
	private TextView	txt_later;
	PreferenceManager mPref;
	/**
	 * Static handoff to Activity_Home.onResume, which clears it after showing its toast.
	 */
	public static boolean rate_app_click = false;
	
	private String APP_PNAME = "com.lanvaria.superfastwebdl";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_rate_app);

		btn_rate = (Button) findViewById(R.id.btn_rate);
		txt_later = (TextView) findViewById(R.id.btn_later);
		btn_rate.setOnClickListener(this);
		txt_later.setOnClickListener(this);
		mPref = PreferenceManager.getInstance();

	}

	@Override
	public void onClick(View v)
	{

		switch (v.getId())
		{
			case R.id.btn_rate:
				Utils.rate_app(Activity_RateApp.this);
				// Rating grants pro directly, which hides ads when the home screen resumes.
				mPref.setProVersion(true);
				rate_app_click = true;
				finish();
				
				break;
			case R.id.btn_later:
				// Same preference file and counter keys as AppRater; zeroing them means five more
				// visits to one tab before the next prompt.
				SharedPreferences prefs = getSharedPreferences("apprater", 0);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong("launch_browser", 0);
				editor.putLong("launch_playlist", 0);
				editor.putLong("launch_media_lib", 0);
				editor.putLong("exit_media_player", 0);
				editor.commit();
				finish();
				break;
		}

	}

	

}
