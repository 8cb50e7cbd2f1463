/*
 * Drives the track cache end to end under Robolectric: each test builds a Host, saves a playlist
 * of remote tracks that point at a loopback HTTP server, starts the launcher activity, then works
 * the long-press menu or sends service intents. It then checks the cache service's records, the
 * files on disk and what the media player was asked to play. The server serves a fixed byte
 * pattern as audio, an HTML page under /page and a 404 under /missing, and under /slow it holds
 * back the second half of the body until the gate latch opens. Main-thread messages, started
 * services and background tasks advance only when the test calls Host.settle or await, so every
 * step that expects progress is followed by one of them.
 */
package com.miletia.burpsounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Jobs 12 and 14: a track's cached download, managed from the long-press menu, and the cache
 * service that keeps the records in the app's files. Downloads come from a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Body served for every audio path. setUp fills it with i mod 256, so a truncated or reordered
     * download fails assertArrayEquals; being static, it is refilled identically before each test.
     */
    private static final byte[] SOUND = new byte[50000];
    /**
     * Prefix of the cache service's intent actions; the error broadcast's action is built from it
     * by replacing "action." with "broadcast.ERROR".
     */
    private static final String A = "com.miletia.burpsounds.AudioCache.action.";
    private static final String FROM_URI = "com.miletia.burpsounds.extra.FROM_URI";

    /**
     * Holds a /slow response after its first half. It counts down only once, so within one test
     * only the first slow transfer is held, and tearDown opens it so no handler thread stays
     * parked past a test.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Every data source the shadowed MediaPlayer was asked to prepare, in order; an empty list
     * means nothing was played.
     */
    private final List<DataSource> played = new ArrayList<>();
    private HttpServer server;
    /**
     * Assigned at the start of each test rather than in setUp, so a test can swap in a fresh Host
     * midway, as the service-lifetime test does.
     */
    private Host host;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < SOUND.length; i++) {
            SOUND[i] = (byte) i;
        }
        // The downloads land under getExternalFilesDir, so external storage is reported as mounted
        // before any test runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The shadow player needs media info for each source it prepares; this provider records
        // the source and reports a 1000 ms track with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        // Port 0 lets the system pick a free port, which url() reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths under /page answer with a small sign-in HTML page even though they end in
            // .mp3; the tests expect such a response to count as a download error.
            boolean html = path.startsWith("/page");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.startsWith("/missing")) {
                // A length of -1 sends the 404 with no body at all.
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = html ? "<html><body>Sign in</body></html>".getBytes("UTF-8") : SOUND;
                // The exact body length is announced, so the client can tell a complete transfer
                // from one that was cut short.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                try {
                    if (path.startsWith("/slow")) {
                        // half now, the rest once the test opens the gate
                        out.write(body, 0, body.length / 2);
                        out.flush();
                        // With SOUND at 50000 bytes, 25000 are written and flushed, then the
                        // handler waits up to ten seconds on the gate before writing the remaining
                        // 25000.
                        gate.await(10, TimeUnit.SECONDS);
                        out.write(body, body.length / 2, body.length - body.length / 2);
                    } else {
                        out.write(body);
                    }
                } catch (IOException | InterruptedException e) {
                    // the client went away
                }
            }
            // Reached on every path, including the 404 and a client that hung up, so each exchange
            // is released.
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Opens the gate first, so a handler still parked on a slow response can finish before the
        // server stops.
        gate.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The app's saved playlist, fresh, with one REMOTE track a URL; the activity loads it.
     */
    private void playlist(String... urls) throws IOException {
        // Must be called before Host.start. Each URL becomes a REMOTE item titled by its index, so
        // menu positions follow the argument order.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.timestamp = System.currentTimeMillis();
        file.id = "com.miletia.burpsounds.Audio525753";
        file.path = "Audio525753/playlist_0";
        file.items = new ArrayList<>();
        for (String url : urls) {
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.url = url;
            builder.title = "Remote " + file.items.size();
            builder.type = AudioItem.Type.REMOTE;
            file.items.add(builder.build());
        }
        file.save(host.app, "Audio525753_playlist.json");
    }

    /**
     * The group ids of the long-press menu of a track.
     */
    private static List<Integer> menu(Audio525753 activity, int position) {
        // A new menu is built on every call, so the groups reflect the track's cache state at that
        // moment.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateTrackContextMenu(menu, position);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /**
     * Picks the first item in the wanted group and requires the activity to report it as handled;
     * a missing group fails with the group and track named.
     */
    private static void select(Audio525753 activity, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateTrackContextMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                assertTrue(activity.onContextItemSelected(menu.getItem(i)));
                return;
            }
        }
        throw new AssertionError("no menu group " + group + " for track " + position);
    }

    /**
     * Starts the cache service the way another component would, adding the URL extra only when one
     * is given; settle then delivers it through Host.dispatch.
     */
    private void send(String action, String url) {
        Intent intent = new Intent(A + action, null, host.app, AudioCacheService.class);
        if (url != null) {
            intent.putExtra(FROM_URI, url);
        }
        host.app.startService(intent);
        host.settle();
    }

    /**
     * Runs main-thread messages until the condition holds, for a downloader on its own thread.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times with 20 ms sleeps, about ten seconds in all. It idles the main
        // looper on each pass so callbacks posted by the worker thread run, and the final assert
        // fails the test if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static AudioCacheMap read(File file) throws IOException {
        // Reads a cache file into a standalone map, independent of any running service.
        AudioCacheMap map = new AudioCacheMap(0, null);
        map.read(file);
        return map;
    }

    /**
     * Where downloads are expected to land; mkdirs lets a test place a file there before any
     * download has created the directory.
     */
    private String cacheDir() {
        File dir = new File(host.app.getExternalFilesDir(null), "audio_cache");
        dir.mkdirs();
        return dir.getPath();
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCachePlaysItAndDeleteRemovesIt() throws Exception {
        host = new Host();
        String url = url("/sounds/burp1.mp3");
        playlist(url);
        Audio525753 activity = host.start().get();
        AudioCacheService cache = host.cache.get();
        // Before any download the test expects groups 11 and 12 to be offered, but neither 13,
        // which it later uses to cancel, nor 19, which it uses to delete.
        assertTrue(menu(activity, 0).contains(11) && menu(activity, 0).contains(12));
        assertFalse(menu(activity, 0).contains(13) || menu(activity, 0).contains(19));

        // Group 11 downloads at once; the settle runs the downloader and everything that follows
        // from it until the track is playing.
        select(activity, 0, 11);
        host.settle();

        String path = cache.getItemPath(url);
        // The file takes the last segment of the URL's path as its name inside cacheDir().
        assertEquals(cacheDir() + "/burp1.mp3", path);
        assertArrayEquals(SOUND, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, cache.getItem(url).status);
        assertTrue(cache.isItemCached(url));
        // the autoplay intent reached the player, which plays the downloaded file
        assertEquals(url, host.audio.get().getCurrentItem().url);
        assertTrue(played.contains(DataSource.toDataSource(path)));
        assertTrue(host.audio.get().isPlaying());
        assertTrue(menu(activity, 0).contains(19));
        assertFalse(menu(activity, 0).contains(13));
        // The service has left the foreground, since no transfer is still running.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Download again finds it cached and leaves no download notification up
        select(activity, 0, 11);
        host.settle();
        assertTrue(shadowOf(cache).isForegroundStopped());

        select(activity, 0, 19);
        host.settle();

        assertFalse(new File(path).exists());
        assertFalse(cache.isItemCached(url));
        // Deleting returns the record to READY rather than removing it, so getItem still finds it.
        assertEquals(CacheItem.ItemStatus.READY, cache.getItem(url).status);
        assertFalse(menu(activity, 0).contains(19));
    }

    @Test
    public void downloadLaterQueuesAndCancelStopsQueuedAndRunningDownloads() throws Exception {
        host = new Host();
        String running = url("/slow/burp2.mp3");
        String queued = url("/sounds/burp3.mp3");
        playlist(running, queued);
        Audio525753 activity = host.start().get();
        AudioCacheService cache = host.cache.get();

        // Group 12 only queues: no settle follows, so both records stay QUEUED and the downloader
        // intents wait in the started-service list.
        select(activity, 0, 12);
        select(activity, 1, 12);
        assertEquals(CacheItem.ItemStatus.QUEUED, cache.getItem(running).status);
        assertEquals(CacheItem.ItemStatus.QUEUED, cache.getItem(queued).status);
        assertTrue(menu(activity, 1).contains(13));

        // the downloader runs on its own worker thread, as on a device
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        for (int id = 1; id <= 2; id++) {
            // Start ids 1 and 2 take the two queued download intents in the order they were
            // selected.
            downloader.get().onStartCommand(shadowOf(host.app).getNextStartedService(), 0, id);
        }
        // The server has sent half the body and is waiting on the gate, so the first track stays
        // DOWNLOADING here.
        await(() -> cache.getItem(running).status == CacheItem.ItemStatus.DOWNLOADING);
        assertTrue(menu(activity, 0).contains(13));

        select(activity, 1, 13);
        // The cancel selection started FileDownloader again; its intent is delivered by hand as
        // start id 3, and idle runs what it posts to the main thread.
        downloader.get().onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.ItemStatus.CANCELLED, cache.getItem(queued).status);

        select(activity, 0, 13);
        downloader.get().onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 4);
        // The gate opens only after the cancel has been delivered, so the transfer is stopped
        // partway; await then waits for the worker to report CANCELLED.
        gate.countDown();
        await(() -> cache.getItem(running).status == CacheItem.ItemStatus.CANCELLED);

        String path = cache.getItemPath(running);
        assertFalse(new File(path).exists());
        // Neither the final name nor the .part file may be left behind after a cancel.
        assertFalse(new File(path + ".part").exists());
        assertFalse(new File(cache.getItemPath(queued)).exists());
        assertFalse(cache.isItemCached(running));
        assertFalse(menu(activity, 0).contains(13));
        downloader.destroy();
        // once the last transfer has ended the cache is saved
        host.settle();
        // The status is read back from disk rather than from the service, showing that CANCELLED
        // was persisted.
        assertEquals(CacheItem.ItemStatus.CANCELLED, read(host.app.getFileStreamPath("audio_cache.dat")).getItemStatus(running));
    }

    @Test
    public void anHtmlPageOrAMissingFileIsAnError() throws Exception {
        host = new Host();
        String page = url("/page/burp4.mp3");
        String missing = url("/missing/burp5.mp3");
        playlist(page, missing);
        Audio525753 activity = host.start().get();
        AudioCacheService cache = host.cache.get();
        List<Intent> errors = new ArrayList<>();
        // Host.listen adds the default category, so the broadcasts are caught whether or not they
        // carry it.
        host.listen(new IntentFilter(A.replace("action.", "broadcast.ERROR")), errors);

        select(activity, 0, 11);
        // Both downloads are selected before a single settle; the loop below expects their errors
        // in selection order.
        select(activity, 1, 11);
        host.settle();

        for (String url : new String[]{page, missing}) {
            assertEquals(CacheItem.ItemStatus.ERROR, cache.getItem(url).status);
            assertFalse(cache.isItemCached(url));
            assertFalse(new File(cache.getItemPath(url)).exists());
        }
        assertFalse(menu(activity, 0).contains(19));
        // nothing downloaded, so nothing plays
        assertTrue(played.isEmpty());
        // each error names its track and says what went wrong
        assertEquals(2, errors.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(i == 0 ? page : missing, errors.get(i).getStringExtra("com.miletia.burpsounds.extra.FILE"));
            assertTrue(errors.get(i).getStringExtra("com.miletia.burpsounds.extra.ERROR_MESSAGE").length() > 0);
        }

        // a download that fails after the service switched to another cache still ends its transfer
        assertTrue(cache.download(missing, false, false, null));
        // The download was accepted and its transfer holds the foreground before the cache is
        // switched.
        assertFalse(shadowOf(cache).isForegroundStopped());
        // The 404 failure is processed only in the settle after the switch, yet the foreground
        // still stops.
        cache.switchCache("other.dat", false);
        host.settle();
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void theCacheServiceTakesItsIntents() throws Exception {
        host = new Host();
        String url = url("/sounds/burp6.mp3");
        playlist(url);
        // The service is used before the activity exists to bind it.
        AudioCacheService cache = host.cache.get();
        File file = host.app.getFileStreamPath("audio_cache.dat");

        // a download asked for before the screen binds the service is kept in the app's cache
        send("DOWNLOAD", url);
        // start settles, which runs the pending DOWNLOAD intent and the downloader it starts; this
        // path only downloads, so nothing plays.
        host.start();
        String path = cache.getItemPath(url);
        assertArrayEquals(SOUND, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, cache.getItem(url).status);
        assertTrue(played.isEmpty());

        // SAVE_CACHE without a file name saves the current cache file
        file.delete();
        send("SAVE_CACHE", null);
        assertTrue(read(file).isItemCached(url));

        // LOAD_CACHE reads the current file again and keeps the records held
        AudioCacheMap other = read(file);
        String key = url("/sounds/other.mp3");
        other.setItemStatus(key, CacheItem.ItemStatus.ERROR);
        other.write(file);
        send("LOAD_CACHE", null);
        assertEquals(CacheItem.ItemStatus.ERROR, cache.getItem(key).status);
        assertTrue(cache.isItemCached(url));

        // a load of another cache file is dropped, and a later load of it starts again
        other.write(host.app.getFileStreamPath("other.dat"));
        // The test expects each attempt to start AudioCacheLoader and, after settling, the current
        // file name to remain unchanged, so neither load switches the cache.
        Intent load = new Intent(A + "LOAD_CACHE", null, host.app, AudioCacheService.class).putExtra("com.miletia.burpsounds.extra.FILENAME", "other.dat");
        for (int i = 0; i < 2; i++) {
            cache.onStartCommand(load, 0, 100 + i);
            assertEquals(AudioCacheLoader.class.getName(), shadowOf(host.app).peekNextStartedService().getComponent().getClassName());
            host.settle();
        }
        assertEquals("audio_cache.dat", cache.currentFilename);

        send("DELETE", url);
        assertFalse(new File(path).exists());
        assertFalse(cache.isItemCached(url));
    }

    @Test
    public void theCacheOutlivesTheServiceAndTakesInTheActivityCache() throws Exception {
        host = new Host();
        String url = url("/sounds/burp7.mp3");
        String merged = url("/sounds/merged.mp3");
        String shared = url("/sounds/shared.mp3");
        playlist(url);
        // Records left in the activity's own cache file, which the service is expected to merge
        // into its cache and then delete.
        AudioCacheMap activityCache = new AudioCacheMap(0, null);
        activityCache.setItemStatus(merged, CacheItem.ItemStatus.DOWNLOADED);
        activityCache.setItemAvailable(merged, true);
        activityCache.write(host.app.getFileStreamPath("Audio525753_cache.dat"));
        AudioCacheMap sharedCache = new AudioCacheMap(0, null);
        sharedCache.setItemStatus(shared, CacheItem.ItemStatus.ERROR);
        sharedCache.write(host.app.getFileStreamPath("audio_cache.dat"));

        ActivityController<Audio525753> controller = host.start();
        AudioCacheService cache = host.cache.get();

        assertEquals(CacheItem.ItemStatus.ERROR, cache.getItem(shared).status);
        assertTrue(cache.isItemCached(merged));
        assertFalse(host.app.getFileStreamPath("Audio525753_cache.dat").exists());
        // No cache is registered under the activity's file name after the merge.
        assertNull(AudioCacheService.getCache("Audio525753_cache.dat"));
        // the player finds the records under the app's cache file name
        assertTrue(AudioCacheService.getCache("audio_cache.dat").isItemCached(merged));

        // the service ends once the screen is gone: its records are saved
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").delete());
        // The file was deleted just above, so finding merged in it afterwards shows that shutting
        // down wrote it.
        controller.pause().stop().destroy();
        host.cache.destroy();
        host.settle();
        AudioCacheMap saved = read(host.app.getFileStreamPath("audio_cache.dat"));
        assertTrue(saved.isItemCached(merged));

        // and a new service loads them again
        host = new Host();
        host.start();
        assertTrue(host.cache.get().isItemCached(merged));
        assertEquals(CacheItem.ItemStatus.ERROR, host.cache.get().getItem(shared).status);
    }

    @Test
    public void cacheSyncMatchesTheRecordsToTheFiles() throws Exception {
        host = new Host();
        String gone = url("/sounds/gone.mp3");
        String kept = url("/sounds/kept.mp3");
        String queued = url("/sounds/burp8.mp3");
        String stale = url("/sounds/stale.mp3");
        playlist(gone, kept, queued, stale);
        String dir = cacheDir();
        // Only kept.mp3 is written; gone.mp3 is recorded as downloaded and available but has no
        // file behind it.
        Files.write(new File(dir, "kept.mp3").toPath(), SOUND);

        AudioCacheMap records = new AudioCacheMap(0, null);
        records.setItemPath(gone, dir + "/gone.mp3");
        records.setItemAvailable(gone, true);
        records.setItemStatus(gone, CacheItem.ItemStatus.DOWNLOADED);
        records.setItemPath(kept, dir + "/kept.mp3");
        records.setItemStatus(kept, CacheItem.ItemStatus.DOWNLOADED);
        records.setItemStatus(queued, CacheItem.ItemStatus.QUEUED);
        // stale is recorded as PLAYING although nothing plays when the activity starts.
        records.setItemStatus(stale, CacheItem.ItemStatus.PLAYING);
        records.write(host.app.getFileStreamPath("audio_cache.dat"));

        // The settle in start lets the sync and the restarted download finish before any check.
        Audio525753 activity = host.start().get();
        AudioCacheService cache = host.cache.get();

        // a downloaded file that is gone is no longer cached; one that is there is
        assertFalse(cache.isItemCached(gone));
        assertFalse(menu(activity, 0).contains(19));
        assertTrue(cache.isItemCached(kept));
        assertTrue(menu(activity, 1).contains(19));
        // a download left queued is started again
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, cache.getItem(queued).status);
        assertArrayEquals(SOUND, Files.readAllBytes(new File(cache.getItemPath(queued)).toPath()));
        // a track marked playing while nothing plays is stopped
        assertEquals(CacheItem.ItemStatus.STOPPED, cache.getItem(stale).status);
    }
}
