/*
 * A fragment that lists the downloads in App.infos and offers a dialog of actions for each row.
 * While the fragment is resumed it redraws the list every 300 ms so progress stays current.
 * onCreateView binds a DownloadsAdapter built over App.infos, onResume starts the mUpdateClockTask
 * loop on mHandler, and onPause stops it. A tap or long press picks a dialog from the row's
 * DownloadState. Each choice acts directly on info.downloader, calls deleteDownload, or sends
 * DownloaderService an Intent carrying the row position under "resume" or "restart".
 */
package com.lanvaria.superfastwebdl.downloader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanvaria.superfastwebdl.Activity_Home;
import com.lanvaria.superfastwebdl.R;
import com.lanvaria.superfastwebdl.database.BrowserApp;
import com.lanvaria.superfastwebdl.database.Utils;

import java.io.File;

public class DownloadsList extends Fragment implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

	public static final boolean DEBUG = true;
	public static boolean d_cancel;
	public static final String CLASS_NAME = DownloadsList.class.getName();
	private ListView listview;

	DownloadInfo info;
	public DownloadsAdapter listAdapter;
	  /**
	   * Puts the given text in the arguments bundle under key "a" before the fragment is attached.
	   */
	  public static DownloadsList newInstance(String text) {

		    DownloadsList f = new DownloadsList();
		    Bundle b = new Bundle();
		    b.putString("a", text);
		    f.setArguments(b);
		    Log.e("DownloadsList", "New Instance");
		    return f;
		  }
	



	private class UIHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			updateUI();
		}
	}

	private View mEmptyView;

	private UIHandler UIhandler;
	/**
	 * Redraws every row and shows the empty view only when the adapter has no items. It then posts
	 * message 0 to UIhandler 300 ms later, whose handleMessage calls back here, so once started
	 * the cycle repeats itself.
	 */
	private void updateUI() {
		listview.invalidateViews();
		if (listAdapter != null) {
			if (listAdapter.isEmpty())
				mEmptyView.setVisibility(View.VISIBLE);
			else
				mEmptyView.setVisibility(View.GONE);
		}
		UIhandler.sendEmptyMessageDelayed(0, 300);
	}

	public boolean isConnected;

	public int count = 0;
	/**
	 * A Handler bound to the Looper of the thread that constructs the fragment. mUpdateClockTask
	 * touches views, so that thread must be the main thread.
	 */
	private Handler mHandler = new Handler();
	// Redraws the list every 300 ms so download progress stays current
	private Runnable mUpdateClockTask = new Runnable() {
		public void run() {
			listview.invalidateViews();
			if (listAdapter != null) {
				if (listAdapter.isEmpty())
					mEmptyView.setVisibility(View.VISIBLE);
				else
					mEmptyView.setVisibility(View.GONE);
			}
			// Rescheduling itself is what keeps the loop alive. onPause removes the pending
			// callback to end it.
			mHandler.postDelayed(mUpdateClockTask, 300);

		}
	};
	final Handler handler = new Handler();
	
	
	
	  public void restoreActionBar() {
		  try{
		    // The cast and the support action bar lookup can fail if the host is not an
		    // ActionBarActivity. Any exception is printed so that onCreate still completes.
		    ActionBar actionBar = ((ActionBarActivity)this.getActivity()).getSupportActionBar();
		    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		    actionBar.setDisplayShowTitleEnabled(true);
		    actionBar.setTitle(getResources().getString(R.string.download_list_screen));
		    actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bg));
		  }
		  catch(Exception e){
			  e.printStackTrace();
		  }
		  	
	  }

	  
	  
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		restoreActionBar();	
		

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout must provide R.id.list and R.id.empty. listview and mEmptyView are assigned
		// here, before initDownloadsFromDB and the redraw loop started in onResume use them.
		View view = inflater.inflate(R.layout.downloads_list, container,
				false);
		Log.e("DownloadsList", "Oncreate");

		 
		listview = (ListView) view.findViewById(R.id.list);
		mEmptyView = view.findViewById(R.id.empty);
		listview.setOnItemClickListener(this);
		listview.setOnItemLongClickListener(this);

		initDownloadsFromDB();

		registerForContextMenu(listview);

		return view;

	}

	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Returning true consumes the long press, so the context menu registered on the list does
		// not also open.
		if (position >= 0) {

			final DownloadInfo info = (DownloadInfo) listAdapter
					.getItem(position);
			// STOPPED rows offer delete or re-download, and FINISHED rows offer open, delete or
			// re-download. Any other state, such as running or paused, gets the start/pause and
			// delete menu.
			if (info.state == DownloadInfo.DownloadState.STOPPED) {
				showDownloadStoppedDialog(position, info);
			} else if (info.state == DownloadInfo.DownloadState.FINISHED) {
				showDownloadFinishedDialog(position, info);
			} else {
				showDownloadStartedDialog(position, info);
				Log.e("POSITION", "" + position);
				Log.e("INFO", info.fileName);
			}

			return true;
		}

		else {
			return false;
		}
	}

	/**
	 * Marks the download STOPPED, deletes its file, removes it from App, cancels its downloader,
	 * clears the preference keyed by its file name, then refreshes the list and both badges. An
	 * exception at any step is printed and the remaining steps are skipped.
	 */
	private void deleteDownload(final DownloadInfo info) {
		try {
			info.state = DownloadInfo.DownloadState.STOPPED;
			// The path is plain concatenation, so fileDir needs a trailing separator: "dir/" +
			// "a.zip" gives "dir/a.zip", while "dir" + "a.zip" gives "dira.zip".
			File check = new File(info.fileDir + info.fileName);
			check.delete();

			App.deleteDownload(info);
			info.downloader.cancel(true);
			BrowserApp.mpref.clearPreference(info.fileName);
			listAdapter.notifyDataSetChanged();
			Activity_Home.update_badge(this.getActivity());
			Utils.update_badge(getActivity());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showDownloadStartedDialog(final int position,
			final DownloadInfo info) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

		builder.setTitle("Options");

		// Both PAUSEDBYUSER and PAUSED count as paused, so the first item reads "Start" in either
		// state and "Pause" otherwise.
		final boolean isPaused = (info.state == DownloadInfo.DownloadState.PAUSEDBYUSER) || (info.state == DownloadInfo.DownloadState.PAUSED);
		CharSequence items_started[] = new CharSequence[2];
		items_started[0] = (isPaused)? "Start":"Pause";
		items_started[1] = "Delete";

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:// Pause or unpause
					if (isPaused) {
						Intent resume_intent = new Intent(
								DownloadsList.this.getActivity(),
								DownloaderService.class);
						// The service receives only the row position under "resume", so it
						// identifies the download by its place in the list.
						resume_intent.putExtra("resume", position);
						DownloadsList.this.getActivity().startService(resume_intent);

					} else {
						// Pausing goes straight to the downloader object rather than through
						// DownloaderService.
						info.downloader.pauseDownload();
					}
					break;

				case 1:
					// Delete
					deleteDownload(info);
					break;

				case 2:
					deleteDownload(info);
					break;
				case 3:
					Intent resume_intent = new Intent(
							DownloadsList.this.getActivity(),
							DownloaderService.class);
					resume_intent.putExtra("restart", position);

					DownloadsList.this.getActivity().startService(resume_intent);
					break;
				}

			}

		};

		builder.setItems(items_started, listener);
		AlertDialog alert = builder.create();
		alert.show();

	}

	private void showDownloadFinishedDialog(int position,
			final DownloadInfo info) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

		builder.setTitle("Options");

		// Array order fixes the item indexes used by the switch below: 0 opens, 1 deletes, 2
		// re-downloads.
		final CharSequence[] items = { "Open...", "Delete...", "Re-download" };

		builder.setItems(items, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int item) {

				switch (item) {
				case 0:// Open
					// The file is found by the same fileDir and fileName pair that deleteDownload
					// removes.
					App.launchFile(
							DownloadsList.this.getActivity(),
							info.fileDir, info.fileName);

					break;

				case 1:// Delete
					deleteDownload(info);
					break;

				case 2:// Re-download

					// A finished download restarts through its existing downloader. A stopped one
					// restarts by sending a "restart" intent to the service instead.
					info.downloader.restartDownload();

					break;
				}

			}

		});

		AlertDialog alert = builder.create();
		alert.show();

	}

	private void showDownloadStoppedDialog(final int position,
			final DownloadInfo info) {
		final AlertDialog.Builder confirm = new AlertDialog.Builder(
				this.getActivity());
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

		builder.setTitle("Options");

		final CharSequence[] items = { "Delete", "Re-download" };

		builder.setItems(items, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int item) {
				Intent resume_intent;
				switch (item) {
				case 0:
					// Delete
					deleteDownload(info);

					break;

				case 1:
					resume_intent = new Intent(DownloadsList.this.getActivity(),
							DownloaderService.class);
					// As with "resume", the restart request carries the list position rather than
					// the file name.
					resume_intent.putExtra("restart", position);

					DownloadsList.this.getActivity().startService(resume_intent);
					// Re-download
					break;
				}

			}

		});

		AlertDialog alert = builder.create();
		alert.show();

	}

	@Override
	public void onPause() {
		Log.e("DownloadsList", "onPause");
		super.onPause();
		// Stops the redraw loop while the fragment is not in the foreground. onResume posts it
		// again.
		mHandler.removeCallbacks(mUpdateClockTask);
	}

	@Override
	public void onResume() {
		Log.e("DownloadsList", "onResume");
		super.onResume();
		// Removing any pending run before posting keeps at most one mUpdateClockTask queued, so
		// repeated resumes do not stack parallel loops.
		mHandler.removeCallbacks(mUpdateClockTask);
		mHandler.postDelayed(mUpdateClockTask, 300);

	}

	@Override
	public void onDestroy() {
		Log.e("DownloadsList", "onDestroy");
		super.onDestroy();

	}

	private void initDownloadsFromDB() {
		// The adapter is built over the shared App.infos list. Changes made through App, such as a
		// deletion, appear after notifyDataSetChanged or the next redraw.
		listAdapter = new DownloadsAdapter(this.getActivity(), App.infos);
			
		listview.setAdapter(listAdapter);

		if (listAdapter != null) {
			if (listAdapter.isEmpty())
				mEmptyView.setVisibility(View.VISIBLE);
			else
				mEmptyView.setVisibility(View.GONE);
		}
		// Forces the list to query the adapter's current item count and rows.
		listAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Uses the same state dispatch as onItemLongClick, so a tap and a long press open the same
		// dialog for a row.
		if (position >= 0) {

			final DownloadInfo info = (DownloadInfo) listAdapter
					.getItem(position);
			if (info.state == DownloadInfo.DownloadState.STOPPED) {
				showDownloadStoppedDialog(position, info);

			} else if (info.state == DownloadInfo.DownloadState.FINISHED) {
				showDownloadFinishedDialog(position, info);
			} else {
				showDownloadStartedDialog(position, info);
				Log.e("POSITION", "" + position);
				Log.e("INFO", info.fileName);
			}

			

		}

	}

}
