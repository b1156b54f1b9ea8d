/*
 * Untitled dialog-style screen that asks the report question and records the answer as a boolean
 * through PreferenceManager.setReportDialog. It cannot be dismissed by touching outside, so the
 * user must pick an option; option 1 stores true, option 2 stores false, and either closes the
 * screen.
 */
package com.lanvaria.superfastwebdl;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lanvaria.superfastwebdl.database.PreferenceManager;

public class Activity_Report_Dialog extends Activity
{
	PreferenceManager mPreference;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_desktop_alert);

		mPreference = PreferenceManager.getInstance();

		// Forces a choice between the two options; touching outside does not close it.
		setFinishOnTouchOutside(false);

		TextView txt_alert_title = (TextView) findViewById(R.id.txt_alert_title);
		TextView txt_alert_message = (TextView) findViewById(R.id.txt_alert_message);

		TextView txt_alert_option1 = (TextView) findViewById(R.id.txt_alert_option1);
		TextView txt_alert_option2 = (TextView) findViewById(R.id.txt_alert_option2);

		// Title, message and both option labels come from string resources, so the layout supplies
		// only the views.
		txt_alert_title.setText(getResources().getString(R.string.report_dialog_title));
		txt_alert_message.setText(getResources().getString(R.string.report_dialog_message));

		txt_alert_option1.setText(getResources().getString(R.string.report_dialog_option_1));
		txt_alert_option2.setText(getResources().getString(R.string.report_dialog_option_2));

		txt_alert_option1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// First option stores true.
				mPreference.setReportDialog(true);
				finish();
			}
		});

		txt_alert_option2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// Second option stores false.
				mPreference.setReportDialog(false);
				finish();
			}
		});
	}

}
