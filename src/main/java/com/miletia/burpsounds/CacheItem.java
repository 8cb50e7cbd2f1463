/*
 * Holds the per-URL state that the audio cache keeps for each download. The copy constructor takes
 * every field, so a snapshot can be handed out while the stored record keeps changing. A lookup
 * that finds nothing gets one shared empty record instead of null, so callers can read its fields
 * without a null check.
 */
package com.miletia.burpsounds;

/**
 * One record of the download cache: the URL it was downloaded from, where the file lies, whether
 * the file is there to play, its status, its size in bytes and the remembered playback position
 * in milliseconds.
 */
public class CacheItem {

    /**
     * The names are written to the cache files and sent in broadcasts, so they must not be
     * renamed.
     */
    public enum ItemStatus {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem("");

    public String url;
    /**
     * Starts empty rather than null, so callers can test its length before a path is set.
     */
    public String filePath = "";
    public boolean available;
    public ItemStatus status = ItemStatus.NONE;
    /**
     * Held as an int, in bytes.
     */
    public int size;
    /**
     * Starts at 0, the start of the track, until a position is stored.
     */
    public int playbackPosition;

    CacheItem(String url) {
        this.url = url;
    }

    /**
     * A copy, so that a caller never holds a record that the map changes on another thread.
     */
    CacheItem(CacheItem other) {
        url = other.url;
        filePath = other.filePath;
        available = other.available;
        status = other.status;
        size = other.size;
        playbackPosition = other.playbackPosition;
    }

    /**
     * The record returned for a key the cache does not hold. One shared instance: do not change
     * it.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
