/*
 * Drives the long-press menu of Audio525753 against a five-track playlist that is saved before the
 * screen starts, checking Track info, set-as-sound and Share. setUp starts a loopback HTTP server
 * first, because the remote and live-stream URLs in the playlist are built from its port. The
 * server answers /7.html with a stream stats page and every other path with REMOTE_SOUND. Each
 * test picks a menu item by group and row through menuItem and longPress, and lets queued work
 * finish with host.settle(). It then reads the latest dialog, the toasts, the default sound URIs
 * or the broadcasts gathered in broadcasts.
 */
package com.miletia.burpsounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Track info, set as sound and share of a track, through the screen's long-press menu (jobs 9,
 * 10 and 11). The playlist is a saved file: two sounds of the APK, a file and a live stream on a
 * loopback server, and an asset the APK lacks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ManagedDialogs.class)
public class InfoAndRingtoneTest {
    /**
     * Broadcast actions the set-as-sound work sends; setUp listens for both, so each test sees
     * successes and failures in broadcasts in the order they were sent.
     */
    private static final String SET = "com.miletia.burpsounds.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.miletia.burpsounds.SetRingtoneService.ERROR";
    /**
     * The info dialog joins its stats lines with the platform line separator, so the expected text
     * is built with the same separator.
     */
    private static final String NL = System.lineSeparator();
    /**
     * Body served for every path except /7.html; setting the remote track as a sound must copy
     * exactly these bytes.
     */
    private static final byte[] REMOTE_SOUND = "ID3 a remote burp".getBytes();

    private HttpServer server;
    private String base;
    private Host host;
    private ActivityController<Audio525753> controller;
    /**
     * Filled by host.listen from setUp onward; JUnit builds a new instance per test, so each test
     * starts with an empty list.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base is read back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the stats page path gets HTML; its comma-separated values feed the live-stream
            // info dialog.
            byte[] body = exchange.getRequestURI().getPath().equals("/7.html")
                    ? "<html><body>5,1,9,100,4,128,Belcher - Live</body></html>".getBytes("UTF-8") : REMOTE_SOUND;
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        host = new Host();
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.id = "com.miletia.burpsounds.Audio525753";
        file.path = "Audio525753/playlist_0";
        file.timestamp = System.currentTimeMillis();
        file.items = Arrays.asList(item(AudioItem.Type.ASSET, "burp1.wav", "Short Burp", "A quick little burp."),
                item(AudioItem.Type.ASSET, "burp2.wav", "Deep Burp", null),
                item(AudioItem.Type.REMOTE, base + "/sounds/remote.mp3", "Remote Burp", null),
                item(AudioItem.Type.LIVE_STREAM, base + "/;stream.mp3", "Burp Radio", "All day"),
                item(AudioItem.Type.ASSET, "gone.wav", "Gone Burp", null));
        // Set after build, these fields reach the share text as (Belcher, 1999), while the remote
        // file's own tags override them in the info dialog.
        file.items.get(2).artist = "Belcher";
        file.items.get(2).year = "1999";
        // Saved before host.start so the screen loads this list instead of expanding its built-in
        // three tracks; the five-row check below confirms which list was used.
        file.save(host.app, "Audio525753_playlist.json");
        controller = host.start();
        assertEquals(5, activity().<android.support.v7.widget.RecyclerView>findViewById(R.id.recycler).getAdapter().getItemCount());

        // Registered after the screen starts, and only for the two set-as-sound actions, so
        // playlist broadcasts never land in broadcasts.
        IntentFilter filter = new IntentFilter(SET);
        filter.addAction(ERROR);
        host.listen(filter, broadcasts);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Clears the descriptor transform tagAsset installs, so no later test keys asset metadata
        // by offset.
        DataSource.reset();
    }

    private static AudioItem item(AudioItem.Type type, String url, String title, String description) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.type = type;
        builder.url = url;
        builder.title = title;
        builder.description = description;
        return builder.build();
    }

    private Audio525753 activity() {
        return controller.get();
    }

    /**
     * The item of that group in the track's long-press menu, null when the menu lacks it.
     */
    private MenuItem menuItem(int group, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity());
        // The screen fills the menu for that row, so a menu item that the screen leaves out for a
        // track, such as ringtone on a device without a phone, makes this return null.
        activity().onCreateTrackContextMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void longPress(int group, int position) {
        MenuItem item = menuItem(group, position);
        assertNotNull("menu group " + group, item);
        // The screen must report the chosen item as handled.
        assertTrue(activity().onContextItemSelected(item));
    }

    /**
     * The info dialog's rows: title, artist, album, year, stream stats, description; "-" for a
     * hidden row.
     */
    private static String rows(Dialog dialog) {
        StringBuilder rows = new StringBuilder();
        // Each id adds its text, or - when hidden, and a bar; an asset with four tags and no stats
        // gives Big Burp|Burper|Gas|2012|-|A quick little burp.|
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            rows.append(view.getVisibility() == View.VISIBLE ? view.getText() : "-").append('|');
        }
        return rows.toString();
    }

    /**
     * Long-presses Track info: the progress dialog shows at once, and the info dialog once the
     * fetch is done.
     */
    private Dialog trackInfo(int position) {
        longPress(6, position);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("Getting track info…", shadowOf(progress).getMessage().toString());
        host.settle();
        assertFalse(progress.isShowing());
        // getLatestDialog returns the last dialog created, so this must be the support AlertDialog
        // and it must still be showing.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof AlertDialog && info.isShowing());
        return info;
    }

    private void tagAsset(String name, int key, String value) throws Exception {
        // Each descriptor is turned into a key built from its start offset, so the descriptor the
        // screen opens later for the same asset maps to the same data source that holds the
        // metadata.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = host.app.getAssets().openFd("Audio525753/" + name);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()), key, value);
        fd.close();
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
        // The title tag replaces the item's Short Burp, the description still comes from the item,
        // and the stats row stays hidden for an asset.
        tagAsset("burp1.wav", MediaMetadataRetriever.METADATA_KEY_TITLE, "Big Burp");
        tagAsset("burp1.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Burper");
        tagAsset("burp1.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Gas");
        tagAsset("burp1.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "2012");

        assertEquals("Big Burp|Burper|Gas|2012|-|A quick little burp.|", rows(trackInfo(0)));
    }

    @Test
    public void trackInfoOfARemoteFileAndOfAnAssetItLacks() {
        // A file without a title tag keeps the item's title; a missing asset shows the item alone.
        String url = base + "/sounds/remote.mp3";
        // Metadata is keyed by the URL the screen gives the retriever; the artist and year tags
        // replace the item's Belcher and 1999, and the missing album and null description hide
        // their rows.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged Belcher");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        assertEquals("Remote Burp|Tagged Belcher|-|2001|-|-|", rows(trackInfo(2)));

        // gone.wav is not among the APK's assets, yet the fetch still ends in an info dialog,
        // showing only the item's title.
        assertEquals("Gone Burp|-|-|-|-|-|", rows(trackInfo(4)));
    }

    @Test
    public void trackInfoOfALiveStreamComesFromItsStatsPage() {
        // The page values 5,1,9,100,4,128 come out as 5 listeners with 4 unique, peak 9, max 100
        // and 128 kbps, and the song text joins the title after a blank line.
        assertEquals("Burp Radio" + NL + NL + "Belcher - Live|-|-|-|Online" + NL + "Listeners: 5 (4 unique)" + NL + "Peak listeners: 9"
                + NL + "Max listeners: 100" + NL + "Bitrate: 128 kbps|All day|", rows(trackInfo(3)));

        // With the server down the stats fetch fails, and the dialog falls back to the item's
        // title and description.
        server.stop(0);
        assertEquals("Burp Radio|-|-|-|-|All day|", rows(trackInfo(3)));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() {
        longPress(6, 2);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Captured before the cancel, because the task is checked after its dialog is gone.
        TrackInfoTask task = activity().trackInfoTask;
        progress.cancel();
        host.settle();

        assertTrue(task.isCancelled());
        assertFalse(progress.isShowing());
        // No info dialog was created after the cancel, so the cancelled progress dialog is still
        // the latest one.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void bothDialogsSurviveRecreation() throws Exception {
        tagAsset("burp1.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Burper");
        longPress(6, 0);
        // Recreating while the fetch runs must show a new progress dialog, and the fetch still
        // completes into an info dialog for the new activity.
        controller.recreate();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        host.settle();
        assertFalse(progress.isShowing());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Short Burp|Burper|-|-|-|A quick little burp.|", rows(info));

        // A second recreation restores the info dialog as a new instance with the same rows.
        controller.recreate();
        host.settle();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored != info && restored.isShowing());
        assertEquals("Short Burp|Burper|-|-|-|A quick little burp.|", rows(restored));
    }

    /**
     * MODE_DEFAULT is an app's state after its install: it may not write settings.
     */
    private void writeSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
        // Only MODE_ALLOWED lets canWrite report true; the assert proves the shadow mode took
        // effect.
        assertEquals(mode == AppOpsManager.MODE_ALLOWED, Settings.System.canWrite(activity()));
    }

    private byte[] soundOf(int type) throws Exception {
        // Null would mean no sound of that type was ever set.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        assertNotNull(uri);
        try (InputStream in = host.app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = host.app.getAssets().open("Audio525753/" + name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void setsATrackAsRingtoneNotificationOrAlarmSound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Groups 1, 2 and 3 set ringtone, notification and alarm: row 0 is burp1.wav, row 2 the
        // remote file and row 1 burp2.wav.
        longPress(1, 0);
        longPress(2, 2);
        longPress(3, 1);
        // All three requests complete here, and their broadcasts keep the order of the requests.
        host.settle();

        assertArrayEquals(asset("burp1.wav"), soundOf(RingtoneManager.TYPE_RINGTONE));
        assertArrayEquals(REMOTE_SOUND, soundOf(RingtoneManager.TYPE_NOTIFICATION));
        assertArrayEquals(asset("burp2.wav"), soundOf(RingtoneManager.TYPE_ALARM));
        assertEquals(3, broadcasts.size());
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            assertEquals(SET, broadcasts.get(i).getAction());
            assertEquals(types[i], broadcasts.get(i).getIntExtra("com.miletia.burpsounds.SetRingtoneService.RINGTONE_TYPE", -1));
        }
    }

    @Test
    public void withoutPermissionsTheSettingsScreenAndTheStorageRequestComeFirst() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowActivity screen = shadowOf(activity());
        writeSettings(AppOpsManager.MODE_DEFAULT);

        longPress(2, 1);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("To set a sound, allow this app to modify system settings.", confirm.<TextView>findViewById(android.R.id.message).getText().toString());
        // Without write-settings the screen asks first; OK opens the system screen for this
        // package with request code 50.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.miletia.burpsounds", settings.intent.getDataString());
        assertEquals(50, settings.requestCode);

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Returning from settings with RESULT_CANCELED still goes on once canWrite is true, moving
        // to the storage request; no service starts before storage is granted.
        activity().onActivityResult(50, Activity.RESULT_CANCELED, null);
        ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Here the code is 2 for this notification request, while the alarm request in
        // refusedPermissionsSetNothing uses 3.
        assertEquals(2, request.requestCode);
        assertNull(shadowOf(host.app).peekNextStartedService());

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting storage resumes the remembered request, so row 1, burp2.wav, becomes the
        // notification sound.
        activity().onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertArrayEquals(asset("burp2.wav"), soundOf(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refusedPermissionsSetNothing() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowActivity screen = shadowOf(activity());
        writeSettings(AppOpsManager.MODE_DEFAULT);

        // cancel on the settings question forgets the track, so the return from settings asks no more
        longPress(3, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();
        // Cancel on the question opens no settings screen.
        assertNull(screen.getNextStartedActivityForResult());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // A later result for request 50 finds no track waiting and requests nothing.
        activity().onActivityResult(50, Activity.RESULT_OK, null);
        assertNull(screen.getLastRequestedPermission());

        // a user who was asked before gets the reason first; then denies
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        longPress(3, 0);
        AlertDialog reason = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("To set a sound, allow this app to save files.", reason.<TextView>findViewById(android.R.id.message).getText().toString());
        reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // The storage request follows OK on the reason dialog, here with code 3.
        assertEquals(3, screen.getLastRequestedPermission().requestCode);
        activity().onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        host.settle();

        // A denial leaves the alarm sound unset and sends no broadcast.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void setAsSoundToastsEachRefusal() {
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        longPress(3, 0);
        // External storage is not yet mounted in this test, so the alarm request stops with a
        // toast.
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        longPress(2, 3);
        // Row 3 is the live stream, which can never become a sound.
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());

        // Taken while the device still has a phone; once the phone type is none the menu drops the
        // item, yet selecting the stale item still only toasts.
        MenuItem ringtone = menuItem(1, 0);
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(menuItem(1, 0));
        activity().onContextItemSelected(ringtone);
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());

        // None of the three refusals starts a service.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void aSoundThatCannotBeCopiedBroadcastsAnError() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Row 4 is gone.wav, which the APK lacks, so the copy fails with one ERROR broadcast and
        // no alarm URI.
        longPress(3, 4);
        host.settle();

        assertEquals(1, broadcasts.size());
        assertEquals(ERROR, broadcasts.get(0).getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesATrack() {
        longPress(4, 2);

        Intent share = shadowOf(activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // A remote track shares its title, then artist and year in brackets, then its URL.
        assertEquals("Listening to Remote Burp (Belcher, 1999) " + base + "/sounds/remote.mp3", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
