/*
 * A plain holder for a bookmark's url, title, folder, order and image id, which BookmarkManager
 * fills from and writes to its JSON lines.
 */
package com.lanvaria.superfastwebdl.bookmark;

/**
 * One bookmark as BookmarkManager stores it. A folder is kept as an entry with an empty title
 * and url; the text fields start empty, so every stored line holds all of the manager's keys.
 */
public class BookmarkItem {

    private String mUrl = "";
    private String mTitle = "";
    private String mFolder = "";
    /**
     * Saved under the order key, but nothing sorts by it; getBookmarks sorts by title.
     */
    private int mOrder = 0;
    /**
     * Set only when entries are loaded; writeItem does not store it.
     */
    private int mImageId = 0;

    public BookmarkItem() {
    }

    /**
     * Folder stays empty and order stays 0 unless they are set afterwards.
     */
    public BookmarkItem(String url, String title) {
        mUrl = url;
        mTitle = title;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getFolder() {
        return mFolder;
    }

    public void setFolder(String folder) {
        mFolder = folder;
    }

    public int getOrder() {
        return mOrder;
    }

    public void setOrder(int order) {
        mOrder = order;
    }

    public void setImageId(int imageId) {
        mImageId = imageId;
    }
}
