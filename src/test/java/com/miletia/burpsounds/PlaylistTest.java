/*
 * Exercises Audio525753_PlaylistManager, the service that loads the saved playlist file, expands
 * the built-in arrays, saves and cancels, along with the Playlist classes it builds. Tests either
 * start the screen through host and read its rows, or send the service intents from manager() with
 * extras named from EXTRA, letting host.settle() run the queued work. Results arrive as broadcasts
 * that listen() collects and actions() shortens. The service also keeps its last status in
 * preferences, and that status decides what a restarted screen asks for. The last two tests drive
 * PlaylistExpander and Playlist directly.
 */
package com.miletia.burpsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Jobs 1, 7 and 8: the list comes from the playlist manager, which loads, expands, saves and
 * cancels.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String FILE = "Audio525753_playlist.json";
    /**
     * Actions are PREFIX + action. + name and broadcasts PREFIX + broadcast. + name, while extras
     * use EXTRA, which lacks the activity name.
     */
    private static final String PREFIX = "com.miletia.burpsounds.Audio525753.PlaylistManager.";
    private static final String EXTRA = "com.miletia.burpsounds.PlaylistManager.extra.";

    private final Host host = new Host();
    private final List<Intent> broadcasts = new ArrayList<>();

    private void listen() {
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.ERROR");
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        host.listen(filter, broadcasts);
    }

    private List<String> actions() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Strips both prefixes, so a PREFIX + broadcast.PLAYLIST_SAVED action becomes
            // PLAYLIST_SAVED and an error becomes ERROR.
            names.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()));
        }
        return names;
    }

    private static String title(Audio525753 activity, int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        return ((AudioItem) ((AudioTrackAdapter) list.getAdapter()).getItem(row)).title;
    }

    private Intent manager(String action) {
        return new Intent(PREFIX + "action." + action, null, host.app, Audio525753_PlaylistManager.class);
    }

    /** Saves a one-track list under the app's playlist id, built at the given time. */
    private void writeFile(long timestamp) throws Exception {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.id = Audio525753.class.getName();
        // The folder before the slash, Audio525753, is what getCurrentPlaylist().folder reports
        // after a load.
        file.path = "Audio525753/playlist_0";
        file.timestamp = timestamp;
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.url = "burp1.wav";
        builder.title = "From the file";
        builder.type = AudioItem.Type.ASSET;
        file.items = new ArrayList<>(Arrays.asList(builder.build()));
        file.save(host.app, FILE);
    }

    @Test
    public void freshInstallExpandsAndSavesThenTheNextOpenLoadsTheFile() throws Exception {
        listen();
        ActivityController<Audio525753> first = host.start();

        // With no file, the service reports NOT_LOADED, expands the built-in arrays and saves the
        // result, in that order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
        assertEquals("Short Burp", title(first.get(), 0));
        assertEquals(LoadStatus.SAVED, Audio525753_PlaylistManager.getLoadStatus(host.app));
        // The first screen is torn down before the file is rewritten, so the second start reads
        // the new file.
        first.pause().stop().destroy();
        host.settle();

        // A current timestamp keeps the file within the age limit, so it loads instead of being
        // expanded.
        writeFile(System.currentTimeMillis());
        broadcasts.clear();
        Audio525753 second = host.start().get();

        assertEquals("PLAYLIST_LOADED", actions().get(0));
        assertEquals("From the file", title(second, 0));
        // the loaded list keeps its folder, where its assets lie
        assertEquals("Audio525753", Audio525753_PlaylistManager.getCurrentPlaylist().folder);
    }

    @Test
    public void refreshExpandsTheArraysAgainWithTheSpinnerRunning() throws Exception {
        writeFile(System.currentTimeMillis());
        Audio525753 activity = host.start().get();
        assertEquals("From the file", title(activity, 0));

        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The refresh item's action view is the spinner, expanded until the expansion finishes.
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());

        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        // The expanded arrays replace the single item from the file, and the status returns to
        // SAVED.
        assertEquals("Short Burp", title(activity, 0));
        assertEquals(LoadStatus.SAVED, Audio525753_PlaylistManager.getLoadStatus(host.app));
    }

    @Test
    public void restartReloadsOrExpandsByTheLastStatus() {
        ActivityController<Audio525753> controller = host.start();
        controller.pause().stop();
        host.settle();

        // The first run ended in SAVED, so a restart starts LOAD.
        controller.restart();
        assertEquals(PREFIX + "action.LOAD", shadowOf(host.app).getNextStartedService().getAction());
        controller.pause().stop();
        host.settle();

        // The preferences file is PREFIX without its final dot; an EXPANDED status makes a restart
        // expand instead.
        host.app.getSharedPreferences("com.miletia.burpsounds.Audio525753.PlaylistManager", 0)
                .edit().putString("STATUS", LoadStatus.EXPANDED.name()).commit();
        controller.restart();
        assertEquals(PREFIX + "action.EXPAND", shadowOf(host.app).getNextStartedService().getAction());
    }

    @Test
    public void loadSaysWhyItDidNotLoad() throws Exception {
        listen();
        // MAX_AGE_MILLISECS 86400000 is one day; the same intent is sent three times while the
        // file changes underneath.
        Intent load = manager("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);

        host.app.startService(load);
        host.settle();
        // Two days old is past the one-day limit, which gives STALE.
        writeFile(System.currentTimeMillis() - 2 * 86400000L);
        host.app.startService(load);
        host.settle();
        try (FileOutputStream out = host.app.openFileOutput(FILE, 0)) {
            out.write("not json".getBytes());
        }
        host.app.startService(load);
        host.settle();

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED"), actions());
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("STALE", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_LOADING", broadcasts.get(2).getStringExtra(EXTRA + "STATUS"));
        // None of the three loads sets a current playlist.
        assertNull(Audio525753_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void saveWithoutAFileNameAndCancelledExpandReportErrors() {
        listen();
        Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(host.app);
        skeleton.id = "list";
        // A playlist with only an id; SAVE without a FILENAME extra answers ERROR_SAVING.
        Audio525753_PlaylistManager.setCurrentPlaylist(skeleton.build());

        host.app.startService(manager("SAVE"));
        host.settle();
        assertEquals("ERROR_SAVING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        Audio525753_PlaylistManager service = org.robolectric.Robolectric.buildIntentService(Audio525753_PlaylistManager.class).create().get();
        // The cancel reaches onStartCommand before the expand is handled, so the expansion stops,
        // reports CANCELLED_EXPANDING and also stores that as the load status.
        service.onStartCommand(manager("CANCEL"), 0, 1);
        service.onHandleIntent(manager("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio525753_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio525753_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio525753_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio525753_track_types));
        host.settle();

        assertEquals("CANCELLED_EXPANDING", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals(LoadStatus.CANCELLED_EXPANDING, Audio525753_PlaylistManager.getLoadStatus(host.app));
    }

    @Test
    public void expanderNeedsParallelArraysAndStopsWhenCancelled() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", 1);
        String[] two = {"a", "b"};
        // One description against two files and two titles makes the arrays unequal, so expand
        // yields a playlist with no items.
        assertEquals(0, expander.expand(two, two, new String[]{"a"}, new String[]{"ASSET", "ASSET"}).getPlaylist().getItemCount());

        expander.cancel();
        // After cancel, expand returns a result whose playlist is null.
        assertNull(expander.expand(two, two, two, new String[]{"ASSET", "REMOTE"}).getPlaylist());
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", 1);
        String[] three = {"a", "b", "c"};
        Playlist playlist = expander.expand(three, three, three, new String[]{"ASSET", "ASSET", "ASSET"}).getPlaylist();

        playlist.setCurrentIndex(2);
        // At the last index with the default repeat, a manual next returns -1 and leaves the index
        // at 2.
        assertEquals(-1, playlist.next(Playlist.AdvanceType.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats only an automatic advance; a manual next wraps 2 to 0, and previous
        // from 0 wraps back to 2.
        assertEquals(2, playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, playlist.next(Playlist.AdvanceType.MANUAL));
        assertEquals(2, playlist.previous());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        List<Integer> seen = new ArrayList<>();
        // From -1, three automatic advances return three values that contain 0, 1 and 2, so each
        // track comes exactly once.
        playlist.setCurrentIndex(-1);
        for (int i = 0; i < 3; i++) {
            seen.add(playlist.next(Playlist.AdvanceType.AUTOMATIC));
        }
        assertTrue(seen.containsAll(Arrays.asList(0, 1, 2)));
    }
}
