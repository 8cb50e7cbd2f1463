package com.miletia.burpsounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Handles loading, expanding and saving of playlists in the background.
 * The status of the current operation is kept in shared preferences and the results are sent
 * as local broadcasts.
 */
public class Audio525753_PlaylistManager extends IntentService {

    /**************************************** Constants ******************************************/

    private static final String PREFIX = "com.miletia.burpsounds.Audio525753.PlaylistManager.";

    /**
     * getLoadStatus and putStatusPref must both use this preferences name, or the stored status
     * will not be found.
     */
    private static final String PREFS_NAME = "com.miletia.burpsounds.Audio525753.PlaylistManager";

    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Extra keys use a different prefix from PREFIX, so receivers must read them through these
     * constants.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.miletia.burpsounds.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.miletia.burpsounds.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.miletia.burpsounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.miletia.burpsounds.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.miletia.burpsounds.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.miletia.burpsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.miletia.burpsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.miletia.burpsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.miletia.burpsounds.PlaylistManager.extra.STATUS";

    private static final String SP_STATUS = "STATUS";

    /**************************************** Statics *****************************************/

    // the currently loaded playlist
    private static Playlist currentPlaylist;

    /**************************************** Fields ******************************************/

    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /*************************** Constructor *****************************/

    public Audio525753_PlaylistManager() {
        // This name is used for the worker thread that runs onHandleIntent.
        super("Audio525753_PlaylistManager");
    }

    /*************************** Lifecycle ****************************/

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // if the playlist file is still pending or being loaded, mark it as cancelled
        if ((status != LoadStatus.SAVING)
                && (playlistFile != null)
                && (playlistFile.state == Playlist.PlaylistFile.State.LOADING
                    || playlistFile.state == Playlist.PlaylistFile.State.READY)) {
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        // if the expander is still pending or expanding, mark it as cancelled
        if (playlistExpander != null
                && (playlistExpander.state == Playlist.PlaylistExpander.State.EXPANDING
                    || playlistExpander.state == Playlist.PlaylistExpander.State.READY)) {
            // A READY expander has not started yet but is cancelled too, so that expand does not
            // run after the service is gone.
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellation is handled here on the main thread because onHandleIntent runs one intent
        // at a time, so a queued CANCEL would only be seen after the running load or expand had
        // finished. The intent is still passed to super, which queues it, and onHandleIntent then
        // ignores it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // user requested to cancel the current operation
            cancelled = true;
            // mark the file load as cancelled
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            // mark the expander as cancelled
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping the service leads to onDestroy, which marks any pending file load or
            // expander as cancelled.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /*************************** Methods ****************************/

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * The playlist is static, so it is shared by every instance of the service and outlives the
     * service for as long as the process lives.
     */
    static void setCurrentPlaylist(@Nullable final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Gets the last load status, saved in preferences.
     */
    static LoadStatus getLoadStatus(@NonNull ContextWrapper context) {
        LoadStatus retStatus = LoadStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((sp != null) && sp.contains(SP_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name is not a current
            // LoadStatus constant, so renaming a constant breaks reading a value written earlier.
            retStatus = LoadStatus.valueOf(sp.getString(SP_STATUS, LoadStatus.UNKNOWN.name()));
        }
        return retStatus;
    }

    static Intent createLoadIntent(@NonNull Context context, @NonNull String filename) {
        // The intent names this class explicitly, so it is only delivered to this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio525753_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // a max age of 0 never marks the file on the device as stale
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Loads the playlist file from the device.
     * Returns null if the file is missing or could not be read, if the load was cancelled or failed,
     * or if a max age greater than 0 is given and the file is older than it.
     * @return the playlist from the file, or null if the file is not loaded for whatever reason.
     */
    @Nullable
    private Playlist loadPlaylistFile(@NonNull String filename, long maxAgeMilliSecs) {
        // create a new playlist file loader
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                Playlist playlistFromFile = null;
                // The time is taken before the blocking load, so the file age is measured from
                // when the request started.
                long now = System.currentTimeMillis();
                // load playlist from the file on device -- blocks until it either succeeds or fails
                playlistFile.load(this, filename);
                // if the load hasn't been cancelled and didn't fail,
                // create a playlist with the file data
                if (!playlistFile.isCancelled() &&
                    !(playlistFile.state == Playlist.PlaylistFile.State.FAILED)) {
                    // has the caller requested a max file age
                    // and if so, is the file within the max file age?
                    long fileAge = now - playlistFile.timestamp;
                    // The age check only applies when maxAgeMilliSecs is above 0. A negative age,
                    // meaning the file timestamp is later than now, also counts as stale. For
                    // example, with a max age of 86,400,000 ms (one day), a file two days old
                    // gives STALE, while createLoadIntent passes 0 so the file is never stale.
                    if (maxAgeMilliSecs > 0 && (fileAge < 0 || fileAge > maxAgeMilliSecs)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        // return the new playlist
                        playlistFromFile = new Playlist(playlistFile, this);
                        setStatus(LoadStatus.FRESH);
                        // hand the loaded playlist to the audio service
                        AudioService.onPlaylistLoaded(playlistFromFile);
                    }
                }
                // Null is returned for a stale, cancelled or failed load. Only the stale case
                // changes the status.
                return playlistFromFile;
            }
            catch (FileNotFoundException ex) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Save a playlist with the specified filename to the app's storage.
     */
    private void savePlaylist(@Nullable Playlist playlist, @Nullable String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before playlistFile is replaced, so that onDestroy does not mark the
            // save file as cancelled.
            setStatus(LoadStatus.SAVING);
            // create a playlist file from the playlist
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                // error occurred!
                return;
            }
            // save the playlist file, blocking until it succeeds or fails
            try {
                playlistFile.save(this, filename);
                saved = true;
                setStatus(LoadStatus.SAVED);
                // broadcast the success
                broadcastPlaylistSaved(filename);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // report the error if it didn't save
        if (!saved) {
            setStatus(LoadStatus.ERROR_SAVING);
            // The filename may be null here. broadcastError then leaves out the extra and only
            // sends the ERROR_SAVING status.
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(@NonNull String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // playlist is now saved so send its filename
        intent.putExtra(EXTRA_FILENAME, filename);
        // send the broadcast
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets the current status and stores it in preferences.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        putStatusPref(SP_STATUS, status);
    }

    /**
     * Puts the enum value.
     */
    private void putStatusPref(String key, LoadStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if ((null != editor)) {
                editor.putString(key, status.name());
                // commit writes synchronously before returning. setStatus is only called from the
                // worker thread, so the UI thread does not wait on it.
                editor.commit();
            }
        }
    }

    /**
     * Gets the currently loaded playlist from the Service.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Broadcasts an error message with the current LoadStatus after an operation fails or is
     * cancelled.
     * Along with the broadcast, if supplied
     * - the filename for load & save operations
     * - the playlist id of the playlist that was affected by the error
     */
    private void broadcastError(@Nullable String filename, @Nullable String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status is sent, so callers set the failing status before calling this
        // method.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * These checks read the status from preferences, not from a running instance. The value
     * persists across process restarts, so it is the last status written, not proof that an
     * operation is running.
     */
    static boolean isExpanding(@NonNull ContextWrapper context) {
        return (getLoadStatus(context) == LoadStatus.EXPANDING);
    }

    // tells whether a playlist is being loaded or expanded in the background

    static boolean isLoadingOrExpanding(@NonNull ContextWrapper context) {
        LoadStatus stat = getLoadStatus(context);
        return (stat == LoadStatus.LOADING || stat == LoadStatus.EXPANDING);
    }

    // tells whether a playlist is being saved or expanded in the background

    static boolean isSavingOrExpanding(@NonNull ContextWrapper context) {
        LoadStatus stat = getLoadStatus(context);
        return (stat == LoadStatus.SAVING || stat == LoadStatus.EXPANDING);
    }

    /**************************************** Handle Intent ******************************************/
    // Loads, expands or saves a playlist.
    // This method is invoked on the worker thread with a request to process.
    // Only one Intent is processed at a time, but the processing happens on a
    // worker thread that runs independently from other application logic.
    // So, if this code takes a long time, it will hold up other requests to
    // the same IntentService, but it will not hold up anything else.
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // playlist is currently loading so set the status
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // get the max file age
                long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));
                if (filename != null && !"".equals(filename)) {
                    // load the playlist file
                    Playlist loadedPlaylist = loadPlaylistFile(filename, maxAgeMS);
                    // if the user cancelled the load, broadcast the cancellation as an error
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // broadcast a message with the result of the load
                    else if (loadedPlaylist != null) {
                        // playlist loaded so send the playlist id
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // playlist is now loaded so set it
                        setCurrentPlaylist(loadedPlaylist);
                        // pass the filename and playlist id
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        // currentPlaylist was set just above, so receivers of this broadcast can
                        // read it through getCurrentPlaylist as well as by id.
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        // send the broadcast
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // if the load failed, broadcast it with the status
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylistFile last set. That is STALE,
                        // NOT_FOUND or ERROR_LOADING, or still LOADING when the file load was
                        // cancelled or failed without an exception.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                // no valid playlist filename specified for load so return with error
                else {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            // process an intent request to expand a playlist
            else if (ACTION_EXPAND.equals(action)) {
                // playlist is currently being expanded, so set LoadStatus
                setStatus(LoadStatus.EXPANDING);
                // get the playlist to expand
                Playlist expandingPlaylist = currentPlaylist;
                if (expandingPlaylist != null) {
                    final String playlistId = expandingPlaylist.id;
                    // Every resource id defaults to 0 when its extra is missing, and
                    // getStringArray throws Resources.NotFoundException for id 0. Callers must
                    // therefore supply all four array ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // save the playlist after expanding if requested
                    boolean saveAfterExpanding = filename != null && !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // if the user cancelled, report it and don't expand
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandingPlaylist.id);
                        return;
                    }
                    // there is something to expand
                    else if (expandingPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // create a new playlist expander
                            playlistExpander = new Playlist.PlaylistExpander(expandingPlaylist.id,
                                    expandingPlaylist.version);
                            if (playlistExpander != null) {
                                // get the string arrays from the resources
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // do the expand synchronously
                                playlistExpander.path = expandingPlaylist.path;
                                playlistExpander.tracks = expandingPlaylist.tracks;
                                playlistExpander.maxLength = expandingPlaylist.maxLength;
                                playlistExpander.minLength = expandingPlaylist.minLength;
                                playlistExpander.mode = expandingPlaylist.mode;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes)
                                        .getPlaylist();
                            }
                        }
                    }
                    // check if the user cancelled during the blocking expand operation
                    if ((playlistExpander != null && (playlistExpander.isCancelled()))) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    // if the playlist was successfully expanded, hand it on and broadcast it
                    else if (expandedPlaylist != null) {
                        // set status to expanded
                        setStatus(LoadStatus.EXPANDED);
                        // give the playlist that was expanded to the audio service
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // playlist expanded so send the playlist id
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist get the expanded playlist.
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // now save the expanded playlist
                        if (saveAfterExpanding) {
                            // Saving happens after the EXPANDED broadcast, so the status moves on
                            // to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    // expansion operation failed so broadcast the error
                    else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                // no playlist to expand
                else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                // save the current playlist
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // ignored; the actual cancel is in onStartCommand(Intent, int, int)
            }
        }
    }
}
