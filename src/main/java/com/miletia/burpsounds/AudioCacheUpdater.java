/*
 * Runs one cache update per start intent on the IntentService's single worker thread, so starts
 * queue and are handled one after another. Each start first puts the service in the foreground in
 * onStartCommand, on the main thread. onHandleIntent then does the disk work and leaves the
 * foreground before it replies. The reply's action carries the outcome, so a receiver registers
 * for all three result actions and reads back the extras it sent. The cancelled flag is the one
 * piece of state shared between onDestroy on the main thread and the worker.
 */
package com.miletia.burpsounds;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache that is not the active one. SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH takes the map registered for that file name, or reads it
 * from its file (a new map when there is no file), marks KEY downloaded and available at PATH,
 * and writes the file. It broadcasts SAVED, CANCELLED or ERROR with KEY, PATH and
 * AUDIO_CACHE_FILENAME, passing AUTOPLAY and AUTOPLAY_INTENT back. Started with
 * ContextCompat.startForegroundService, so each start calls startForeground at once.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.miletia.burpsounds.AudioCacheUpdater.action.SET_DOWNLOADED";

    static final String BROADCAST_SAVED = "com.miletia.burpsounds.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.miletia.burpsounds.AudioCacheUpdater.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.miletia.burpsounds.AudioCacheUpdater.broadcast.ERROR";

    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.miletia.burpsounds.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.miletia.burpsounds.extra.KEY";
    static final String EXTRA_PATH = "com.miletia.burpsounds.extra.PATH";
    static final String EXTRA_AUTOPLAY = "com.miletia.burpsounds.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.miletia.burpsounds.extra.AUTOPLAY_INTENT";

    private static final int NOTIFICATION_ID = 5257532;

    /**
     * Set when the service is stopped: an update that has not begun yet is then reported CANCELLED.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before super, so the foreground notice goes up for every start, even one whose
        // action is later ignored, within the time the platform allows after
        // startForegroundService.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildForegroundNotification(this, R.string.audio_cache_updating));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy, so a check on the worker after this point reports CANCELLED;
        // an update already past the check still writes its file.
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or an unknown action leaves the foreground and sends no broadcast, so a
        // caller waiting for a reply gets none.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            stopForeground(true);
            return;
        }

        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        // ERROR is the default. It stays when any of the three extras is null or empty, or when
        // reading or writing the file throws IOException.
        String result = BROADCAST_ERROR;

        if (cancelled) {
            result = BROADCAST_CANCELLED;
        } else if (filename != null && filename.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            try {
                File file = getFileStreamPath(filename);
                // The registered map is preferred so that its in-memory state and the file agree
                // after the write; reading the file instead would leave the registered map without
                // this change.
                AudioCacheMap map = AudioCacheService.getCache(filename);

                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

                    // When the file does not exist, the map written below holds only this entry.
                    if (file.exists()) {
                        map.read(file);
                    }
                }

                // All three updates come before the single write, so the file records them
                // together.
                map.setItemPath(key, path);
                map.setItemAvailable(key, true);
                map.setItemStatus(key, CacheItem.ItemStatus.DOWNLOADED);
                map.write(file);

                result = BROADCAST_SAVED;
            } catch (IOException e) {
                // ERROR
            }
        }

        // Leaves the foreground before replying, whatever the result.
        stopForeground(true);

        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
        reply.putExtra(EXTRA_KEY, key);
        reply.putExtra(EXTRA_PATH, path);
        // Passed through unchanged, so the receiver gets back what the starter asked for; AUTOPLAY
        // is false when the extra is absent.
        reply.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));

        Parcelable autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

        // Added only when present, so without it the receiver reads the extra as null.
        if (autoplayIntent != null) {
            reply.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
