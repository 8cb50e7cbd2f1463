/*
 * Runs on a TrackInfoTask worker thread. fetch derives the stats page URL from the stream URL,
 * downloads it with readStatsPage and parses it with ShoutcastInfo.parse. It then returns a
 * Runnable that hands the result to the listener on the main thread. Every failure, from a
 * malformed URL to an oversized or non-200 response, reaches parse as null and so becomes the
 * empty info.
 */
package com.miletia.burpsounds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Fetches a live stream's stats from its SHOUTcast v1 server: the page 7.html at the root of the
 * stream's server. Executed with the stream's URL, e.g. "http://host:8000/;stream.mp3" reads
 * "http://host:8000/7.html". The listener gets {@link ShoutcastInfo#empty()} when the server
 * cannot be read or the page does not parse.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {

    public interface Listener {
        void onShoutcastInfo(ShoutcastInfo info);
    }

    /**
     * Used for connecting and for each read. A server that keeps sending data is cut off by
     * MAX_PAGE_BYTES instead.
     */
    private static final int TIMEOUT_MILLISECS = 5000;

    /**
     * The page is a line of text; anything longer is not a stats page (e.g. the stream itself).
     */
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    private final Listener listener;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    Runnable fetch(String streamUrl) {
        // Parsing is done here on the worker thread, so only the finished ShoutcastInfo crosses to
        // the main thread.
        final ShoutcastInfo info = ShoutcastInfo.parse(readStatsPage(streamUrl));

        // A null listener still pays for the request but yields no report, which onPostExecute
        // then skips.
        return (listener == null) ? null : new Runnable() {
            public void run() {
                listener.onShoutcastInfo(info);
            }
        };
    }

    /**
     * Returns the body of the stats page, or null when the server gives none.
     */
    private static String readStatsPage(String streamUrl) {
        HttpURLConnection connection = null;

        try {
            URL stream = new URL(streamUrl);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");

            // For a scheme whose connection is not an HttpURLConnection, the cast throws
            // ClassCastException, which the RuntimeException catch turns into null.
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            // SHOUTcast v1 sends the stream instead of the page to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)");

            // Any status other than 200, e.g. 404, gives null, so the listener gets the empty
            // info.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            InputStream in = connection.getInputStream();

            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;

                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);

                    // Checked after each chunk, so at most one 4096-byte buffer beyond the limit
                    // is read before giving up.
                    if (out.size() > MAX_PAGE_BYTES) {
                        return null;
                    }
                }

                // The chunks are joined as bytes before decoding, so a multibyte character split
                // between two reads still decodes correctly.
                return new String(out.toByteArray(), charsetOf(connection.getContentType()));
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            // bad url, no server, timeout
            return null;
        } finally {
            // Runs on every path, including the early returns inside the read loop.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The charset a Content-Type names, UTF-8 when it names none or one unknown.
     */
    private static Charset charsetOf(String contentType) {
        if (contentType != null) {
            int index = contentType.toLowerCase(Locale.US).indexOf("charset=");

            if (index >= 0) {
                // Takes the text after "charset=" up to the next ';', without quotes; e.g.
                // "text/html; charset=\"ISO-8859-1\"; x" gives ISO-8859-1.
                String name = contentType.substring(index + 8).split(";")[0].trim().replace("\"", "");

                try {
                    // Charset.forName throws IllegalCharsetNameException or
                    // UnsupportedCharsetException, both RuntimeExceptions, for a bad or unknown
                    // name.
                    return Charset.forName(name);
                } catch (RuntimeException e) {
                    // fall through to the default
                }
            }
        }

        return Charset.forName("UTF-8");
    }
}
