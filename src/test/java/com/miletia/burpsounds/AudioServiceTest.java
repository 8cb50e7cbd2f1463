/*
 * Drives the activity and the bound AudioService together under Robolectric. Each test calls open
 * or builds a Host, acts through views, the long-press menu dialog or direct onStartCommand calls,
 * and settles the host before asserting, so service broadcasts reach the screen. Time moves only
 * through elapse, which idles the main looper. The media info provider gives every source a 65 s
 * length, so track ends fall at known moments. The bundled list is Short Burp, Deep Burp and Long
 * Burp, in that order.
 */
package com.miletia.burpsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Playback through the screen and the bound AudioService: tapping a row, the player bar, the
 * long-press playback actions, the list's order at a track's end, errors, and the PLAY intent of a
 * finished download. Every sound lasts LENGTH; Robolectric's clock plays it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * 65000 ms formats as "1:05", the total the bar shows; the track-end tests elapse LENGTH + 100
     * to get just past an end.
     */
    private static final int LENGTH = 65000;

    private Host host;
    private Audio525753 activity;
    private RecyclerView rows;

    @Before
    public void sounds() {
        // Every data source, assets included, reports 65 s and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
    }

    /**
     * Job 2: a tapped row plays, and the bar shows its title, times and seek bar.
     */
    @Test
    public void tappingARowPlaysItInTheBar() {
        open();
        tapRow(1);

        assertEquals(AudioService.State.Playing, host.audio.get().getState());
        assertEquals("Deep Burp", text(R.id.track_title));
        assertEquals("1:05", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(seekBar().isEnabled());
        assertEquals(LENGTH, seekBar().getMax());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        // 5.5 s in, the current time reads "0:05" because the formatter truncates.
        elapse(5500);

        assertEquals("0:05", text(R.id.time_current));
        // Progress is in milliseconds, with max LENGTH, so dividing by 1000 gives whole seconds.
        assertEquals(5, seekBar().getProgress() / 1000);
    }

    /**
     * Job 3: pause (the time blinks), play, next, previous and a drag of the seek bar reach the
     * service, and its broadcasts update the bar.
     */
    @Test
    public void playerBarDrivesThePlayback() {
        open();
        tapRow(0);
        // 2.5 s in, so the resume check below can tell that the position was kept.
        elapse(2500);

        click(R.id.pause);
        assertEquals(AudioService.State.Paused, host.audio.get().getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        // While paused, the current time blinks with a 500 ms step: invisible, visible, then
        // invisible again at 0.5, 1.0 and 1.5 s.
        elapse(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        elapse(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        elapse(500);
        assertEquals(View.INVISIBLE, time.getVisibility());

        click(R.id.play);
        assertEquals(AudioService.State.Playing, host.audio.get().getState());
        // At least 2500 ms shows that play resumed from the paused position rather than
        // restarting.
        assertTrue(host.audio.get().getCurrentPosition() >= 2500);
        elapse(1500);
        // After resuming, the blinking stops and the time stays visible.
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.next);
        assertPlaying("Deep Burp");
        click(R.id.prev);
        assertPlaying("Short Burp");

        SeekBar bar = seekBar();
        long now = SystemClock.uptimeMillis();
        // A tap at half the bar's width seeks to about half of 65 s; the check below only requires
        // more than 20 s.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth() / 2f, 1, 0));
        host.settle();

        int dragged = bar.getProgress();
        assertTrue(dragged > 20000);
        // The service's position must lie within 500 ms of the bar's progress, and the time text
        // must be formatted from that same progress.
        assertTrue(Math.abs(host.audio.get().getCurrentPosition() - dragged) < 500);
        assertEquals(TimeFormatter.format(dragged), text(R.id.time_current));
    }

    /**
     * Job 13: the long-press menu's play, pause, reset position and stop.
     */
    @Test
    public void longPressPlaybackActions() {
        open();

        // Row 2 is Long Burp; its menu starts it even though nothing was playing.
        chooseInMenu(2, "Play");
        assertPlaying("Long Burp");
        elapse(5500);

        chooseInMenu(2, "Pause");
        assertEquals(AudioService.State.Paused, host.audio.get().getState());

        // Reset position puts both the service and the bar back at 0 and the time at "0:00".
        chooseInMenu(2, "Reset position");
        assertEquals(0, host.audio.get().getCurrentPosition());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, seekBar().getProgress());

        chooseInMenu(2, "Play");
        assertEquals(AudioService.State.Playing, host.audio.get().getState());
        elapse(5500);

        // Stop also zeroes the time and progress and brings back the play button.
        chooseInMenu(2, "Stop");
        assertEquals(AudioService.State.Stopped, host.audio.get().getState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, seekBar().getProgress());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    /**
     * Pause and stop are offered only on the playing list's current track.
     */
    @Test
    public void pauseAndStopOnlyForTheCurrentTrack() {
        open();
        // With nothing playing yet, row 1's menu offers Play without Pause or Stop.
        assertEquals(Arrays.asList(false, false), pauseAndStop(1));

        tapRow(1);
        // Once row 1 plays, its menu adds Pause and Stop, while row 0's menu still does not.
        assertEquals(Arrays.asList(true, true), pauseAndStop(1));
        assertEquals(Arrays.asList(false, false), pauseAndStop(0));
    }

    /**
     * Job 4: at a track's end the next one plays; with repeat off the last one stops the player,
     * and the bar shows 0:00.
     */
    @Test
    public void playbackFollowsTheList() {
        open();
        tapRow(1);

        // Just past the end of Deep Burp, the next row, Long Burp, starts.
        elapse(LENGTH + 100);
        assertPlaying("Long Burp");
        assertEquals("Long Burp", text(R.id.track_title));

        // Long Burp is the last row, so with repeat off the player stops instead of wrapping.
        elapse(LENGTH + 100);
        assertEquals(AudioService.State.Stopped, host.audio.get().getState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, seekBar().getProgress());

        // A further track length passes with the player still stopped, so nothing restarts it.
        elapse(LENGTH + 100);
        assertEquals(AudioService.State.Stopped, host.audio.get().getState());
    }

    /**
     * The repeat and shuffle modes at a track's end: ONE_TRACK plays it again, ALL_TRACKS wraps to
     * the first, and shuffle follows the shuffled order, so each track plays once a round.
     */
    @Test
    public void repeatAndShuffleAtTrackEnd() {
        open();
        // One click of the repeat indicator selects single-track repeat, so Long Burp below
        // replays from under 1 s.
        click(R.id.indicator_repeat);
        tapRow(2);

        elapse(LENGTH + 100);
        assertPlaying("Long Burp");
        assertTrue(host.audio.get().getCurrentPosition() < 1000);

        // A second click selects repeat-all, so the end of Long Burp wraps to Short Burp.
        click(R.id.indicator_repeat);
        // Only LENGTH this time, because the replayed track started about 100 ms before this
        // point.
        elapse(LENGTH);
        assertPlaying("Short Burp");

        // toggled until the shuffled order differs from the list's, so that it can tell them apart
        List<AudioItem> items = host.audio.get().getPlaylist().items;
        List<AudioItem> order = null;

        // Up to 100 toggles, stopping once shuffle is on with an order in which Short Burp is not
        // followed by Deep Burp. With three tracks, that cyclic order is the reverse of the
        // list's.
        for (int i = 0; (i < 100) && ((order == null) || (after(order, items.get(0)) == items.get(1))); i++) {
            click(R.id.indicator_shuffle);
            boolean on = host.audio.get().getShuffleMode() == Playlist.ShuffleMode.SHUFFLE;
            // Turning shuffle off leaves order null, which keeps the loop going.
            order = on ? host.audio.get().getPlaylist().shuffledItems : null;
        }

        List<String> heard = new ArrayList<>();

        for (int i = 0; i < 6; i++) {
            // The expected track is read from the shuffled order around the current one, so the
            // test works whichever order was drawn.
            AudioItem next = after(order, host.audio.get().getCurrentItem());
            elapse(LENGTH + 100);
            assertPlaying(next.title);
            heard.add(next.title);
        }

        // Six track ends with repeat-all on: the first three differ, and the next three repeat
        // them in the same order, so the shuffled order survives the wrap.
        assertEquals(3, heard.subList(0, 3).stream().distinct().count());
        assertEquals(heard.subList(0, 3), heard.subList(3, 6));
    }

    /**
     * A sound that cannot be opened (not in the assets) or fails while playing stops the player
     * and the bar shows the ERROR broadcast's message; the list does not move on.
     */
    @Test
    public void unplayableSoundShowsTheError() throws Exception {
        // Written before open, so the activity loads these two items from the file instead of the
        // three bundled ones.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.id = Audio525753.class.getName();
        file.path = "Audio525753/playlist_0";
        file.timestamp = System.currentTimeMillis();
        file.items = Arrays.asList(item("burp1.wav", "Short Burp"), item("gone.wav", "Gone Burp"));
        file.save(RuntimeEnvironment.getApplication(), "Audio525753_playlist.json");
        open();
        assertEquals(2, rows.getAdapter().getItemCount());

        tapRow(1);
        // Opening the missing asset fails at once: the player is stopped and the title row carries
        // the error text.
        assertEquals(AudioService.State.Stopped, host.audio.get().getState());
        assertEquals("Unable to play Gone Burp", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));

        // From now on every source fails 2 s into playback, with what 1 and extra 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(LENGTH, 0);
            info.scheduleErrorAtOffset(2000, 1, 0);
            return info;
        });
        tapRow(0);
        assertEquals(AudioService.State.Playing, host.audio.get().getState());
        // The error at 2 s stops playback long before the track ends, so after the full length the
        // player is still stopped and the index stays at row 0.
        elapse(LENGTH + 100);
        assertEquals(AudioService.State.Stopped, host.audio.get().getState());
        assertEquals("Unable to play Short Burp", text(R.id.track_title));
        assertEquals(0, host.audio.get().getPlaylist().getCurrentIndex());
    }

    /**
     * A finished download's PLAY intent names a list the service does not hold: the service fires
     * the intent that loads it, then plays the track of the list the manager loads. For the list
     * it holds, PLAY plays at once.
     */
    @Test
    public void downloadPlayIntentLoadsItsList() {
        // the first start saves the list's file; a new Host is a restarted process
        open();
        host = new Host();
        assertNull(host.audio.get().getPlaylist());

        Intent play = new Intent("com.miletia.burpsounds.audio.action.PLAY", null, host.app, AudioService.class);
        play.putExtra("com.miletia.burpsounds.extra.TRACK_INDEX", 2);
        play.putExtra("com.miletia.burpsounds.extra.PLAYLIST_ID", Audio525753.class.getName());
        // The load intent names the saved file. Wrapped as an immutable PendingIntent, it is what
        // the service fires when it holds no list with the given PLAYLIST_ID.
        Intent load = Audio525753_PlaylistManager.createLoadIntent(host.app, "Audio525753_playlist.json");
        play.putExtra("com.miletia.burpsounds.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        host.app.startService(play);

        // The started intent is handed to the service directly; the service answers by starting
        // the manager's load and stays stopped.
        host.audio.get().onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        assertEquals(Audio525753_PlaylistManager.ACTION_LOAD, shadowOf(host.app).peekNextStartedService().getAction());
        assertEquals(AudioService.State.Stopped, host.audio.get().getState());

        // settle lets the manager load the list, and the waiting request then plays track 2, Long
        // Burp.
        host.settle();
        assertPlaying("Long Burp");
        assertEquals(Audio525753.class.getName(), host.audio.get().getPlaylist().id);

        play.putExtra("com.miletia.burpsounds.extra.TRACK_INDEX", 0);
        // With the list now held, the same intent for track 0 starts no load and plays Short Burp.
        host.audio.get().onStartCommand(play, 0, 2);
        assertNull(shadowOf(host.app).peekNextStartedService());
        host.settle();
        assertPlaying("Short Burp");
    }

    /**
     * A PLAY request waiting for its list is played from the list the manager has expanded.
     */
    @Test
    public void aWaitingPlayRequestPlaysTheExpandedList() {
        // No activity is started; the manager's current list is a skeleton with only its id and
        // path set.
        host = new Host();
        Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(host.app);
        skeleton.id = Audio525753.class.getName();
        skeleton.path = "Audio525753/playlist_0";
        Audio525753_PlaylistManager.setCurrentPlaylist(skeleton.build());

        // Carries the resource ids of the bundled files, titles, descriptions and types, from
        // which the manager expands the skeleton's items.
        Intent expand = new Intent(Audio525753_PlaylistManager.ACTION_EXPAND, null, host.app, Audio525753_PlaylistManager.class)
                .putExtra(Audio525753_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio525753_track_files)
                .putExtra(Audio525753_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio525753_track_titles)
                .putExtra(Audio525753_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio525753_track_descriptions)
                .putExtra(Audio525753_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio525753_track_types);
        Intent play = new Intent("com.miletia.burpsounds.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("com.miletia.burpsounds.extra.TRACK_INDEX", 2)
                .putExtra("com.miletia.burpsounds.extra.PLAYLIST_ID", Audio525753.class.getName())
                .putExtra("com.miletia.burpsounds.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, expand, PendingIntent.FLAG_IMMUTABLE));
        // The load PendingIntent here wraps the expand intent; after settle, track 2 of the
        // expanded list plays.
        host.audio.get().onStartCommand(play, 0, 1);
        host.settle();

        assertPlaying("Long Burp");
    }

    /**
     * Each call starts a fresh Host and activity, replacing any earlier ones.
     */
    private void open() {
        host = new Host();
        activity = host.start().get();
        rows = activity.findViewById(R.id.recycler);
    }

    private void tapRow(int row) {
        // getChildAt counts laid-out children, which matches the row index only while the list is
        // not scrolled.
        rows.getChildAt(row).performClick();
        host.settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    /**
     * Long-presses the row; its context menu shows as a dialog that lists the items.
     */
    private AlertDialog longPress(int row) {
        rows.getChildAt(row).performLongClick();
        // The row's context menu is read as the most recently shown dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> titles(AlertDialog menu) {
        ListAdapter items = menu.getListView().getAdapter();
        List<String> titles = new ArrayList<>();

        for (int i = 0; i < items.getCount(); i++) {
            titles.add(items.getItem(i).toString());
        }

        return titles;
    }

    private void chooseInMenu(int row, String title) {
        AlertDialog menu = longPress(row);
        // Looks up the action by its displayed title, e.g. "Reset position"; the assertion below
        // names a missing one.
        int index = titles(menu).indexOf(title);
        assertTrue("no " + title + " for row " + row, index >= 0);

        menu.getListView().performItemClick(null, index, 0);
        host.settle();
    }

    private List<Boolean> pauseAndStop(int row) {
        AlertDialog menu = longPress(row);
        List<String> titles = titles(menu);
        menu.dismiss();

        assertTrue(titles.contains("Play"));
        return Arrays.asList(titles.contains("Pause"), titles.contains("Stop"));
    }

    private static AudioItem after(List<AudioItem> order, AudioItem item) {
        // Wraps around, so the item after the last one in order is the first.
        return order.get((order.indexOf(item) + 1) % order.size());
    }

    private void elapse(long millis) {
        // Runs the main-looper tasks due within the span, such as track ends and the bar's time
        // updates, and then settles the host.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private void assertPlaying(String title) {
        assertEquals(AudioService.State.Playing, host.audio.get().getState());
        assertEquals(title, host.audio.get().getCurrentItem().title);
    }

    private SeekBar seekBar() {
        return activity.findViewById(R.id.seekbar);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Marked ASSET, so url is a file name within the list's asset folder, e.g. "burp1.wav".
     */
    private static AudioItem item(String url, String title) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.url = url;
        builder.title = title;
        builder.type = AudioItem.Type.ASSET;
        return builder.build();
    }
}
