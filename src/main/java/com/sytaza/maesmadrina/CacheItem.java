/*
 * A plain mutable record of one cached item's state, with public fields set by its owner and a
 * copy constructor for snapshots.
 */
package com.sytaza.maesmadrina;

/**
 * One entry of an AudioCacheMap: the state of an item, whether its file is downloaded, the name
 * of that file in the cache folder and the stored play position.
 */
public class CacheItem {
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public Status status = Status.NONE;
    public boolean downloaded;
    /**
     * The file's name in the cache folder, "" when none was given yet.
     */
    public String fileName = "";
    /**
     * The stored play position.
     */
    public int position;

    CacheItem() {
    }

    /**
     * Copies field by field; fileName is a String, so the copy shares nothing the original can
     * later change.
     */
    CacheItem(CacheItem other) {
        this.status = other.status;
        this.downloaded = other.downloaded;
        this.fileName = other.fileName;
        this.position = other.position;
    }

    /**
     * An item that is not in any map: status NONE, not downloaded, no file.
     */
    public static CacheItem empty() {
        // Gives a new instance on each call, so a caller may change it without touching any other
        // item.
        return new CacheItem();
    }
}
