/*
 * Binds a list of folder titles to rows that show each title and an image. The image is the
 * thumbnail of the file id at the same position, or a folder icon when that id is -1. Rows are
 * recycled through a view holder kept in each row's tag.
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

public class Adapter_Media_Lib_Folder extends BaseAdapter {

	/**
	 * The lists are held by reference, so changes the owner makes appear after
	 * notifyDataSetChanged; media_lib_file_id must be at least as long as media_lib_folder.
	 */
	private Activity mContext; private LayoutInflater mLayoutInflater = null; private ArrayList<String> media_lib_folder; ArrayList<Integer> media_lib_file_id; public ImageLoader imageLoader; 

	public Adapter_Media_Lib_Folder(Activity context, ArrayList<String> media_lib_folder, ArrayList<Integer> media_lib_file_id){
		this.mContext = context; this.media_lib_folder = media_lib_folder; this.media_lib_file_id = media_lib_file_id; 
		mLayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE); imageLoader = new ImageLoader(context.getApplicationContext());
	}
	@Override
	public int getCount() {
		// The count comes from the folder list alone.
		return media_lib_folder.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id, and getItem returns null, so callers read data from
		// their own lists by position.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView; 
		CompleteListViewHolder viewHolder;
		// A new row is inflated only when there is none to reuse; a reused row already holds its
		// holder in its tag.
		if (convertView == null) {
			// Inflate the row layout
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.layout_adapter_media_lib_folder, null);
			viewHolder = new CompleteListViewHolder(v);
			v.setTag(viewHolder); 
		} else
			viewHolder = (CompleteListViewHolder) v.getTag();       
		viewHolder.txt_title.setText(media_lib_folder.get(position));
		// -1 marks a row with no file thumbnail, which gets the folder icon instead.
		if(media_lib_file_id.get(position) != -1){			
			viewHolder.img_thumb.setImageBitmap(Utils.get_thumb(mContext, media_lib_file_id.get(position)));
		}else{
			viewHolder.img_thumb.setImageResource(R.drawable.folder_icon_active);
		}
		
		return v;
	}

	class CompleteListViewHolder {
		public TextView txt_title; public ImageView img_thumb; 

		public CompleteListViewHolder(View base) {
			this.txt_title = (TextView) base.findViewById(R.id.txt_title); this.img_thumb = (ImageView) base.findViewById(R.id.img_icon);
		}
	}
}
