/*
 * Runs HTTP downloads one by one on the IntentService worker thread and reports each stage as a
 * local broadcast. onStartCommand, on the main thread, records each request in queued before the
 * base class hands it to the worker. CANCEL works through the shared sets under lock, and the
 * worker reads those sets when it takes an intent. download streams into a part file and checks
 * isCancelled before every read, so a cancel or onDestroy stops it at the next buffer. Every
 * broadcast copies the request's identifying extras, so a receiver can match it to its cache
 * record.
 */
package com.miletia.burpsounds;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads one file a time over HTTP: FROM_URI into TO_PATH. It writes TO_PATH + ".part" and
 * renames it to TO_PATH once complete. It sends the local broadcasts DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED and ERROR, each with FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, TIMESTAMP,
 * AUTOPLAY and AUTOPLAY_INTENT of the request.
 * <p>
 * The CANCEL action (with FROM_URI) is handled in onStartCommand on the main thread, because
 * onHandleIntent runs one intent at a time: queued downloads of that URL are dropped and reported
 * CANCELLED at once; a running one stops at its next read, loses its part file and is reported
 * CANCELLED by the worker. A CANCEL that finds nothing is answered CANCELLED too, so that a record
 * left QUEUED or DOWNLOADING by an earlier run is cleared.
 */
public class FileDownloader extends IntentService {

    /**
     * Any intent without this action is taken as a download request.
     */
    static final String ACTION_CANCEL = "com.miletia.burpsounds.FileDownloader.action.CANCEL";

    static final String BROADCAST_DOWNLOADING = "com.miletia.burpsounds.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.miletia.burpsounds.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.miletia.burpsounds.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.miletia.burpsounds.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.miletia.burpsounds.FileDownloader.broadcast.ERROR";

    static final String EXTRA_FROM_URI = "com.miletia.burpsounds.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.miletia.burpsounds.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.miletia.burpsounds.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.miletia.burpsounds.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.miletia.burpsounds.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_TIMESTAMP = "com.miletia.burpsounds.extra.TIMESTAMP";
    static final String EXTRA_AUTOPLAY = "com.miletia.burpsounds.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.miletia.burpsounds.extra.AUTOPLAY_INTENT";
    static final String EXTRA_PROGRESS_BYTES = "com.miletia.burpsounds.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.miletia.burpsounds.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = "com.miletia.burpsounds.extra.ERROR_MESSAGE";

    /**
     * Used for both connecting and each read, so a stalled server ends the download with an error
     * after 30 seconds.
     */
    private static final int TIMEOUT_MILLISECS = 30000;
    /**
     * At most one PROGRESS broadcast every 500 ms while copying, plus one final broadcast once the
     * copy completes.
     */
    private static final long PROGRESS_INTERVAL_MILLISECS = 500;

    /**
     * Guards queued, skipped, running and cancelRunning, which the main thread and the worker
     * share.
     */
    private final Object lock = new Object();
    /**
     * Download intents handed to the worker's queue and not yet taken by it.
     */
    private final List<Intent> queued = new ArrayList<>();
    /**
     * Queued intents that were cancelled (and reported); the worker skips them. Intents compare
     * by identity.
     */
    private final Set<Intent> skipped = new HashSet<>();
    /**
     * The intent the worker is downloading, or null. cancel compares its FROM_URI to decide
     * whether to stop it.
     */
    private Intent running;
    /**
     * Set by cancel for the running intent only. Reset whenever the worker takes an intent or
     * finishes one, so that an earlier cancel never stops a later download.
     */
    private boolean cancelRunning;
    /**
     * Volatile so that the worker sees it without the lock. isCancelled checks it first, so every
     * download stops once the service is destroyed.
     */
    private volatile boolean destroyed;

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is not recorded here and is passed straight to the base class.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancel(intent);
            } else {
                synchronized (lock) {
                    // Recorded before the base class queues it, so a CANCEL that arrives before
                    // the worker takes it can still find it.
                    queued.add(intent);
                }
            }
        }

        // The CANCEL intent is queued too, so that the service stops once its queue is empty;
        // onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The worker's queue is dropped with the service: its downloads are reported cancelled,
        // and a running one stops at its next read.
        destroyed = true;
        List<Intent> dropped;

        synchronized (lock) {
            // Copied under the lock so that the broadcasts below are sent without holding it.
            dropped = new ArrayList<>(queued);
            // Marked skipped as well, so that, should the worker still take one of them,
            // onHandleIntent returns without downloading it.
            skipped.addAll(queued);
            queued.clear();
        }

        for (Intent intent : dropped) {
            broadcast(BROADCAST_CANCELLED, intent, null);
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }

        synchronized (lock) {
            // Removed whether or not it was cancelled, since the worker has now taken it from its
            // own queue. skipped.remove both tests and clears the mark.
            queued.remove(intent);

            if (skipped.remove(intent)) {
                return;
            }

            // Published under the same lock that cancel uses, so a CANCEL either finds this intent
            // queued or finds it running, never neither.
            running = intent;
            cancelRunning = false;
        }

        try {
            download(intent);
        } finally {
            synchronized (lock) {
                running = null;
                cancelRunning = false;
            }
        }
    }

    /**
     * Runs on the main thread.
     */
    private void cancel(Intent cancelIntent) {
        // A cancel matches by URL alone, so it affects every queued request for that URL and the
        // running one.
        String url = cancelIntent.getStringExtra(EXTRA_FROM_URI);

        if (url == null || url.length() == 0) {
            return;
        }

        List<Intent> dropped = new ArrayList<>();
        boolean stopping = false;

        synchronized (lock) {
            for (Iterator<Intent> it = queued.iterator(); it.hasNext(); ) {
                Intent intent = it.next();

                // url is the receiver of equals, so queued intents without a FROM_URI extra never
                // match and cause no exception.
                if (url.equals(intent.getStringExtra(EXTRA_FROM_URI))) {
                    it.remove();
                    skipped.add(intent);
                    dropped.add(intent);
                }
            }

            if (running != null && url.equals(running.getStringExtra(EXTRA_FROM_URI))) {
                // The worker sees this at its next isCancelled check. That check comes before each
                // read, so a stop can wait up to one read timeout.
                cancelRunning = true;
                stopping = true;
            }
        }

        for (Intent intent : dropped) {
            broadcast(BROADCAST_CANCELLED, intent, null);
        }

        // For example, a CANCEL for a URL that is neither queued nor running is answered with
        // CANCELLED built from the cancel intent itself, so its TO_PATH and other extras come from
        // that intent. When the running download matched, nothing is sent here, because the worker
        // sends it.
        if (dropped.isEmpty() && !stopping) {
            broadcast(BROADCAST_CANCELLED, cancelIntent, null);
        }
    }

    private boolean isCancelled() {
        if (destroyed) {
            return true;
        }

        synchronized (lock) {
            return cancelRunning;
        }
    }

    /**
     * Runs on the worker thread and ends with exactly one of DOWNLOADED, CANCELLED or ERROR.
     */
    private void download(Intent request) {
        String fromUri = request.getStringExtra(EXTRA_FROM_URI);
        String toPath = request.getStringExtra(EXTRA_TO_PATH);

        // Reported as ERROR without a DOWNLOADING broadcast first.
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(request, getString(R.string.download_error_no_source));
            return;
        }

        broadcast(BROADCAST_DOWNLOADING, request, null);

        File target = new File(toPath);
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;

        try {
            // A cancel may have arrived between onHandleIntent publishing running and this check.
            if (isCancelled()) {
                broadcast(BROADCAST_CANCELLED, request, null);
                return;
            }

            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);

            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);

            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }

            // Sends the request. Only 2xx passes: a 404, for example, ends with an ERROR whose
            // message carries 404, and no file is touched.
            int code = connection.getResponseCode();

            if (code < 200 || code > 299) {
                broadcastError(request, getString(R.string.download_error_http, code));
                return;
            }

            // For example, a response of "text/html; charset=UTF-8" checked against a list holding
            // "TEXT/HTML" compares "text/html" with "text/html" and is refused. A response without
            // a content type skips the check.
            String mimeType = baseMimeType(connection.getContentType());
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

            if (mimeType.length() > 0 && unacceptable != null) {
                for (String type : unacceptable) {
                    if (mimeType.equals(baseMimeType(type))) {
                        broadcastError(request, getString(R.string.download_error_mime_type, mimeType));
                        return;
                    }
                }
            }

            // -1 when the server sends no length. The widening to long keeps -1, and the
            // completeness check below relies on that.
            long total = connection.getContentLength();
            long done = 0;
            File folder = target.getParentFile();

            // The result of mkdirs is not checked. A folder that still does not exist makes the
            // FileOutputStream below throw, which the catch reports as ERROR.
            if (folder != null) {
                folder.mkdirs();
            }

            InputStream in = connection.getInputStream();

            try {
                // Opening the stream empties any old part file, so every download starts from byte
                // 0.
                OutputStream out = new FileOutputStream(part);

                try {
                    byte[] buffer = new byte[16384];
                    long lastProgress = SystemClock.elapsedRealtime();
                    int count;

                    // The cancel test comes first, so no further read is made once a cancel is
                    // seen. The loop ends at end of stream (-1) or on cancel.
                    while (!isCancelled() && (count = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, count);
                        done += count;

                        long now = SystemClock.elapsedRealtime();

                        // For example, reads that finish 200 ms apart give a PROGRESS broadcast on
                        // about every third read.
                        if (now - lastProgress >= PROGRESS_INTERVAL_MILLISECS) {
                            lastProgress = now;
                            broadcastProgress(request, done, total);
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

            // The loop may have ended on cancel rather than at end of stream, so the partial file
            // is discarded.
            if (isCancelled()) {
                part.delete();
                broadcast(BROADCAST_CANCELLED, request, null);
                return;
            }

            // For example, a length of 1000 with 900 bytes received is an error. With an unknown
            // length (-1), any byte count is accepted.
            if (total >= 0 && done != total) {
                part.delete();
                broadcastError(request, getString(R.string.download_error_incomplete));
                return;
            }

            // Sent unthrottled so that listeners always see the final byte count before
            // DOWNLOADED.
            broadcastProgress(request, done, total);

            // When the first rename fails, the existing target is deleted and the rename tried
            // again. A second failure is thrown into the catch below, which deletes the part file
            // and reports ERROR.
            if (!part.renameTo(target)) {
                target.delete();

                if (!part.renameTo(target)) {
                    throw new IOException("Unable to rename " + part + " to " + target);
                }
            }

            broadcast(BROADCAST_DOWNLOADED, request, null);
        } catch (IOException | RuntimeException e) {
            // Any failure, including a failed rename, leaves no part file behind.
            part.delete();

            // An I/O error that comes together with a cancel or destroy is reported as CANCELLED
            // rather than ERROR.
            if (isCancelled()) {
                broadcast(BROADCAST_CANCELLED, request, null);
            } else {
                String message = e.getMessage();
                broadcastError(request, getString(R.string.download_error_failed, (message != null) ? message : e.toString()));
            }
        } finally {
            // Always run, on success, error and cancel alike, once a connection was opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * "Text/HTML; charset=UTF-8" gives "text/html"; null gives "".
     */
    private static String baseMimeType(String contentType) {
        if (contentType == null) {
            return "";
        }

        // Parameters after the first ';' are dropped, and then case and surrounding spaces are
        // removed.
        int end = contentType.indexOf(';');

        if (end >= 0) {
            contentType = contentType.substring(0, end);
        }

        return contentType.trim().toLowerCase(Locale.US);
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent extras = new Intent();
        extras.putExtra(EXTRA_PROGRESS_BYTES, done);
        // An unknown length is sent as 0, which AudioCacheService also takes when it is missing.
        extras.putExtra(EXTRA_TOTAL_BYTES, Math.max(total, 0));
        broadcast(BROADCAST_PROGRESS, request, extras);
    }

    private void broadcastError(Intent request, String message) {
        Intent extras = new Intent();
        extras.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(BROADCAST_ERROR, request, extras);
    }

    /**
     * Sends the action with the request's identifying extras, plus the given extras.
     */
    private void broadcast(String action, Intent request, Intent extras) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        // A request without these extras is reported with timestamp 0 and autoplay false.
        intent.putExtra(EXTRA_TIMESTAMP, request.getLongExtra(EXTRA_TIMESTAMP, 0));
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));

        // Copied only when present, so receivers can tell that none was given.
        Parcelable autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

        if (autoplayIntent != null) {
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }

        if (extras != null) {
            // Added last, so these extras would replace identifying extras of the same key; the
            // keys used by this class do not overlap.
            intent.putExtras(extras);
        }

        broadcastManager.sendBroadcast(intent);
    }
}
