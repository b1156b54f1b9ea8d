/*
 * Lists completed downloads in a swipe list, grouping files by their folder, with Edit and Delete
 * on each row. set_data reads the completed downloads in a background task and rebuilds parallel
 * lists in which a row's position indexes its shown name, its directory, its id or -1 folder
 * marker, and its file path. The further files of a listed folder come after all rows in the id
 * and path lists. A tap opens a folder's file list or a file's dialog. Renames move the directory
 * on disk and update database rows, playlist URLs and the selected-directory preference. Every
 * change reloads the list, as do result code 19 and the "update_list" broadcast.
 */
package com.lanvaria.superfastwebdl.media_lib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.FileUtils;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.lanvaria.superfastwebdl.R;
import com.lanvaria.superfastwebdl.database.PreferenceManager;
import com.lanvaria.superfastwebdl.database.Utils;
import com.lanvaria.superfastwebdl.downloader.DownloadInfo;
import com.lanvaria.superfastwebdl.downloader.DownloadsDbAdapter;
import com.lanvaria.superfastwebdl.downloads.ui.Activity_Store_Video;
import com.lanvaria.superfastwebdl.playlist.PlayListItem;
import com.lanvaria.superfastwebdl.playlist.PlayListManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Fragment_Media_Library extends Fragment {

	private SwipeMenuListView list;

	/**
	 * Shown name per row: a folder name for folder rows, or the file name for a file stored
	 * directly in a single LibraryScreen directory.
	 */
	private ArrayList<String> media_lib_folder = new ArrayList<String>();
	private Adapter_Media_Lib_Folder adapter;

	private DownloadsDbAdapter dbAdapter;
	/**
	 * Shared by the menu handler's download check and the background load; each assigns it and
	 * closes it after reading.
	 */
	private Cursor mCursor;
	private View mEmptyView;
	/**
	 * One entry per row: -1 marks a folder row; any other value is the download id of a row that
	 * stands for a single file.
	 */
	private ArrayList<Integer> media_lib_id = new ArrayList<Integer>();
	/**
	 * Download ids, one per row in row order, then the further files of listed folders, so indexes
	 * past the row count belong to no row.
	 */
	private ArrayList<Integer> media_id = new ArrayList<Integer>();
	/**
	 * Directory of each row's file, ending in "/"; it is used to spot further files of a listed
	 * folder and is passed to the folder list activity.
	 */
	private ArrayList<String> media_lib_folder_uri = new ArrayList<String>();
	/**
	 * Full path for each entry of media_id, in the same order; being static, it is one list shared
	 * by every instance and by any class that reads it.
	 */
	public static ArrayList<String> media_lib_folder_local_uri = new ArrayList<String>();

	private static final String ARG_TEXT = "com.slbrowser.ultradl";

	/**
	 * Stores the given text in the arguments bundle under ARG_TEXT, which the framework keeps when
	 * it recreates the fragment.
	 */
	public static Fragment_Media_Library newInstance(String text) {

		Fragment_Media_Library f = new Fragment_Media_Library();
		Bundle b = new Bundle();
		b.putString(ARG_TEXT, text);

		f.setArguments(b);

		return f;
	}

	/**
	 * Sets the support action bar to standard navigation with the media library title and
	 * background; a failure, such as a host that is not an ActionBarActivity, is printed and
	 * leaves the bar unchanged.
	 */
	public void restoreActionBar() {
		try {
			final ActionBar actionBar = ((ActionBarActivity) getActivity())
					.getSupportActionBar();
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(getResources().getString(
					R.string.drawer_medialib));
			actionBar.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.actionbar_bg));
		} catch (Exception e) {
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
		View v = inflater.inflate(R.layout.layout_media_library, container,
				false);

		list = (SwipeMenuListView) v.findViewById(R.id.list);
		mEmptyView = v.findViewById(R.id.empty);

		// Used by the menu handler's download check; set_data and updateFolder later replace this
		// field with new instances.
		dbAdapter = new DownloadsDbAdapter(getActivity());

		set_data();

		SwipeMenuCreator file_creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {

				// The order of the items fixes the index the click handler gets: Edit is 0 and
				// Delete is 1. Each is 90 dp wide, converted to pixels by dp2px.
				SwipeMenuItem openItem = new SwipeMenuItem(getActivity());
				openItem.setBackground(new ColorDrawable(Color.BLUE));
				openItem.setWidth(dp2px(90));
				openItem.setTitle("Edit");
				openItem.setTitleSize(18);
				openItem.setTitleColor(Color.WHITE);
				menu.addMenuItem(openItem);

				SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());

				deleteItem.setBackground(new ColorDrawable(Color.RED));

				deleteItem.setWidth(dp2px(90));
				deleteItem.setTitle("Delete");
				deleteItem.setTitleSize(18);
				deleteItem.setTitleColor(Color.WHITE);

				menu.addMenuItem(deleteItem);

			}
		};

		list.setMenuCreator(file_creator);

		list.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(final int position, SwipeMenu menu,
					int index) {
				// index is the item tapped: 0 renames a folder or opens the editor for a file, and
				// 1 deletes the row.
				switch (index) {
				case 0:
					try {

						// A folder row is renamed only when no download is paused, paused by user,
						// started or waiting to start; the four state codes go to the query as one
						// comma-joined string.
						if (media_lib_id.get(position) == -1) {
							dbAdapter.open();
							mCursor = dbAdapter
									.fetchDownloadByStatus(DownloadInfo.DownloadState.PAUSED
											.toInt()
											+ ","
											+ DownloadInfo.DownloadState.PAUSEDBYUSER
													.toInt()
											+ ","
											+ DownloadInfo.DownloadState.STARTED.toInt()
											+ ","
											+ DownloadInfo.DownloadState.TOSTART.toInt());

							// If the query returns null, no dialog opens and nothing is renamed.
							if (mCursor != null) {
								int download_size = 0;
								if (mCursor != null) {
									download_size = mCursor.getCount();
									mCursor.close();
								}

								if (download_size > 0) {
									new AlertDialog.Builder(getActivity())
											.setMessage(
													"You cannot Edit the name while a Download is in progress.")
											.setPositiveButton(
													"Ok",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															dialog.dismiss();
														}
													}).show();

								} else {
									// Opens the rename dialog prefilled with the row's current
									// name.
									add_folder_dialog(
											media_lib_folder.get(position),
											position);
								}

								return false;
							}
						} else {
							// A file row is edited in Activity_Store_Video, which gets the name
							// without its extension, the extension, the full path and the download
							// id.
							Intent intent = new Intent(getActivity(),
									Activity_Store_Video.class);
							String file_name = media_lib_folder.get(position);
							// The extension keeps its leading dot: "clip.mp4" gives ".mp4" and
							// "clip". A name with no dot has the extension "".
							int dot = file_name.lastIndexOf(".");
							String extension = dot < 0 ? "" : file_name
									.substring(dot);
							file_name = file_name.substring(0, file_name.length()
									- extension.length());
							intent.putExtra("file_name", file_name);
							intent.putExtra("file_extension", extension);
							intent.putExtra("file_path",
									media_lib_folder_local_uri.get(position));

							intent.putExtra("file_id",
									media_id.get(position));

							// The list reloads only if that activity returns result code 19, since
							// onActivityResult tests the result code and not the request code.
							startActivityForResult(intent, 19);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 1:

					try {
						// Deleting a folder row is blocked by the same check on unfinished
						// downloads as renaming.
						if (media_lib_id.get(position) == -1) {
							dbAdapter.open();
							mCursor = dbAdapter
									.fetchDownloadByStatus(DownloadInfo.DownloadState.PAUSED
											.toInt()
											+ ","
											+ DownloadInfo.DownloadState.PAUSEDBYUSER
													.toInt()
											+ ","
											+ DownloadInfo.DownloadState.STARTED.toInt()
											+ ","
											+ DownloadInfo.DownloadState.TOSTART.toInt());

							if (mCursor != null) {
								int download_size = 0;
								if (mCursor != null) {
									download_size = mCursor.getCount();
									mCursor.close();
								}

								if (download_size > 0) {
									new AlertDialog.Builder(getActivity())
											.setMessage(
													"You cannot Delete folder while a Download is in progress.")
											.setPositiveButton(
													"Ok",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															dialog.dismiss();
														}
													}).show();

								} else {
									// Removes the folder on disk together with the database rows
									// and thumbnails of its files, then reloads the list.
									deleteDownload(
											media_id.get(position),
											media_lib_id.get(position),
											media_lib_folder_local_uri
													.get(position));
									Utils.DeleteThumb(getActivity(),
											media_id.get(position));
									set_data();
								}

								return false;
							}
						} else {
							// A file row removes just its own file and database row, then its
							// thumbnail, then reloads.
							deleteDownload(
									media_id.get(position),
									media_lib_id.get(position),
									media_lib_folder_local_uri.get(position));
							Utils.DeleteThumb(getActivity(),
									media_id.get(position));
							set_data();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
				return false;
			}
		});

		list.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

			@Override
			public void onSwipeStart(int position) {

			}

			@Override
			public void onSwipeEnd(int position) {

			}
		});

		// set_data has just cleared this list, and its onPostExecute runs on this thread only
		// after this method returns, so the empty view is visible until the load completes.
		if (media_lib_folder.size() > 0) {
			mEmptyView.setVisibility(View.GONE);
		} else {
			mEmptyView.setVisibility(View.VISIBLE);
		}

		// A tap on a file row hands its path and position to Utils.show_dialog. A tap on a folder
		// row opens Activity_Media_Lib_List with the folder's directory and name, using a slide
		// animation.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View v,
					final int position, long id) {

				if (media_lib_id.get(position) != -1) {
					Utils.show_dialog(getActivity(),
							media_lib_folder_local_uri.get(position), position,
							true);
				} else {
					Intent media_play_list_intent = new Intent(getActivity(),
							Activity_Media_Lib_List.class);
					media_play_list_intent.putExtra("uri",
							media_lib_folder_uri.get(position));
					media_play_list_intent.putExtra("folder",
							media_lib_folder.get(position));
					startActivityForResult(media_play_list_intent, 19);
					getActivity().overridePendingTransition(
							R.anim.slide_left, R.anim.slide_left_out);
				}
			}
		});

		IntentFilter filter = new IntentFilter();
		filter.addAction("update_list");
		// The receiver lives as long as this view: it is unregistered in onDestroyView, where a
		// failure is caught and logged.
		getActivity().registerReceiver(broadcastReceiver, filter);

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		try {
			getActivity().unregisterReceiver(broadcastReceiver);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A reload follows any started activity that returns result code 19, whatever the request
		// code.
		if (resultCode == 19) {
			set_data();
		}
	}

	private void set_data() {

		// The lists are cleared here, before the load starts, so anything reading them sees them
		// empty until onPostExecute, and the shown list is told so. media_lib_folder_local_uri is
		// static and shared by every instance.
		media_lib_folder.clear();
		media_lib_folder_uri.clear();
		media_lib_id.clear();
		media_id.clear();
		media_lib_folder_local_uri.clear();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		// Shows a modal progress dialog, loads on a worker thread, then installs the new lists and
		// adapter on the UI thread.
		new AsyncTask<Void, Void, Void>() {

			final ProgressDialog pDialog = new ProgressDialog(getActivity());
			// Taken when the task is built; onPostExecute measures the load time from here.
			long preTime = System.currentTimeMillis();
			long postTime = 0;
			// The load fills lists of its own under the fragment's names; onPostExecute hands them
			// to the fragment on the UI thread, so the shown list never reads one being filled.
			ArrayList<String> media_lib_folder = new ArrayList<String>(),
					media_lib_folder_uri = new ArrayList<String>(),
					media_lib_folder_local_uri = new ArrayList<String>();
			ArrayList<Integer> media_lib_id = new ArrayList<Integer>(),
					media_id = new ArrayList<Integer>();

			@Override
			protected void onPreExecute() {

				pDialog.setMessage("Loading...");
				pDialog.setCancelable(false);
				pDialog.show();
			}

			@Override
			protected Void doInBackground(Void... params) {

				try {
					dbAdapter = new DownloadsDbAdapter(getActivity());
					dbAdapter.open();
					// Completed downloads only; each row supplies a directory, a name and an _id.
					mCursor = dbAdapter.fetchCompletedDownload(false);

					if (mCursor != null) {
						mCursor.moveToFirst();

						if (mCursor != null) {
							ArrayList<String> more_local_uri = new ArrayList<String>();
							ArrayList<Integer> more_id = new ArrayList<Integer>();

							while (!mCursor.isAfterLast()) {

								String local_uri = mCursor.getString(mCursor
										.getColumnIndex("directory"));

								String name = mCursor.getString(mCursor
										.getColumnIndex("name"));

								// The name is appended directly, so the directory column must end
								// with a separator. Both are stored as plain text, so a "+" or "%"
								// in a name is part of the path.
								local_uri = local_uri + name;

								Log.e("Local URI", local_uri);

								int id = mCursor.getInt(mCursor
										.getColumnIndex("_id"));

								// Example: "/sdcard/Movies/a.mp4" splits into "", "sdcard",
								// "Movies" and "a.mp4", so s[s.length - 2] is the folder and
								// s[s.length - 1] is the file.
								String[] s = local_uri.split("/");

								String str_folder;
								// Removes the file name from the path, so the example gives
								// "/sdcard/Movies/" as the row's directory.
								String str_file_uri = local_uri.replace(
										s[s.length - 1], "");
								// A match on a file row does not count, so a second file in a
								// single LibraryScreen directory gets a row of its own.
								int row = media_lib_folder_uri.indexOf(str_file_uri);
								if (row >= 0 && media_lib_id.get(row) == -1) {
									// A further file of a folder row already listed goes after
									// all rows, so that a row's position indexes every list.
									more_local_uri.add(local_uri);
									more_id.add(id);
									mCursor.moveToNext();
									continue;
								}

								// A file directly in a LibraryScreen directory becomes a row named
								// after the file. Files in LibraryScreen/LibraryScreen form one
								// folder row named LibraryScreen.
								if (s[s.length - 2]
										.equalsIgnoreCase("LibraryScreen")) {
									if (s[s.length - 3]
											.equalsIgnoreCase("LibraryScreen")) {
										str_folder = s[s.length - 2];
										media_lib_id.add(-1);
									} else {
										str_folder = s[s.length - 1];
										media_lib_id.add(id);
									}

								} else {
									// contains compares names case-sensitively, so "Movies" and
									// "movies" make two rows.
									str_folder = s[s.length - 2];
									if (!media_lib_folder.contains(str_folder)) {
										// In this branch only the first file of a folder adds the
										// -1 marker. media_id and media_lib_folder_local_uri keep
										// one entry per file, the folder's further files last.
										media_lib_id.add(-1);
									} else {
										// A folder of the same name elsewhere joins the row listed.
										more_local_uri.add(local_uri);
										more_id.add(id);
										mCursor.moveToNext();
										continue;
									}
								}

								media_lib_folder_local_uri.add(local_uri);
								media_id.add(id);
								media_lib_folder_uri.add(str_file_uri);
								media_lib_folder.add(str_folder);

								mCursor.moveToNext();
							}
							// Further files come after every row, so positions from 0 to the row
							// count minus one stay aligned across all five lists.
							media_lib_folder_local_uri.addAll(more_local_uri);
							media_id.addAll(more_id);

							// drop duplicate folder entries
							for (Object s : media_lib_folder.toArray()) {
								// For a name listed three times, the first pass removes the third
								// copy and the second pass removes the second, so only the first
								// copy stays.
								if (media_lib_folder.indexOf(s) != media_lib_folder
										.lastIndexOf(s)) {
									media_lib_folder
											.remove(media_lib_folder
													.lastIndexOf(s));
								}
							}
						}
						mCursor.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (pDialog != null && pDialog.isShowing()) {
						pDialog.dismiss();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Swaps in the new lists as a whole rather than refilling the old ones, which the
				// previous adapter still holds.
				Fragment_Media_Library.this.media_lib_folder = media_lib_folder;
				Fragment_Media_Library.this.media_lib_folder_uri = media_lib_folder_uri;
				Fragment_Media_Library.this.media_lib_id = media_lib_id;
				Fragment_Media_Library.this.media_id = media_id;
				// The player holds the static list itself, so it is refilled in place.
				Fragment_Media_Library.media_lib_folder_local_uri.clear();
				Fragment_Media_Library.media_lib_folder_local_uri
						.addAll(media_lib_folder_local_uri);
				// If the fragment is detached by now, the lists are stored but no adapter is set.
				if (getActivity() != null) {
					postTime = System.currentTimeMillis();
					// The adapter gets the same name and marker lists that the click handlers
					// index by position.
					adapter = new Adapter_Media_Lib_Folder(getActivity(),
							media_lib_folder, media_lib_id);
					list.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					list.invalidateViews();
					if (media_lib_folder.size() > 0) {
						mEmptyView.setVisibility(View.GONE);
					} else {
						mEmptyView.setVisibility(View.VISIBLE);
					}
					if (pDialog != null) {
						// A load under a second keeps the dialog up for one more second and
						// dismisses it from a helper thread. A 300 ms load stays about 1300 ms on
						// screen, while a 1500 ms load closes it at once.
						if (postTime - preTime < 1000) {
							new Thread() {
								@Override
								public void run() {
									try {
										sleep(1000);
										if (pDialog.isShowing()) {
											pDialog.dismiss();
										}
									} catch (Exception e) {
									}
								}
							}.start();
						} else if (pDialog.isShowing()) {
							pDialog.dismiss();
						}
					}
				}
			}
		}.execute();
	}

	/**
	 * Multiplies by the screen density and truncates, so 90 dp at density 2.0 gives 180 px.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}

	/**
	 * Rename dialog for the folder row at pos. Each error alert reopens this dialog, so it repeats
	 * until a valid name is entered or Cancel is pressed.
	 */
	void add_folder_dialog(final String folder_name, final int pos) {
		LayoutInflater li = LayoutInflater.from(getActivity());
		View promptsView = li.inflate(R.layout.layout_prompt, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				getActivity());

		alertDialogBuilder.setView(promptsView);
		final EditText userInput = (EditText) promptsView
				.findViewById(R.id.editTextDialogUserInput);

		userInput.setText(folder_name);

		alertDialogBuilder
				.setCancelable(false)
				.setTitle("Folder Name")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						// A name that is blank after trimming reopens the dialog empty.
						if (!userInput.getText().toString().trim()
								.equalsIgnoreCase("")) {
							String new_name = userInput.getText().toString()
									.trim();
							// The new name must not match any shown name exactly; a clash reopens
							// the dialog with the typed text.
							if (!media_lib_folder.contains(new_name)) {
								System.out.println(media_lib_folder);

								for (int i = 0; i < media_lib_folder_local_uri
										.size(); i++) {
									// Walks every stored path, rows and further files alike, and
									// renames those whose parent directory matches the row's name,
									// ignoring case.
									String str_file_split[] = media_lib_folder_local_uri
											.get(i).split("/");

									if (str_file_split[str_file_split.length - 2]
											.equalsIgnoreCase(media_lib_folder
													.get(pos))) {

										// Ordinary folders also update the playlist. A
										// LibraryScreen parent is renamed only when its own parent
										// is LibraryScreen as well.
										if (!str_file_split[str_file_split.length - 2]
												.equalsIgnoreCase("LibraryScreen")) {
											media_lib_folder_local_uri
													.get(i).toString()
													.replace(
															str_file_split[str_file_split.length - 2],
															new_name);
											// Example: "/sdcard/Movies/a.mp4" renamed to Clips
											// becomes "/sdcard/Clips/a.mp4"; the empty first
											// segment restores the leading slash.
											str_file_split[str_file_split.length - 2] = new_name;
											StringBuilder builder = new StringBuilder();
											int index = 0;
											for (String sb : str_file_split) {
												if (index == 0) {
													builder.append(sb
															.toString());
												} else {
													builder.append("/"
															+ sb.toString());
												}
												index++;
											}

											// Playlist entries whose URL equals the old path,
											// ignoring case, are pointed at the new path, and the
											// whole playlist is written back.
											PlayListManager mPlaylistManager = PlayListManager
													.getInstance(getActivity());
											List<PlayListItem> mPlayList = new ArrayList<PlayListItem>();
											mPlayList = mPlaylistManager
													.getPlaylist(false);

											for (int j = 0; j < mPlayList
													.size(); j++) {
												if (mPlayList
														.get(j)
														.getUrl()
														.equalsIgnoreCase(
																media_lib_folder_local_uri
																		.get(i))) {
													mPlayList.get(j).setUrl(
															builder.toString());
												}
											}

											mPlaylistManager
													.overwritePlaylist(mPlayList);

											updateFolder(
													new_name,
													folder_name,
													builder.toString()
															.replace(
																	"file://",
																	"")
															.toString(),
													media_lib_folder_local_uri
															.get(i).toString(),
													media_id.get(i));

											// Stores the new path so that later steps in this pass
											// use it.
											media_lib_folder_local_uri.set(i,
													builder.toString());
										} else {
											if (str_file_split[str_file_split.length - 3]
													.equalsIgnoreCase("LibraryScreen")) {

												media_lib_folder_local_uri
														.get(i)
														.toString()
														.replace(
																str_file_split[str_file_split.length - 2],
																new_name);
												str_file_split[str_file_split.length - 2] = new_name;
												StringBuilder builder = new StringBuilder();
												int index = 0;
												for (String sb : str_file_split) {
													if (index == 0) {
														builder.append(sb
																.toString());
													} else {
														builder.append("/"
																+ sb.toString());
													}
													index++;
												}

												updateFolder(
														new_name,
														folder_name,
														builder.toString()
																.replace(
																		"file://",
																		"")
																.toString(),
														media_lib_folder_local_uri
																.get(i)
																.toString(),
														media_id.get(i));

												media_lib_folder_local_uri
														.set(i,
																builder.toString());
											}
										}

									}
								}

								// Updates the shown name and rebuilds the adapter at once, before
								// the reload replaces both.
								media_lib_folder.set(pos, new_name);
								adapter = new Adapter_Media_Lib_Folder(
										getActivity(), media_lib_folder,
										media_lib_id);
								adapter.notifyDataSetChanged();
								list.setAdapter(adapter);
								// Reloads the lists once every file is moved: set_data clears
								// them, so it cannot run inside the loop above.
								set_data();
							} else {
								new AlertDialog.Builder(getActivity())
										.setMessage(
												"A Folder with this name already exists. Please rename the new Folder.")
										.setPositiveButton(
												"Ok",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.dismiss();
														add_folder_dialog(
																userInput
																		.getText()
																		.toString(),
																pos);
													}
												}).show();
							}

						} else {
							new AlertDialog.Builder(getActivity())
									.setMessage(
											"The folder name must not be blank")
									.setPositiveButton(
											"Ok",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
													add_folder_dialog("", pos);
												}
											}).show();
						}
					}
				})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}

	/**
	 * downloadId is the row's id, media_lib_id its marker (-1 for a folder), and file_path its
	 * stored path, which is read through Uri.parse(...).getPath().
	 */
	private void deleteDownload(long downloadId, int media_lib_id,
			String file_path) {
		DownloadsDbAdapter dbAdapter = new DownloadsDbAdapter(getActivity());
		dbAdapter.open();
		// For a folder row, the stored path points at one file inside the folder, so its parent
		// directory is removed with everything in it, and the rows and thumbnails of its files.
		if (media_lib_id == -1) {
			File folder = new File(Uri.parse(file_path).getPath());
			deleteDirectory(new File(folder.getParent()));
			// Walks media_id, which also holds the further files after the rows, and matches each
			// entry's parent directory against the deleted one.
			for (int i = 0; i < media_id.size(); i++) {
				if (folder.getParent().equals(new File(Uri.parse(media_lib_folder_local_uri.get(i)).getPath()).getParent())) {
					dbAdapter.deleteDownload(media_id.get(i));
					Utils.DeleteThumb(getActivity(), media_id.get(i));
				}
			}

		} else {
			File file = new File(Uri.parse(file_path).getPath());
			file.delete();
		}
		// The given id's row is removed in both branches; for a folder it was also matched in the
		// loop above.
		dbAdapter.deleteDownload(downloadId);
	}

	/**
	 * Deletes path and everything under it, depth first, and returns only whether path itself was
	 * deleted; failures below it are ignored.
	 */
	public static boolean deleteDirectory(File path) {
		if (path.exists()) {
			File[] files = path.listFiles();
			// listFiles gives null for a plain file or an unreadable directory; in that case true
			// is returned and path is left in place.
			if (files == null) {
				return true;
			}
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		// A path that does not exist also reaches here and yields the result of delete.
		return (path.delete());
	}

	/**
	 * Takes full file paths and uses only their directory part to move a download folder, then
	 * points the database and the selected-directory preference at the new place.
	 */
	public void updateFolder(String new_title, String old_title,
			String new_path, String old_path, long ids) {
		dbAdapter = new DownloadsDbAdapter(getActivity());
		dbAdapter.open();
		// Keeps everything up to and including the last slash: "/sdcard/Movies/a.mp4" gives
		// "/sdcard/Movies/".
		String s = old_path.substring(0, old_path.lastIndexOf("/") + 1);
		String s1 = new_path.substring(0, new_path.lastIndexOf("/") + 1);

		File from = new File(s + "/");

		File to = new File(s1 + "/");
		// Tries a rename first and falls back to FileUtils.copyFile; nothing else changes unless
		// one of them succeeds.
		boolean rename_to = from.renameTo(to);
		if (!rename_to) {
			rename_to = FileUtils.copyFile(from, to);
		}
		if (rename_to) {
			ContentValues values = new ContentValues();

			Log.e("new_path", s1);

			// Rows whose directory is s get s1 in their directory column.
			values.put("directory", s1);
			dbAdapter.updateDownloadFolder(s, values);
			if (!(PreferenceManager.getInstance()
					.getSelectedDirectory().equalsIgnoreCase(""))) {
				String[] s2 = PreferenceManager.getInstance()
						.getSelectedDirectory().split("/");
				String old_uri[] = s.split("/");
				String new_uri[] = s1.split("/");
				// Compares only the last segments, so "/sdcard/Movies/" ends in "Movies" and a
				// selected directory ending in "Movies" is replaced by Utils.getFile for the new
				// name.
				if (s2[s2.length - 1]
						.equalsIgnoreCase(old_uri[old_uri.length - 1])) {
					PreferenceManager
							.getInstance()
							.setSelectedDirectory(
									(Utils.getFile(
											getActivity(),
											new_uri[new_uri.length - 1]))
											.toString());

				}
			}
		}
	}

	/**
	 * Offers the choices in R.array.video_option for a video file: the first opens it in a video
	 * viewer and the second shares it through a chooser.
	 */
	void show_dialog(final String file_path) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Select");

		builder.setItems(R.array.video_option, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					Intent intent = new Intent(Intent.ACTION_VIEW)
							.setDataAndType(Uri.parse("file://" + file_path),
									"video/*");
					startActivity(intent);

					break;
				case 1:
					Intent sharingIntent = new Intent(
							android.content.Intent.ACTION_SEND);
					sharingIntent.putExtra(
							android.content.Intent.EXTRA_SUBJECT,
							"SUBJECT_NAME");
					sharingIntent.setType("video/*");
					sharingIntent.putExtra(
							android.content.Intent.EXTRA_STREAM,
							Uri.fromFile(new File(file_path)));
					startActivity(Intent.createChooser(sharingIntent,
							"Where you want to share?"));
					break;

				}
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
			}
		});
		AlertDialog ad = builder.create();
		// Touching outside the dialog closes it; the cancel listener does nothing.
		ad.setCanceledOnTouchOutside(true);
		ad.show();
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter registered in onCreateView admits only this action, so each broadcast
			// received reloads the list.
			if (intent.getAction().equals("update_list")) {
				set_data();
			}
		}
	};
}
