/*
 * Shows a borderless alert built from the intent extras "title", "message", "str_btn1" and
 * "str_btn2", and reports the tapped option to the caller as the activity result code.
 * Activity_Store_Video starts it for a result and reads codes 13 and 14 in its onActivityResult to
 * store whether its hint should appear again.
 */
package com.lanvaria.superfastwebdl.downloads.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lanvaria.superfastwebdl.R;

/**
 * Activity that shows a desktop-style alert with a title, a message and up to two options.
 * Empty strings hide the matching view. The first option finishes with result 13,
 * the second with result 14.
 */
public class Activity_Dialog extends Activity {

    /**
     * Copies of the four extras, read once in onCreate. The keys must match the ones the caller
     * passes to putExtra.
     */
    String str_title, str_msg, str_btn1, str_btn2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, because Android rejects window
        // features requested after content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_desktop_alert);
        // Touching outside the window does not close it. The user leaves through an option, or
        // through Back, which finishes with the default RESULT_CANCELED (0), a code the caller
        // matches to neither option.
        this.setFinishOnTouchOutside(false);

        final TextView txt_alert_title = (TextView) findViewById(R.id.txt_alert_title);
        final TextView txt_alert_message = (TextView) findViewById(R.id.txt_alert_message);
        final TextView txt_alert_option1 = (TextView) findViewById(R.id.txt_alert_option1);
        final TextView txt_alert_option2 = (TextView) findViewById(R.id.txt_alert_option2);

        // The strings we were given
        str_title = getIntent().getExtras().getString("title");
        str_msg = getIntent().getExtras().getString("message");
        str_btn1 = getIntent().getExtras().getString("str_btn1");
        str_btn2 = getIntent().getExtras().getString("str_btn2");

        // Apply the strings
        if (str_title.equalsIgnoreCase("")) {
            txt_alert_title.setVisibility(View.GONE);
        } else {
            txt_alert_title.setText(str_title);
        }
        if (str_msg.equalsIgnoreCase("")) {
            txt_alert_message.setVisibility(View.GONE);
        } else {
            txt_alert_message.setText(str_msg);
        }
        if (str_btn1.equalsIgnoreCase("")) {
            txt_alert_option1.setVisibility(View.GONE);
        } else {
            txt_alert_option1.setText(str_btn1);
        }
        if (str_btn2.equalsIgnoreCase("")) {
            txt_alert_option2.setVisibility(View.GONE);
        } else {
            txt_alert_option2.setText(str_btn2);
        }

        txt_alert_option1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result carries no data intent, so the caller has only the code 13 or 14 to
                // go on.
                Activity_Dialog.this.setResult(13);
                Activity_Dialog.this.finish();
            }
        });
        txt_alert_option2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity_Dialog.this.setResult(14);
                Activity_Dialog.this.finish();
            }
        });
    }

}
