/*
 * Keeps one active audio cache map and passes downloads, cache loads and cache saves to separate
 * services, then turns their local broadcasts back into cache updates and AudioCache broadcasts
 * for clients. Requests arrive either as intent actions in onStartCommand or as AudioCacheApi
 * calls through the binder. Results come back through four receivers that onCreate registers and
 * onDestroy removes. State shared across these paths: audioCache and currentFilename name the
 * active map, the static audioCacheMaps registry holds maps by cache file name, pendingDownloads
 * and activeTransfers track downloads that keep the service in the foreground, and savingFilename
 * and loadingFilename drop repeated requests. A save is needed when lastChangeTime is later than
 * lastSaveTime, and a queued filename is loaded once a running save ends.
 */
package com.miletia.burpsounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients bound through onBind call the AudioCacheApi methods directly on this instance, and
 * intents sent with startService reach the same instance through onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the cache file that the active map belongs to, and empty until switchCache sets it.
     * SAVE_CACHE and LOAD_CACHE fall back to it when no name is given. Each download is tagged
     * with it, so downloader events can later be matched against the cache that is current.
     */
    String currentFilename = "";
    /**
     * Static, so maps registered here outlive one service instance. registerCache creates it
     * lazily as a ConcurrentHashMap. Until then getCache returns null for every name.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;
    /**
     * Counts downloads that raised the foreground notification. It goes up in
     * showForegroundNotification and down in onTransferFinished, which never lets it stay below
     * zero.
     */
    private int activeTransfers;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the save in progress, or empty. startSaver ignores a second request for this name
     * until the saver receiver clears it.
     */
    private String savingFilename;
    /**
     * Name of the load in progress, or empty. loadCache ignores a repeat request for this name
     * until the loader receiver clears it.
     */
    private String loadingFilename;
    /**
     * Name to load once the running save ends. The saver receiver loads it and clears it, and
     * loadCache also clears it when that same name is loaded earlier.
     */
    private String queuedFilename = "";

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each progress update changes the one download notification instead
     * of making a new one.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * lastChangeTime is stamped on every status change and on some loads. lastSaveTime takes
     * saveStartTime only when a save is confirmed. For example, a change at 1000, a save started
     * at 1200 and a change at 1300 leave lastSaveTime at 1200 after the save, so the 1300 change
     * still counts as unsaved.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;
    /**
     * Receives the outcome of a file deletion done by a map. Success becomes a DELETED broadcast,
     * and failure becomes an ERROR broadcast carrying the path in its message.
     */
    private AudioCacheMap.CacheFileDeleteListener mapDeleteListener = new AudioCacheMap.CacheFileDeleteListener() {
        @Override
        public void onCacheFileDelete(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
                return;
            }

            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Keys of downloads this service started or saw downloading. Null whenever empty, because
     * removePendingDownload drops the set once its last key is removed.
     */
    private Set<String> pendingDownloads;

    /**
     * Assigned in onCreate, so every broadcast method and receiver here depends on onCreate having
     * run.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * The field initializer builds a map before onCreate runs. onCreate replaces it only when it
     * is null or the shared default map.
     */
    AudioCacheMap audioCache = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);

    /**
     * Each status change reported by the map does three things: it stamps lastChangeTime so the
     * next saveIfChanged writes the cache, it sends STATUS_CHANGE with the status name and the
     * key, and it forwards the change to externalListener when that is set.
     */
    private AudioCacheApi.StatusListener externalListener, statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.ItemStatus status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.miletia.burpsounds.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.miletia.burpsounds.extra.STATUS", status.name());
            intent.putExtra("com.miletia.burpsounds.extra.FILE", key);

            broadcastManager.sendBroadcast(intent);

            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    // Hard coded cache size.
    static int getDefaultCacheSize() {
        // Every map created in this class gets this size: in the field initializer, in onCreate
        // and in switchCache.
        return 1024;
    }

    /**
     * Creates the set on first use. Adding a key already present leaves one entry, so a single
     * removal clears it.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    /**
     * The counter goes up before startForeground, and each call needs exactly one matching
     * onTransferFinished. Every call uses the same notification id, so later downloads replace the
     * shown notification rather than adding one.
     */
    private void showForegroundNotification(Notification notification) {
        activeTransfers++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Used when a download finishes for a cache that is not the active one, so the result is
     * recorded in the cache file it was tagged with. Nothing happens if the cache name, key or
     * path is null or empty.
     */
    private void startUpdater(String cacheFilename, String fromURI, String toPath, Intent intent) {
        if (cacheFilename != null && !cacheFilename.isEmpty() && fromURI != null && !fromURI.isEmpty() && toPath != null && !toPath.isEmpty()) {
            Intent updateIntent = new Intent("com.miletia.burpsounds.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

            if (intent != null) {
                // The downloader's extras are copied first, so the autoplay extras reach the
                // updater's reply. The three extras below are put afterwards and replace any
                // copied values with the same names.
                updateIntent.putExtras(intent.getExtras());
            }

            updateIntent.putExtra("com.miletia.burpsounds.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            updateIntent.putExtra("com.miletia.burpsounds.extra.KEY", fromURI);
            updateIntent.putExtra("com.miletia.burpsounds.extra.PATH", toPath);

            // On API 26 and later the platform expects a service started this way to call
            // startForeground soon after it starts.
            ContextCompat.startForegroundService(this, updateIntent);
        }
    }

    /**
     * Saves to currentFilename. startSaver ignores an empty name, so nothing is written before a
     * cache has been switched to.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, audioCache);
        }
    }

    /**
     * Returns the text after the last '/', or after the last backslash when there is no '/'. Null
     * gives "". Examples: "a/b/c.mp3" gives "c.mp3", "x\y.ogg" gives "y.ogg", "name" stays "name",
     * and "dir/" gives "". In "a/b\c" the '/' wins, giving "b\c".
     */
    static String getFileName(String path) {
        if (path == null) {
            return "";
        }

        // For a url, parse it down to a filename
        int separator = path.lastIndexOf('/');

        if (separator < 0) {
            separator = path.lastIndexOf('\\');
        }

        if (separator >= 0) {
            path = path.substring(separator + 1);
        }

        return path;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id "audio_cache" must match the channel onCreate creates on API 26 and
            // later. Alerting only once keeps progress updates silent, and ongoing keeps the user
            // from swiping the notification away.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    private boolean hasUnsavedChanges() {
        // A strict comparison, so equal times count as saved. Both start at 0, so a new instance
        // reports no unsaved changes.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Every broadcast here goes through LocalBroadcastManager, so only receivers in this process
     * get it. Because each one carries CATEGORY_DEFAULT, a receiver's filter must also list that
     * category to match.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent completeIntent = new Intent();
        completeIntent.setAction("com.miletia.burpsounds.AudioCache.broadcast.DOWNLOADED");
        completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        completeIntent.putExtra("com.miletia.burpsounds.extra.FROM_URI", key);
        completeIntent.putExtra("com.miletia.burpsounds.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(completeIntent);
    }

    /**
     * Sent after a loaded cache file has become, or been merged into, the active map.
     */
    final void broadcastLoaded(String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.miletia.burpsounds.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.miletia.burpsounds.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * Carries the same FROM_URI and TO_PATH extras as DOWNLOADED, so one receiver can read both
     * kinds.
     */
    final void broadcastDeleted(String key, String path) {
        Intent completeIntent = new Intent();
        completeIntent.setAction("com.miletia.burpsounds.AudioCache.broadcast.DELETED");
        completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        completeIntent.putExtra("com.miletia.burpsounds.extra.FROM_URI", key);
        completeIntent.putExtra("com.miletia.burpsounds.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(completeIntent);
    }

    /**
     * Sent instead of starting a download when the key is cached and its file still exists.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent completeIntent = new Intent();
        completeIntent.setAction("com.miletia.burpsounds.AudioCache.broadcast.ALREADY_IN_CACHE");
        completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        completeIntent.putExtra("com.miletia.burpsounds.extra.FROM_URI", key);
        completeIntent.putExtra("com.miletia.burpsounds.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(completeIntent);
    }

    /**
     * Used for both save and load cancellations, told apart only by the filename extra.
     */
    final void broadcastCancelled(String filename) {
        Intent cancelIntent = new Intent();
        cancelIntent.setAction("com.miletia.burpsounds.AudioCache.broadcast.CANCELLED");
        cancelIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelIntent.putExtra("com.miletia.burpsounds.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(cancelIntent);
    }

    /**
     * The ERROR form with an empty FILE extra and no message, used when no key or text is known.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.miletia.burpsounds.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.miletia.burpsounds.extra.FILE", "");

        broadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastErrorMessage(String key, String msg) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.miletia.burpsounds.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.miletia.burpsounds.extra.ERROR_MESSAGE", msg);
        errorIntent.putExtra("com.miletia.burpsounds.extra.FILE", key);

        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Ends one counted transfer. When none remain, the counter is reset to zero and any unsaved
     * changes are saved before the notification is removed. For example, one start followed by two
     * finish events gives -1, which is clamped to 0, so the next start counts 1 again.
     */
    private void onTransferFinished() {
        activeTransfers--;

        if (activeTransfers <= 0) {
            activeTransfers = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before any map is used below. The field is static, so it applies to every map,
        // including maps from the registry.
        AudioCacheMap.externalFilesDir = getExternalFilesDir(null);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26, so older versions post to no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replace a missing or default cache
        if (audioCache == null || audioCache == AudioCacheMap.DEFAULT_CACHE) {
            audioCache = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
        }

        // Ensure change listener is registered
        audioCache.statusListener = statusListener;

        // Each receiver is created and registered once, with a filter that lists exactly the
        // actions its onReceive handles.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miletia.burpsounds.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.miletia.burpsounds.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.miletia.burpsounds.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.miletia.burpsounds.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.miletia.burpsounds.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miletia.burpsounds.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.miletia.burpsounds.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.miletia.burpsounds.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save running, so the first startSaver call is not dropped as a
                // repeat.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miletia.burpsounds.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.miletia.burpsounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.miletia.burpsounds.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.miletia.burpsounds.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miletia.burpsounds.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.miletia.burpsounds.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.miletia.burpsounds.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // Detach listeners from the cache
        if (audioCache != null) {
            audioCache.statusListener = null;
            audioCache.deleteListener = null;
        }

        audioCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Requests are dispatched by action name. START and SET_ITEM do nothing beyond starting
        // the service.
        String action = intent.getAction();

        if (action.equals("com.miletia.burpsounds.AudioCache.action.START")) {
            // Start
        } else if (action.equals("com.miletia.burpsounds.AudioCache.action.SAVE_CACHE")) {
            // Save cache
            String filename = intent.getStringExtra("com.miletia.burpsounds.extra.FILENAME");

            // A missing or empty name falls back to currentFilename. If both are empty, saveCache
            // passes the empty name on and startSaver ignores it.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // When true, the save is skipped if nothing changed since the last confirmed save. The
            // default false always saves.
            boolean onlyIfChanged = intent.getBooleanExtra("com.miletia.burpsounds.extra.ONLY_IF_CHANGED", false);

            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.miletia.burpsounds.AudioCache.action.LOAD_CACHE")) {
            // Load cache
            String filename = intent.getStringExtra("com.miletia.burpsounds.extra.FILENAME");
            // Same fallback as SAVE_CACHE. loadCache ignores an empty name and the name of a load
            // already running.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            loadCache(filename);
        } else if (action.equals("com.miletia.burpsounds.AudioCache.action.SET_ITEM")) {
            // Set Item
        } else if (action.equals("com.miletia.burpsounds.AudioCache.action.DOWNLOAD")) {
            // Download
            String fromURI = intent.getStringExtra("com.miletia.burpsounds.extra.FROM_URI");
            // Missing flags default to false, and download's boolean result is not reported back
            // to the sender.
            boolean overwrite = intent.getBooleanExtra("com.miletia.burpsounds.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.miletia.burpsounds.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.miletia.burpsounds.extra.AUTOPLAY_INTENT");
            download(fromURI, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.miletia.burpsounds.AudioCache.action.DELETE")) {
            // Delete
            String fromURI = intent.getStringExtra("com.miletia.burpsounds.extra.FROM_URI");
            deleteItem(fromURI);
        }

        // The system does not restart the service after killing it, so a request that was never
        // handled is dropped.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the platform call onRebind, not onBind, when clients bind again
        // later.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Makes the cache registered under filename the active one. If none is registered, a fresh map
     * is created, registered and loaded. With merge set, the previous active map is merged into
     * the found or the fresh one. currentFilename is updated last.
     */
    final void switchCache(String filename, boolean merge) {
        // Returns null for an empty name as well, so an empty name takes the first branch.
        // registerCache and loadCache both ignore an empty name, so in that case nothing is
        // registered and no load starts.
        AudioCacheMap cache = getCache(filename);

        if (cache == null) {
            AudioCacheMap previous = audioCache;
            audioCache = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);

            if (merge && previous != null) {
                // The old active map is merged into the new one, so its entries are kept after the
                // switch.
                audioCache.merge(previous);
            }

            // Ensure we set this so we get events
            audioCache.statusListener = statusListener;

            // Registered before the load starts. When LOADED for this name comes back, switchCache
            // runs again, finds this map and skips merging it into itself. For example,
            // switchCache("a", true) creates map A, registers it under "a" and loads "a", and the
            // later LOADED "a" finds A already active.
            registerCache(filename, audioCache);
            loadCache(filename);
        } else {
            // Ensure we set these so we get events
            cache.deleteListener = mapDeleteListener;
            // onDestroy clears both listeners on the active map, and that map may still sit in the
            // registry, so both are set again here.
            cache.statusListener = statusListener;

            // Replace directly if not merging
            if (merge && audioCache != null && cache != audioCache) {
                // Merge the previous cache into this one
                cache.merge(audioCache);
            }

            audioCache = cache;
        }

        currentFilename = filename;
    }

    @Override
    public final String getCacheDirectory() {
        // Each API method below passes the call to the active map and returns an empty or false
        // default when there is no map, as after onDestroy.
        if (audioCache != null) {
            return audioCache.getDirectory();
        }

        return "";
    }

    @Override
    public final String getItemName(String key) {
        if (audioCache != null) {
            return audioCache.getItemName(key);
        }

        return "";
    }

    @Override
    public final String getItemPath(String key) {
        if (audioCache != null) {
            return audioCache.getItemPath(key);
        }

        return "";
    }

    @Override
    public final void setItemAvailable(String key, boolean set) {
        if (audioCache != null) {
            audioCache.setItemAvailable(key, set);
        }
    }

    @Override
    public final CacheItem getItem(String key) {
        if (audioCache != null) {
            return audioCache.getItem(key);
        }

        return CacheItem.empty();
    }

    @Override
    public final void setItemInfo(String key, int size, CacheItem.ItemStatus status) {
        if (audioCache != null) {
            audioCache.setItemInfo(key, size, status);
        }
    }

    @Override
    public final void setItemStatus(String key, CacheItem.ItemStatus status) {
        if (audioCache != null) {
            audioCache.setItemStatus(key, status);
        }
    }

    @Override
    public final void setItemSize(String key, int size) {
        if (audioCache != null) {
            audioCache.setItemSize(key, size);
        }
    }

    @Override
    public final boolean isItemCached(String key) {
        if (audioCache != null) {
            return audioCache.isItemCached(key);
        }

        return false;
    }

    @Override
    public final boolean isItemDownloading(String key) {
        if (audioCache != null) {
            return audioCache.isItemDownloading(key);
        }

        return false;
    }

    @Override
    public final boolean queueDownload(String key) {
        // A plain queued download: no overwrite, no autoplay and no autoplay intent.
        return download(key, false, false, null);
    }

    @Override
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayPendingIntent) {
        // Checked before the key is validated, so a repeat request for a running download never
        // starts a second transfer or raises the counter again.
        if (isPendingDownload(key)) {
            return true;
        }

        if (audioCache != null && key != null && key.length() > 0) {
            // A key marked cached whose file is missing falls through to a fresh download. No
            // transfer is counted for the already-cached case.
            if (!overwrite && audioCache.isItemCached(key)) {
                String toPath = audioCache.getItemPath(key);
                File f = new File(toPath);

                if (f.exists()) {
                    audioCache.setItemStatus(key, CacheItem.ItemStatus.READY);

                    // Already in cache
                    broadcastAlreadyInCache(key, toPath);
                    return true;
                }
            }

            if (StorageChecker.isAvailable()) {
                // QUEUED goes out as a STATUS_CHANGE broadcast through the status listener before
                // the downloader is started.
                audioCache.setItemStatus(key, CacheItem.ItemStatus.QUEUED);

                File folder = new File(audioCache.getDirectory());
                // The result is ignored, since a folder that already exists is fine.
                folder.mkdirs();

                String tmpPath = audioCache.getItemTempPath(key);
                // The item's path is pointed at its temporary path first, and the TO_PATH extra
                // below reads that same path back.
                audioCache.setItemPath(key, tmpPath);

                Intent downloadIntent = new Intent(this, FileDownloader.class);

                downloadIntent.putExtra("com.miletia.burpsounds.extra.FROM_URI", key);
                downloadIntent.putExtra("com.miletia.burpsounds.extra.TO_PATH", audioCache.getItemPath(key));
                downloadIntent.putExtra("com.miletia.burpsounds.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.miletia.burpsounds.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache active now. The receiver compares this tag with
                // currentFilename to decide whether the result belongs to the active map or should
                // go to startUpdater.
                downloadIntent.putExtra("com.miletia.burpsounds.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.miletia.burpsounds.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayPendingIntent != null) {
                    downloadIntent.putExtra("com.miletia.burpsounds.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                }

                // The downloader always receives false here. The overwrite argument only decides
                // whether the cached-file check above is skipped.
                downloadIntent.putExtra("com.miletia.burpsounds.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // Responses of type text/html are listed as unacceptable, so the downloader can
                // reject them even when the accept header asks for audio.
                unacceptableMimeTypes.add("text/html");

                downloadIntent.putStringArrayListExtra("com.miletia.burpsounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // Counted only for a download that starts; its DOWNLOADED, CANCELLED or ERROR
                // ends the transfer.
                showForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());

                startService(downloadIntent);

                // Added only after the downloader has been started, so the pending check at the
                // top applies to later calls.
                addPendingDownload(key);

                return true;
            }
        }

        return false;
    }

    @Override
    public final boolean deleteItem(final String key) {
        if (audioCache != null && key != null && key.length() > 0 && StorageChecker.isAvailable()) {
            if (audioCache.isItemCached(key)) {
                final String path = audioCache.getItemPath(key);

                if (path != null && path.length() > 0) {
                    File f = new File(path);

                    if (f.exists()) {
                        // The file is deleted through AsyncFileDeleter. Its callback marks the
                        // item unavailable with status READY and broadcasts DELETED, or broadcasts
                        // an ERROR with the path on failure.
                        new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean wasDeleted) {
                                if (wasDeleted) {
                                    audioCache.setItemAvailable(key, false);
                                    audioCache.setItemStatus(key, CacheItem.ItemStatus.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        // The file is already gone, so the item is updated at once and no DELETED
                        // broadcast is sent.
                        audioCache.setItemAvailable(key, false);
                        audioCache.setItemStatus(key, CacheItem.ItemStatus.READY);
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Remembers where playback of the item stopped; 0 starts it from the beginning next time. The
     * cache is marked dirty so the next save keeps it.
     */
    final void setPlaybackPosition(String key, int msecs) {
        if (audioCache != null) {
            audioCache.setPlaybackPosition(key, msecs);
            lastChangeTime = System.currentTimeMillis();
        }
    }

    // Tell the service to start saving a cache
    final void saveCache(String filename) {
        // No change check is made here. startSaver also registers the active map under this name.
        startSaver(filename, audioCache);
    }

    // Tell the service to start loading a cache, it will be asyncronously loaded later
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            // A request for the name already loading is dropped. loadingFilename is set before the
            // loader starts, so a second call at once is dropped as well.
            if (!filename.equals(loadingFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.miletia.burpsounds.extra.FILENAME", filename);

                loadingFilename = filename;

                startService(loadIntent);

                // Clears the queued name if it is loaded now, so the end of a save does not load
                // it a second time.
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    // Starts the cache saver
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            // A second save of the same name is dropped while the first runs. For example, two
            // saveCache("a") calls start one saver until a SAVED, CANCELLED or ERROR for "a"
            // clears savingFilename.
            if (!filename.equals(savingFilename)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                // Registered before the saver starts, so getCache(filename) returns this map to
                // anything that looks it up by name.
                registerCache(filename, cache);
                saveIntent.putExtra("com.miletia.burpsounds.extra.FILENAME", filename);

                savingFilename = filename;
                // The start time, not the finish time, becomes lastSaveTime once the save is
                // confirmed.
                saveStartTime = System.currentTimeMillis();

                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    // Find a cache
    public static AudioCacheMap getCache(String filename) {
        // Null for a null or empty name, and null before anything has been registered.
        return (filename != null && filename.length() > 0 && audioCacheMaps != null) ? audioCacheMaps.get(filename) : null;
    }

    // Register a cache
    public static void registerCache(String filename, AudioCacheMap cache) {
        // An empty name is ignored. A null cache removes the entry for that name instead of
        // storing null.
        if (filename != null && filename.length() > 0) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<>();
            }

            if (audioCacheMaps != null) {
                if (cache != null) {
                    audioCacheMaps.put(filename, cache);
                    return;
                }

                audioCacheMaps.remove(filename);
            }
        }
    }

    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // Stores the flag "notfound_" plus the filename in the private preferences file
            // "AudioCacheService". apply writes it asynchronously. A null or empty filename is
            // ignored.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    static boolean wasNotFound(Context context, String filename) {
        // filename must not be null. An empty name gives false without reading preferences.
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {
                return prefs.getBoolean("notfound_" + filename, false);
            }
        }

        return false;
    }

    private boolean mergeAndDelete(String filename) {
        // Acts only on a registered name that differs from currentFilename. For example, with
        // current "b" and loaded "a", map A absorbs the active map, becomes active and is
        // registered under "b", while "a" is removed from the registry and its file deleted.
        // Returns false when nothing was merged.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap cache = AudioCacheService.getCache(filename);

            if (cache != null) {
                cache.deleteListener = mapDeleteListener;
                cache.statusListener = statusListener;

                if (cache != audioCache && audioCache != null) {
                    // Merge the previous cache into this one
                    cache.merge(audioCache);
                }

                audioCache = cache;

                registerCache(currentFilename, audioCache);

                String filePath;
                // getFileStreamPath resolves the name inside the app's private files directory,
                // which is where the cache file is looked for.
                final File file = getFileStreamPath(filename);
                filePath = file.getAbsolutePath();

                if (file.exists()) {
                    new AsyncFileDeleter(new MergedCacheDeleteCallback(this, filePath)).execute(filePath);
                }

                // Marked not found whether or not the file existed, so wasNotFound reports true
                // for this name afterwards.
                markNotFound(this, filename);

                if (filename != null && filename.length() > 0 && audioCacheMaps != null) {
                    // Remove from cache list
                    audioCacheMaps.remove(filename);
                }

                return true;
            }
        }

        return false;
    }

    private void removePendingDownload(String key) {
        // Dropping an empty set back to null lets isPendingDownload answer at once, and
        // addPendingDownload creates a new set when needed.
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);

            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    final boolean isPendingDownload(String key) {
        // A null key is never pending, and it is checked before contains is called.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Relays downloader broadcasts. An event is acted on only if it was tagged with the current
     * cache file, or if its key is downloading in the active map. A CANCELLED or ERROR for a
     * pending key always ends its transfer.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.miletia.burpsounds.extra.AUDIO_CACHE_FILENAME");
            // A missing tag never counts as current. A tag for another cache makes the event count
            // only if the key is downloading in the active map.
            boolean isCurrent = cacheFilename != null && cacheFilename.equals(currentFilename);

            // Each branch tests a different action, so this separate if and the else-if chain
            // below never both run for one broadcast.
            if ("com.miletia.burpsounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra("com.miletia.burpsounds.extra.FROM_URI");

                if (fromURI != null && fromURI.length() > 0) {
                    // Only allow pending/current
                    if (isCurrent || audioCache.isItemDownloading(fromURI)) {
                        String toPath = intent.getStringExtra("com.miletia.burpsounds.extra.TO_PATH");

                        audioCache.setItemStatus(fromURI, CacheItem.ItemStatus.DOWNLOADING);
                        // Makes the key pending, so a later download call for it returns at once
                        // instead of starting another transfer.
                        addPendingDownload(fromURI);

                        Intent completeIntent = new Intent();
                        completeIntent.setAction("com.miletia.burpsounds.AudioCache.broadcast.DOWNLOADING");
                        completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        completeIntent.putExtra("com.miletia.burpsounds.extra.FROM_URI", fromURI);
                        completeIntent.putExtra("com.miletia.burpsounds.extra.TO_PATH", toPath);

                        broadcastManager.sendBroadcast(completeIntent);
                    }
                }
            }
            if ("com.miletia.burpsounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra("com.miletia.burpsounds.extra.FROM_URI");

                if (fromURI != null && fromURI.length() > 0) {
                    // Only allow pending/current
                    if (isCurrent || audioCache.isItemDownloading(fromURI)) {
                        String toPath = intent.getStringExtra("com.miletia.burpsounds.extra.TO_PATH");

                        // Marked available before its status becomes DOWNLOADED, so the status
                        // broadcast already sees the item as present.
                        audioCache.setItemAvailable(fromURI, true);
                        audioCache.setItemStatus(fromURI, CacheItem.ItemStatus.DOWNLOADED);

                        // The autoplay intent travels inside the downloader's broadcast. A
                        // cancelled PendingIntent is ignored, and the download still counts as
                        // complete.
                        if (intent.getBooleanExtra("com.miletia.burpsounds.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.miletia.burpsounds.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Do nothing
                                }
                            }
                        }

                        // Computed before removePendingDownload, because the removal would make
                        // isPendingDownload false.
                        boolean appManaged = isCurrent || isPendingDownload(fromURI);
                        removePendingDownload(fromURI);

                        broadcastDownloaded(fromURI, toPath);

                        if (appManaged) {
                            onTransferFinished();
                        }
                    }

                    // A download tagged with another cache is recorded there through the updater.
                    // An untagged event also lands here, but startUpdater ignores the empty name.
                    if (!isCurrent) {
                        // Record the download in the cache it belongs to
                        String toPath = intent.getStringExtra("com.miletia.burpsounds.extra.TO_PATH");
                        startUpdater(cacheFilename, fromURI, toPath, intent);
                    }
                }
            } else if ("com.miletia.burpsounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent.getStringExtra("com.miletia.burpsounds.extra.FROM_URI");

                if (fromURI != null && fromURI.length() > 0) {
                    // Only allow pending/current
                    if (isCurrent || audioCache.isItemDownloading(fromURI)) {
                        // Missing byte counts default to 0. With a total of 0, setProgress(0, 0,
                        // false) shows no progress bar. Both values are cast to int for the
                        // notification.
                        long progress = intent.getLongExtra("com.miletia.burpsounds.extra.PROGRESS_BYTES", 0);
                        long max = intent.getLongExtra("com.miletia.burpsounds.extra.TOTAL_BYTES", 0);
                        String filename = "";
                        String toPath = intent.getStringExtra("com.miletia.burpsounds.extra.TO_PATH");

                        if (toPath != null) {
                            // For a url, parse it down to a filename
                            filename = AudioCacheService.getFileName(toPath);
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) max, (int) progress, false)
                                .build();

                        // Uses the same id as the foreground notification, so the shown
                        // notification is updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.miletia.burpsounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.miletia.burpsounds.extra.FROM_URI");

                if (fromURI != null && fromURI.length() > 0) {
                    // Only allow pending/current
                    if (isCurrent || audioCache.isItemDownloading(fromURI)) {
                        // The status changes only when the event matches the active cache. Ending
                        // the transfer is decided separately below.
                        audioCache.setItemStatus(fromURI, CacheItem.ItemStatus.CANCELLED);
                    }

                    // Only downloads counted by this service end a transfer, also after a switch
                    // to another cache. Others leave the counter alone.
                    if (isCurrent || isPendingDownload(fromURI)) {
                        removePendingDownload(fromURI);
                        onTransferFinished();
                    }
                }
            } else if ("com.miletia.burpsounds.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.miletia.burpsounds.extra.FROM_URI");

                if (fromURI != null && fromURI.length() > 0) {
                    // Only allow pending/current
                    if (isCurrent || audioCache.isItemDownloading(fromURI)) {
                        audioCache.setItemStatus(fromURI, CacheItem.ItemStatus.ERROR);

                        // A message from the downloader is passed on. Without one, the bare ERROR
                        // form with an empty FILE extra is sent.
                        String msg = intent.getStringExtra("com.miletia.burpsounds.extra.ERROR_MESSAGE");

                        if (msg != null && msg.length() > 0) {
                            broadcastErrorMessage(fromURI, msg);
                        } else {
                            broadcastError();
                        }
                    }

                    if (isCurrent || isPendingDownload(fromURI)) {
                        removePendingDownload(fromURI);
                        onTransferFinished();
                    }
                }
            }
        }
    }

    /**
     * Handles results of startUpdater for downloads that belong to a cache other than the active
     * one. SAVED fires autoplay from the extras copied in startUpdater and relays DOWNLOADED.
     * Every outcome ends a counted transfer only when the key is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miletia.burpsounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromURI = intent.getStringExtra("com.miletia.burpsounds.extra.KEY");
                if (fromURI != null && fromURI.length() > 0) {
                    String toPath = intent.getStringExtra("com.miletia.burpsounds.extra.PATH");

                    if (intent.getBooleanExtra("com.miletia.burpsounds.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.miletia.burpsounds.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Do nothing.
                            }
                        }
                    }

                    // Either way DOWNLOADED is sent. Only a key still pending also ends a
                    // transfer, so a key already finished by the downloader receiver is not
                    // counted twice.
                    if (isPendingDownload(fromURI)) {
                        removePendingDownload(fromURI);
                        broadcastDownloaded(fromURI, toPath);
                        onTransferFinished();
                    } else {
                        broadcastDownloaded(fromURI, toPath);
                    }
                }
            } else if ("com.miletia.burpsounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.miletia.burpsounds.extra.KEY");
                if (fromURI != null && fromURI.length() > 0 && isPendingDownload(fromURI)) {
                    removePendingDownload(fromURI);
                    onTransferFinished();
                }
            } else if ("com.miletia.burpsounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.miletia.burpsounds.extra.KEY");
                if (fromURI != null && fromURI.length() > 0 && isPendingDownload(fromURI)) {
                    removePendingDownload(fromURI);
                    onTransferFinished();
                }
            }
        }
    }

    /**
     * Handles saver results only for the name in savingFilename, so results for any other name
     * change nothing. Each outcome clears savingFilename and then loads a queued filename if one
     * is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miletia.burpsounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.miletia.burpsounds.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    // Stamped with the time the save started, so changes made while it was
                    // running still count as unsaved.
                    lastSaveTime = saveStartTime;

                    Intent completeIntent = new Intent();
                    completeIntent.setAction("com.miletia.burpsounds.AudioCache.broadcast.SAVED");
                    completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    completeIntent.putExtra("com.miletia.burpsounds.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(completeIntent);

                    savingFilename = "";

                    // Loading waits for the save, so the queued file is read only after the
                    // running save has finished.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.miletia.burpsounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.miletia.burpsounds.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime stays unchanged after a cancel, so the changes still count as
                    // unsaved.
                    broadcastCancelled(filename);

                    // Clear saving
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.miletia.burpsounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.miletia.burpsounds.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    // The ERROR broadcast carries no filename, so clients cannot tell which save
                    // failed.
                    broadcastError();

                    // Clear saving
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A result flagged MERGE_AND_DELETE folds another cache file into the
     * active map. An ordinary result is used only if its name is still currentFilename, and other
     * results are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miletia.burpsounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.miletia.burpsounds.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    // On this path loadingFilename is left as it is, and a false result from
                    // mergeAndDelete sends nothing.
                    if (intent.getBooleanExtra("com.miletia.burpsounds.extra.MERGE_AND_DELETE", false)) {
                        if (mergeAndDelete(filename)) {
                            // Stamped as a change so the merged map is written at the next save.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load whose name is no longer current is dropped, for example when the
                        // user has switched cache files while it ran.
                        if (filename.equals(currentFilename)) {
                            // The map found under this name becomes active and absorbs the
                            // previous active map, as in switchCache.
                            switchCache(filename, true);

                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }

                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }

                        // Clear loading, also for a load that was dropped
                        loadingFilename = "";
                    }
                }
            } else if ("com.miletia.burpsounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.miletia.burpsounds.extra.FILENAME");

                // Only the load in progress can be cancelled, so a late cancel for an older name
                // is ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);

                    // Clear loading
                    loadingFilename = "";
                }
            } else if ("com.miletia.burpsounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.miletia.burpsounds.extra.FILENAME");

                // For a merge source, a missing file only records the flag, with no broadcast, and
                // markNotFound ignores a null name.
                if (intent.getBooleanExtra("com.miletia.burpsounds.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, file);
                } else {
                    // Cache file does not exist
                    if (file != null && file.equals(loadingFilename)) {
                        broadcastError();

                        // Clear loading
                        loadingFilename = "";
                    }
                }
            } else if ("com.miletia.burpsounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.miletia.burpsounds.extra.FILENAME");

                // Errors while loading a merge source are ignored, and loadingFilename stays
                // unchanged.
                if (!intent.getBooleanExtra("com.miletia.burpsounds.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();

                        // Clear loading
                        loadingFilename = "";
                    }
                }
            }
        }
    }
}
