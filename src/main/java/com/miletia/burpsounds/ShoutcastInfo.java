/*
 * Holds one parsed SHOUTcast v1 stats line as immutable public fields. parse is the only way to
 * build a non-empty instance, and every failure returns the shared EMPTY. The private constructor
 * takes its numbers in the page's own order, current listeners first and then status, which
 * differs from the order of the field declarations.
 */
package com.miletia.burpsounds;

import java.util.Locale;

/**
 * A SHOUTcast v1 server's stats, as its 7.html page gives them. {@link #empty()} stands for
 * "no stats" and is one shared instance, so callers may compare with it by identity.
 */
public final class ShoutcastInfo {

    /**
     * All numbers are zero and the title is empty, so a caller that skips the identity check still
     * reads status 0, meaning down.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    /**
     * 1 while a source feeds the stream, 0 when it is down.
     */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /**
     * In kbit/s.
     */
    public final int bitrate;

    private final String songTitle;

    private ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
                          int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = (songTitle != null) ? songTitle : "";
    }

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The song playing now; "" when there is none.
     */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a 7.html page, whose body is
     * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
     * The song title is the rest of the line, commas and all, with the basic HTML entities
     * decoded. E.g. "&lt;body&gt;3,1,10,100,2,128,Artist - Song, Part 1&lt;/body&gt;" gives 3
     * listeners of 100 at 128 kbit/s. Returns {@link #empty()} when the page has no body or the
     * body does not hold six numbers and a title.
     */
    static ShoutcastInfo parse(String page) {
        if (page == null) {
            return EMPTY;
        }

        // Lower-cased only to find the tags regardless of case; the fields are cut from the
        // original page, so the title keeps its case.
        String lower = page.toLowerCase(Locale.US);
        int bodyTag = lower.indexOf("<body");
        // start is the character after the body tag's '>', e.g. 6 for "<body>3,1,…". A body tag
        // with no '>' gives -1 + 1 = 0, which the check below rejects.
        int start = (bodyTag >= 0) ? lower.indexOf('>', bodyTag) + 1 : 0;
        // Searched from start, so a "</body>" before the body's content cannot end the range.
        int end = lower.indexOf("</body>", start);

        if ((bodyTag < 0) || (start <= 0) || (end < 0)) {
            return EMPTY;
        }

        // The limit of 7 leaves any further commas inside the last field, so a title such as
        // "Artist - Song, Part 1" stays whole.
        String[] fields = page.substring(start, end).trim().split(",", 7);

        // Fewer than seven fields, e.g. "3,1,10", means the title field was never reached.
        if (fields.length < 7) {
            return EMPTY;
        }

        // Any non-integer among the six numbers, including an empty field, makes the whole page
        // count as no stats.
        try {
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
                    decodeEntities(fields[6].trim()));
        } catch (NumberFormatException e) {
            return EMPTY;
        }
    }

    private static String decodeEntities(String text) {
        // &amp; is replaced last so that "&amp;lt;" becomes the literal text "&lt;" rather than
        // "<".
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
    }
}
