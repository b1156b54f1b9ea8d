/*
 * Stores the playlist as one JSON object per line in a file in the app's internal files directory,
 * and offers adding, deleting, listing, folder grouping, import, export and overwrite on that
 * file. A single shared instance keeps a static case-insensitive set of url+folder keys, loaded
 * from the file when the instance is built. The add methods check that set to refuse duplicates
 * and update it after writing. The delete methods read the whole list first and then truncate and
 * rewrite the file without the removed lines. All public methods are synchronized on the instance,
 * so file reads and rewrites through it never interleave.
 */
package com.lanvaria.superfastwebdl.playlist;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.Browser;
import android.util.Log;
import android.widget.Toast;

import com.lanvaria.superfastwebdl.R;
import com.lanvaria.superfastwebdl.bookmark.BookmarkItem;
import com.lanvaria.superfastwebdl.database.PreferenceManager;
import com.lanvaria.superfastwebdl.database.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayListManager
{
    /**
     * Lives in the app's internal files directory; each line holds one entry as a JSON object with
     * the six keys below, and the readers here parse it line by line.
     */
    private static final String FILE_PLAYLIST = "playlist.dat";

    /**
     * Keys of each JSON line; the add, delete, export and overwrite methods all write these same
     * six.
     */
    private static final String ID = "id";
    private static final String TITLE = "title";
    private static final String URL = "url";
    private static final String FOLDER = "folder";
    private static final String ORDER = "order";
    private static final String DATE_TIME = "date_time";

    /**
     * The context passed to the first getInstance call; later calls do not replace it, and it
     * supplies the files directory, strings and content resolver.
     */
    private final Context mContext;
    private static SortedMap<String, Integer> mPlaylistMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private static PlayListManager mInstance;


    /**
     * Creates the instance on the first call and returns that same one afterwards; the context
     * argument of later calls is ignored.
     */
    public static PlayListManager getInstance(final Context context) {
        if (mInstance == null) {
            mInstance = new PlayListManager(context);
        }

        return mInstance;
    }

    private PlayListManager(Context context)

    {
        mContext = context;
        // Loads the duplicate-check keys from the file, replacing the static map's initial empty
        // contents.
        mPlaylistMap = getPlaylistUrls();
    }

    /**
     * Appends one entry unless its url is null or its url+folder key is already in mPlaylistMap,
     * returning false in those two cases. The result is decided before writing, so an IOException
     * or JSONException is only printed and true is still returned.
     */
    public synchronized boolean addPlaylist(PlayListItem item)
    {
        boolean response = true;
        final File PlaylistFile = new File(mContext.getFilesDir(), FILE_PLAYLIST );

        if (item.getUrl() == null || mPlaylistMap.containsKey(item.getUrl()+item.getFolder())) {
            response = false;

        }
        else
        {

            try {
                // true opens the file in append mode, creating it if absent, so existing lines are
                // kept.
                BufferedWriter PlaylistWriter = new BufferedWriter(new FileWriter(PlaylistFile, true));

                // Add the item in the file
                JSONObject PlaylistJSON = new JSONObject();
                PlaylistJSON.put(TITLE, item.getTitle());
                PlaylistJSON.put(URL, item.getUrl());
                PlaylistJSON.put(FOLDER, item.getFolder());
                PlaylistJSON.put(ORDER, item.getOrder());
                PlaylistJSON.put(DATE_TIME, item.getDateTime());
                PlaylistJSON.put(ID, item.getId());
                PlaylistWriter.write(PlaylistJSON.toString());
                PlaylistWriter.newLine();
                PlaylistWriter.close();

                // The key is recorded only after the line was written and the writer closed, so a
                // write that throws leaves no key behind.
                mPlaylistMap.put(item.getUrl()+item.getFolder(), 1);
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }

        }

        return response;
    }

    /**
     * Same as addPlaylist without the duplicate check: a second call with the same url and folder
     * writes a second line, and the map put just overwrites the existing key. Only a null url
     * returns false.
     */
    public synchronized boolean addPlaylistUnchecked(PlayListItem item)
    {
        boolean response = true;
        final File PlaylistFile = new File(mContext.getFilesDir(), FILE_PLAYLIST );

        if (item.getUrl() == null) {
            response = false;

        }
        else
        {

            try {
                BufferedWriter PlaylistWriter = new BufferedWriter(new FileWriter(PlaylistFile, true));

                // Add the item in the file
                JSONObject PlaylistJSON = new JSONObject();
                PlaylistJSON.put(TITLE, item.getTitle());
                PlaylistJSON.put(URL, item.getUrl());
                PlaylistJSON.put(FOLDER, item.getFolder());
                PlaylistJSON.put(ORDER, item.getOrder());
                PlaylistJSON.put(DATE_TIME, item.getDateTime());
                PlaylistJSON.put(ID, item.getId());
                PlaylistWriter.write(PlaylistJSON.toString());
                PlaylistWriter.newLine();
                PlaylistWriter.close();

                mPlaylistMap.put(item.getUrl()+  item.getFolder(), 1);
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }

        }

        return response;
    }

    /**
     * Appends a batch through one writer that stays open for the whole list. Entries with a null
     * url or a key already present are skipped, and because each written key is put into the map
     * at once, a list holding the same url and folder twice writes only the first. An exception
     * ends the loop; keys already put stay in the map.
     */
    public synchronized void addPlaylistList(List<PlayListItem> items)
    {
        final File PlaylistFile = new File(mContext.getFilesDir(), FILE_PLAYLIST );


        try {
            BufferedWriter PlaylistWriter = new BufferedWriter(new FileWriter(PlaylistFile, true));

            for (PlayListItem item : items)
            {
                if (item.getUrl() != null && ! mPlaylistMap.containsKey(item.getUrl() + item.getFolder())) {

                    // Add the item in the file
                    JSONObject PlaylistJSON = new JSONObject();
                    PlaylistJSON.put(TITLE, item.getTitle());
                    PlaylistJSON.put(URL, item.getUrl());
                    PlaylistJSON.put(FOLDER, item.getFolder());
                    PlaylistJSON.put(ORDER, item.getOrder());
                    PlaylistJSON.put(DATE_TIME, item.getDateTime());
                    PlaylistJSON.put(ID, item.getId());
                    PlaylistWriter.write(PlaylistJSON.toString());
                    PlaylistWriter.newLine();

                    mPlaylistMap.put(item.getUrl() + item.getFolder(), 1);
                }
            }

            PlaylistWriter.close();

        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Removes every line whose url and folder both match, ignoring case, by rewriting the whole
     * file without them; returns true if at least one line matched. A null url returns false and
     * leaves the file untouched.
     */
    public synchronized boolean deletePlaylist(String url, String folder)
    {
        boolean response = false;
        if (url != null)
        {
            mPlaylistMap.remove(url + folder);
            // The list must be read before the FileWriter below opens with false, since that
            // truncates the file; in the other order the read would find an empty file and every
            // entry would be lost.
            List<PlayListItem> playlist = getPlaylist(false);
            final File PlaylistFile = new File(mContext.getFilesDir(), FILE_PLAYLIST);

            try {
                BufferedWriter PlaylistWriter = new BufferedWriter(new FileWriter(PlaylistFile, false)); // False = Overwrite
                for (PlayListItem item : playlist) {
                    // Matching lines are simply not written back, so several lines with the same
                    // key, as addPlaylistUnchecked can write, are all removed together.
                    if (item.getUrl().equalsIgnoreCase(url) && item.getFolder().equalsIgnoreCase(folder)) {
                        response = true;
                    } else {

                        JSONObject PlaylistJSON = new JSONObject();
                        PlaylistJSON.put(TITLE, item.getTitle());
                        PlaylistJSON.put(URL, item.getUrl());
                        PlaylistJSON.put(FOLDER, item.getFolder());
                        PlaylistJSON.put(ORDER, item.getOrder());
                        PlaylistJSON.put(DATE_TIME, item.getDateTime());
                        PlaylistJSON.put(ID, item.getId());
                        PlaylistWriter.write(PlaylistJSON.toString());
                        PlaylistWriter.newLine();

                    }
                }


                PlaylistWriter.close();

            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }

        return response;
    }


    /**
     * Rewrites the file without every line whose folder equals the argument, ignoring case, and
     * drops each removed line's url+folder key from mPlaylistMap; returns true if any line was
     * removed. A null folder returns false and leaves the file untouched.
     */
    public synchronized boolean deletePlaylistFolder(String folder)
    {
        boolean response = false;
        if (folder != null)
        {
            mPlaylistMap.remove(folder);
            // Read before the truncating writer is opened, for the same reason as in
            // deletePlaylist.
            List<PlayListItem> Playlist = getPlaylist(false);
            final File PlaylistFile = new File(mContext.getFilesDir(), FILE_PLAYLIST);

            try {
                BufferedWriter PlaylistWriter = new BufferedWriter(new FileWriter(PlaylistFile, false)); // False = Overwrite
                for (PlayListItem item : Playlist) {

                    Log.e("item.getFolder()"+folder,item.getFolder());
                    Log.e("IF C",""+item.getFolder().equalsIgnoreCase(folder));

                    if (item.getFolder().equalsIgnoreCase(folder)) {

                        // Uses the item's stored spelling of url and folder; the map compares
                        // without case, so this finds the key whichever spelling was added.
                        mPlaylistMap.remove(item.getUrl() + item.getFolder());
                        response = true;

                    } else {

                        JSONObject PlaylistJSON = new JSONObject();
                        PlaylistJSON.put(TITLE, item.getTitle());
                        PlaylistJSON.put(URL, item.getUrl());
                        PlaylistJSON.put(FOLDER, item.getFolder());
                        PlaylistJSON.put(ORDER, item.getOrder());
                        PlaylistJSON.put(DATE_TIME, item.getDateTime());
                        PlaylistJSON.put(ID, item.getId());
                        PlaylistWriter.write(PlaylistJSON.toString());
                        PlaylistWriter.newLine();

                    }
                }
                PlaylistWriter.close();

            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }

        return response;
    }


    /**
     * Writes all entries, in the same one-JSON-object-per-line format as the internal file, to a
     * new file in the public Downloads directory, then shows its path in a toast.
     */
    public synchronized void exportPlaylist()
    {
        List<PlayListItem> Playlist = getPlaylist(true);
        File PlaylistExport = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "PlaylistExport.txt");

        int i = 0;
        // Picks the first name not yet taken: if PlaylistExport.txt and PlaylistExport-1.txt
        // exist, i reaches 2 and PlaylistExport-2.txt is used, so an earlier export is never
        // overwritten.
        while (PlaylistExport.exists())
        {
            i++;
            PlaylistExport = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "PlaylistExport-" + i + ".txt");
        }

        try
        {
            BufferedWriter PlaylistWriter = new BufferedWriter(new FileWriter(PlaylistExport, false)); // False = Overwrite
            for (PlayListItem item : Playlist)
            {
                JSONObject PlaylistJSON = new JSONObject();
                PlaylistJSON.put(TITLE, item.getTitle());
                PlaylistJSON.put(URL, item.getUrl());
                PlaylistJSON.put(FOLDER, item.getFolder());
                PlaylistJSON.put(ORDER, item.getOrder());
                PlaylistJSON.put(DATE_TIME, item.getDateTime());
                PlaylistJSON.put(ID, item.getId());
                PlaylistWriter.write(PlaylistJSON.toString());
                PlaylistWriter.newLine();

            }
            PlaylistWriter.close();

            Toast.makeText(mContext, mContext.getString(R.string.bookmark_export_path) + " " + PlaylistExport.getPath(), Toast.LENGTH_SHORT).show();
        }
        catch (IOException | JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A missing file gives an empty list. A malformed line, or a line missing one of the six keys,
     * is skipped, and the entries after it are still returned, so the delete methods, which
     * rewrite the file from this list, keep them.
     */
    public synchronized List<PlayListItem> getPlaylist(boolean random)
    {
        List<PlayListItem> Playlist = new ArrayList<>();
        File PlaylistFile = new File(mContext.getFilesDir(), FILE_PLAYLIST);
        try
        {
            BufferedReader PlaylistReader = new BufferedReader(new FileReader(PlaylistFile));
            String row;
            PlayListItem item;
            JSONObject PlaylistJSON;
            while ((row = PlaylistReader.readLine()) != null)
            {
                try
                {
                    PlaylistJSON = new JSONObject(row);
                    item = new PlayListItem();
                    item.setTitle(PlaylistJSON.getString(TITLE));
                    item.setUrl(PlaylistJSON.getString(URL));
                    item.setFolder(PlaylistJSON.getString(FOLDER));
                    item.setOrder(PlaylistJSON.getInt(ORDER));
                    item.setDateTime(PlaylistJSON.getString(DATE_TIME));
                    item.setID(PlaylistJSON.getLong(ID));
                    // Every entry gets the same app icon; the file stores no image.
                    item.setImageId(R.mipmap.app_icon);
                    Log.e("PLAYLIST JSON",PlaylistJSON.toString());
                    Playlist.add(item);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            PlaylistReader.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return Playlist;
    }


    /**
     * Returns entries whose folder equals folderName exactly, with case counted, unlike the delete
     * methods, and skips entries whose title is missing or empty. The try surrounds the whole
     * loop, so the first malformed line, or one missing a key read here, ends reading and returns
     * the entries found before it.
     */
    public synchronized List<PlayListItem> getPlaylistFromFolder(String folderName)
    {
        List<PlayListItem> Playlist = new ArrayList<>();
        File PlaylistFile = new File(mContext.getFilesDir(), FILE_PLAYLIST);
        try
        {
            BufferedReader PlaylistReader = new BufferedReader(new FileReader(PlaylistFile));
            String row;
            PlayListItem item;
            JSONObject PlaylistJSON;
            while ((row = PlaylistReader.readLine()) != null)
            {
                PlaylistJSON = new JSONObject(row);

                if (PlaylistJSON.has(TITLE) && ! PlaylistJSON.getString(TITLE).equalsIgnoreCase("")) {
                    if (PlaylistJSON.getString(FOLDER).equals(folderName)) {
                        item = new PlayListItem();
                        item.setTitle(PlaylistJSON.getString(TITLE));
                        item.setUrl(PlaylistJSON.getString(URL));
                        item.setFolder(PlaylistJSON.getString(FOLDER));
                        item.setOrder(PlaylistJSON.getInt(ORDER));
                        item.setDateTime(PlaylistJSON.getString(DATE_TIME));
                        item.setID(PlaylistJSON.getLong(ID));
                        item.setImageId(R.mipmap.app_icon);
                        Playlist.add(item);
                    }
                }
            }

            PlaylistReader.close();
        }
        catch (IOException | JSONException e)
        {
            e.printStackTrace();
        }

        return Playlist;
    }


    /**
     * Same selection as getPlaylistFromFolder but built as BookmarkItem objects. An empty title is
     * kept here, since only the title key's presence is checked. Date-time and id are not copied
     * to the bookmark.
     */
    public synchronized List<BookmarkItem> getPlaylistFromFolderAsBookmarks(String folderName)
    {
        List<BookmarkItem> bookmarkItems = new ArrayList<BookmarkItem>();
        File PlaylistFile = new File(mContext.getFilesDir(), FILE_PLAYLIST);
        try
        {
            BufferedReader PlaylistReader = new BufferedReader(new FileReader(PlaylistFile));
            String row;
            com.lanvaria.superfastwebdl.bookmark.BookmarkItem item;
            JSONObject PlaylistJSON;
            while ((row = PlaylistReader.readLine()) != null)
            {
                PlaylistJSON = new JSONObject(row);

                if (PlaylistJSON.has(TITLE)) {
                    if (PlaylistJSON.getString(FOLDER).equals(folderName)) {
                        item = new com.lanvaria.superfastwebdl.bookmark.BookmarkItem();
                        item.setTitle(PlaylistJSON.getString(TITLE));
                        item.setUrl(PlaylistJSON.getString(URL));
                        item.setFolder(PlaylistJSON.getString(FOLDER));
                        item.setOrder(PlaylistJSON.getInt(ORDER));
                        item.setImageId(R.mipmap.app_icon);
                        bookmarkItems.add(item);
                    }
                }
            }

            PlaylistReader.close();
        }
        catch (IOException | JSONException e)
        {
            e.printStackTrace();
        }

        return bookmarkItems;
    }


    /**
     * Builds the duplicate-check set the constructor loads. A missing file gives an empty map; a
     * malformed line, or one without a url or folder, ends reading and keeps only the keys read
     * before it.
     */
    private synchronized SortedMap<String, Integer> getPlaylistUrls()
    {
        SortedMap<String, Integer> Playlist = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
        File PlaylistFile = new File(mContext.getFilesDir(), FILE_PLAYLIST);
        JSONObject PlaylistJSON;
        String row;
        try
        {
            BufferedReader PlaylistReader = new BufferedReader(new FileReader(PlaylistFile));
            while ((row = PlaylistReader.readLine()) != null) {
                PlaylistJSON = new JSONObject(row);
                // Same url + folder key that the add methods store
                Playlist.put(PlaylistJSON.getString(URL) + PlaylistJSON.getString(FOLDER), 1);
            }

            PlaylistReader.close();

        }
        catch (JSONException | IOException e)
        {
            e.printStackTrace();
        }

        return Playlist;
    }


    public synchronized List<PlayListItem> getFolders()
    {
        List<PlayListItem> folders = new ArrayList<PlayListItem>();
        SortedMap<String, Integer> folderList = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
        File PlaylistFile = new File(mContext.getFilesDir(), FILE_PLAYLIST);
        JSONObject PlaylistJSON;
        String row;
        try
        {
            BufferedReader PlaylistReader = new BufferedReader(new FileReader(PlaylistFile));
            while ((row = PlaylistReader.readLine()) != null) {
                PlaylistJSON = new JSONObject(row);

                String folder = PlaylistJSON.getString(FOLDER);
                // Names differing only in case count once and the first spelling wins: folders
                // "Music", "music", "Rock" give two items, Music and Rock.
                if (!folder.isEmpty() && ! folderList.containsKey(folder)) {

                    PlayListItem item = new PlayListItem();

                    item.setTitle(folder);
                    item.setUrl("folder://"+folder);
                    folderList.put(folder, 1);
                    folders.add(item);
                }
            }

            PlaylistReader.close();
        }
        catch (JSONException | IOException e)
        {
            e.printStackTrace();
        }

        return folders;
    }


    /**
     * When the preference says a system browser is present, reads its bookmarks through the
     * Browser content provider and adds them via addPlaylistList. Otherwise it shows an error
     * dialog on the given context, while the strings still come from mContext.
     */
    public synchronized void importPlaylistFromBrowser(Context context) {

        if (PreferenceManager.getInstance().getSystemBrowserPresent() == true) {
            List<PlayListItem> Playlist = new ArrayList<>();

            String[] proj = new String[]{Browser.BookmarkColumns.TITLE, Browser.BookmarkColumns.URL};
            String sel = Browser.BookmarkColumns.BOOKMARK + " = 1"; // 0 = history, 1 = bookmark
            Cursor mCur = mContext.getContentResolver().query(Browser.BOOKMARKS_URI, proj, sel, null, null);
            int counterTotal = 0;
            if (mCur.moveToFirst()) {
                do {
                    String title = mCur.getString(0);
                    String url = mCur.getString(1);

                    if (title == null || title.isEmpty()) {
                        // A bookmark with no title gets a title derived from its url by
                        // Utils.getDomainName.
                        title = Utils.getDomainName(url);
                    }

                    // Counts every row read, so the toast also counts bookmarks that
                    // addPlaylistList then skips as duplicates.
                    counterTotal++;
                    PlayListItem item = new PlayListItem(url, title);

                    Playlist.add(item);


                } while (mCur.moveToNext());
            }
            mCur.close();

            addPlaylistList(Playlist);
            Utils.showToast(mContext, counterTotal + " " + mContext.getResources().getString(R.string.message_import));

        } else {
            Utils.createInformativeDialog(context, mContext.getResources().getString(R.string.title_error), mContext.getResources().getString(R.string.dialog_import_error));
        }
    }


    /**
     * Reads a file in the export format and adds its entries via addPlaylistList. Parsing finishes
     * before anything is added, so one malformed line, or a line missing any of the six keys,
     * aborts the whole import with an error dialog and adds nothing. A null file does nothing.
     */
    public synchronized void importPlaylistFromFile(File file, Context context)
    {
        if (file != null)
        {
            int counterTotal = 0;
            List<PlayListItem> Playlist = new ArrayList<PlayListItem>();

            // The reader is closed when the block ends, also when a line fails to parse.
            try (BufferedReader PlaylistReader = new BufferedReader(new FileReader(file)))
            {
                PlayListItem item;
                JSONObject PlaylistJSON;
                String row;
                while ((row = PlaylistReader.readLine()) != null)
                {
                    PlaylistJSON = new JSONObject(row);
                    item = new PlayListItem();
                    item.setTitle(PlaylistJSON.getString(TITLE));
                    item.setUrl(PlaylistJSON.getString(URL));
                    item.setFolder(PlaylistJSON.getString(FOLDER));
                    item.setOrder(PlaylistJSON.getInt(ORDER));
                    item.setDateTime(PlaylistJSON.getString(DATE_TIME));
                    item.setID(PlaylistJSON.getLong(ID));
                    Playlist.add(item);

                    // Counts parsed lines, including ones addPlaylistList later skips as
                    // duplicates.
                    counterTotal++;
                }

                addPlaylistList(Playlist);
                Utils.showToast(mContext, counterTotal + " " + mContext.getResources().getString(R.string.message_import));

            }
            catch (IOException | JSONException e)
            {
                e.printStackTrace();
                Utils.createInformativeDialog(context, mContext.getResources().getString(R.string.title_error), mContext.getResources().getString(R.string.import_bookmark_error));
            }
        }
    }

    /**
     * Replaces the file with exactly these items, in list order. mPlaylistMap is not updated here,
     * so duplicate checks keep using the keys it held before the call.
     */
    public synchronized void overwritePlaylist(List<PlayListItem> items)
    {
        final File PlaylistFile = new File(mContext.getFilesDir(), FILE_PLAYLIST);

        try
        {
            BufferedWriter PlaylistWriter = new BufferedWriter(new FileWriter(PlaylistFile, false)); // False = Overwrite
            for (PlayListItem item : items)
            {

                JSONObject PlaylistJSON = new JSONObject();
                PlaylistJSON.put(TITLE, item.getTitle());
                PlaylistJSON.put(URL, item.getUrl());
                PlaylistJSON.put(FOLDER, item.getFolder());
                PlaylistJSON.put(ORDER, item.getOrder());
                PlaylistJSON.put(DATE_TIME, item.getDateTime());
                PlaylistJSON.put(ID, item.getId());
                PlaylistWriter.write(PlaylistJSON.toString());
                PlaylistWriter.newLine();

            }

            PlaylistWriter.close();
        }
        catch (IOException | JSONException e)
        {
            e.printStackTrace();
        }

    }
}
