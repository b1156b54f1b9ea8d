/*
 * Supplies rows for the media picker, each showing a downloaded file's name, a thumbnail that
 * Utils.get_thumb looks up by download id, and a checkbox driven by a 0/1 flag. The name, id and
 * flag lists are held by reference from Activity_Playlist_Media_List and must all be the same
 * length, since getCount reads only the name list. A row tap flips its flag in the activity's
 * static list. The activity reads that list when the user goes back.
 */
package com.lanvaria.superfastwebdl.playlist;

import android.app.Activity;
import android.content.Context;
import android.os.ImageLoader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvaria.superfastwebdl.R;
import com.lanvaria.superfastwebdl.database.Utils;

import java.util.ArrayList;

public class Adapter_PlayList_Media_List extends BaseAdapter {
    private Activity mContext;
    private ArrayList<String> media_lib_file_name;
    private ArrayList<String> media_lib_file_uri;
    private ArrayList<Integer> media_selected_pos;
    private  ArrayList<Integer> media_lib_file_id;
    private LayoutInflater mLayoutInflater = null;
    public ImageLoader imageLoader;
    /**
     * Static list of positions checked by taps, cleared whenever a new adapter is built; a
     * position is appended on every check and never removed when unchecked, so it can hold
     * repeats.
     */
    public static ArrayList<Integer> media_position=new ArrayList<Integer>();
    public Adapter_PlayList_Media_List(Activity context, ArrayList<String> media_lib_file_name, ArrayList<String> media_lib_file_uri, ArrayList<Integer> media_selected_pos,  ArrayList<Integer> media_lib_file_id) {
        mContext = context;
        media_position.clear();
        this.media_lib_file_name = media_lib_file_name;
        this.media_lib_file_uri = media_lib_file_uri;
        this.media_selected_pos = media_selected_pos;
        this.media_lib_file_id = media_lib_file_id;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(context.getApplicationContext());
    }
    @Override
    public int getCount() {
        return media_lib_file_name.size();
    }

    @Override
    public Object getItem(int position) {
        // No item object is exposed; callers use the position against the activity's parallel
        // lists.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the list position, not the download's _id.
        return position;
    }

    /**
     * Caches the row's three child views in the row tag so a recycled row skips the findViewById
     * lookups.
     */
    class CompleteListViewHolder {

    public TextView txt_media_title;
    public CheckBox chk_media;
    public ImageView img_thumb;
    
    public CompleteListViewHolder(View base) {
                txt_media_title = (TextView) base.findViewById(R.id.txt_media_title);
                chk_media = (CheckBox) base.findViewById(R.id.chk_media);
                img_thumb = (ImageView) base.findViewById(R.id.img_thumb);
                
            }
        }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        final CompleteListViewHolder viewHolder;

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.layout_adapter_playlist_media_list, null);
                viewHolder = new CompleteListViewHolder(v);
                v.setTag(viewHolder); 
        }
        else{
                viewHolder = (CompleteListViewHolder) v.getTag();
            }
        
        viewHolder.txt_media_title.setText(media_lib_file_name.get(position));
        
        // The thumbnail bitmap is fetched from Utils.get_thumb on every bind, keyed by the
        // download id at this position.
        viewHolder.img_thumb.setImageBitmap(Utils.get_thumb(mContext,media_lib_file_id.get(position)));
        
        // A flag of 1 checks the box and any other value clears it, so a recycled row never keeps
        // an earlier row's check state.
        if(media_selected_pos.get(position)==1){
        	viewHolder.chk_media.setChecked(true);
        }
        else{
        	viewHolder.chk_media.setChecked(false);
        }
        
        // A clickable checkbox would take the tap for itself; turning that off lets the row's
        // listener below receive it.
        viewHolder.chk_media.setClickable(false);
        
        // The listener is reset on every bind with the current position, so a recycled row toggles
        // its new index. It writes the activity's static list, which is the same list this adapter
        // reads.
        // The whole row toggles the selection; the checkbox itself is display-only.
        v.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	// The tap reads the checkbox rather than the flag, which works because each bind
            	// sets the box from the flag; for example, a flag of 0 becomes 1 and the position
            	// is added to media_position.
            	if(viewHolder.chk_media.isChecked()){
            		
            		Activity_Playlist_Media_List.media_selected_pos.set(position, 0);
            		viewHolder.chk_media.setChecked(false);
            	}else{
            		viewHolder.chk_media.setChecked(true);
            		Activity_Playlist_Media_List.media_selected_pos.set(position, 1);
            		 media_position.add(position);
            	}
                                
            }
        });
       
        return v;
}
}
