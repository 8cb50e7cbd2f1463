/*
 * Checks the Audio525753 screen the way a user drives it: clicking rows, the player bar's repeat
 * and shuffle buttons, the toolbar's overflow menu, the long-press menu shown as a dialog, and a
 * recreation. Each test builds its own Host, starts the screen and reads the playback service
 * through host.audio. This lets a change made on the screen be checked in the service, in the
 * preferences under PREFS and in the menu's check marks. Helpers open and close the overflow menu
 * around each read or pick. They also run the main looper so that menus and dialogs exist before
 * they are read.
 */
package com.miletia.burpsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The screen as a user meets it: its rows, the player bar's mode buttons, the options menu, the
 * long-press menu, its dialogs and a recreation.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Preferences file holding REPEAT_MODE and PLAYLIST_MODE as enum names.
     */
    private static final String PREFS = "com.miletia.burpsounds.AudioActivity";

    private static void idle() {
        // Runs the main looper's queued tasks, which showing menus and dialogs needs before they
        // can be read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets every data source prepare, as a ten-minute sound (the clock moves as the test runs);
     * without it the service cannot play a track.
     */
    private static void playable() {
        // Duration 600000 ms with no preparation delay; tests that never call this see playback
        // fail, which recreationKeepsTheStatusTextAndTheInfoDialog depends on.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    private static View row(Audio525753 a, int position) {
        // getChildAt counts laid-out children, so the position matches the adapter row only while
        // the list has not scrolled.
        return ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(position);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static Toolbar openMenu(Audio525753 a) {
        Toolbar bar = a.findViewById(R.id.toolbar);
        // The menu is filled only once the overflow is shown and the looper has run.
        bar.showOverflowMenu();
        idle();
        return bar;
    }

    /** Opens the options menu, as a user does, and picks the item. */
    private static void pick(Audio525753 a, int id) {
        Toolbar bar = openMenu(a);
        bar.getMenu().performIdentifierAction(id, 0);
        bar.hideOverflowMenu();
        idle();
    }

    private static boolean checked(Audio525753 a, int id) {
        Toolbar bar = openMenu(a);
        boolean checked = bar.getMenu().findItem(id).isChecked();
        bar.hideOverflowMenu();
        return checked;
    }

    /** Long-presses a row and picks the context-menu item with the title. */
    private static void longPress(Host host, Audio525753 a, int position, String title) {
        assertTrue(row(a, position).performLongClick());
        idle();
        // The long-press menu appears as an AlertDialog whose list holds the MenuItems, so items
        // are matched by title.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();

        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(((MenuItem) items.getItemAtPosition(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
                host.settle();
                return;
            }
        }
        // Reached only when no item in the dialog has that title.
        fail(title + " is not in the menu");
    }

    private static String shared(Audio525753 a) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static android.support.v7.app.AlertDialog shownDialog() {
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static AudioItem item(String title, String artist, String album, String year, AudioItem.Type type, String url) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.title = title;
        builder.artist = artist;
        builder.album = album;
        builder.year = year;
        builder.type = type;
        builder.url = url;
        return builder.build();
    }

    @Test
    public void rowsShowTheTitlesAndMarkThePlayingTrack() {
        Host host = new Host();
        playable();
        Audio525753 a = host.start().get();
        String[] titles = {"Short Burp", "Deep Burp", "Long Burp"};

        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], text(row(a, i), R.id.track_row_title));
            // No track plays yet, so every state mark is invisible.
            assertEquals(View.INVISIBLE, row(a, i).findViewById(R.id.track_row_state).getVisibility());
        }

        row(a, 1).performClick();
        host.settle();
        assertTrue(host.audio.get().isPlaying());
        assertEquals("Deep Burp", text(a.getWindow().getDecorView(), R.id.track_title));

        for (int i = 0; i < 3; i++) {
            // Only the playing row shows a mark, the play icon; pausing swaps it for the pause
            // icon on the same row.
            assertEquals(i == 1 ? View.VISIBLE : View.INVISIBLE, row(a, i).findViewById(R.id.track_row_state).getVisibility());
        }
        ImageView mark = row(a, 1).findViewById(R.id.track_row_state);
        assertEquals(android.R.drawable.ic_media_play, shadowOf(mark.getDrawable()).getCreatedFromResId());

        a.findViewById(R.id.pause).performClick();
        host.settle();
        mark = row(a, 1).findViewById(R.id.track_row_state);
        assertEquals(View.VISIBLE, mark.getVisibility());
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(mark.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void barButtonsCycleTheModesWithToastsAndMenuChecks() {
        Host host = new Host();
        Audio525753 a = host.start().get();
        SharedPreferences prefs = a.getSharedPreferences(PREFS, 0);
        // With no stored mode, repeat starts off.
        assertTrue(checked(a, R.id.repeat_mode_off));

        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};

        // Each click moves repeat from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and each
        // step must show in the toast, the stored preference, the service and the menu check.
        for (int i = 0; i < 3; i++) {
            a.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], prefs.getString("REPEAT_MODE", null));
            assertEquals(modes[i], host.audio.get().getRepeatMode().name());
            assertTrue(checked(a, items[i]));
        }

        // Shuffle toggles between SHUFFLE and SEQUENTIAL, stored under PLAYLIST_MODE.
        a.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.get().getShuffleMode());
        assertTrue(checked(a, R.id.shuffle_mode_on));

        a.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.get().getShuffleMode());
        assertTrue(checked(a, R.id.shuffle_mode_off));
    }

    @Test
    public void storedModesApplyAtStartAndTheMenuSetsThem() {
        Host host = new Host();
        SharedPreferences prefs = host.app.getSharedPreferences(PREFS, 0);
        // Written before start, so the screen applies them to the service and the menu at startup.
        prefs.edit().putString("REPEAT_MODE", "ALL_TRACKS").putString("PLAYLIST_MODE", "SHUFFLE").commit();
        Audio525753 a = host.start().get();

        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.get().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.get().getShuffleMode());
        assertTrue(checked(a, R.id.repeat_mode_all));
        assertTrue(checked(a, R.id.shuffle_mode_on));

        pick(a, R.id.repeat_mode_single);
        pick(a, R.id.shuffle_mode_off);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.get().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.get().getShuffleMode());
        assertTrue(checked(a, R.id.repeat_mode_single));
        assertTrue(checked(a, R.id.shuffle_mode_off));
    }

    @Test
    public void menuSharesGoesToTheCurrentTrackAndStops() {
        Host host = new Host();
        playable();
        Audio525753 a = host.start().get();

        pick(a, R.id.share);
        // With nothing played, the share text names no track, and the go-to item only shows a
        // toast.
        assertEquals("Listening to Burp Sounds", shared(a));
        pick(a, R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        row(a, 0).performClick();
        host.settle();
        assertTrue(host.audio.get().isPlaying());
        pick(a, R.id.share);
        assertEquals("Listening to Short Burp", shared(a));

        pick(a, R.id.stop);
        host.settle();
        assertTrue(host.audio.get().isStopped());
        pick(a, R.id.share);
        // After stop, the share text still names the last track played.
        assertEquals("Listening to Short Burp", shared(a));
    }

    @Test
    public void sharingATrackNamesItsPartsAndShareableUrl() throws Exception {
        Host host = new Host();
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.id = "com.miletia.burpsounds.Audio525753";
        file.path = "Audio525753/playlist_0";
        file.timestamp = System.currentTimeMillis();
        file.items = Arrays.asList(
                item("T1", "A", "B", "Y", AudioItem.Type.REMOTE, "http://localhost/1.mp3"),
                item("T2", null, "B", "Y", AudioItem.Type.ASSET, "burp1.wav"),
                item("T3", "A", null, "Y", AudioItem.Type.ASSET, "burp2.wav"),
                item("T4", "", "", "Y", AudioItem.Type.LIVE_STREAM, "http://localhost/live"),
                item(null, "A", null, null, AudioItem.Type.REMOTE, "http://localhost/5.mp3"));
        file.save(host.app, "Audio525753_playlist.json");
        Audio525753 a = host.start().get();
        // Null or empty artist and album are left out of the brackets, and only REMOTE and
        // LIVE_STREAM tracks add their URL. A track without a title shares only its URL, even when
        // it has an artist.
        String[] texts = {"T1 (A, B, Y) http://localhost/1.mp3", "T2 (B, Y)", "T3 (A, Y)",
                "T4 (Y) http://localhost/live", "http://localhost/5.mp3"};

        for (int i = 0; i < texts.length; i++) {
            longPress(host, a, i, "Share");
            assertEquals("Listening to " + texts[i], shared(a));
        }
    }

    @Test
    public void settingASoundAsksForWriteSettingsFirst() {
        Host host = new Host();
        Audio525753 a = host.start().get();
        // MODE_ERRORED denies writing settings, so setting a sound must ask for the permission
        // first.
        shadowOf(a.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), a.getPackageName(), AppOpsManager.MODE_ERRORED);

        longPress(host, a, 0, "Set as ringtone");
        android.support.v7.app.AlertDialog dialog = shownDialog();
        assertEquals(a.getString(R.string.write_settings_permission_request), text(dialog.getWindow().getDecorView(), android.R.id.message));
        assertEquals(a.getString(android.R.string.ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(a.getString(android.R.string.cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // OK opens the system write-settings screen for this package.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.miletia.burpsounds", settings.getDataString());
    }

    private static void assertInfoDialog(String title) {
        android.support.v7.app.AlertDialog dialog = shownDialog();
        View view = dialog.getWindow().getDecorView();
        assertEquals("Track info", text(view, android.support.v7.appcompat.R.id.alertTitle));
        assertEquals(title, text(view, R.id.title_text));
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void recreationKeepsTheStatusTextAndTheInfoDialog() {
        Host host = new Host();
        ActivityController<Audio525753> controller = host.start();
        Audio525753 a = controller.get();

        // no media info: the service cannot play it and says so
        row(a, 0).performClick();
        host.settle();
        assertEquals("Unable to play Short Burp", text(a.getWindow().getDecorView(), R.id.track_title));
        longPress(host, a, 1, "Track info");
        assertInfoDialog("Deep Burp");

        // The new activity must show the same status text and an info dialog for the same row.
        controller.recreate();
        host.settle();
        a = controller.get();
        assertEquals("Unable to play Short Burp", text(a.getWindow().getDecorView(), R.id.track_title));
        assertInfoDialog("Deep Burp");
    }

    @Test
    public void formatsPlaybackTimes() {
        // -1 clamps to 0:00 and 999 truncates to whole seconds; seconds always take two digits, as
        // in 1:05.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        // From one hour an hour field appears and minutes take two digits; hours never wrap at 24,
        // so 90000000 ms is 25:00:00.
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
        assertEquals("25:00:00", TimeFormatter.format(90000000));
    }
}
