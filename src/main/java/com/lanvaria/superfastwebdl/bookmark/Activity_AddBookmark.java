/*
 * On creation it writes the default folder's marker, then reads the folder names from
 * BookmarkManager into bookmark_folder, the list the adapter shows directly. The add button opens
 * a name prompt, which stores a new marker and appends the name to that same list. Choosing a row
 * or pressing back ends the activity with a slide to the right.
 */
package com.lanvaria.superfastwebdl.bookmark;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.lanvaria.superfastwebdl.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The folder chooser of Activity_SaveBookmark (request 10). It lists the bookmark folders, the
 * default "Bookmarks" among them, lets the user make a new folder, and a tap on a folder returns
 * result 10 with its name in the "folder" extra.
 */
public class Activity_AddBookmark extends Activity {
    /**
     * The adapter holds this same list, so every change must be followed by notifyDataSetChanged.
     */
    ArrayList<String> bookmark_folder = new ArrayList<String>();
    ListView list;
    Adapter_Bookmark_Folder adapter;
    private BookmarkManager mBookmarkManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_add_bookmark);
        mBookmarkManager = BookmarkManager.getInstance(this);
        // The default folder is kept as its marker entry; a second add of it is refused.
        addFolder(getResources().getString(R.string.bookmark));
        List<BookmarkItem> folders = mBookmarkManager.getFolders();
        // getFolders yields one item per distinct folder. It includes the default folder, since
        // that marker was just stored, and lists it only once.
        for (int i = 0; i < folders.size(); i++) {
            bookmark_folder.add(folders.get(i).getTitle());
        }
        adapter = new Adapter_Bookmark_Folder(this, bookmark_folder);
        list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent();
                i.putExtra("folder", bookmark_folder.get(position));
                setResult(10, i);
                finish();
                // Called after finish, so the exit uses the right-slide animation instead of the
                // default one.
                overridePendingTransition(R.anim.slide_right, R.anim.slide_right_out);
            }
        });
        findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                add_folder_dialog();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_right, R.anim.slide_right_out);
    }

    /**
     * A marker has an empty url, so its duplicate key is just the folder name. Storing one returns
     * false when that name already has a marker, with case ignored.
     */
    private boolean addFolder(String name) {
        BookmarkItem marker = new BookmarkItem("", "");
        marker.setFolder(name);
        return mBookmarkManager.addBookmark(marker);
    }

    /**
     * Asks for a folder name; a blank name is refused, a name already there is not listed twice.
     */
    void add_folder_dialog() {
        View promptsView = LayoutInflater.from(this).inflate(R.layout.layout_prompt, null);
        final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
        new AlertDialog.Builder(this)
                .setView(promptsView)
                .setTitle("Folder Name")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String name = userInput.getText().toString().trim();
                        // The name is trimmed first, so a name of only spaces also counts as
                        // blank.
                        if (name.equalsIgnoreCase("")) {
                            new AlertDialog.Builder(Activity_AddBookmark.this)
                                    .setMessage("Please add folder name")
                                    .setPositiveButton("Ok", null).show();
                        } else if (addFolder(name)) {
                            bookmark_folder.add(name);
                            adapter.notifyDataSetChanged();
                        }
                    }
                })
                .setNegativeButton("Cancel", null).show();
    }
}
