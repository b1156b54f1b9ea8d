/*
 * Array adapter that shows each playlist folder name as a row with one title text.
 */
package com.lanvaria.superfastwebdl.playlist;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanvaria.superfastwebdl.R;

import java.util.ArrayList;

public class Adapter_PlayList_Folder extends ArrayAdapter<String> {
    private final Activity context;
    private ArrayList<String> folder=new ArrayList<String>();
     
    public Adapter_PlayList_Folder(Activity context, ArrayList<String> folder) {
        super(context, R.layout.layout_adapter_playlist_folder, folder);
        this.context = context;        
        this.folder=folder;
    }
 
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        View rowView= inflater.inflate(R.layout.layout_adapter_playlist_folder, null, true);          
        TextView txtTitle = (TextView) rowView.findViewById(R.id.txt_title);
      
        txtTitle.setText(folder.get(position));
        
        return rowView;
    }     
    
}
