// Stand-in for the ExFilePicker library's ru.bartwell.exfilepicker.ExFilePickerActivity (this
// package is served by no registry): lists the folders and the files with the extensions in
// "FilterListed" under "StartDirectory"; a folder opens, a file is returned as an
// ExFilePickerParcelObject under ExFilePickerParcelObject.class.getCanonicalName(). Back cancels.
// One file is returned per pick, as "OnlyOneItem" asks; the extras for buttons it has none of are
// not read.
package ru.bartwell.exfilepicker;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class ExFilePickerActivity extends ListActivity {

	private File mDirectory;
	private String[] mExtensions;
	private final ArrayList<File> mFiles = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String start = getIntent().getStringExtra("StartDirectory");
		mExtensions = getIntent().getStringArrayExtra("FilterListed");
		open(new File(start != null ? start : Environment.getExternalStorageDirectory().toString()));
	}

	private void open(File directory) {
		mDirectory = directory;
		setTitle(directory.getPath());
		mFiles.clear();
		ArrayList<String> names = new ArrayList<String>();
		File[] files = directory.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				if (f.isDirectory() || isListed(f.getName())) {
					mFiles.add(f);
					names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
				}
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	private boolean isListed(String name) {
		if (mExtensions == null)
			return true;
		String lower = name.toLowerCase(Locale.US);
		for (String ext : mExtensions) {
			if (lower.endsWith("." + ext.toLowerCase(Locale.US)))
				return true;
		}
		return false;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File f = mFiles.get(position);
		if (f.isDirectory()) {
			open(f);
			return;
		}
		ArrayList<String> names = new ArrayList<String>();
		names.add(f.getName());
		Intent data = new Intent();
		data.putExtra(ExFilePickerParcelObject.class.getCanonicalName(),
				new ExFilePickerParcelObject(mDirectory.getPath() + "/", names));
		setResult(RESULT_OK, data);
		finish();
	}
}
