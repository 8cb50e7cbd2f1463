/*
 * Holds one track's metadata as public fields and carries it between components as a Parcelable.
 * Items are made through Builder, which fills in a type of ASSET when none is given. The Parcel
 * constructor and writeToParcel must read and write the same seven strings in the same order.
 * Equality, hashing and isSame use url, title, description and type only, so equal items may
 * differ in artist, album and year. Helper checks decide whether an item plays from the APK, can
 * be cached and has a web address to share.
 */
package com.miletia.burpsounds;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset in the APK, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * Where the track comes from. The names are used in the track_types arrays and in the saved
     * playlist file.
     */
    public enum Type {
        // a file in the APK's assets, under the playlist's folder; the url is its file name
        ASSET,
        // a file on a web server; the url is its full address
        REMOTE,
        // an endless stream from a web server
        LIVE_STREAM;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Built through the normal constructor, so its type is ASSET and all its strings are null.
     */
    private static final AudioItem EMPTY = new Builder().build();

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    AudioItem(Builder builder) {
        url = builder.url;
        title = builder.title;
        description = builder.description;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        // Defaulting here keeps type non-null, which writeToParcel relies on when it calls
        // type.name().
        type = (builder.type != null) ? builder.type : Type.ASSET;
    }

    private AudioItem(Parcel in) {
        url = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // valueOf throws IllegalArgumentException for a name that is not one of the three
        // constants.
        type = Type.valueOf(in.readString());
    }

    /**
     * The one shared item with no url, title or description.
     */
    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when both items are the same object or equal, and false when either is null.
     */
    static boolean isSame(AudioItem a, AudioItem b) {
        return (a != null) && (b != null) && a.equals(b);
    }

    /**
     * Drops the scheme, so that "http://host/a.mp3" and "https://host/a.mp3" compare equal.
     * A null url gives "".
     */
    static String normalizeUrl(String url) {
        if (url == null) {
            return "";
        }

        int schemeEnd = url.indexOf("://");

        return (schemeEnd >= 0) ? url.substring(schemeEnd + 3) : url;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only remote files can be downloaded into the cache; assets are in the APK already and live
     * streams never end.
     */
    boolean isCacheable() {
        return type == Type.REMOTE;
    }

    /**
     * An asset's url is only a file name inside the APK, so only web addresses are shared.
     */
    boolean hasShareableUrl() {
        return !isAsset() && (url != null)
                && (url.regionMatches(true, 0, "http://", 0, 7) || url.regionMatches(true, 0, "https://", 0, 8));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof AudioItem)) {
            return false;
        }

        AudioItem other = (AudioItem) o;

        // Enum constants are singletons, so type is compared with ==. The fields compared are the
        // same ones hashCode uses.
        return EqualsHelper.areEqual(url, other.url)
                && EqualsHelper.areEqual(title, other.title)
                && EqualsHelper.areEqual(description, other.description)
                && (type == other.type);
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields equals compares, so equal items hash alike; Arrays.hashCode
        // accepts null elements.
        return java.util.Arrays.hashCode(new Object[]{url, title, description, type});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor field by field. type is written by name
        // rather than by ordinal, so reordering the enum constants does not break reading.
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * Collects an item's values before it is built.
     */
    public static class Builder {
        public String url;
        public String title;
        public String description;
        public String artist;
        public String album;
        public String year;
        public Type type;

        /**
         * Each call gives a new item, and the constructor copies the fields, so changing the
         * builder later does not affect items already built.
         */
        public AudioItem build() {
            return new AudioItem(this);
        }
    }
}
