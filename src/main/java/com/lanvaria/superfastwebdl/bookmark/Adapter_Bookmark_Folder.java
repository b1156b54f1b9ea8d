/*
 * Inflates a row layout only when the list offers no recycled view, then sets the row's title to
 * the folder name at that position.
 */
package com.lanvaria.superfastwebdl.bookmark;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanvaria.superfastwebdl.R;

import java.util.ArrayList;

/**
 * Shows one row per bookmark folder name. It keeps the caller's list, not a copy, so the
 * caller's changes appear after notifyDataSetChanged().
 */
public class Adapter_Bookmark_Folder extends ArrayAdapter<String> {
    private final Activity context;
    private final ArrayList<String> folder;

    public Adapter_Bookmark_Folder(Activity context, ArrayList<String> folder) {
        super(context, R.layout.layout_adapter_bookmark_folder, folder);
        this.context = context;
        this.folder = folder;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowView = view;
        if (rowView == null) {
            // Passing the parent with attachToRoot false gives the row the parent's layout params
            // without adding it to the parent here.
            rowView = context.getLayoutInflater().inflate(R.layout.layout_adapter_bookmark_folder, parent, false);
        }
        ((TextView) rowView.findViewById(R.id.txt_title)).setText(folder.get(position));
        return rowView;
    }
}
