/*
 * Keeps one MediaPlayer and drives it through a small state machine. startItem resets the player
 * and prepares it asynchronously, preparedListener seeks and starts it, completionListener
 * advances through the playlist, and errors or stops return to Stopped through halt. Every change
 * of state goes through setState, which mirrors it onto the playlist and broadcasts it. Positions
 * of remote items are saved into the shared cache map when a track is paused, stopped, left or
 * destroyed, and are read back when it is prepared again. Playlists arrive either from a bound
 * client through setPlaylist or from the loader thread through handOver; a PLAY for a list not yet
 * loaded waits in the pending fields until then.
 */
package com.miletia.burpsounds;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer: assets from the APK, remote files from the
 * download cache or over HTTP, and live streams. Clients bind with the START action and send
 * PLAY, PAUSE, STOP, NEXT and PREVIOUS intents; every change is sent as a local broadcast with
 * category DEFAULT. All playback runs on the main thread.
 */
public class AudioService extends Service {

    public enum State {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION_PLAY = "com.miletia.burpsounds.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.miletia.burpsounds.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.miletia.burpsounds.audio.action.STOP";
    private static final String ACTION_NEXT = "com.miletia.burpsounds.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.miletia.burpsounds.audio.action.PREVIOUS";

    /**
     * The app's cache file name, as the activity sets it on the cache service.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * The running service, so that the playlist manager's worker thread can hand it a loaded
     * playlist. Set in onCreate and cleared in onDestroy.
     */
    private static volatile AudioService instance;

    /**
     * Where the next started track begins, in milliseconds. Used once, then reset to 0.
     */
    public int startPosition;

    /**
     * Bound to the main looper and used to move handOver's work onto the main thread; its
     * callbacks are cleared in onDestroy.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;

    /**
     * These fields are volatile because the activity's CacheSyncTask reads them off the main
     * thread.
     */
    private volatile State state = State.Stopped;
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile boolean streaming;

    /**
     * Set by a bound client; when true, setPlaylist plays the new list's current track.
     */
    private boolean autoStart;

    /**
     * A PLAY request for a playlist this service does not hold yet; it is played once the
     * playlist manager has loaded that playlist.
     */
    private String pendingPlaylistId;
    /**
     * -1 asks for no particular track, which play turns into the current track or the first one.
     */
    private int pendingTrackIndex = -1;

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // A stop or another track may have come in while preparing
            if ((mp != player) || (state != State.Preparing)) {
                return;
            }

            // startPosition wins; without it a cached download resumes where it was left
            int position = (startPosition > 0) ? startPosition : getStoredPosition(currentItem);
            startPosition = 0;

            int duration = mp.getDuration();
            // Seeks only inside the track: with a duration of 60000, a position of 90000 is
            // dropped and playback starts at 0. A duration of 0 or less, which means unknown, lets
            // any positive position through.
            if ((position > 0) && ((duration <= 0) || (position < duration))) {
                mp.seekTo(position);
            }

            mp.start();
            setState(State.Playing);
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if ((mp != player) || (state != State.Playing)) {
                return;
            }

            // The track was heard to its end, so it starts from the top next time
            storePosition(currentItem, 0);

            // The playlist applies the repeat and shuffle modes; -1 means the list has ended
            Playlist list = playlist;
            int index = (list != null) ? list.next(Playlist.AdvanceType.AUTOMATIC) : -1;

            if (index == -1) {
                halt();
            } else {
                startItem(list.getItem(index));
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Only the current player's errors stop playback; any other player's error is still
            // reported as handled.
            if (mp == player) {
                fail(currentItem);
            }

            // Handled, so the player does not also call onCompletion
            return true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Dropping queued posts first keeps playPending from running on a destroyed service.
        handler.removeCallbacksAndMessages(null);

        // Saved while state is still Playing or Paused, because isPrepared checks state and the
        // player is released just after.
        rememberPosition();

        if (player != null) {
            player.release();
            player = null;
        }

        state = State.Stopped;

        if (playlist != null) {
            playlist.playerState = State.Stopped;
        }

        // Clears only its own reference, so an instance set by a later onCreate stays in place.
        if (instance == this) {
            instance = null;
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * START is only the bind action, so it is ignored here like any unknown action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // Clearing the pending request keeps a playlist that loads after the stop from
            // starting playback.
            pendingPlaylistId = null;
            stop();
        } else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
            Playlist list = playlist;

            if (list != null) {
                int index = ACTION_NEXT.equals(action) ? list.next(Playlist.AdvanceType.MANUAL) : list.previous();

                // -1: the list ends here (repeat off), so nothing changes
                if (index != -1) {
                    // Saves the old track's position before startItem resets the player.
                    rememberPosition();
                    startItem(list.getItem(index));
                }
            }
        }

        // Not sticky: after the process is killed, the service is not restarted with a null
        // intent, so a later PLAY has to reload its playlist by id.
        return START_NOT_STICKY;
    }

    /**
     * The download's PLAY intent names its playlist. When this service holds another playlist (or
     * none, e.g. after the process was restarted), the request waits and the playlist manager is
     * asked to load the list; onPlaylistLoaded then plays it.
     */
    private void handlePlay(Intent intent) {
        // Missing extras give -1 and null; a null id plays from whatever list is held now.
        int index = intent.getIntExtra("com.miletia.burpsounds.extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra("com.miletia.burpsounds.extra.PLAYLIST_ID");
        Playlist list = playlist;

        // Example: while holding list "a", a PLAY for "b" stores "b" and its index and returns
        // without touching playback. A PLAY for "a", or one with no id, plays at once.
        if ((playlistId != null) && ((list == null) || !playlistId.equals(list.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;

            PendingIntent loadIntent = intent.getParcelableExtra("com.miletia.burpsounds.extra.PLAYLIST_LOAD_INTENT");

            if (loadIntent != null) {
                try {
                    // Sending fails if the PendingIntent was cancelled; the request then waits
                    // until a list with that id arrives some other way.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // Do nothing
                }
            }

            return;
        }

        pendingPlaylistId = null;
        play(index);
    }

    /**
     * Plays the track at index, or the current track when index is not valid (the first in play
     * order when there is none). The track already playing goes on; paused, it resumes.
     */
    private void play(int index) {
        Playlist list = playlist;

        if (list == null) {
            return;
        }

        // Example: index -1 with a current index of 3 plays track 3. With no current track,
        // next(MANUAL) chooses where to start.
        if (!list.isValidIndex(index)) {
            index = list.getCurrentIndex();

            if (index == -1) {
                index = list.next(Playlist.AdvanceType.MANUAL);
            }
        }

        AudioItem item = list.getItem(index);

        if (item == null) {
            return;
        }

        // The index is made current even when playback does not change, so the row mark follows
        // the request.
        list.setCurrentIndex(index);

        // For the same item when not stopped, a Playing track goes on, a Paused one resumes, and a
        // Preparing one is left to finish.
        if ((state != State.Stopped) && AudioItem.isSame(item, currentItem)) {
            if (state == State.Paused) {
                resume();
            }

            return;
        }

        rememberPosition();
        startItem(item);
    }

    /**
     * Opens the item's source and prepares it; preparedListener starts it. A source that cannot
     * be opened stops the player and broadcasts an ERROR.
     */
    private void startItem(AudioItem item) {
        if (item == null) {
            halt();
            return;
        }

        // Compared before currentItem is replaced, so replaying the same track after a stop sends
        // no TRACK_CHANGED.
        boolean changed = !AudioItem.isSame(item, currentItem);
        currentItem = item;
        // Cleared here and set again only by setDataSource, when it falls back to the item's url.
        streaming = false;

        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(preparedListener);
            player.setOnCompletionListener(completionListener);
            player.setOnErrorListener(errorListener);
        } else {
            // reset returns an existing player to the idle state that setDataSource needs.
            player.reset();
        }

        if (changed) {
            Intent intent = newBroadcast("com.miletia.burpsounds.broadcast.TRACK_CHANGED");
            Playlist list = playlist;
            intent.putExtra("com.miletia.burpsounds.extra.TRACK_INDEX", (list != null) ? list.getCurrentIndex() : -1);
            broadcastManager.sendBroadcast(intent);
        }

        // Preparing is set before prepareAsync because preparedListener accepts the callback only
        // in that state.
        setState(State.Preparing);
        broadcastNowPlayingText(getTrackTitle());

        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            setDataSource(item);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item);
        }
    }

    /**
     * An asset lies in the APK's assets under the playlist's folder. A remote file plays from the
     * cache when it is downloaded, else it streams like a live stream.
     */
    private void setDataSource(AudioItem item) throws IOException {
        if (item.isAsset()) {
            Playlist list = playlist;
            String folder = (list != null) ? list.folder : null;
            // Example: folder "set1" and url "a.mp3" open "set1/a.mp3"; a null or empty folder
            // opens "a.mp3" from the assets root.
            String path = ((folder != null) && (folder.length() > 0)) ? folder + "/" + item.url : item.url;

            AssetFileDescriptor fd = getAssets().openFd(path);

            try {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                // Closed in finally once the player has the descriptor and its range, and also
                // when setDataSource throws.
                fd.close();
            }

            return;
        }

        String cachedPath = getCachedPath(item);

        if (cachedPath != null) {
            player.setDataSource(cachedPath);
            return;
        }

        streaming = true;
        player.setDataSource(item.url);
    }

    /**
     * The downloaded file of a remote item, or null when the app's cache has none on disk.
     */
    private static String getCachedPath(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);

        // Only REMOTE items are looked up, and a record counts only while its file still exists on
        // disk.
        if ((cache != null) && item.isCacheable() && cache.isItemCached(item.url)) {
            String path = cache.getItemPath(item.url);

            if ((path != null) && new File(path).exists()) {
                return path;
            }
        }

        return null;
    }

    private void pause() {
        if (state == State.Playing) {
            // Paused before the position is read, so the saved value is where playback actually
            // halted.
            player.pause();
            rememberPosition();
            setState(State.Paused);
        }
    }

    private void resume() {
        if (state == State.Paused) {
            player.start();
            setState(State.Playing);
        }
    }

    private void stop() {
        if (state != State.Stopped) {
            // Saved before halt, because halt moves state to Stopped and isPrepared would then
            // refuse.
            rememberPosition();
            halt();
        }
    }

    /**
     * Resets the player and reports Stopped with an empty now-playing text.
     */
    private void halt() {
        if (player != null) {
            // reset rather than release keeps the player object for the next startItem.
            player.reset();
        }

        streaming = false;
        setState(State.Stopped);
        broadcastNowPlayingText("");
    }

    /**
     * Stops, then broadcasts the error, so that the message is what the player bar shows last.
     */
    private void fail(AudioItem item) {
        halt();

        // Falls back to the url when the title is null or empty; with no item at all, the message
        // gets an empty name.
        String name = (item != null) ? item.title : null;

        if (((name == null) || (name.length() == 0)) && (item != null)) {
            name = item.url;
        }

        Intent intent = newBroadcast("com.miletia.burpsounds.broadcast.ERROR");
        intent.putExtra("com.miletia.burpsounds.extra.ERROR_MESSAGE", getString(R.string.audio_unable_to_play, (name != null) ? name : ""));
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Keeps the position of a prepared remote item in its cache record, if it has one.
     */
    private void rememberPosition() {
        // The player has a meaningful position only in Playing or Paused.
        if (isPrepared() && (player != null)) {
            storePosition(currentItem, player.getCurrentPosition());
        }
    }

    private static void storePosition(AudioItem item, int msecs) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);

        // Saved only while cache.isItemDownloading is true for the url; a remote item without such
        // a record is skipped.
        if ((cache != null) && (item != null) && item.isCacheable() && cache.isItemDownloading(item.url)) {
            cache.setPlaybackPosition(item.url, msecs);
        }
    }

    private static int getStoredPosition(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);

        // Gives 0 without a cache or such a record, so preparedListener then starts from the top
        // unless startPosition is set.
        if ((cache != null) && (item != null) && item.isCacheable() && cache.isItemDownloading(item.url)) {
            return cache.getItem(item.url).playbackPosition;
        }

        return 0;
    }

    /**
     * Every state change is kept on the playlist, for its rows, and broadcast.
     */
    private void setState(State newState) {
        state = newState;

        Playlist list = playlist;
        if (list != null) {
            list.playerState = newState;
        }

        Intent intent = newBroadcast("com.miletia.burpsounds.broadcast.STATE_CHANGED");
        intent.putExtra("com.miletia.burpsounds.extra.STATE", newState.name());
        // This service always sends PLAYER_TYPE 0.
        intent.putExtra("com.miletia.burpsounds.extra.PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNowPlayingText(String text) {
        Intent intent = newBroadcast("com.miletia.burpsounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.miletia.burpsounds.extra.NOW_PLAYING_TEXT", text);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Hands a loaded playlist to the running service; called on the playlist manager's worker
     * thread. A PLAY request waiting for this playlist is played on the main thread.
     */
    static void onPlaylistLoaded(Playlist loadedPlaylist) {
        handOver(loadedPlaylist);
    }

    /**
     * The same as onPlaylistLoaded, for a playlist the manager has expanded.
     */
    static void onPlaylistExpanded(Playlist expandedPlaylist) {
        handOver(expandedPlaylist);
    }

    private static void handOver(final Playlist newPlaylist) {
        final AudioService service = instance;

        if ((service != null) && (newPlaylist != null)) {
            // Posted because this runs on the loader thread, while the pending fields and the
            // player are used on the main thread.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(newPlaylist);
                }
            });
        }
    }

    private void playPending(Playlist newPlaylist) {
        // A list without items cannot play the request, so it keeps waiting
        if ((pendingPlaylistId != null) && pendingPlaylistId.equals(newPlaylist.id) && (newPlaylist.getItemCount() > 0)) {
            // Read before clearing, so play gets the index that was stored with the request.
            int index = pendingTrackIndex;
            pendingPlaylistId = null;

            // With autoStart on, setPlaylist may already start the current track; play then keeps
            // it if it is the same item or switches to the requested one.
            setPlaylist(newPlaylist);
            play(index);
        }
    }

    /**
     * The track playing now goes on; the next one comes from this list. A null list is ignored.
     * With auto start on, the list's current track starts playing.
     */
    public void setPlaylist(Playlist newPlaylist) {
        if (newPlaylist == null) {
            return;
        }

        Playlist oldPlaylist = playlist;
        playlist = newPlaylist;

        // The old list is marked Stopped so its rows stop showing a playing track.
        if ((oldPlaylist != null) && (oldPlaylist != newPlaylist)) {
            oldPlaylist.playerState = State.Stopped;
        }

        // The new list takes the present state because the track playing now keeps playing.
        newPlaylist.playerState = state;

        if (autoStart && (newPlaylist.getCurrentIndex() != -1)) {
            play(newPlaylist.getCurrentIndex());
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
     * The track being played, or when stopped the playlist's current track; null when none.
     */
    public AudioItem getCurrentItem() {
        AudioItem item = currentItem;

        // When stopped, currentItem can be a track from before, so the playlist's current choice
        // is reported instead.
        if ((state == State.Stopped) || (item == null)) {
            Playlist list = playlist;
            item = (list != null) ? list.getCurrentItem() : null;
        }

        return item;
    }

    public String getTrackTitle() {
        AudioItem item = getCurrentItem();

        return ((item != null) && (item.title != null)) ? item.title : "";
    }

    /**
     * In milliseconds; -1 when not prepared.
     */
    public int getCurrentPosition() {
        // isPrepared also checks that the player exists, so player is never null here.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * In milliseconds; -1 when not prepared.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * Seeks a prepared track and broadcasts the new position; otherwise does nothing.
     */
    public void seekTo(int msecs) {
        if (isPrepared()) {
            player.seekTo(msecs);

            Intent intent = newBroadcast("com.miletia.burpsounds.broadcast.POSITION_CHANGED");
            intent.putExtra("com.miletia.burpsounds.extra.SEEK_POSITION", msecs);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public State getState() {
        return state;
    }

    public boolean isPrepared() {
        return ((state == State.Playing) || (state == State.Paused)) && (player != null);
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True while the source is not a local file: a live stream or a remote file not downloaded.
     */
    public boolean isStreaming() {
        // Checked together with state because onDestroy sets Stopped without clearing streaming.
        return streaming && (state != State.Stopped);
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = playlist;
        // OFF without a playlist. setRepeatMode then does nothing, so a mode set before a list
        // arrives is not kept.
        return (list != null) ? list.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        Playlist list = playlist;

        if (list != null) {
            list.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        return (list != null) ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * These getters let bound clients build the control intents without holding the action strings
     * themselves.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
