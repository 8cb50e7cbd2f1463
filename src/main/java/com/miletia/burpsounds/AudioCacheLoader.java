/*
 * Runs one load per start intent on IntentService's single worker thread, so loads never overlap.
 * The outcome is sent as a local broadcast whose action names the result, so a receiver can match
 * on the action and read the filename to know which cache it concerns. The merge flag is not used
 * here; it only travels back to whoever handles the reply.
 */
package com.miletia.burpsounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file (FILENAME, in the app's files folder) into a new AudioCacheMap, registers it
 * with AudioCacheService.registerCache(filename, map) and broadcasts LOADED, or FILE_NOT_FOUND,
 * CANCELLED or ERROR. Every broadcast carries FILENAME and passes MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {

    static final String BROADCAST_LOADED = "com.miletia.burpsounds.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.miletia.burpsounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_CANCELLED = "com.miletia.burpsounds.AudioCacheLoader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.miletia.burpsounds.AudioCacheLoader.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.miletia.burpsounds.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.miletia.burpsounds.extra.MERGE_AND_DELETE";

    /**
     * Set when the service is destroyed while a file is read: the map read is then dropped.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy so that a read still running on the worker thread sees it
        // when it finishes.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        String result;

        if (filename == null || filename.length() == 0) {
            result = BROADCAST_ERROR;
        } else {
            // getFileStreamPath resolves the name inside the app's private files folder, the same
            // place AudioCacheSaver writes to.
            File file = getFileStreamPath(filename);

            if (!file.exists()) {
                result = BROADCAST_FILE_NOT_FOUND;
            } else {
                try {
                    // With a null delete listener, any file the map deletes while trimming during
                    // the read is not reported.
                    AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    map.read(file);

                    // Checked after the read, so a cancel during the read drops the map instead of
                    // registering it.
                    if (cancelled) {
                        result = BROADCAST_CANCELLED;
                    } else {
                        AudioCacheService.registerCache(filename, map);
                        result = BROADCAST_LOADED;
                    }
                } catch (FileNotFoundException e) {
                    // Caught before its parent IOException; it covers a file that vanished after
                    // exists() or could not be opened.
                    result = BROADCAST_FILE_NOT_FOUND;
                } catch (IOException e) {
                    result = BROADCAST_ERROR;
                }
            }
        }

        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        reply.putExtra(EXTRA_MERGE_AND_DELETE, merge);

        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
