/*
 * Shows the bookmarks in one folder, named by the "folder" extra of the starting Intent, and
 * returns the one the user picks. bookmark_title and bookmark_url are parallel lists filled from
 * BookmarkManager.getBookmarksFromFolder and shared by reference with Adapter_Bookmark_List, so
 * index i in both describes the same row. A swipe deletes that bookmark through the manager and
 * refills both lists from storage. A tap finishes with result code 11 and the row's url.
 */
package com.lanvaria.superfastwebdl.bookmark;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.lanvaria.superfastwebdl.R;
import com.lanvaria.superfastwebdl.SwipeDismissListViewTouchListener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class Activity_ShowBookmark_List extends Activity {
    /**
     * Parallel to bookmark_url. Both are cleared and refilled together, so their sizes stay equal.
     */
    ArrayList<String> bookmark_title = new ArrayList<String>();
    ArrayList<String> bookmark_url = new ArrayList<String>();
    ListView list;
    Adapter_Bookmark_List adapter;
    Button btn_add;
    String folder;
    private BookmarkManager mBookmarkManager;
    private List<BookmarkItem> mBookmarkList;
    private View mEmptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_bookmark_list);
        // The empty view is shown only while the folder has no bookmarks. Both onCreate and
        // onDismiss re-check this after filling the lists.
        mEmptyView = findViewById(R.id.empty);
        // getExtras() is read directly, so the starting Intent must carry extras that hold
        // "folder".
        folder = getIntent().getExtras().getString("folder");
        mBookmarkManager = BookmarkManager.getInstance(Activity_ShowBookmark_List.this);

        mBookmarkList = mBookmarkManager.getBookmarks(true);
        mBookmarkList = mBookmarkManager.getBookmarksFromFolder(folder);

        for (int i = 0; i < mBookmarkList.size(); i++) {
            bookmark_title.add(mBookmarkList.get(i).getTitle());
            bookmark_url.add(mBookmarkList.get(i).getUrl());
        }
        if (bookmark_title.size() > 0) {
            mEmptyView.setVisibility(View.GONE);

        } else {
            mEmptyView.setVisibility(View.VISIBLE);

        }
        adapter = new Adapter_Bookmark_List(Activity_ShowBookmark_List.this, bookmark_title, bookmark_url);
        list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setLongClickable(true);
        SwipeDismissListViewTouchListener touchListener =
                new SwipeDismissListViewTouchListener(
                        list,
                        new SwipeDismissListViewTouchListener.DismissCallbacks() {
                            @Override
                            public boolean canDismiss(int position) {
                                // Every row may be swiped away.
                                return true;
                            }


                            @Override
                            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                                for (int position : reverseSortedPositions) {
                                    // A bookmark is deleted by its url within this folder. After
                                    // the loop the display lists are refilled from storage, so they
                                    // again match what is stored.
                                    mBookmarkManager.deleteBookmark(bookmark_url.get(position), folder);
                                }
                                // Clearing bookmark_title and bookmark_url in place also empties
                                // what the adapter sees, because it holds the same list objects.
                                // Both lists are then refilled from storage.
                                mBookmarkList.clear();
                                bookmark_title.clear();
                                bookmark_url.clear();
                                mBookmarkList = mBookmarkManager.getBookmarks(true);
                                mBookmarkList = mBookmarkManager.getBookmarksFromFolder(folder);

                                for (int i = 0; i < mBookmarkList.size(); i++) {
                                    bookmark_title.add(mBookmarkList.get(i).getTitle());
                                    bookmark_url.add(mBookmarkList.get(i).getUrl());
                                }
                                adapter = new Adapter_Bookmark_List(Activity_ShowBookmark_List.this, bookmark_title, bookmark_url);
                                list.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                                // This is the same empty check as in onCreate, so the placeholder
                                // appears once the last bookmark is swiped away.
                                if (bookmark_title.size() > 0) {
                                    mEmptyView.setVisibility(View.GONE);
                                } else {
                                    mEmptyView.setVisibility(View.VISIBLE);
                                }
                            }
                        });
        list.setOnTouchListener(touchListener);
        // Setting this scroll listener is required to ensure that during ListView scrolling,
        // we don't look for swipes.
        list.setOnScrollListener(touchListener.makeScrollListener());
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent book_mark_intent = new Intent();
                // The url comes from the parallel list at the tapped position. Result code 11 is
                // the code Activity_ShowBookmark forwards to its own caller.
                book_mark_intent.putExtra("url", bookmark_url.get(position));
                setResult(11, book_mark_intent);
                finish();

            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_right, R.anim.slide_right_out);
    }

    public class SortIgnoreCase implements Comparator<BookmarkItem> {
        public int compare(BookmarkItem o1, BookmarkItem o2) {
            // Compares titles lowercased in the default locale. For example, "Zoo" against "apple"
            // becomes "zoo" against "apple", a positive value, so "apple" comes first.
            return o1.getTitle().toLowerCase(Locale.getDefault()).compareTo(o2.getTitle().toLowerCase(Locale.getDefault()));
        }
    }
}
