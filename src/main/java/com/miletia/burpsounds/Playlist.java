/*
 * Models a playlist and its playback order, plus two helpers that produce one. Playlist keeps
 * currentIndex as an index into items, while next and previous move along getOrder, which is
 * either items or a shuffled copy, and map the result back to an index in items. PlaylistExpander
 * builds the items from parallel resource arrays, and PlaylistFile reads and writes the same
 * fields as JSON. Both helpers keep a volatile state that another thread may set to CANCELLED
 * while a long loop runs, and each loop checks it between items.
 */
package com.miletia.burpsounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, a repeat mode and a shuffle mode. The playlist
 * manager loads it from a JSON file or expands it from resource arrays, and the audio service
 * plays it.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum LoadType {
        AUTOMATIC
    }

    /**
     * MANUAL is a user's next or previous; AUTOMATIC is the end of a track.
     */
    public enum AdvanceType {
        MANUAL,
        AUTOMATIC
    }

    public String id;
    public String path;
    /**
     * The folder of the playlist's assets inside the APK, taken from its path.
     */
    public String folder;
    public LoadType loadType = LoadType.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long timestamp;
    /**
     * -1 means no current track. The stored value may go stale when items change, which is why the
     * getters check it again.
     */
    public int currentIndex = -1;
    public List<AudioItem> items;
    /**
     * The same items in random order. Rebuilt whenever its size no longer matches items.
     */
    public List<AudioItem> shuffledItems;
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * version, tracks, maxLength, minLength and mode are set only by PlaylistExpander.build, and
     * PlaylistFile neither saves nor loads them.
     */
    public int version;
    public int tracks;
    public int maxLength;
    public int minLength;
    public int mode;

    Playlist() {
    }

    /**
     * Builds the playlist from a loaded file. The file holds all the data, so the context is not
     * read.
     */
    Playlist(PlaylistFile file, Context context) {
        id = file.id;
        setPath(file.path);
        loadType = file.loadType;
        shuffleMode = file.shuffleMode;
        repeatMode = file.repeatMode;
        timestamp = file.timestamp;
        // The list is shared with the file object, not copied.
        items = file.items;
        // Set after items so that the index is checked against the loaded list. For example, an
        // index of 5 with 3 items becomes -1.
        setCurrentIndex(file.currentIndex);
    }

    /**
     * Whether the app's playlist is built by the playlist manager (and can be refreshed), read
     * from the app's bool resource.
     */
    static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * A debugging hook. Playlists keep no state shared between instances, so there is nothing to
     * check here.
     */
    static void checkConsistency() {
    }

    private void setPath(String path) {
        this.path = path;

        // "Audio525753/playlist_0" lies in the folder "Audio525753"
        int separator = (path != null) ? path.lastIndexOf('/') : -1;
        // A path with no '/' (or with '/' only at its start) gives the folder "" rather than null.
        folder = (separator > 0) ? path.substring(0, separator) : "";
    }

    int getItemCount() {
        return (items != null) ? items.size() : 0;
    }

    boolean isValidIndex(int index) {
        return (index >= 0) && (index < getItemCount());
    }

    AudioItem getItem(int index) {
        // Returns null for any index outside 0..count-1, including -1, so a missing current track
        // needs no special case.
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUrl(int index) {
        AudioItem item = getItem(index);

        return (item != null) ? item.url : null;
    }

    /**
     * -1 when there is no current track.
     */
    int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    /**
     * An invalid index clears the current track.
     */
    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when there is no current track.
        return (index != -1) && (index == getCurrentIndex());
    }

    AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    boolean isSameAs(Playlist other) {
        // A null id never matches, not even another playlist whose id is also null.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /**
     * Orders the items at random for SHUFFLE mode.
     */
    void shuffle() {
        // Copies the items so that items keeps its order; each call gives a fresh random order.
        shuffledItems = (items != null) ? new ArrayList<AudioItem>(items) : new ArrayList<AudioItem>();
        Collections.shuffle(shuffledItems);
    }

    /**
     * The play order: the items, or their shuffled order in SHUFFLE mode.
     */
    private List<AudioItem> getOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return items;
        }

        // Reshuffled when no order exists yet or when the item count has changed since the last
        // shuffle.
        if ((shuffledItems == null) || (shuffledItems.size() != getItemCount())) {
            shuffle();
        }

        return shuffledItems;
    }

    /**
     * Moves the current index one step along the play order. At a track's end ONE_TRACK repeats
     * it; past the end of the order ALL_TRACKS (and ONE_TRACK when moved by hand) wraps to the
     * start, while OFF returns -1 and leaves the index as it was.
     * @return the new current index, or -1 when there is none
     */
    int next(AdvanceType type) {
        int current = getCurrentIndex();

        // For example, with ONE_TRACK on track 2, the end of the track returns 2 again. A MANUAL
        // next moves to track 3, or wraps to the first track after the last.
        if ((type == AdvanceType.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && (current != -1)) {
            return current;
        }

        return step(current, 1);
    }

    /**
     * Moves the current index one step back along the play order, wrapping to the end unless
     * repeat is OFF.
     * @return the new current index, or -1 when there is none
     */
    int previous() {
        return step(getCurrentIndex(), -1);
    }

    private int step(int current, int direction) {
        int count = getItemCount();

        if (count == 0) {
            return -1;
        }

        List<AudioItem> order = getOrder();
        // Finds the current item's place in the play order. With no current track, a forward step
        // starts at -1 and lands on position 0, and a backward step starts at count and lands on
        // count - 1.
        int position = (current != -1) ? order.indexOf(items.get(current)) : ((direction > 0) ? -1 : count);

        position += direction;

        // For example, with 3 items, stepping forward from position 2 gives 3. With repeat OFF
        // this returns -1 and leaves currentIndex unchanged; otherwise it wraps to position 0.
        if ((position < 0) || (position >= count)) {
            if (repeatMode == RepeatMode.OFF) {
                return -1;
            }

            position = (position < 0) ? count - 1 : 0;
        }

        // Maps the chosen position in the play order back to an index in items, which is the index
        // currentIndex stores.
        currentIndex = items.indexOf(order.get(position));

        return currentIndex;
    }

    /**
     * Builds a playlist from the four parallel resource arrays of an app screen. The manager
     * expands on its worker thread, so cancel may come from another thread.
     */
    static class PlaylistExpander {

        enum State {
            READY,
            EXPANDING,
            IDLE,
            CANCELLED,
            DONE
        }

        /**
         * Volatile so that the loop in expand sees a cancel made by another thread without taking
         * the lock.
         */
        volatile State state = State.READY;
        String id;
        String path;
        LoadType loadType = LoadType.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        List<AudioItem> items;
        long timestamp;
        int version;
        int tracks;
        int maxLength;
        int minLength;
        int mode;

        /**
         * An expander whose fields the caller fills in; the context is not kept.
         */
        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String id, int version) {
            this.id = id;
            this.version = version;
        }

        synchronized void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Builds one item a track. Items are built only when all four arrays exist with the same
         * length; otherwise the playlist has no items. A cancel stops the loop, and the state then
         * stays CANCELLED.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] typeNames) {
            // Testing and setting under the lock means a cancel cannot be lost between the test
            // and the set to EXPANDING.
            synchronized (this) {
                if (state == State.CANCELLED) {
                    return this;
                }

                state = State.EXPANDING;
            }

            // Cleared first, so a cancelled or mismatched expand leaves no items from an earlier
            // run.
            items = null;

            if (files != null && titles != null && descriptions != null && typeNames != null && (files.length == titles.length) && (files.length == descriptions.length) && (files.length == typeNames.length)) {
                List<AudioItem> newItems = new ArrayList<AudioItem>(files.length);

                for (int i = 0, n = files.length; i < n; i++) {
                    // Returns with items still null and the state CANCELLED, so getPlaylist gives
                    // null.
                    if (state == State.CANCELLED) {
                        return this;
                    }

                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.url = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    // A type name that is not an AudioItem.Type constant makes valueOf throw
                    // IllegalArgumentException out of expand, with the state left at EXPANDING.
                    builder.type = AudioItem.Type.valueOf(typeNames[i]);
                    newItems.add(builder.build());
                }

                items = newItems;
            }

            // The timestamp is set only when the expand completes, under the same lock that cancel
            // uses.
            synchronized (this) {
                if (state != State.CANCELLED) {
                    timestamp = System.currentTimeMillis();
                    state = State.DONE;
                }
            }

            return this;
        }

        /**
         * The expanded playlist, or null unless expand has finished.
         */
        Playlist getPlaylist() {
            // Builds a new Playlist on each call, and these all share the expander's item list.
            return (state == State.DONE) ? build() : null;
        }

        /**
         * Builds from the current fields whatever the state, unlike getPlaylist.
         */
        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.setPath(path);
            playlist.loadType = loadType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items = items;
            playlist.timestamp = timestamp;
            playlist.version = version;
            playlist.tracks = tracks;
            playlist.maxLength = maxLength;
            playlist.minLength = minLength;
            playlist.mode = mode;
            return playlist;
        }
    }

    /**
     * A playlist as a JSON file in the app's private files. load and save block, so the manager
     * calls them on its worker thread; state may be set to CANCELLED from another thread.
     */
    static class PlaylistFile {

        enum State {
            READY,
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile because a cancel may be set from another thread while load loops over the
         * items.
         */
        volatile State state = State.READY;
        /**
         * When the playlist was built; the manager measures the file's age from it.
         */
        long timestamp;
        String id;
        String path;
        LoadType loadType = LoadType.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        int currentIndex = -1;
        List<AudioItem> items;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            timestamp = playlist.timestamp;
            id = playlist.id;
            path = playlist.path;
            loadType = playlist.loadType;
            shuffleMode = playlist.shuffleMode;
            repeatMode = playlist.repeatMode;
            currentIndex = playlist.getCurrentIndex();
            items = playlist.items;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException, and a file that is not a
         * playlist throws IOException with the state FAILED.
         */
        void load(Context context, String filename) throws IOException {
            // A load cancelled before it starts reads nothing and leaves every field as it was.
            if (isCancelled()) {
                return;
            }

            state = State.LOADING;

            String text;
            // Opens a file in the app's private files folder, so filename must not contain a path
            // separator.
            InputStream in = context.openFileInput(filename);

            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];

                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }

                // Reads the whole file into memory before parsing, because JSONObject needs the
                // complete text.
                text = bytes.toString("UTF-8");
            } finally {
                in.close();
            }

            try {
                JSONObject json = new JSONObject(text);

                // timestamp is the only required top-level field: a file without it throws
                // JSONException, which becomes an IOException below.
                timestamp = json.getLong("timestamp");
                // With the fallback null, a missing id or path stays null rather than becoming a
                // string.
                id = json.optString("id", null);
                path = json.optString("path", null);
                // A stored name that is not a constant makes valueOf throw
                // IllegalArgumentException, which is also turned into the IOException below.
                loadType = LoadType.valueOf(json.optString("loadType", LoadType.AUTOMATIC.name()));
                shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                currentIndex = json.optInt("currentIndex", -1);

                JSONArray array = json.optJSONArray("items");

                if (array != null) {
                    List<AudioItem> loaded = new ArrayList<AudioItem>(array.length());

                    for (int i = 0, n = array.length(); i < n; i++) {
                        // A cancel partway through the items returns with the state still
                        // CANCELLED and items left as they were, since the partly built list is
                        // not assigned.
                        if (isCancelled()) {
                            return;
                        }

                        JSONObject object = array.getJSONObject(i);
                        AudioItem.Builder builder = new AudioItem.Builder();
                        builder.url = object.optString("url", null);
                        builder.title = object.optString("title", null);
                        builder.description = object.optString("description", null);
                        builder.artist = object.optString("artist", null);
                        builder.album = object.optString("album", null);
                        builder.year = object.optString("year", null);
                        // Each item needs a type: a missing one throws JSONException, and an
                        // unknown one throws IllegalArgumentException.
                        builder.type = AudioItem.Type.valueOf(object.getString("type"));
                        loaded.add(builder.build());
                    }

                    items = loaded;
                }
            } catch (JSONException | IllegalArgumentException ex) {
                state = State.FAILED;
                throw new IOException("Not a playlist file: " + filename, ex);
            }

            // A cancel that arrives after parsing leaves the state CANCELLED even though the
            // fields were filled.
            if (!isCancelled()) {
                state = State.LOADED;
            }
        }

        void save(Context context, String filename) throws IOException {
            // save does not check for a cancel, and sets SAVING whatever the state was before.
            state = State.SAVING;

            String text;

            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                // JSONObject.put with a null value stores no key, so a null id or path is left
                // out, and load reads a missing key back as null.
                json.put("id", id);
                json.put("path", path);
                json.put("loadType", loadType.name());
                json.put("shuffleMode", shuffleMode.name());
                json.put("repeatMode", repeatMode.name());
                json.put("currentIndex", currentIndex);

                if (items != null) {
                    JSONArray array = new JSONArray();

                    for (AudioItem item : items) {
                        JSONObject object = new JSONObject();
                        object.put("url", item.url);
                        object.put("title", item.title);
                        object.put("description", item.description);
                        object.put("artist", item.artist);
                        object.put("album", item.album);
                        object.put("year", item.year);
                        // Every item needs a non-null type, since name() is called on it.
                        object.put("type", item.type.name());
                        array.put(object);
                    }

                    json.put("items", array);
                }

                text = json.toString();
            } catch (JSONException ex) {
                state = State.FAILED;
                throw new IOException(ex);
            }

            // MODE_PRIVATE replaces any earlier contents of the file.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);

            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }

            // Reached only after the stream has closed, so a write or close that throws leaves the
            // state SAVING.
            state = State.SAVED;
        }
    }
}
