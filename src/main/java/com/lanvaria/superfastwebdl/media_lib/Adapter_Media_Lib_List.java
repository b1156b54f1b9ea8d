/*
 * Binds media file names to rows that show each name with a thumbnail looked up by the file id at
 * the same position. The name, uri and id lists are parallel and held by reference from the owning
 * activity, which rebuilds them and creates a new adapter on each reload. Rows are recycled
 * through a view holder kept in each row's tag.
 */
package com.lanvaria.superfastwebdl.media_lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.ImageLoader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvaria.superfastwebdl.R;
import com.lanvaria.superfastwebdl.database.Utils;

import java.util.ArrayList;

public class Adapter_Media_Lib_List extends BaseAdapter {

	private Activity mContext; private LayoutInflater mLayoutInflater = null; private ArrayList<String> media_lib_file_name, media_lib_file_uri; ArrayList<Integer> media_lib_file_id; public ImageLoader imageLoader; 

	public Adapter_Media_Lib_List(Activity context, ArrayList<String> media_lib_file_name, ArrayList<String> media_lib_file_uri, ArrayList<Integer> media_lib_file_id){
		this.mContext = context; this.media_lib_file_name = media_lib_file_name; this.media_lib_file_uri = media_lib_file_uri; this.media_lib_file_id = media_lib_file_id; 
		mLayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE); imageLoader = new ImageLoader(context.getApplicationContext());
	}
	@Override
	public int getCount() {
		// The count comes from the name list, so the id list must be at least as long.
		return media_lib_file_name.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id, and getItem returns null, so callers look up data in
		// their own lists by position.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView; 
		CompleteListViewHolder viewHolder;
		// A new row is inflated only when there is none to reuse; otherwise its holder is read
		// back from the tag.
		if (convertView == null) {
			// Inflate the row layout
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.layout_adapter_media_lib_list, null);
			viewHolder = new CompleteListViewHolder(v);
			v.setTag(viewHolder); 
		} else
			viewHolder = (CompleteListViewHolder) v.getTag();       
		viewHolder.txt_media_title.setText(media_lib_file_name.get(position));
		// The thumbnail is fetched by file id each time the row is bound, including when a row is
		// reused.
		viewHolder.img_thumb.setImageBitmap(Utils.get_thumb(mContext, media_lib_file_id.get(position)));
		return v;
	}

	class CompleteListViewHolder {
		public TextView txt_media_title; public ImageView img_thumb; 

		public CompleteListViewHolder(View base) {
			this.txt_media_title = (TextView) base.findViewById(R.id.txt_media_title); this.img_thumb = (ImageView) base.findViewById(R.id.img_thumb);
		}
	}
}
