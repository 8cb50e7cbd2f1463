/*
 * Holds one CacheItem per URL in a LinkedHashMap whose insertion order drives eviction, so the
 * earliest added idle record goes first. Each mutator updates the record under the map's monitor,
 * then calls trim() and, for status changes, the status listener after releasing it, so listeners
 * never run while the lock is held. getItem hands out copies, never the stored records. read() and
 * write() move the whole map to and from a JSON file, which AudioCacheLoader and AudioCacheSaver
 * use to restore and persist caches.
 */
package com.miletia.burpsounds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The records of the download cache, keyed by URL, in the order they were added. Every method
 * may be called from any thread. Listeners are called outside the map's lock.
 * <p>
 * File format (UTF-8 JSON, written by {@link #write(File)} and read by {@link #read(File)}):
 * {"items":[{"url":"http://...","filePath":"/...","available":true,
 * "status":"DOWNLOADED","size":1234,"playbackPosition":0}, ...]}
 */
public class AudioCacheMap {

    /**
     * Told when the map deletes a downloaded file, that is when a record is dropped because the
     * map holds maxItems records.
     */
    public interface CacheFileDeleteListener {
        void onCacheFileDelete(String key, String path, boolean deleted);
    }

    /**
     * A shared placeholder that stands for "no cache loaded". Nobody should add records to it.
     */
    public static final AudioCacheMap DEFAULT_CACHE = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Volatile so that a listener set on one thread is seen by the thread that next changes a
     * status; it is read once into a local before being called.
     */
    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile CacheFileDeleteListener deleteListener;

    /**
     * Past this many records the oldest record that is not queued or downloading is dropped and
     * its file deleted. 0 or less: no bound.
     */
    private final int maxItems;
    /**
     * Insertion order only: a put for a key already present keeps its place, so updating a record
     * does not make it newer.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxItems, CacheFileDeleteListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    /**
     * The app's folder on external storage, Context.getExternalFilesDir(null); set by
     * AudioCacheService.onCreate, as Android creates the folder only for that call.
     */
    static volatile File externalFilesDir;

    /**
     * The folder of the downloaded files on external storage.
     */
    public String getDirectory() {
        // Depends on AudioCacheService.onCreate having set externalFilesDir first.
        return new File(externalFilesDir, "audio_cache").getAbsolutePath();
    }

    /**
     * The file name for a key: the last path segment of the URL without its query or fragment,
     * e.g. "http://host/sounds/burp1.mp3?x=1" gives "burp1.mp3". A key with no such segment gets
     * "audio_" and its hash. "" for an empty key.
     */
    public String getItemName(String key) {
        if (key == null || key.length() == 0) {
            return "";
        }

        String name = key;
        // The fragment is cut before the query, so "a.mp3#x?y" and "a.mp3?y#x" both give "a.mp3".
        int end = name.indexOf('#');

        if (end >= 0) {
            name = name.substring(0, end);
        }

        end = name.indexOf('?');

        if (end >= 0) {
            name = name.substring(0, end);
        }

        name = AudioCacheService.getFileName(name);

        // An empty name, or one ending in ':', falls back to a name built from the hash of the
        // full key, query and fragment included.
        if (name.length() == 0 || name.endsWith(":")) {
            name = "audio_" + Integer.toHexString(key.hashCode());
        }

        return name;
    }

    /**
     * The record's path, else the directory + "/" + getItemName(key), so that a full path in the
     * cache directory gives itself. "" for an empty key.
     */
    public String getItemPath(String key) {
        if (key == null || key.length() == 0) {
            return "";
        }

        // Only the lookup needs the lock; the fallback path is computed from the key alone.
        synchronized (this) {
            CacheItem item = items.get(key);

            if (item != null && item.filePath != null && item.filePath.length() > 0) {
                return item.filePath;
            }
        }

        return getItemTempPath(key);
    }

    /**
     * Where a download of the key is written, in the cache directory. The downloader writes a
     * part file beside it and renames it, so the file keeps this path once downloaded.
     */
    public String getItemTempPath(String key) {
        if (key == null || key.length() == 0) {
            return "";
        }

        return getDirectory() + "/" + getItemName(key);
    }

    public void setItemPath(String key, String path) {
        if (key == null || key.length() == 0) {
            return;
        }

        synchronized (this) {
            // A null path is stored as "", which getItemPath treats as unset and replaces with the
            // default location.
            obtain(key).filePath = (path == null) ? "" : path;
        }

        // Called outside the lock because trim() takes the lock itself and may delete files and
        // call the listener; adding a new record here can push the map over maxItems.
        trim();
    }

    /**
     * A copy of the record, or CacheItem.empty() when there is none.
     */
    public CacheItem getItem(String key) {
        if (key != null) {
            synchronized (this) {
                CacheItem item = items.get(key);

                if (item != null) {
                    // A copy, so callers can change it without touching the map.
                    return new CacheItem(item);
                }
            }
        }

        return CacheItem.empty();
    }

    public CacheItem.ItemStatus getItemStatus(String key) {
        return getItem(key).status;
    }

    public void setItemStatus(String key, CacheItem.ItemStatus status) {
        if (key == null || key.length() == 0 || status == null) {
            return;
        }

        boolean changed;

        synchronized (this) {
            CacheItem item = obtain(key);
            // Setting the same status again counts as no change, so no listener is called.
            changed = item.status != status;
            item.status = status;
        }

        // trim() runs before the listener, so a record made idle here may already have been
        // dropped by the time the listener hears of it.
        trim();

        if (changed) {
            // Outside the lock, so the listener runs without holding the map's lock and other
            // threads are not blocked by it.
            notifyStatus(key, status);
        }
    }

    /**
     * Marks the file there to play or not. A record with no path that is made available takes
     * the path where the downloader writes it.
     */
    public void setItemAvailable(String key, boolean set) {
        if (key == null || key.length() == 0) {
            return;
        }

        synchronized (this) {
            CacheItem item = obtain(key);
            item.available = set;

            if (set && (item.filePath == null || item.filePath.length() == 0)) {
                item.filePath = getItemTempPath(key);
            }
        }

        trim();
    }

    public void setItemInfo(String key, int size, CacheItem.ItemStatus status) {
        if (key == null || key.length() == 0) {
            return;
        }

        synchronized (this) {
            // The size is set here, then setItemStatus takes the lock again and trims; a null
            // status stores the size but skips both trimming and notifying.
            obtain(key).size = size;
        }

        setItemStatus(key, status);
    }

    public void setItemSize(String key, int size) {
        if (key == null || key.length() == 0) {
            return;
        }

        synchronized (this) {
            obtain(key).size = size;
        }

        trim();
    }

    public void setPlaybackPosition(String key, int msecs) {
        if (key == null || key.length() == 0) {
            return;
        }

        synchronized (this) {
            obtain(key).playbackPosition = msecs;
        }

        trim();
    }

    /**
     * True when the key's file is there to play.
     */
    public synchronized boolean isItemCached(String key) {
        CacheItem item = (key == null) ? null : items.get(key);
        return item != null && item.available;
    }

    /**
     * True when the map holds a record for the key, whatever its status.
     */
    public synchronized boolean isItemDownloading(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * Takes the other map's records that this one lacks, or that are available there and not
     * here. Listeners are not called.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }

        // Works from a copy of the other map, so its lock is never held together with this one's,
        // and two maps merging into each other cannot deadlock.
        List<CacheItem> theirs = other.snapshot();

        for (CacheItem item : theirs) {
            // Locked once per record, so other threads may change the map between records.
            synchronized (this) {
                CacheItem mine = items.get(item.url);

                if (mine == null || (item.available && !mine.available)) {
                    // Stores the snapshot copy with its own status and path, and it takes the
                    // existing key's place in the order. For example, a record that is QUEUED and
                    // not available here is replaced by one that is DOWNLOADED and available
                    // there.
                    items.put(item.url, item);
                }
            }
        }

        trim();
    }

    /**
     * Writes the records to the file.
     */
    public void write(File file) throws IOException {
        JSONObject root = new JSONObject();

        try {
            JSONArray array = new JSONArray();

            // Uses a snapshot, so the lock is not held while the JSON is built or the file is
            // written.
            for (CacheItem item : snapshot()) {
                JSONObject o = new JSONObject();
                o.put("url", item.url);
                o.put("filePath", item.filePath);
                o.put("available", item.available);
                // Stored by enum constant name, which read() turns back into a constant with
                // valueOf.
                o.put("status", item.status.name());
                o.put("size", item.size);
                o.put("playbackPosition", item.playbackPosition);
                array.put(o);
            }

            root.put("items", array);
        } catch (JSONException e) {
            throw new IOException(e);
        }

        OutputStream out = new FileOutputStream(file);

        try {
            // The whole JSON is built in memory and written in one call; an existing file is
            // replaced, not appended to.
            out.write(root.toString().getBytes(UTF_8));
        } finally {
            out.close();
        }
    }

    /**
     * Adds the file's records to this map (replacing records of the same keys). A download that
     * was running when the file was written is queued again.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     * @throws IOException                   when it cannot be read or is not a cache file
     */
    public void read(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);

        try {
            byte[] buffer = new byte[8192];
            int count;

            // Reads the whole file into memory in 8 KB chunks before parsing, stopping at end of
            // stream (-1).
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }

        try {
            JSONArray array = new JSONObject(new String(bytes.toByteArray(), UTF_8)).getJSONArray("items");

            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // Missing fields take defaults: url "", no path, not available, size 0, position 0
                // and status NONE.
                String url = o.optString("url", "");
                CacheItem item = new CacheItem(url);
                item.filePath = o.optString("filePath", "");
                item.available = o.optBoolean("available", false);
                item.size = o.optInt("size", 0);
                item.playbackPosition = o.optInt("playbackPosition", 0);
                item.status = CacheItem.ItemStatus.valueOf(o.optString("status", "NONE"));

                // QUEUED, like DOWNLOADING, is never dropped by trim(), so the requeued record
                // survives the trim after reading.
                if (item.status == CacheItem.ItemStatus.DOWNLOADING) {
                    item.status = CacheItem.ItemStatus.QUEUED;
                }

                // Each record is put under its own lock hold, so a parse error midway leaves the
                // records before it added.
                synchronized (this) {
                    items.put(url, item);
                }
            }
        } catch (JSONException e) {
            throw new IOException("Not a cache file: " + file, e);
        } finally {
            // In finally, so records added before an error are still trimmed to the bound.
            trim();
        }
    }

    /**
     * Copies every record during one lock hold, giving a consistent view that can be iterated
     * without the lock.
     */
    private synchronized List<CacheItem> snapshot() {
        List<CacheItem> list = new ArrayList<>(items.size());

        for (CacheItem item : items.values()) {
            list.add(new CacheItem(item));
        }

        return list;
    }

    /**
     * The key's record, added when missing. Call with the lock held.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);

        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }

        return item;
    }

    /**
     * While the map holds more than maxItems records, drops the oldest one that is not queued or
     * downloading and deletes its file, telling the delete listener. When every record is busy
     * the map stays above its bound.
     */
    private void trim() {
        while (true) {
            CacheItem dropped = null;

            synchronized (this) {
                // For example, maxItems 3 with 5 records drops two idle records, oldest first, one
                // per pass of the loop.
                if (maxItems <= 0 || items.size() <= maxItems) {
                    return;
                }

                for (Iterator<CacheItem> it = items.values().iterator(); it.hasNext(); ) {
                    CacheItem item = it.next();

                    // Busy records are skipped, not moved, so they keep their place as the oldest.
                    if (item.status != CacheItem.ItemStatus.QUEUED && item.status != CacheItem.ItemStatus.DOWNLOADING) {
                        it.remove();
                        dropped = item;
                        break;
                    }
                }
            }

            if (dropped == null) {
                return;
            }

            // Only an available record with a path has its file deleted, and the listener is told
            // only when the file existed, along with whether delete() succeeded.
            if (dropped.available && dropped.filePath != null && dropped.filePath.length() > 0) {
                File file = new File(dropped.filePath);

                if (file.exists()) {
                    boolean deleted = file.delete();
                    // Read into a local once, since the volatile field may change between the
                    // check and the call.
                    CacheFileDeleteListener listener = deleteListener;

                    if (listener != null) {
                        listener.onCacheFileDelete(dropped.url, dropped.filePath, deleted);
                    }
                }
            }
        }
    }

    private void notifyStatus(String key, CacheItem.ItemStatus status) {
        AudioCacheApi.StatusListener listener = statusListener;

        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }
}
