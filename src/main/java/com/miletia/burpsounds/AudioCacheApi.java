/*
 * Lets callers query and update cache records by URL, and start or delete downloads, without
 * holding the map itself. The per-item setters mirror AudioCacheMap's, while download and
 * queueDownload are left to the implementation.
 */
package com.miletia.burpsounds;

import android.app.PendingIntent;

/**
 * What the download cache offers its callers. AudioCacheService implements it over its active
 * AudioCacheMap. Keys are the items' URLs.
 */
public interface AudioCacheApi {

    /**
     * Told when an item's status changes. AudioCacheMap calls it only when the status really
     * changed, possibly on a worker thread.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.ItemStatus status);
    }

    String getCacheDirectory();

    String getItemName(String key);

    String getItemPath(String key);

    void setItemAvailable(String key, boolean set);

    CacheItem getItem(String key);

    void setItemInfo(String key, int size, CacheItem.ItemStatus status);

    void setItemStatus(String key, CacheItem.ItemStatus status);

    void setItemSize(String key, int size);

    boolean isItemCached(String key);

    /**
     * In AudioCacheMap this is true for any record held, not only for one being downloaded.
     */
    boolean isItemDownloading(String key);

    boolean queueDownload(String key);

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayPendingIntent);

    boolean deleteItem(String key);
}
