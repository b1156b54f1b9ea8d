/*
 * Binds two parallel string lists, titles and urls, to ListView rows, one row per title. The lists
 * are stored by reference, so when the owning activity clears and refills them, the adapter
 * reflects that on its next redraw. Each row view keeps a CompleteListViewHolder in its tag.
 */
package com.lanvaria.superfastwebdl.bookmark;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvaria.superfastwebdl.R;

import java.util.ArrayList;

public class Adapter_Bookmark_List extends BaseAdapter {
    private Activity mContext;
    private LayoutInflater mLayoutInflater = null;
    private ArrayList<String> bookmark_title;
    private ArrayList<String> bookmark_url;

    public Adapter_Bookmark_List(Activity context, ArrayList<String> bookmark_title, ArrayList<String> bookmark_url) {
        mContext = context;
        this.bookmark_title = bookmark_title;
        this.bookmark_url = bookmark_url;
        mLayoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The row count comes from the title list alone, so bookmark_url must hold at least as
        // many entries or getView fails at its url lookup.
        return bookmark_title.size();
    }

    @Override
    public Object getItem(int position) {
        // No item object is exposed. Activity_ShowBookmark_List indexes its own lists by position
        // instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        CompleteListViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.layout_adapter_bookmark_list, null);

            // well set up the ViewHolder
            viewHolder = new CompleteListViewHolder(v);

            // store the holder with the view.
            v.setTag(viewHolder);

        } else {
            // we've just avoided calling findViewById() on resource every time
            // just use the viewHolder
            viewHolder = (CompleteListViewHolder) v.getTag();
        }
        viewHolder.txt_bookmark_title.setText(bookmark_title.get(position));
        viewHolder.txt_bookmark_url.setText(bookmark_url.get(position));
        return v;
    }

    /**
     * Caches the title and url TextViews of one inflated row.
     */
    class CompleteListViewHolder {
        public TextView txt_bookmark_title, txt_bookmark_url;

        public CompleteListViewHolder(View base) {
            txt_bookmark_title = (TextView) base.findViewById(R.id.txt_bookmark_title);
            txt_bookmark_url = (TextView) base.findViewById(R.id.txt_bookmark_url);

        }
    }
}
