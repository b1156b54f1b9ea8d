/*
 * Lists the completed downloads whose saved path lies under the folder uri passed in the starting
 * intent, with a swipe menu to edit or delete each one and a tap to open it. set_data rebuilds
 * four parallel lists from the downloads database and gives them to a new Adapter_Media_Lib_List.
 * It runs on create, on each "update_list" broadcast, after a delete and when result code 19 comes
 * back. Edit starts Activity_Store_Video with the name split from its extension, and delete
 * removes the file, its database row and its thumbnail. Back returns result code 19 to the caller.
 */
package com.lanvaria.superfastwebdl.media_lib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.baoyz.swipemenulistview.SwipeMenuListView.OnMenuItemClickListener;
import com.baoyz.swipemenulistview.SwipeMenuListView.OnSwipeListener;
import com.lanvaria.superfastwebdl.R;
import com.lanvaria.superfastwebdl.database.Utils;
import com.lanvaria.superfastwebdl.downloader.DownloadsDbAdapter;
import com.lanvaria.superfastwebdl.downloads.ui.Activity_Store_Video;

import java.io.File;
import java.util.ArrayList;

public class Activity_Media_Lib_List extends Activity {
	SwipeMenuListView list; Adapter_Media_Lib_List adapter;
	TextView txt_header;
	/**
	 * The four lists are parallel: index i in each describes the same row. They are cleared and
	 * filled together in set_data and read by list position in the click handlers, so a row added
	 * to one list must be added to all four.
	 */
	String uri, str_folder; ArrayList<String> media_lib_file_name = new ArrayList<String>();
	ArrayList<Integer> media_lib_file_id = new ArrayList<Integer>(); ArrayList<String> media_lib_file_uri = new ArrayList<String>();
	ArrayList<String> media_lib_file_url = new ArrayList<String>();
	/**
	 * The cursor stays open between rebuilds; set_data closes the previous one before fetching
	 * again, and onDestroy closes the last one.
	 */
	private Cursor mCursor; private View mEmptyView; private int mIdColumnId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_media_lib_list);
		// The receiver is registered once here and unregistered in onDestroy; any "update_list"
		// broadcast rebuilds the list.
		IntentFilter filter = new IntentFilter(); filter.addAction("update_list");
		registerReceiver(broadcastReceiver, filter);
		// The starting intent must carry extras, and uri must be non-null, because set_data calls
		// contains with it for every row.
		uri = getIntent().getExtras().getString("uri"); str_folder = getIntent().getExtras().getString("folder");
		list = (SwipeMenuListView) findViewById(R.id.list); txt_header = (TextView) findViewById(R.id.main);
		// The list and empty views are looked up before set_data runs, since set_data sets the
		// adapter on the list and toggles the empty view.
		txt_header.setText(str_folder); mEmptyView = findViewById(R.id.empty); set_data();
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem openItem = new SwipeMenuItem(getApplicationContext());
				// Both buttons are 90 dp wide, turned into pixels for the screen's density by
				// dp2px.
				openItem.setBackground(new ColorDrawable(Color.BLUE)); openItem.setWidth(dp2px(90)); openItem.setTitle("Edit");
				openItem.setTitleSize(18); openItem.setTitleColor(Color.WHITE); menu.addMenuItem(openItem);
				SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
				deleteItem.setBackground(new ColorDrawable(Color.RED)); deleteItem.setWidth(dp2px(90)); deleteItem.setTitle("Delete");
				deleteItem.setTitleSize(18); deleteItem.setTitleColor(Color.WHITE); menu.addMenuItem(deleteItem);
			}
		};
		// set creator
		list.setMenuCreator(creator);

		// menu item click events
		list.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				// index is the button's place in the order the creator added them: 0 is Edit and 1
				// is Delete.
				switch (index) {
				case 0:
					// edit
					Intent i = new Intent(Activity_Media_Lib_List.this, Activity_Store_Video.class);
					String file_name = media_lib_file_name.get(position);
					// The extension runs from the last dot onward, for example "clip.v1.mp4" gives
					// ".mp4" and a name of "clip.v1"; a name with no dot has the extension "".
					int dot = file_name.lastIndexOf("."); String extension = dot < 0 ? "" : file_name.substring(dot);
					file_name = file_name.substring(0, file_name.length() - extension.length()); i.putExtra("file_name", file_name);
					i.putExtra("file_extension", extension); i.putExtra("file_path", media_lib_file_uri.get(position));
					i.putExtra("file_id", media_lib_file_id.get(position));
					// Reloading on return depends on the result code being 19, not on this request
					// code.
					startActivityForResult(i, 19);
					break;
				case 1:
					// delete
					deleteDownload(media_lib_file_id.get(position), media_lib_file_uri.get(position));
					Utils.DeleteThumb(Activity_Media_Lib_List.this, media_lib_file_id.get(position));
					set_data();
					break;
				}
				return false;
			}
		});
		list.setOnSwipeListener(new OnSwipeListener() {
			@Override
			public void onSwipeStart(int position) {
				// swipe start
			}

			@Override
			public void onSwipeEnd(int position) {
				// swipe end
			}
		});

		// listen item click
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Passes the tapped row's full path and its position.
				Utils.show_dialog(Activity_Media_Lib_List.this, media_lib_file_uri.get(position), position, true);
			}
		});
	}

	/**
	 * Rebuilds the lists from every completed download, keeping only rows whose directory plus
	 * name contains the folder uri. The lists are cleared first, so a missing cursor or an empty
	 * result leaves an empty list and shows the empty view.
	 */
	void set_data() {
		media_lib_file_id.clear(); media_lib_file_name.clear(); media_lib_file_uri.clear(); media_lib_file_url.clear();
		DownloadsDbAdapter mDbHelper = new DownloadsDbAdapter(this); mDbHelper.open();
		// The old cursor is closed before it is replaced, so only one stays open.
		if (mCursor != null) mCursor.close();
		mCursor = mDbHelper.fetchCompletedDownload(false);
		if (mCursor != null) {
			if(mCursor.getCount() > 0){
				mCursor.moveToFirst();
				if (mCursor != null) {
					while (mCursor.isAfterLast() == false) {
						String local_uri = mCursor.getString(mCursor.getColumnIndex("directory"));
						String name = mCursor.getString(mCursor.getColumnIndex("name"));
						// Directory and name are joined with no separator, so the stored directory
						// must already end with one. Both are stored as plain text, as is uri, so a
						// "+" or "%" in a name is part of the path.
						local_uri = local_uri + name;
						int id = mCursor.getInt(mCursor.getColumnIndex("_id"));
						if (local_uri.contains(uri) || local_uri.contains(uri.replace("file:///storage/emulated/0/", "file:///sdcard/"))) {
							media_lib_file_name.add(name); media_lib_file_id.add(id);
							media_lib_file_uri.add(local_uri); media_lib_file_url.add(mCursor.getString(mCursor.getColumnIndex("url")));
						}
						mCursor.moveToNext();
					}
					// Each rebuild makes a new adapter over the same list objects.
					adapter = new Adapter_Media_Lib_List(this, media_lib_file_name, media_lib_file_uri, media_lib_file_id);
					list.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					list.invalidateViews();
				}
			}
		}
		// The lists may have been cleared with no row left, so the shown list is told as well.
		if (adapter != null) adapter.notifyDataSetChanged();
		// The empty view shows only when no row matched.
		if(media_lib_file_name.size() > 0){
			mEmptyView.setVisibility(View.GONE);
		}else{
			mEmptyView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy(); unregisterReceiver(broadcastReceiver); mCursor.close();
	}
	
	@Override
	public void onBackPressed() {
		// Result code 19 is the same code this class's onActivityResult treats as a signal to
		// reload.
		Intent i = new Intent(); setResult(19, i); super.onBackPressed(); overridePendingTransition(R.anim.slide_right, R.anim.slide_right_out);
	}
	
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Only the "update_list" action triggers a rebuild.
			if(intent.getAction().equals("update_list"))
				set_data();
		};
	};

	private void deleteDownload(long downloadId, String file) {
		DownloadsDbAdapter mDbHelper = new DownloadsDbAdapter(this);
		mDbHelper.open();
		File file_path = new File(Uri.parse(file).getPath()); file_path.delete(); mDbHelper.deleteDownload(downloadId);
	}

	private boolean moveToDownload(long downloadId) {
		mCursor.moveToFirst();
		while (!mCursor.isAfterLast()) {
			if (mCursor.getLong(mIdColumnId) == downloadId) { return true; }
			mCursor.moveToNext();
		}
		return false;
	}
	
	/**
	 * The result is truncated to an int; at density 2.0, for example, 90 dp gives 180 px.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any activity returning result code 19 triggers a reload, whatever the request code.
		if(resultCode == 19){
			set_data();
		}
	}
}
