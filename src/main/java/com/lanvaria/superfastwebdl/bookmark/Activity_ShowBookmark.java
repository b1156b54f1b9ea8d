/*
 * Lists bookmark folders and lets the user open a folder or swipe it away. Folder names come from
 * BookmarkManager.getFolders() into bookmark_folder, which the adapter displays. When no folder
 * exists, an empty bookmark is added under "Bookmarks" so that one folder is stored. A swipe
 * deletes the folder through the manager and rebuilds the list from storage. Tapping a folder
 * opens Activity_ShowBookmark_List, and its result code 11 is passed up to this activity's caller.
 */
package com.lanvaria.superfastwebdl.bookmark;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanvaria.superfastwebdl.R;
import com.lanvaria.superfastwebdl.SwipeDismissListViewTouchListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class Activity_ShowBookmark extends Activity {
    /**
     * Folder titles in display order. Positions here match ListView positions, so the callbacks
     * index into this list directly.
     */
    ArrayList<String> bookmark_folder = new ArrayList<String>();
    ListView list;
    Adapter_Bookmark_Folder adapter;
    private BookmarkManager mBookmarkManager;
    private List<BookmarkItem> mBookmarkList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_bookmark_show_folder_list);
        mBookmarkManager = BookmarkManager.getInstance(Activity_ShowBookmark.this);
        mBookmarkList = mBookmarkManager.getFolders();

        if (mBookmarkList.size() > 0) {
            for (int i = 0; i < mBookmarkList.size(); i++) {
                bookmark_folder.add(mBookmarkList.get(i).getTitle());
            }
        } else {
            // With no folders stored, a bookmark with empty url and title is added under
            // "Bookmarks" so that folder exists. The label shown comes from the R.string.bookmark
            // resource, not the literal name.
            BookmarkItem bookmark = new BookmarkItem("", "");
            bookmark.setFolder("Bookmarks");
            mBookmarkManager = BookmarkManager.getInstance(Activity_ShowBookmark.this);

            mBookmarkList = mBookmarkManager.getBookmarks(true);
            if (mBookmarkManager.addBookmark(bookmark)) {
                mBookmarkList.add(bookmark);
                Collections.sort(mBookmarkList, new SortIgnoreCase());
            }
            bookmark_folder.add(getResources().getString(R.string.bookmark));
        }
        adapter = new Adapter_Bookmark_Folder(Activity_ShowBookmark.this, bookmark_folder);
        list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        SwipeDismissListViewTouchListener touchListener =
                new SwipeDismissListViewTouchListener(
                        list,
                        new SwipeDismissListViewTouchListener.DismissCallbacks() {
                            @Override
                            public boolean canDismiss(int position) {

                                // Returns false only when the row is named "Bookmarks" and that
                                // folder holds at least one bookmark. An empty "Bookmarks" folder
                                // gives a zero-length loop and can be dismissed, and any other
                                // name returns true after the loop.
                                for (int i = 0; i < mBookmarkManager.getAllBookmarksFromFolder(bookmark_folder.get(position)).size(); i++) {
                                    if (bookmark_folder.get(position).equals("Bookmarks")) {
                                        return false;
                                    }
                                }
                                return true;
                            }

                            @Override
                            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                                // Each name is read from bookmark_folder before that list is
                                // cleared below, so every position still refers to the row that
                                // was swiped.
                                for (int position : reverseSortedPositions) {
                                    mBookmarkManager.deleteBookmarkFolder(bookmark_folder.get(position));
                                }
                                // Rebuilds the list the same way onCreate does, including
                                // re-creating the default folder if the last one was deleted.
                                mBookmarkList.clear();
                                bookmark_folder.clear();
                                mBookmarkList = mBookmarkManager.getFolders();
                                if (mBookmarkList.size() > 0) {
                                    for (int i = 0; i < mBookmarkList.size(); i++) {
                                        bookmark_folder.add(mBookmarkList.get(i).getTitle());
                                    }
                                } else {
                                    BookmarkItem bookmark = new BookmarkItem("", "");
                                    bookmark.setFolder("Bookmarks");
                                    mBookmarkManager = BookmarkManager.getInstance(Activity_ShowBookmark.this);
                                    mBookmarkList = mBookmarkManager.getBookmarks(true);
                                    if (mBookmarkManager.addBookmark(bookmark)) {
                                        mBookmarkList.add(bookmark);
                                        Collections.sort(mBookmarkList, new SortIgnoreCase());
                                    }
                                    bookmark_folder.add(getResources().getString(R.string.bookmark));
                                }
                                // A fresh adapter is set over the refilled list so the ListView
                                // redraws from the new contents.
                                adapter = new Adapter_Bookmark_Folder(Activity_ShowBookmark.this, bookmark_folder);
                                list.setAdapter(adapter);
                                adapter.notifyDataSetChanged();

                                list.invalidateViews();                            }
                        });
        list.setOnTouchListener(touchListener);
        // Setting this scroll listener is required to ensure that during ListView scrolling,
        // we don't look for swipes.
        list.setOnScrollListener(touchListener.makeScrollListener());
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent bookmark_list_intent = new Intent(Activity_ShowBookmark.this, Activity_ShowBookmark_List.class);
                // The folder name travels as the "folder" extra, which Activity_ShowBookmark_List
                // reads in onCreate.
                bookmark_list_intent.putExtra("folder", bookmark_folder.get(position));
                startActivityForResult(bookmark_list_intent, 11);
                overridePendingTransition(R.anim.slide_left, R.anim.slide_left_out);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 11 means a bookmark was picked. Its Intent, holding the "url" extra, is
        // handed unchanged to this screen's caller, and this screen closes too, so both list
        // screens leave together.
        if (resultCode == 11) {
            setResult(11, data);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_right, R.anim.slide_right_out);
    }


    public class SortIgnoreCase implements Comparator<BookmarkItem> {
        public int compare(BookmarkItem o1, BookmarkItem o2) {
            return o1.getTitle().toLowerCase(Locale.getDefault()).compareTo(o2.getTitle().toLowerCase(Locale.getDefault()));
        }
    }
}
