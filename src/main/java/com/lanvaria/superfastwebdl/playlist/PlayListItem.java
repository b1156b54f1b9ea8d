/*
 * Holds the fields of one playlist entry, with getters and setters and no logic. The two-argument
 * constructor sets only the url and title, so the folder and date-time stay empty and the order,
 * id and image id stay zero until they are set.
 */
package com.lanvaria.superfastwebdl.playlist;

/**
 * One playlist entry as PlayListManager stores it. A folder is kept as an entry with an empty
 * title; the text fields start empty, so every stored line holds all of PlayListManager's keys.
 */
public class PlayListItem {

    private String mUrl = "";
    private String mTitle = "";
    private String mFolder = "";
    private String mDateTime = "";
    /**
     * Zero until a setter runs; nothing in this class gives an order, id or image id a meaning or
     * checks its range.
     */
    private int mOrder = 0;
    private long mId = 0;
    private int mImageId = 0;

    public PlayListItem() {
    }

    /**
     * A null url or title is stored as given, so the "text fields start empty" rule holds only
     * when callers pass non-null values.
     */
    public PlayListItem(String url, String title) {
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

    public String getDateTime() {
        return mDateTime;
    }

    public void setDateTime(String dateTime) {
        mDateTime = dateTime;
    }

    public long getId() {
        return mId;
    }

    public void setID(long id) {
        mId = id;
    }

    public int getImageId() {
        return mImageId;
    }

    public void setImageId(int imageId) {
        mImageId = imageId;
    }
}
