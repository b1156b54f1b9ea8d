/*
 * Shows the saved entries of one playlist folder, named by the "folder" intent extra, and lets the
 * user add more through a media picker screen. onCreate and onActivityResult rebuild the same
 * state in the same way. They load items from PlayListManager, fill the parallel title and path
 * lists, delete entries whose file is gone from the store, set the empty view and attach a fresh
 * Adapter_Playlist_List. A row tap passes the row's path and index to Utils.show_dialog. The add
 * button opens Activity_Playlist_Media_List, and a result code of 16 from it triggers the reload.
 */
package com.lanvaria.superfastwebdl.playlist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvaria.superfastwebdl.R;
import com.lanvaria.superfastwebdl.database.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Activity_PlayList_List extends Activity implements View.OnClickListener {

	ListView list;
	ArrayList<String> media_title = new ArrayList<String>();
	/**
	 * Static, so every instance of this screen shares it; each load clears it first, and its
	 * indices match the adapter's rows.
	 */
	public static ArrayList<String> media_url = new ArrayList<String>();
	ImageView btn_add;

	TextView txt_playlist_title;

	static int VIDEO_RUNNING = 0;
	Adapter_Playlist_List adapter;
	String folder;

	PlayListManager mPlaylistManager;
	List<PlayListItem> mPlayList = new ArrayList<PlayListItem>();
	List<PlayListItem> mShownPlayList = new ArrayList<PlayListItem>();
	private View mEmptyView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_playlist_list);

		mEmptyView = findViewById(R.id.empty);

		media_title.clear();
		media_url.clear();
		mPlayList.clear();
		// The launching intent must carry extras holding a "folder" string, since getExtras() is
		// dereferenced directly.
		folder = getIntent().getExtras().getString("folder");

		btn_add = (ImageView) findViewById(R.id.btn_add);
		list = (ListView) findViewById(R.id.list);
		txt_playlist_title = (TextView) findViewById(R.id.txt_playlist_title);
		txt_playlist_title.setText(folder);

		mPlaylistManager = PlayListManager.getInstance(this);
		// Replaces the cleared list object with the manager's result, so later aliases point at
		// this new list.
		mPlayList = mPlaylistManager.getPlaylistFromFolder(folder);

		if (mPlayList.size() > 0) {
			for (int i = 0; i < mPlayList.size(); i++) {
				media_title.add(mPlayList.get(i).getTitle());
				media_url.add(mPlayList.get(i).getUrl());

				// Every "file:/" occurrence is removed from the stored URL to get the path that
				// File.exists() checks.
				File file = new File(mPlayList.get(i).getUrl()
						.replace("file:/", ""));
				if (file.exists()) {
					// This aliases the list rather than copying it. If no file exists, mShownPlayList
					// keeps its earlier value.
					mShownPlayList = mPlayList;
				} else {
					// The missing item is deleted from the store only. It stays in mPlayList,
					// media_title and media_url, so row positions still line up with media_url.
					mPlaylistManager.deletePlaylist(mPlayList.get(i).getUrl(),
							folder);
				}
			}
		} else {
			// With no stored entries the shown list is the empty loaded list, so the empty view
			// becomes visible below.
			mShownPlayList = mPlayList;
		}

		// The empty view follows the list the adapter gets, which is empty when none of the files
		// exist.
		if (mShownPlayList.size() > 0) {
			mEmptyView.setVisibility(View.GONE);
		} else {
			mEmptyView.setVisibility(View.VISIBLE);
		}

		adapter = new Adapter_Playlist_List(this, mShownPlayList);
		adapter.notifyDataSetChanged();
		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position is valid because media_url was filled in adapter order.
				Utils.show_dialog(Activity_PlayList_List.this,
						media_url.get(position), position, false);
			}
		});
		btn_add.setOnClickListener(this);
	}

	/**
	 * Opens the same dialog a row tap does for index serialOfMovie, which must be within
	 * media_url.
	 */
	private void startMovie(int serialOfMovie) {
		String vdoURL = media_url.get(serialOfMovie);

		if (vdoURL != null) {
			Utils.show_dialog(this, vdoURL, serialOfMovie, false);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_add:
			Intent media_list_intent = new Intent(this,
					Activity_Playlist_Media_List.class);
			media_list_intent.putExtra("folder", folder);
			// The current titles let the picker pre-check files already in this playlist, matched
			// by name ignoring case.
			media_list_intent
					.putStringArrayListExtra("media_title", media_title);
			// Request code 16 goes out here, but onActivityResult tests only the result code, not
			// this request code.
			startActivityForResult(media_list_intent, 16);
			overridePendingTransition(R.anim.slide_left, R.anim.slide_left_out);
			break;
		}

	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result 16, which the picker sets after changing the folder's entries, reloads the
        // screen; any other result leaves the current rows as they are.
        if (resultCode == 16) {
        	

    		media_title.clear();
    		media_url.clear();
    		mPlayList.clear();
    		// The folder is read back from the result, so data must be non-null with a "folder"
    		// extra.
    		folder = data.getExtras().getString("folder");

    		mPlaylistManager = PlayListManager.getInstance(this);
    		mPlayList = mPlaylistManager.getPlaylistFromFolder(folder);

    		if (mPlayList.size() > 0) {
    			for (int i = 0; i < mPlayList.size(); i++) {
    				media_title.add(mPlayList.get(i).getTitle());
    				media_url.add(mPlayList.get(i).getUrl());

    				File file = new File(mPlayList.get(i).getUrl()
    						.replace("file:/", ""));
    				if (file.exists()) {
    					mShownPlayList = mPlayList;
    				} else {
    					mPlaylistManager.deletePlaylist(mPlayList.get(i).getUrl(),
    							folder);
    				}
    			}
    		} else {
    			mShownPlayList = mPlayList;
    		}

    		if (mShownPlayList.size() > 0) {
    			mEmptyView.setVisibility(View.GONE);
    		} else {
    			mEmptyView.setVisibility(View.VISIBLE);
    		}

    		// A new adapter is built over the freshly loaded list, so the old adapter's list is no
    		// longer shown.
    		adapter = new Adapter_Playlist_List(this, mShownPlayList);
    		adapter.notifyDataSetChanged();
    		list.setAdapter(adapter);

        }
    }

	@Override
	public void onBackPressed() {

		// Result 17 is set before super.onBackPressed() finishes the activity, so the caller
		// receives it.
		setResult(17);
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_right, R.anim.slide_right_out);
	}
}
