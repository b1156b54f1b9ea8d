/*
 * getInstance builds the single instance, and its constructor reads the file once to fill
 * mBookmarkMap, the url+folder keys used to refuse duplicates. addBookmark appends one line and
 * adds its key. The delete methods read every entry through getBookmarks and write back the ones
 * kept through overwrite, which then rebuilds the keys from the file. The folder queries each
 * filter a full read. The keys stay in step with the file only while the file is changed solely
 * through these methods.
 */
package com.lanvaria.superfastwebdl.bookmark;

import android.content.Context;

import com.lanvaria.superfastwebdl.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores bookmarks in one private file, one JSON object per line, with the keys title, url,
 * folder and order, the way PlayListManager keeps playlists. A folder is kept as an entry with an
 * empty title and url (its marker). Duplicates are found through a case-insensitive map of
 * url + folder keys. Every method reads or rewrites the whole file, and all public operations are
 * synchronized on the one instance.
 */
public class BookmarkManager
{
    /**
     * The file lives in the app's private files directory.
     */
    private static final String FILE_BOOKMARKS = "bookmarks.dat";

    private static final String TITLE = "title";
    private static final String URL = "url";
    private static final String FOLDER = "folder";
    private static final String ORDER = "order";

    private final Context mContext;
    /**
     * Each key is the url followed directly by the folder, compared ignoring case, so a marker's
     * key is just the folder name. Values are always 1; only whether a key is present is checked.
     */
    private static SortedMap<String, Integer> mBookmarkMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private static BookmarkManager mInstance;

    /**
     * The first context passed is kept for the life of the instance; its application context, so
     * that no screen is held.
     */
    public static BookmarkManager getInstance(final Context context) {
        if (mInstance == null) {
            mInstance = new BookmarkManager(context.getApplicationContext());
        }

        return mInstance;
    }

    private BookmarkManager(Context context)
    {
        mContext = context;
        // Loads the keys from the file before any add can check against them.
        mBookmarkMap = getBookmarkUrls();
    }

    /**
     * Appends one line unless the url is null or the url and folder key is already present; in
     * those two cases it returns false.
     */
    public synchronized boolean addBookmark(BookmarkItem item)
    {
        // For example, url a.com in folder News gives the key a.comNews, so a later add of A.COM
        // to news finds it and returns false.
        if (item.getUrl() == null || mBookmarkMap.containsKey(item.getUrl() + item.getFolder())) {
            return false;
        }
        try {
            // true opens the file for appending, so existing lines stay and the new one goes at
            // the end.
            BufferedWriter bookmarkWriter = new BufferedWriter(new FileWriter(getFile(), true));
            writeItem(bookmarkWriter, item);
            bookmarkWriter.close();
            // The key is added only after the write and close succeed.
            mBookmarkMap.put(item.getUrl() + item.getFolder(), 1);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Rewrites the file without the lines whose url and folder both match, ignoring case.
     * Returns true if a line was dropped.
     */
    public synchronized boolean deleteBookmark(String url, String folder)
    {
        boolean response = false;
        if (url != null && folder != null) {
            List<BookmarkItem> kept = new ArrayList<>();
            // Reading with sort false keeps the file's order, so the rewrite keeps the remaining
            // lines in their order.
            for (BookmarkItem item : getBookmarks(false)) {
                // Every matching line is dropped, not just the first one.
                if (item.getUrl().equalsIgnoreCase(url) && item.getFolder().equalsIgnoreCase(folder)) {
                    response = true;
                } else {
                    kept.add(item);
                }
            }
            // The file is rewritten, and the keys rebuilt, even when nothing matched.
            overwrite(kept);
        }
        return response;
    }

    /**
     * Drops every entry of the folder, its marker and its bookmarks, ignoring case. Returns true
     * if an entry was removed.
     */
    public synchronized boolean deleteBookmarkFolder(String folder)
    {
        boolean response = false;
        if (folder != null) {
            List<BookmarkItem> kept = new ArrayList<>();
            for (BookmarkItem item : getBookmarks(false)) {
                // The folder's marker matches as well, so the folder also disappears from
                // getFolders.
                if (item.getFolder().equalsIgnoreCase(folder)) {
                    response = true;
                } else {
                    kept.add(item);
                }
            }
            overwrite(kept);
        }
        return response;
    }

    /**
     * All stored entries, folder markers included; sorted by title ignoring case when sort is
     * true, else in the file's order. No file yet gives an empty list; a malformed line stops
     * the read there.
     */
    public synchronized List<BookmarkItem> getBookmarks(boolean sort)
    {
        List<BookmarkItem> bookmarks = new ArrayList<>();
        // A missing file means no bookmarks yet, and the empty list is returned.
        if (!getFile().exists()) {
            return bookmarks;
        }
        try {
            BufferedReader bookmarkReader = new BufferedReader(new FileReader(getFile()));
            String row;
            try {
                while ((row = bookmarkReader.readLine()) != null) {
                    // All four keys are required. A line missing any of them throws JSONException
                    // and ends the loop, keeping the entries already added.
                    JSONObject bookmarkJSON = new JSONObject(row);
                    BookmarkItem item = new BookmarkItem();
                    item.setTitle(bookmarkJSON.getString(TITLE));
                    item.setUrl(bookmarkJSON.getString(URL));
                    item.setFolder(bookmarkJSON.getString(FOLDER));
                    item.setOrder(bookmarkJSON.getInt(ORDER));
                    // The image id is not in the file, so every loaded entry gets the app icon.
                    item.setImageId(R.mipmap.app_icon);
                    bookmarks.add(item);
                }
            } finally {
                bookmarkReader.close();
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        if (sort) {
            Collections.sort(bookmarks, new Comparator<BookmarkItem>() {
                public int compare(BookmarkItem o1, BookmarkItem o2) {
                    // Titles are lower-cased in the default locale before comparing, so markers,
                    // with empty titles, sort first.
                    return o1.getTitle().toLowerCase(Locale.getDefault()).compareTo(o2.getTitle().toLowerCase(Locale.getDefault()));
                }
            });
        }
        return bookmarks;
    }

    /**
     * The bookmarks of a folder, leaving out its marker (the entry with an empty title).
     */
    public synchronized List<BookmarkItem> getBookmarksFromFolder(String folder)
    {
        List<BookmarkItem> bookmarks = new ArrayList<>();
        for (BookmarkItem item : getAllBookmarksFromFolder(folder)) {
            // A bookmark stored with an empty title is left out too, since it looks the same as a
            // marker.
            if (!item.getTitle().equalsIgnoreCase("")) {
                bookmarks.add(item);
            }
        }
        return bookmarks;
    }

    /**
     * Every entry of a folder, its marker included.
     */
    public synchronized List<BookmarkItem> getAllBookmarksFromFolder(String folder)
    {
        List<BookmarkItem> bookmarks = new ArrayList<>();
        for (BookmarkItem item : getBookmarks(false)) {
            // Matching ignores case, so news also returns the entries of News.
            if (item.getFolder().equalsIgnoreCase(folder)) {
                bookmarks.add(item);
            }
        }
        return bookmarks;
    }

    /**
     * One item per folder in the order the folders first appear, its title the folder's name.
     */
    public synchronized List<BookmarkItem> getFolders()
    {
        List<BookmarkItem> folders = new ArrayList<>();
        // Case-insensitive, so News and news give a single folder, named as it was first seen.
        SortedMap<String, Integer> folderList = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (BookmarkItem bookmark : getBookmarks(false)) {
            String folder = bookmark.getFolder();
            // Entries with an empty folder belong to no folder and are skipped.
            if (!folder.isEmpty() && !folderList.containsKey(folder)) {
                BookmarkItem item = new BookmarkItem("folder://" + folder, folder);
                item.setFolder(folder);
                folderList.put(folder, 1);
                folders.add(item);
            }
        }
        return folders;
    }

    private File getFile()
    {
        return new File(mContext.getFilesDir(), FILE_BOOKMARKS);
    }

    private void writeItem(BufferedWriter bookmarkWriter, BookmarkItem item) throws IOException, JSONException
    {
        JSONObject bookmarkJSON = new JSONObject();
        bookmarkJSON.put(TITLE, item.getTitle());
        bookmarkJSON.put(URL, item.getUrl());
        bookmarkJSON.put(FOLDER, item.getFolder());
        bookmarkJSON.put(ORDER, item.getOrder());
        // One JSON object per line; newLine ends it so that readLine splits the entries on
        // reading.
        bookmarkWriter.write(bookmarkJSON.toString());
        bookmarkWriter.newLine();
    }

    /**
     * Replaces the file with the given items and rebuilds the duplicate keys from it.
     */
    private void overwrite(List<BookmarkItem> items)
    {
        try {
            BufferedWriter bookmarkWriter = new BufferedWriter(new FileWriter(getFile(), false)); // False = Overwrite
            for (BookmarkItem item : items) {
                writeItem(bookmarkWriter, item);
            }
            bookmarkWriter.close();
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        // Rebuilt from the file rather than from items, so the keys match what was actually
        // written.
        mBookmarkMap = getBookmarkUrls();
    }

    private SortedMap<String, Integer> getBookmarkUrls()
    {
        SortedMap<String, Integer> bookmarks = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (BookmarkItem item : getBookmarks(false)) {
            // The same key form as addBookmark, url then folder, so both paths agree on what
            // counts as a duplicate.
            bookmarks.put(item.getUrl() + item.getFolder(), 1);
        }
        return bookmarks;
    }
}
