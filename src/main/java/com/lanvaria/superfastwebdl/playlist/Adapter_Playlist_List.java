/*
 * Shows one row per PlayListItem with its title and a thumbnail that Utils.get_thumb looks up by
 * the item's id. The caller's list is held by reference, so the count and rows follow that list's
 * current contents. Row views are reused through a holder kept in each row's tag.
 */
package com.lanvaria.superfastwebdl.playlist;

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

import java.util.List;

public class Adapter_Playlist_List extends BaseAdapter {
    private Activity mContext;
    /**
     * Held by reference; in Activity_PlayList_List this is the loaded playlist itself, in the same
     * order as its media_url list.
     */
    List<PlayListItem> play_list;
    private LayoutInflater mLayoutInflater = null;
    public ImageLoader imageLoader;

    public Adapter_Playlist_List(Activity context,List<PlayListItem> play_list) {
        mContext = context;
        this.play_list = play_list;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(context.getApplicationContext());
    }
    @Override
    public int getCount() {
        return play_list.size();
    }

    @Override
    public Object getItem(int position) {
        // No item object is exposed; the click handler uses the position with the activity's
        // media_url list.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Caches the title and thumbnail views in the row tag so recycled rows skip the findViewById
     * lookups.
     */
    class CompleteListViewHolder {

    public TextView txt_media_title;
    public ImageView img_thumb;
    
    public CompleteListViewHolder(View base) {
                txt_media_title = (TextView) base.findViewById(R.id.txt_media_title);
             
                img_thumb = (ImageView) base.findViewById(R.id.img_thumb);
             
            }
        }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        CompleteListViewHolder viewHolder;

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.layout_adapter_playlist_list, null);
              viewHolder = new CompleteListViewHolder(v);
                v.setTag(viewHolder); 
        }
        else{
                viewHolder = (CompleteListViewHolder) v.getTag();
            }
        // Both fields are set on every bind, so a recycled row always shows its new position's
        // title and thumbnail.
        viewHolder.txt_media_title.setText(play_list.get(position).getTitle());
        viewHolder.img_thumb.setImageBitmap(Utils.get_thumb(mContext,play_list.get(position).getId()));
      
        return v;
    }
  
}
