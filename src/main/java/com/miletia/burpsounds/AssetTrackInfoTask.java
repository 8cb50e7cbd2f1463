/*
 * Feeds an asset's file descriptor to MediaMetadataRetriever together with its offset and length,
 * and turns what it reads into a report for the listener through tagReport and release.
 */
package com.miletia.burpsounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a sound in the APK's assets, opened by the caller with
 * getAssets().openFd(). The descriptor is closed when the tags are read.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    private final Listener listener;

    public AssetTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    Runnable fetch(AssetFileDescriptor fd) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // The offset and length matter because the descriptor covers the whole APK and the
            // asset is only one range inside it.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return tagReport(listener, retriever);
        } catch (RuntimeException e) {
            // no descriptor, or not a readable sound file
            return tagReport(listener, null);
        } finally {
            // Runs on both paths after the return value is built, so the retriever and the
            // descriptor are released either way.
            release(retriever);

            try {
                if (fd != null) {
                    fd.close();
                }
            } catch (Exception e) {
                // nothing left to do with it
            }
        }
    }
}
