/*
 * Gives a remote file's tags to the listener. fetch points a MediaMetadataRetriever at the URL on
 * the worker thread, reads the tags through tagReport and then releases the retriever on every
 * path.
 */
package com.miletia.burpsounds;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote sound file from its URL.
 */
public class UrlTrackInfoTask extends TrackInfoTask<String> {

    private final Listener listener;

    public UrlTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    Runnable fetch(String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // The headers map is empty; it selects the network data source.
            retriever.setDataSource(url, new HashMap<String, String>());
            return tagReport(listener, retriever);
        } catch (RuntimeException e) {
            // no url, server not reachable, or not a readable sound file
            return tagReport(listener, null);
        } finally {
            // Runs after tagReport has already read the tags, because a return value is computed
            // before finally executes.
            release(retriever);
        }
    }
}
