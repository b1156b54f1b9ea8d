/*
 * Keeps the folder names in playlist_folder, which set_data rebuilds from
 * PlayListManager.getFolders after every change: a create, a delete, an import, or a return from a
 * child screen. List positions index straight into playlist_folder, so the list and that array are
 * always rebuilt together. The options menu offers export, import from the browser, or import from
 * a file picked in FileDialog. The picked file comes back through onActivityResult.
 */
package com.lanvaria.superfastwebdl.playlist;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.lanvaria.superfastwebdl.R;
import com.lanvaria.superfastwebdl.downloads.FileDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The Playlist tab: lists the playlist folders. A folder is kept in the store as an entry with an
 * empty title, which getPlaylistFromFolder leaves out. Tapping a folder opens
 * Activity_PlayList_List, which returns result 17; a long press deletes the folder.
 */
public class Fragment_Play_List extends Fragment implements View.OnClickListener {

	ListView list;
	/**
	 * Folder titles in display order; click and long-press positions index into this list.
	 */
	ArrayList<String> playlist_folder = new ArrayList<String>();
	Adapter_PlayList_Folder adapter;
	PlayListManager mPlaylistManager;
	private View mEmptyView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.layout_playlist, container, false);

		list = (ListView) v.findViewById(R.id.list);
		mEmptyView = v.findViewById(R.id.empty);
		v.findViewById(R.id.btn_new_playlist).setOnClickListener(this);
		v.findViewById(R.id.btn_options).setOnClickListener(this);

		// Fetched before set_data, which reads from it.
		mPlaylistManager = PlayListManager.getInstance(getActivity());
		set_data();

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getActivity(),
						Activity_PlayList_List.class);
				intent.putExtra("folder", playlist_folder.get(position));
				// Request code 17. onActivityResult checks only the result code.
				startActivityForResult(intent, 17);
			}
		});

		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				final String folder = playlist_folder.get(position);
				new AlertDialog.Builder(getActivity())
						.setTitle(folder)
						.setMessage("Delete this playlist?")
						.setPositiveButton("Delete",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										mPlaylistManager.deletePlaylistFolder(folder);
										// Reloads right after the delete, so the positions stay in
										// step with the store.
										set_data();
									}
								}).setNegativeButton("Cancel", null).show();
				return true;
			}
		});

		return v;
	}

	void set_data() {
		playlist_folder.clear();
		List<PlayListItem> folders = mPlaylistManager.getFolders();
		for (int i = 0; i < folders.size(); i++) {
			playlist_folder.add(folders.get(i).getTitle());
		}

		if (playlist_folder.size() > 0) {
			mEmptyView.setVisibility(View.GONE);
		} else {
			mEmptyView.setVisibility(View.VISIBLE);
		}

		// A new adapter is set on every reload instead of notifying the old one.
		adapter = new Adapter_PlayList_Folder(getActivity(), playlist_folder);
		list.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_new_playlist:
			add_playlist_dialog();
			break;
		case R.id.btn_options:
			new AlertDialog.Builder(getActivity()).setItems(
					R.array.playlist_option,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Option 0 exports, 1 imports from the browser, and any other index
							// opens the file chooser, so this order must match
							// R.array.playlist_option. Only the import reloads the list, since
							// export changes no folders.
							if (which == 0) {
								mPlaylistManager.exportPlaylist();
							} else if (which == 1) {
								mPlaylistManager.importPlaylistFromBrowser(getActivity());
								set_data();
							} else {
								// Browsing starts in the public Downloads folder with files
								// listed, so tapping a file returns result 12 with its path.
								Intent intent = new Intent(getActivity(), FileDialog.class);
								intent.putExtra("START_PATH", Environment
										.getExternalStoragePublicDirectory(
												Environment.DIRECTORY_DOWNLOADS)
										.getPath());
								intent.putExtra("CAN_SELECT_DIR", false);
								startActivityForResult(intent, 12);
							}
						}
					}).show();
			break;
		}
	}

	void add_playlist_dialog() {
		View promptsView = LayoutInflater.from(getActivity()).inflate(
				R.layout.layout_prompt, null);
		final EditText userInput = (EditText) promptsView
				.findViewById(R.id.editTextDialogUserInput);

		new AlertDialog.Builder(getActivity()).setView(promptsView)
				.setTitle("Playlist Name")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String name = userInput.getText().toString().trim();
						if (name.equals("")) {
							Toast.makeText(getActivity(), "Please add playlist name",
									Toast.LENGTH_SHORT).show();
							return;
						}
						// Names are checked without regard to case against the folders on screen,
						// so "Rock" is refused when "rock" exists.
						for (String folder : playlist_folder) {
							if (folder.equalsIgnoreCase(name)) {
								Toast.makeText(getActivity(), "Playlist already exists",
										Toast.LENGTH_SHORT).show();
								return;
							}
						}

						// A folder entry has an empty url and title, the name in its folder field,
						// and the creation time in the same format that history uses.
						PlayListItem item = new PlayListItem("", "");
						item.setFolder(name);
						item.setDateTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
								.format(new Date()));
						mPlaylistManager.addPlaylist(item);
						set_data();
					}
				}).setNegativeButton("Cancel", null).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Dispatches on the result code alone: 17 comes from the folder screen, and 12 from
		// FileDialog with RESULT_PATH. A cancelled chooser returns neither, so data is only read
		// when it was set.
		if (resultCode == 17) {
			set_data();
		} else if (resultCode == 12) {
			mPlaylistManager.importPlaylistFromFile(
					new File(data.getStringExtra("RESULT_PATH")), getActivity());
			set_data();
		}
	}
}
