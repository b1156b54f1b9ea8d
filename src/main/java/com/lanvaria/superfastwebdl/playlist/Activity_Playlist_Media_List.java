/*
 * Lists completed downloads from DownloadsDbAdapter so they can be added to the playlist folder
 * given in the "folder" extra. set_data copies each row's id, name and full path into three
 * parallel lists. It also builds a static 0/1 flag list in which files whose names match the
 * passed "media_title" titles start at 1. Tapping a row adds just that file through addPlaylist
 * and returns result 16 with the folder. Back instead replaces the folder's stored entries with
 * every flagged file, using flags that the adapter toggles. The cursor from set_data stays open
 * until onDestroy.
 */
package com.lanvaria.superfastwebdl.playlist;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaria.superfastwebdl.R;
import com.lanvaria.superfastwebdl.downloader.DownloadsDbAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Activity_Playlist_Media_List extends Activity {

	ListView list;

	private int mMediaTypeColumnId;
	private Cursor mCursor;
	private int mIdColumnId;
	private int mStatusColumnId;
	private int mLocalUriColumnId;
	ArrayList<String> media_lib_file_name = new ArrayList<String>();
	ArrayList<Integer> media_lib_file_id = new ArrayList<Integer>();
	ArrayList<String> media_lib_file_uri = new ArrayList<String>();

	/**
	 * Static so Adapter_PlayList_Media_List can write selections directly; index i is the flag for
	 * media_lib_file_name index i.
	 */
	public static ArrayList<Integer> media_selected_pos = new ArrayList<Integer>();

	ArrayList<String> media_selected_title = new ArrayList<String>();

	Adapter_PlayList_Media_List adapter;
	TextView txt_header;

	String folder;

	PlayListManager mPlaylistManager;
	List<PlayListItem> mPlayList;
	private View mEmptyView;

	private int mReasonColumndId;
	ArrayList<String> media_title = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_media_lib_list);

		list = (ListView) findViewById(R.id.list);
		txt_header = (TextView) findViewById(R.id.main);
		mEmptyView = findViewById(R.id.empty);

		folder = getIntent().getExtras().getString("folder");
		// Titles already in the folder, used only to pre-set flags in set_data.
		media_selected_title = getIntent().getStringArrayListExtra(
				"media_title");
		mPlaylistManager = PlayListManager.getInstance(this);
		mPlayList = mPlaylistManager.getPlaylistFromFolder(folder);

		if (mPlayList.size() > 0) {
			for (int i = 0; i < mPlayList.size(); i++) {
				media_title.add(mPlayList.get(i).getTitle());
			}
		}
		set_data();

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				mPlayList.clear();

				mPlaylistManager = PlayListManager
						.getInstance(Activity_Playlist_Media_List.this);
				// The list is reloaded from the manager before the add, and the new item is
				// appended locally only when the store accepts it.
				mPlayList = mPlaylistManager.getPlaylist(true);

				PlayListItem playlist = new PlayListItem(media_lib_file_uri
						.get(position), media_lib_file_name.get(position));

				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				String currentDateandTime = sdf.format(new Date());

				playlist.setDateTime(currentDateandTime);
				// The download row's _id becomes the playlist item's id, which the adapters later
				// pass to Utils.get_thumb for the thumbnail.
				playlist.setID(Long.valueOf(media_lib_file_id.get(position)));
				playlist.setFolder(folder);

				// A false return leaves this screen open with a toast, so the user can pick
				// another file.
				if (mPlaylistManager.addPlaylist(playlist)) {
					mPlayList.add(playlist);
					Intent intent = new Intent();
					intent.putExtra("folder", folder);
					// Result 16 is the code Activity_PlayList_List reloads on, and the folder
					// extra tells it which folder to load.
					setResult(16, intent);
					finish();
				} else {
					Toast.makeText(Activity_Playlist_Media_List.this,
							"This file already added", Toast.LENGTH_SHORT)
							.show();
				}

			}
		});
	}

	/**
	 * Each call rebuilds all four lists from the database, clearing them first so repeated calls
	 * never append duplicates.
	 */
	void set_data() {
		media_lib_file_id.clear();
		media_lib_file_name.clear();
		media_lib_file_uri.clear();
		media_selected_pos.clear();
		DownloadsDbAdapter mDownload_dbAdapter = new DownloadsDbAdapter(this);

		mDownload_dbAdapter.open();

		mCursor = mDownload_dbAdapter.fetchCompletedDownload(true);

		if (mCursor != null) {
			int count = mCursor.getCount();
			Log.e("count", "" + count);
			// On an empty cursor moveToFirst() fails and isAfterLast() is true, so the loop runs
			// zero times and the empty view is shown.
			mCursor.moveToFirst();
			if (mCursor != null) {

				while (!mCursor.isAfterLast()) {
					String local_uri = mCursor.getString(mCursor
							.getColumnIndex("directory"));

					String name = mCursor.getString(mCursor
							.getColumnIndex("name"));

					int id = mCursor.getInt(mCursor.getColumnIndex("_id"));
					// The directory and name are joined with no separator, so the stored directory
					// must end in one; for example, "/sdcard/Download/" plus "a.mp4" gives
					// "/sdcard/Download/a.mp4".
					local_uri = local_uri + name;

					// The name is stored as the file's own name, not URL-encoded, so the path is
					// used as it is: a '+' or '%' in it is part of the name.
					Log.e("Local URI", local_uri);

					media_lib_file_id.add(id);
					media_lib_file_name.add(name);
					media_lib_file_uri.add(local_uri);
					mCursor.moveToNext();

				}

				// One flag per file, all starting at 0, keeps the flag list the same length as the
				// name list the adapter counts.
				for (int i = 0; i < media_lib_file_name.size(); i++) {
					media_selected_pos.add(0);
				}

				// Every library file whose name equals a passed title, ignoring case, is flagged;
				// for titles ["Clip.mp4"] and names ["a.mp4", "clip.mp4"] the flags become [0, 1].
				for (int i = 0; i < media_selected_title.size(); i++) {

					for (int j = 0; j < media_lib_file_name.size(); j++) {
						if (media_selected_title.get(i).equalsIgnoreCase(
								media_lib_file_name.get(j))) {
							media_selected_pos.set(j, 1);
						}
					}
				}

				if (media_lib_file_name.size() > 0) {
					mEmptyView.setVisibility(View.GONE);
				} else {
					mEmptyView.setVisibility(View.VISIBLE);
				}

				// The adapter keeps these same list objects, so flags it writes through the static
				// field are the ones onBackPressed reads.
				adapter = new Adapter_PlayList_Media_List(this,
						media_lib_file_name, media_lib_file_uri,
						media_selected_pos, media_lib_file_id);
				adapter.notifyDataSetChanged();
				list.setAdapter(adapter);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The cursor is assigned only in set_data, so set_data must have run before the activity
		// is destroyed.
		mCursor.close();
	}

	/**
	 * Walks the cursor from its first row to find a row whose value in column mIdColumnId equals
	 * id, leaving the cursor on that row. It returns false with the cursor after the last row when
	 * none matches.
	 */
	private boolean moveToDownload(long id) {
		boolean res = false;
		mCursor.moveToFirst();
		while (!mCursor.isAfterLast()) {
			if (mCursor.getLong(mIdColumnId) == id) {
				res = true;
				break;
			}
			mCursor.moveToNext();
		}

		return res;
	}

	@Override
	public void onBackPressed() {
		// The flag list is non-empty whenever at least one completed download was loaded, whether
		// or not the user toggled anything; with no downloads no result is set and the caller
		// receives RESULT_CANCELED.
		if (media_selected_pos.size() > 0) {

			// All of the folder's existing entries are deleted first, so afterwards the folder
			// holds only the flagged files that the store accepts.
			mPlayList = mPlaylistManager.getPlaylistFromFolder(folder);

			for (int i = 0; i < mPlayList.size(); i++) {
				mPlaylistManager.deletePlaylist(mPlayList.get(i).getUrl(),
						folder);
			}

			mPlayList.clear();
			mPlaylistManager = PlayListManager
					.getInstance(Activity_Playlist_Media_List.this);
			mPlayList = mPlaylistManager.getPlaylist(true);

			for (int i = 0; i < media_selected_pos.size(); i++) {

				if (media_selected_pos.get(i) == 1) {

					PlayListItem playlist = new PlayListItem(
							media_lib_file_uri.get(i),
							media_lib_file_name.get(i));

					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					String currentDateandTime = sdf.format(new Date());

					playlist.setDateTime(currentDateandTime);
					playlist.setID(Long.valueOf(media_lib_file_id.get(i)));
					playlist.setFolder(folder);

					// A false return shows the same toast as the tap path and skips that file, and
					// the loop continues with the rest.
					if (mPlaylistManager.addPlaylistUnchecked(playlist)) {
						mPlayList.add(playlist);

					} else {
						Toast.makeText(Activity_Playlist_Media_List.this,
								"This file already added", Toast.LENGTH_SHORT)
								.show();
					}
				}

			}
			Intent intent = new Intent();
			intent.putExtra("folder", folder);
			setResult(16, intent);
			finish();
		}

		super.onBackPressed();

		overridePendingTransition(R.anim.slide_right, R.anim.slide_right_out);
	}

}
