/*
 * Splits a background lookup into two halves. Subclasses compute everything in fetch on
 * AsyncTask's worker thread and return a Runnable. This class runs that Runnable in onPostExecute
 * on the main thread. tagReport and release are shared by the subclasses that use a
 * MediaMetadataRetriever: tagReport reads all four tags on the worker thread, and release belongs
 * in a finally block after it.
 */
package com.miletia.burpsounds;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Background fetch of a track's info for the track info dialog. The activity keeps the running
 * task (as a raw TrackInfoTask) so that it can cancel it. Subclasses do the work in
 * {@link #fetch} and hand back the listener call to make; it runs on the main thread, and never
 * after the task was cancelled.
 *
 * @param <P> the source the info is read from, passed to execute().
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Runnable> {

    /**
     * Gets the tags of a file. Each value is an empty string when the file has no such tag or
     * cannot be read; none is null.
     */
    public interface Listener {
        void onTrackInfo(String title, String artist, String album, String year);
    }

    /**
     * Runs on the worker thread with the first parameter given to execute() (null when there is
     * none). Returns the listener call to make on the main thread, or null for none.
     */
    abstract Runnable fetch(P source);

    /**
     * Only the first parameter is used; any further ones passed to execute() are ignored.
     */
    @Override
    @SafeVarargs
    protected final Runnable doInBackground(P... params) {
        return fetch(((params != null) && (params.length > 0)) ? params[0] : null);
    }

    @Override
    protected final void onPostExecute(Runnable report) {
        // A null report, as from a null listener, means there is nothing to deliver.
        if ((report != null) && !isCancelled()) {
            report.run();
        }
    }

    /**
     * Reads title, artist, album and year from a retriever whose data source is set, or gives
     * four empty strings when the retriever is null (its source could not be set). Returns the
     * call that hands them to the listener.
     */
    static Runnable tagReport(final Listener listener, MediaMetadataRetriever retriever) {
        // All four tags are read here on the worker thread; the returned Runnable only carries the
        // finished strings.
        final String title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        final String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        final String album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        final String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);

        // The tags are read even for a null listener, which then gets no report.
        return (listener == null) ? null : new Runnable() {
            public void run() {
                listener.onTrackInfo(title, artist, album, year);
            }
        };
    }

    /**
     * Releases the retriever; a failure to release is of no interest to the caller.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            // Any exception from release is swallowed, so calling this in a finally cannot replace
            // the try block's result or exception.
            retriever.release();
        } catch (Exception e) {
            // already released or never opened
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        if (retriever == null) {
            return "";
        }

        try {
            // Trimmed, so a tag of only spaces becomes empty like a missing one; a
            // RuntimeException from extractMetadata also yields empty.
            String value = retriever.extractMetadata(key);
            return (value != null) ? value.trim() : "";
        } catch (RuntimeException e) {
            return "";
        }
    }
}
