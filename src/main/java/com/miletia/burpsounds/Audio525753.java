/*
 * An activity that lists the tracks of one bundled playlist and plays them through a bound audio
 * service, with a player bar holding play and pause, previous and next, a seek bar, and shuffle
 * and repeat toggles. The list is built inline from string-array resources, or, when it is
 * expandable, loaded and expanded by a playlist manager service whose results come back as local
 * broadcasts. Playback changes come back both through the service connection and through service
 * broadcasts, and both end in refreshPlaybackUi and updatePlayPauseButtons. A second bound service
 * keeps download records, and once it is bound a background task matches each track's record
 * against storage and against what is playing. The services are bound and the receivers registered
 * in onStart, and onStop releases them.
 */
package com.miletia.burpsounds;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Handles clicks from the player-bar buttons through View.OnClickListener, and taps and
 * context-menu requests on track rows through the adapter's two listener interfaces.
 */
public class Audio525753
        extends
            AndromoActivity
        implements
            android.view.View.OnClickListener,
            AudioTrackAdapter.OnTrackClickListener,
            AudioTrackAdapter.OnTrackContextMenuListener
{
    /**
     * Keys for the instance-state bundle. onSaveInstanceState writes them and onCreate reads them
     * back, so a rename on one side must be made on the other as well.
     */
    private static final String STATE_EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_EXTRA_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_EXTRA_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_EXTRA_STATUS_TEXT = "StatusText";

    /**
     * Extras read from the launching intent in onCreate. The auto-play index is held in
     * autoPlayTrack until both the list and the service exist.
     */
    private static final String INTENT_EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String INTENT_EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Ids of the two managed dialogs. Showing the progress dialog starts a fetch in
     * onPrepareDialog, and the fetch's result then opens the info dialog.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group ids. onCreateTrackContextMenu adds each item with one of these groups and
     * with the track position as the item id, and onContextItemSelected switches on the group. The
     * remaining groups, 1 to 4 and 14 to 18, appear as bare numbers in both methods.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_DOWNLOAD = 11;
    private static final int MENU_GROUP_CACHE_QUEUE = 12;
    private static final int MENU_GROUP_CACHE_CANCEL = 13;
    private static final int MENU_GROUP_CACHE_DELETE = 19;

    /**
     * Gives the base class a fixed type string and the localized screen title.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio525753_activity_title);
    }

    /**
     * Parent class names are read from a string-array resource on every call.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the static navigation helper that all instances share, with the fixed key
     * shown.
     */
    @Override
    protected boolean isParentReachable()
    {
        return andromoHelper.isReachable(this, "material");
    }

    /**
     * Fixed flags for the base class: the toolbar is on, there is no custom window color, and this
     * is not a detail screen.
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Static, and not reassigned anywhere in this class, so whether cache actions appear in the
     * context menu depends only on each track's own checks.
     */
    private static boolean showCacheOptions = true;

    /**
     * One helper shared by every instance of this activity. In this class only isParentReachable
     * reads it.
     */
    private static AndromoActivity.NavigationHelper andromoHelper = new AndromoActivity.NavigationHelper();

    /**
     * One toast is reused, so a quick series of shuffle or repeat toggles replaces the message on
     * screen instead of queueing new toasts. showToast creates it on first use.
     */
    private Toast toast = null;

    // Index into the theme array, resolved in onCreate
    int themeIndex = -1;

    //region Permission stuff

    private int pendingSoundType = -1;

    /**
     * Paired with pendingSoundType: that field holds the sound type (1 ringtone, 2 notification,
     * 3 alarm) and this one the track index. -1 in either means no request is pending; both are
     * always set and cleared together.
     */
    private int pendingTrack = -1;

    //endregion

    private PodcastPlayerType playerType = PodcastPlayerType.STREAM;

    /**
     * Initial tint values that hold until applyThemeColors runs at the end of onCreate.
     * accentColor tints the active controls and secondaryColor the inactive shuffle and repeat
     * indicators. toolbarColor is set only by onToolbarSwatchReady.
     */
    private int accentColor = -536870913;
    private int toolbarColor;
    private int secondaryColor = -536870913;

    // Track to play when the activity is started with the AutoPlayTrack extra
    private int autoPlayTrack = -1;

    /**
     * Blink phase. The blink runnable shows or hides the current-time view according to this flag
     * and then flips it, so the view alternates on each tick.
     */
    private boolean titleVisible = false;

    // region Embedded player

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * Every receiver in this class is registered with this manager in onStart, so it is created in
     * onCreate, before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;

    // endregion

    private boolean showRingtoneAction = true;
    /**
     * Action switches for the context menu. They are checked when the menu is built and again when
     * a choice is handled. showShareOption controls the share item in the options menu.
     */
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = true;
    private boolean showShareOption = true;

    /**
     * True when the list comes from the manager service instead of being built inline. It is saved
     * across recreation, and onRestart and onStop read it to decide whether to reload or save.
     */
    private boolean playlistExpandable;

    /**
     * The last text passed to setTrackTitle. It survives recreation, and other methods compare it
     * with the no-track string to decide whether the title may be overwritten.
     */
    private String statusText;

    /**
     * Set when startProgressUpdates runs before the menu's refresh item exists.
     * onCreateOptionsMenu then starts the busy indicator once it finds the item. It is also saved
     * across recreation.
     */
    private boolean progressStarted;

    /**
     * The reconciliation pass that is running. While it is non-null the cache connection does not
     * start another one. onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * hasNewHtml compares an item's url against this value. It is saved and restored with instance
     * state.
     */
    volatile String lastBadHtml;

    /**
     * The track list and its layout manager. saveScrollPosition and restoreScrollPosition use the
     * manager to record and restore the top row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, whose action view is expanded as a busy indicator. It is null before
     * the menu is built, and also when the menu drops the refresh action.
     */
    private MenuItem refreshItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action. It is set for expandable
     * lists.
     */
    private boolean needRefresh;
    /**
     * When true, the first point at which both the list and the service are present starts track
     * 0. onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * The list this screen shows. It may be a different object from the service's list, and
     * isSameAs comparisons decide whether the player bar follows the service.
     */
    private Playlist playlist;

    /**
     * Whether the info dialog is open, and how far its content is scrolled. Both are saved so the
     * dialog can reopen at the same place after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;

    /**
     * Text for the info dialog. Fetch callbacks set these fields just before calling showDialog,
     * and onPrepareDialog reads them; a null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * The content view of the info dialog. onCreateDialog inflates it, and onPrepareDialog and
     * onSaveInstanceState look up views inside it.
     */
    private View trackInfoView;

    /**
     * The info fetch in flight. It is cancelled in onDestroy and when the progress dialog is
     * cancelled, and each result path clears it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The track whose info is being fetched. It must be set before the progress dialog is shown,
     * because onPrepareDialog reads it to start the fetch. It is saved as a parcelable so a fetch
     * interrupted by recreation starts again.
     */
    AudioItem pendingItem;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingCache;

    /**
     * Created with the activity on the main thread. Fetch callbacks post their dialog work through
     * it, so that work runs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded near the end of onCreate.
     */
    private int displayRotation = -1;

    /**
     * Polls the service once a second while it plays. Each run moves the seek bar and the time
     * label, then reposts itself only if the service is still playing, so a pause or stop ends the
     * loop without any explicit removal. refreshPlaybackUi starts the loop.
     */
    private Runnable progressRunnable = new Runnable()
    {
        public void run()
        {
            // A post can outlive the service reference or the seek bar, which onStop clears, so
            // the run does nothing in that case.
            if (audioService == null)
            {
                return;
            }

            if (seekBar == null)
            {
                return;
            }

            int msecs = audioService.getCurrentPosition();

            if (msecs != -1)
            {
                seekBar.setProgress(msecs);

                setCurrentTime(TimeFormatter.format(msecs));
            }
            else
            {
                seekBar.setProgress(msecs);

                setCurrentTime("0:00");
            }

            // Reschedules on the seek bar's own message queue. When the service stops, no further
            // post is made.
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * True only when the service is bound and holds a list that isSameAs this screen's list.
     * Player-bar updates are gated on it, so playback of a different list never drives this bar.
     */
    private boolean isPlaylistPlaying()
    {
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Set when the activity returns a non-configuration instance, and cleared again in onPause.
     */
    private boolean retainingConfig;

    /**
     * Takes no action on any broadcast it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Turns the audio service's local broadcasts into player-bar updates. Each broadcast is
     * ignored unless the service is playing this screen's list, so the bar only ever reflects this
     * list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlaylistPlaying())
            {
                // Not playing current playlist, so just ignore
                return;
            }

            if ("com.miletia.burpsounds.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.miletia.burpsounds.extra.STATE");

                intent.getIntExtra("com.miletia.burpsounds.extra.PLAYER_TYPE", 0);

                // The extra must hold the name of an AudioService.State constant. valueOf throws
                // on null or on an unknown name.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state)
                {
                    // Reloads duration, position and title from the service, restarts the
                    // once-a-second poll, shows the pause button and stops any blinking.
                    case Playing:
                    {
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        resetTitleBlink();

                        break;
                    }

                    // onStop nulls the seek bar reference, so it is looked up again before it is
                    // zeroed.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();

                        // Clears the title unless it already shows the no-track string. A stopped
                        // list therefore shows an empty title rather than the name of the last
                        // track.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }

                    // Blinking the time label marks the paused state. The Playing, Stopped and
                    // Preparing branches stop the blink.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        startTitleBlink();

                        break;
                    }

                    // Shows the title being loaded and the pause button at once, before any
                    // duration is known, and zeroes the bar.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        resetTitleBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;
                    }

                    default:
                        break;
                }

                // Repaint cells to show correct play icon
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.miletia.burpsounds.broadcast.POSITION_CHANGED".equals(action))
            {
                // Seeks reported by the service move the bar and the label directly. Positions are
                // in milliseconds, the unit TimeFormatter.format receives everywhere in this
                // class.
                if (seekBar != null)
                {
                    int newPosition = intent.getIntExtra("com.miletia.burpsounds.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(newPosition);

                    setCurrentTime(TimeFormatter.format(newPosition));
                }
            }
            else if ("com.miletia.burpsounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.miletia.burpsounds.extra.NOW_PLAYING_TEXT");

                // An empty text falls back to the no-track string. While the service is stopped,
                // any other text is blanked unless the title currently shows no-track, which
                // matches what the Stopped branch does.
                if ((text == null) || ((text.length()) == 0))
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped)
                {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.miletia.burpsounds.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.miletia.burpsounds.broadcast.ERROR".equals(action))
            {
                // A service error replaces the track title. When the message is missing, the title
                // is left as it is.
                String errorMessage = intent.getStringExtra("com.miletia.burpsounds.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles results from the playlist manager. A loaded or expanded list replaces this screen's
     * list but keeps the stored shuffle and repeat modes, and it is pushed to the service when the
     * service was on the old list or had none. A failed load falls back to expanding the list from
     * resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.miletia.burpsounds.Audio525753.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out against the old list, before it is replaced. A service with no list
                // counts as well, so it adopts the list that just arrived.
                boolean wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // The modes are read before the swap, because getRepeatMode and getShuffleMode
                // fall back to the current list's modes when no preferences are available.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio525753_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track over to the new list, then hands that
                    // list to the service.
                    syncPlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the loaded list back through the manager. The expanded branch below
                    // does not do this, because the expand request itself asks the manager to save
                    // afterwards.
                    savePlaylist();

                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // A paused service gets its blinking time label back after the refresh.
                    if ((audioService != null) && isPlaylistPlaying())
                    {
                        if (audioService.getState() == AudioService.State.Paused)
                        {
                            startTitleBlink();
                        }
                    }
                }
            }
            else if ("com.miletia.burpsounds.Audio525753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the manager reports that no list was loaded, one is expanded from resources
                // instead.
                expandPlaylist();
            }
            else if ("com.miletia.burpsounds.Audio525753.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The same hand-over as for a loaded list, without saving. Expanding is also what
                // started the busy indicator, so it is stopped at the end.
                boolean wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio525753_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even when no list came back, so the busy indicator never stays on after the
                // manager has answered.
                stopProgressUpdates();
            }
            else if ("com.miletia.burpsounds.Audio525753.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.miletia.burpsounds.Audio525753.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING stops the busy indicator; other load errors leave it as it
                // is. The status extra must hold the name of a LoadStatus constant.
                String status = intent.getStringExtra("com.miletia.burpsounds.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    LoadStatus loadStatus = LoadStatus.valueOf(status);

                    switch (loadStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopProgressUpdates();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's success and error broadcasts, but takes no action on
     * either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.miletia.burpsounds.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.miletia.burpsounds.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The bound audio service. It is null until onServiceConnected runs, and onDestroy clears it
     * again, so player actions check it before use.
     */
    private AudioService audioService;

    /**
     * serviceBound is true from onServiceConnected until the unbind in onStop. serviceBinding
     * marks a bind in progress, so onStart and playTrack do not bind twice. onStop resets both
     * flags.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    /**
     * On connect it takes the service instance from the binder, redraws the bar and reconciles the
     * lists. If the service already holds a non-empty list that isSameAs this one, this screen
     * adopts the service's object; if the service has no list or an empty one, it is given this
     * screen's list. After that, any requested auto-play or pending refresh is started.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            // Restores the paused blink when the service was already paused on this list before
            // the bind.
            if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.State.Paused))
            {
                startTitleBlink();
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist serviceList = audioService.getPlaylist();

                // When both lists are non-empty but not the same, each side keeps its own list,
                // and playback of the other list carries on untouched.
                if ((serviceList != null) && (serviceList.getItemCount() != 0))
                {
                    if (playlist.isSameAs(serviceList))
                    {
                        // Both sides now hold one object, so index changes the service makes show
                        // up in this screen's rows without another hand-over.
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        AudioTrackAdapter adapter = (AudioTrackAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else
                {
                    // The service has no list or an empty one, so it takes this screen's list
                    // without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }

                // An explicit auto-play index takes priority over a pending refresh, and each is
                // cleared so it fires only once. For example, a launch with AutoPlayTrack 3 plays
                // track 3 here and resets the index to -1. refreshAdapter does the same when the
                // list arrives after the service, and whichever of the two runs second finds
                // nothing left to do.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Icons follow the stored modes whether or not a list exists yet.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    // region Cache service

    private AudioCacheService audioCacheService;
    /**
     * Cache service instance and its bound flag. The cache connection sets both, and the unbind in
     * onStop resets the flag. When the service is absent, cache actions send start intents
     * instead.
     */
    private boolean cacheBound;

    /**
     * After binding, makes sure the service works on this screen's cache file. A cache that was
     * never loaded switches to the file; an unnamed cache switches with a rename request; a cache
     * with another name is registered and saved before the switch. Then a per-activity file is
     * merged in by the loader service, and one reconciliation pass is started.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;

            audioCacheService = (AudioCacheService) binder.serviceReference.get();

            cacheBound = true;

            String cachePrefix = "audio_cache.dat";
            if (cachePrefix.length() > 0)
            {
                if (audioCacheService.audioCache == null)
                {
                    // Never loaded, switch to specific cache
                    audioCacheService.switchCache(cachePrefix, false);
                }
                else
                {
                    if (!cachePrefix.equals(audioCacheService.currentFilename))
                    {
                        if ((audioCacheService.currentFilename == null) || (audioCacheService.currentFilename.length() == 0))
                        {
                            // Currently with no prefix, make this one the default by requesting rename
                            audioCacheService.switchCache(cachePrefix, true);
                        }
                        else
                        {
                            // Switching cache, so register and save the old one first
                            AudioCacheService.registerCache(audioCacheService.currentFilename, audioCacheService.audioCache);

                            // Saving comes before the switch, so the old records are written to
                            // their own file before the service's current cache is replaced.
                            audioCacheService.saveCache(audioCacheService.currentFilename);

                            audioCacheService.switchCache(cachePrefix, false);
                        }
                    }
                }
            }

            String newFileName = "Audio525753_cache.dat";

            if (newFileName.length() > 0)
            {
                // The merge runs only when wasNotFound does not report this file for the service
                // and the file is not already the current cache.
                if (!AudioCacheService.wasNotFound(audioCacheService, newFileName))
                {
                    if (!newFileName.equals(audioCacheService.currentFilename))
                    {
                        // Merge into the current cache, and delete it once done
                        Intent cacheLoadIntent = new Intent(audioCacheService, AudioCacheLoader.class);
                        cacheLoadIntent.putExtra("com.miletia.burpsounds.extra.FILENAME", newFileName);
                        cacheLoadIntent.putExtra("com.miletia.burpsounds.extra.MERGE_AND_DELETE", true);
                        audioCacheService.startService(cacheLoadIntent);
                    }
                }
            }

            // Reconcile the cache records with the files and with playback
            if (cacheSyncTask == null)
            {
                // Started at most once per bind cycle. onStop cancels it and clears the field, so
                // the next bind runs a fresh pass.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.execute();
            }
        }

        // Marks the cache service as unbound. The pending cache reference is dropped with it.
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            pendingCache = null;
        }
    };

    // endregion

    private void loadPlaylist(long maxAge)
    {
        // Asks the manager to load the saved list file, and the result arrives as PLAYLIST_LOADED
        // or PLAYLIST_NOT_LOADED. maxAge is in milliseconds: onCreate passes 86400000 (24 hours)
        // normally and 0 when the info dialog is being restored, and onRestart passes 24 hours.
        Intent loadIntent = new Intent("com.miletia.burpsounds.Audio525753.PlaylistManager.action.LOAD", null, this, Audio525753_PlaylistManager.class);

        loadIntent.putExtra("com.miletia.burpsounds.PlaylistManager.extra.FILENAME", "Audio525753_playlist.json");
        loadIntent.putExtra("com.miletia.burpsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(loadIntent);
    }

    /**
     * Expands the refresh item's action view as a busy indicator. If the menu is not built yet,
     * progressStarted is set to true and onCreateOptionsMenu starts the indicator later; if the
     * item exists, the flag ends up false.
     */
    private void startProgressUpdates()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }

        progressStarted = (refreshItem == null);
    }

    /**
     * Collapses the indicator if the item exists and always clears the deferred flag, so a menu
     * built later does not restart it.
     */
    private void stopProgressUpdates()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressStarted = false;
    }

    private void savePlaylist()
    {
        // Save request for the same file that loadPlaylist reads. The manager takes the list from
        // its static slot, so setCurrentPlaylist has to run before startService.
        Intent saveIntent = new Intent("com.miletia.burpsounds.Audio525753.PlaylistManager.action.SAVE", null, this, Audio525753_PlaylistManager.class);

        saveIntent.putExtra("com.miletia.burpsounds.PlaylistManager.extra.FILENAME", "Audio525753_playlist.json");

        // Hand the playlist to the manager so the service can save it
        Audio525753_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    private void expandPlaylist()
    {
        // Places an empty list in the manager's static slot, carrying this screen's path, id and
        // current modes. The service is then asked to fill it from four parallel string arrays,
        // save it, and broadcast PLAYLIST_EXPANDED. The busy indicator starts here, and stops on
        // that broadcast or on ERROR_EXPANDING.
        Intent intent = new Intent("com.miletia.burpsounds.Audio525753.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio525753_PlaylistManager.class);

            Playlist.PlaylistExpander helper = new Playlist.PlaylistExpander(this);
            helper.path = "Audio525753/playlist_0";

            helper.loadType = Playlist.LoadType.AUTOMATIC;
            helper.shuffleMode = getShuffleMode();
            helper.repeatMode = getRepeatMode();

            // The class name serves as the list id. The cache-download play intent sends this id
            // to the service.
            helper.id = getClass().getName();
            Audio525753_PlaylistManager.setCurrentPlaylist(helper.build());

            intent.putExtra("com.miletia.burpsounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio525753_track_files);
            intent.putExtra("com.miletia.burpsounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio525753_track_titles);
            intent.putExtra("com.miletia.burpsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio525753_track_descriptions);
            intent.putExtra("com.miletia.burpsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio525753_track_types);

            // For saving playlist when expanded
            intent.putExtra("com.miletia.burpsounds.PlaylistManager.extra.FILENAME", "Audio525753_playlist.json");

            // Save automatically
            intent.putExtra("com.miletia.burpsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startProgressUpdates();
    }

    private void syncPlaylist(Playlist newPlaylist)
    {
        // Before the service gets newPlaylist, its current track is carried over. If this screen's
        // list differs in any field from the service's list, and the service's list isSameAs the
        // new one, the item the service is playing is looked up in the new list and made current.
        // When the service holds a different list, the method returns before any hand-over, so
        // that playback keeps its own list.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.checkConsistency();

                Playlist current = playlist;
                boolean unchanged = true;

                // The same object on both sides means there is nothing to carry over. A null
                // current list counts as a change.
                if (current != servicePlaylist)
                {
                    if (current != null)
                    {
                        if (!EqualsHelper.areEqual(servicePlaylist.path, current.path)
                                || !EqualsHelper.areEqual(servicePlaylist.id, current.id)
                                || !EqualsHelper.areEqual(servicePlaylist.loadType, current.loadType)
                                || !EqualsHelper.areEqual(servicePlaylist.folder, current.folder)
                                || !EqualsHelper.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !EqualsHelper.areEqual(servicePlaylist.timestamp, current.timestamp)
                                || !EqualsHelper.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                                || !EqualsHelper.areEqual(servicePlaylist.currentIndex, current.currentIndex)
                                || !EqualsHelper.areEqual(servicePlaylist.items, current.items)
                                || !EqualsHelper.areEqual(servicePlaylist.shuffledItems, current.shuffledItems))
                        {
                            unchanged = false;
                        }
                    }
                    else
                    {
                        unchanged = false;
                    }
                }

                if (!unchanged)
                {
                    // A different list in the service is left alone, so its playback is never
                    // replaced here.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // The service's index is kept unless it is -1 or points at an item other than
                    // the one playing. Otherwise a search runs: first by equals, then by url
                    // ignoring case. For example, if the service index is -1 and the playing url
                    // matches item 5 of the new list in a different case, the first pass misses
                    // and the second sets the index to 5.
                    int index = servicePlaylist.getCurrentIndex();

                    if ((index == -1) || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        // Find the item the service is playing in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;

                        if (currentItem != null)
                        {
                            if (newPlaylist.items != null)
                            {
                                for (int i = 0, n = newPlaylist.items.size(); i < n; i++)
                                {
                                    if (currentItem.equals(newPlaylist.items.get(i)))
                                    {
                                        index = i;
                                        break;
                                    }
                                }
                            }

                            // Second pass, used only when equals found nothing and the playing
                            // item has a url.
                            if ((index == -1) && (newPlaylist.items != null) && (currentItem.url != null))
                            {
                                for (int i = 0, n = newPlaylist.items.size(); i < n; i++)
                                {
                                    if (currentItem.url.equalsIgnoreCase(newPlaylist.items.get(i).url))
                                    {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // An index of -1, or one out of range, leaves the new list's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's state into the list, so saveScrollPosition can store it.
                newPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service holds no list at all, in which case the new list is
            // simply handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void refreshAdapter()
    {
        // Creates the adapter on first use, otherwise swaps its list, and then scrolls back to the
        // saved top row. It then runs any deferred auto-play or refresh, but only when the service
        // is stopped, or paused on a different list, so a list that is playing is never
        // interrupted.
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // This activity serves as both the click listener and the context-menu listener for
            // the rows.
            RecyclerView.Adapter adapter = new AudioTrackAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            AudioTrackAdapter adapter = (AudioTrackAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Also play if was requested and have adapted now
        if (playlist != null && audioService != null)
        {
            // Needs both the list and the service. If either is missing, the request waits for the
            // other path, either the service connection or a later list broadcast.
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                // Cleared even when playback was not started, so a stale request never fires
                // later.
                autoPlayTrack = -1;
            }
            else if (refreshPending)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }
            else
            {
                // With nothing pending, returns before refreshPending is touched.
                return;
            }

            refreshPending = false;
        }
    }

    /**
     * A primary value of -1 is treated as no color; any other value becomes the background of the
     * bottom player bar. The accent goes on to applyThemeColors, where -1 means the accent is
     * taken from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int accent)
    {
        if (primary != -1)
        {
            toolbarColor = primary;
            LinearLayout bottomToolbarLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (bottomToolbarLayout != null)
            {
                bottomToolbarLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accent);
    }

    private void applyThemeColors(int accent)
    {
        // With an accent of -1, the accent is taken from the toolbar theme's foreground color. If
        // the theme attribute is unset, the previous accentColor stays.
        if (accent == -1)
        {
            int themeResId = ThemeUtils.getResourceIdFromAttribute(this, R.attr.toolbar_theme);

            if (themeResId != 0)
            {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else
        {
            accentColor = accent;
        }

        // secondaryColor starts equal to the accent, and is replaced by the theme's secondary
        // color whenever a toolbar theme exists.
        secondaryColor = accentColor;

        int themeResId = ThemeUtils.getResourceIdFromAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
        }

        // Play, pause, previous, next and the title and time labels take the accent. Shuffle and
        // repeat take the secondary color, and updateShuffleIcon and updateRepeatIcon then switch
        // those two per mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }

        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null)
        {
            timeTextView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Created before any receiver could be registered, since onStart uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio525753_activity_title);

        // The player bar is inflated from a stub. NO_ID leaves the inflated layout with its own
        // id, and the buttons are looked up only after inflation so that they exist.
        ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsView != null)
        {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            musicControlsView.setInflatedId(View.NO_ID);

            View playerLayout = musicControlsView.inflate();
            if (playerLayout == null)
            {
                musicControlsView.setVisibility(View.GONE);
            }
        }

        // All six buttons go to onClick, which dispatches on the view id.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);

        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);

        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only once; the share fallback uses it to fetch the app name.
        if (themeIndex == -1)
        {
            themeIndex = DreamBigTheme.getThemeIndex(this);
        }

        // True when track info was being shown or fetched before the restart
        boolean restoringTrackInfo;

        // Restores the dialog, title and menu state saved in onSaveInstanceState. A missing string
        // key gives null and a missing int key gives 0.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_EXTRA_SHOWING_TRACK_INFO);
            restoringTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString(STATE_EXTRA_LAST_BAD_7_HTML);

            // A non-null pending item means a fetch was running when the activity went away. It
            // counts as restoring track info, so the load below passes 0 instead of 24 hours.
            pendingItem = savedInstanceState.getParcelable(STATE_EXTRA_GETTING_TRACK_INFO);

            if (pendingItem != null)
            {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_EXTRA_TRACK_INFO_TITLE);

            trackInfoAlbum = savedInstanceState.getString(STATE_EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_EXTRA_TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(STATE_EXTRA_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_EXTRA_STATUS_TEXT);

            // Puts the saved title back at once. refreshPlaybackUi keeps it until both the service
            // and the list are present.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // A progress request that was pending is carried over, so the rebuilt menu can start
            // the indicator.
            progressStarted = savedInstanceState.getBoolean(STATE_EXTRA_START_PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(STATE_EXTRA_NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(STATE_EXTRA_PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent, which means no auto-play.
            autoPlayTrack = intent.getIntExtra(INTENT_EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(INTENT_EXTRA_FROM_NOTIFICATION, false);
        }

        // Always starts false here, so only autoPlayTrack can start playback on launch.
        refreshPending = false;

        // If the manager is already loading or expanding, no new request is made; its broadcast
        // will deliver the list.
        if (!Audio525753_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable)
            {
                // Expandable lists get the refresh action, and their content arrives later through
                // PlaylistManagerReceiver.
                needRefresh = true;

                // Use a cached playlist of up to 24 hours unless restoring track info
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Inline build. The four arrays are read as parallel columns, so entry i of each
                // describes track i. Each type string must name an AudioItem.Type constant, or
                // valueOf throws.
                Playlist.PlaylistExpander helper = new Playlist.PlaylistExpander(this);
                helper.path = "Audio525753/playlist_0";

                helper.state = Playlist.PlaylistExpander.State.IDLE;

                Resources res = getResources();

                String[] files = res.getStringArray(R.array.Audio525753_track_files);
                String[] titles = res.getStringArray(R.array.Audio525753_track_titles);
                String[] descriptions = res.getStringArray(R.array.Audio525753_track_descriptions);

                String[] typeNames = res.getStringArray(R.array.Audio525753_track_types);

                helper.items = null;
                helper.state = Playlist.PlaylistExpander.State.IDLE;

                boolean cancelled = false;

                // If any array is missing or the lengths differ, items stays null and a list with
                // no items is built. For example, 4 files with 3 titles gives an empty list.
                if (files != null && titles != null && descriptions != null && typeNames != null && (files.length == titles.length) && (files.length == descriptions.length) && (files.length == typeNames.length))
                {
                    helper.items = new ArrayList<AudioItem>(files.length);

                    for (int i = 0, n = files.length; i < n; i++)
                    {
                        // make sure can be cancelled
                        if (helper.state == Playlist.PlaylistExpander.State.CANCELLED)
                        {
                            cancelled = true;
                            break;
                        }

                        String url = files[i];
                        AudioItem.Type type = AudioItem.Type.valueOf(typeNames[i]);

                        AudioItem.Builder builder = new AudioItem.Builder();
                        builder.url = url;
                        builder.title = titles[i];
                        builder.description = descriptions[i];
                        builder.type = type;
                        AudioItem item = builder.build();

                        helper.items.add(item);
                    }
                }

                // The timestamp and the DONE state are set only when the loop ran to the end.
                if (!cancelled)
                {
                    helper.timestamp = System.currentTimeMillis();
                    helper.state = Playlist.PlaylistExpander.State.DONE;
                }

                helper.loadType = Playlist.LoadType.AUTOMATIC;
                helper.shuffleMode = getShuffleMode();
                helper.repeatMode = getRepeatMode();

                // Same path and id as expandPlaylist uses, so lists built either way compare as
                // the same list.
                helper.id = getClass().getName();

                // The list is built before refreshAdapter, which needs it for the adapter and for
                // any auto-play.
                playlist = helper.build();

                refreshAdapter();
            }
        }
        else
        {
            // While the manager works, a fresh start still needs the expandable flag and the
            // refresh action. After recreation, both were restored from the saved bundle.
            if (savedInstanceState == null)
            {
                needRefresh = playlistExpandable = Playlist.isExpandable(this);
            }

            // Resumes the busy indicator for an expansion that is already running.
            if (Audio525753_PlaylistManager.isExpanding(this))
            {
                startProgressUpdates();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        // The banner goes into the content ad layout. onDelayedAdLoad loads it again.
        AdManager.loadBanner(this, adLayout);

        // Records the display's rotation at creation time.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Display disp = wm.getDefaultDisplay();

        if (disp != null)
        {
            displayRotation = disp.getRotation();
        }

        // Starts with the theme-derived accent. onToolbarSwatchReady can replace it later.
        applyThemeColors(-1);
    }

    @Override
    public void onDestroy()
    {
        // Stops any info fetch and drops the pending item and the service reference before the
        // base class tears the activity down.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private boolean canWriteSettings()
    {
        // Before API 23, writing system settings needs no runtime grant, so the answer there is
        // true.
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private boolean hasPhoneService()
    {
        // True when the device has a phone radio. A missing TelephonyManager also counts as true,
        // which leaves the ringtone action available.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        // True only for the mounted read-write state; a read-only mount does not qualify for
        // setting a sound.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private SharedPreferences getPrefs()
    {
        // A private preferences file for the shuffle and repeat choices. It is separate from
        // getPreferences, which holds the scroll row and player state.
        return getSharedPreferences("com.miletia.burpsounds.AudioActivity", Context.MODE_PRIVATE);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons go to one listener, which tells them apart by its which argument. Back or
        // an outside tap goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void requestWriteSettingsPermission(int type, int track)
    {
        // First step for setting a sound when system settings cannot be written. It remembers the
        // type and track, then on OK opens the system settings page for this package with request
        // code 50, which onActivityResult handles. Cancel or dismiss clears the pair.
        pendingSoundType = type;
        pendingTrack = track;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri points the settings page at this app's own entry.
                        intent.setData(Uri.parse("package:com.miletia.burpsounds"));
                        startActivityForResult(intent, 50);

                        break;
                    }

                    default:
                    {
                        pendingSoundType = -1;
                        pendingTrack = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                pendingSoundType = -1;
                pendingTrack = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result code of the settings page is not used; canWriteSettings is checked again
        // instead. If the grant was given, the flow goes on to the storage step with the saved
        // pair; otherwise the pair is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingSoundType != -1) && (pendingTrack != -1))
                {
                    requestStoragePermissionForSound(pendingSoundType, pendingTrack);
                }
            }
            else
            {
                pendingSoundType = -1;
                pendingTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void requestStoragePermissionForSound(int type, int track)
    {
        // Second step. If storage permission is already granted, the sound is set at once and the
        // pair is cleared. Otherwise permission is requested, first through a rationale dialog
        // when the platform asks for one. The sound type 1, 2 or 3 doubles as the request code, so
        // onRequestPermissionsResult can tell which sound was wanted.
        pendingSoundType = type;
        pendingTrack = track;

        // Checks the write permission for external storage, which setAsSound also needs mounted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain to the user why we need to write the file
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingSoundType equals type here, so the request code is
                                // still the sound type.
                                ActivityCompat.requestPermissions(Audio525753.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                                break;

                            default:
                                pendingSoundType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingSoundType = -1;
                        pendingTrack = -1;
                    }
                });
            }
            else
            {
                // No rationale is needed, so the request is made straight away with the sound type
                // as the request code.
                ActivityCompat.requestPermissions(Audio525753.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // Maps 1, 2 and 3 to ringtone, notification and alarm. Any other value sets nothing
            // but still clears the pair.
            switch (type)
            {
                case 1:
                {
                    setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                    break;
            }

            pendingSoundType = -1;
            pendingTrack = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // requestCode is the sound type and pendingTrack holds the track index. An empty or
        // denied result skips setting the sound. The pending pair is cleared in every case,
        // including codes passed to the base class.
        switch (requestCode)
        {
            case 1:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        pendingSoundType = -1;
        pendingTrack = -1;
    }

    private void setAsSound(int track, int type)
    {
        // Checks the preconditions in order before handing the work to SetRingtoneService. Storage
        // must be mounted, a list must exist, the index must be valid, the track must not be a
        // live stream, and a ringtone needs a phone radio. Each failure shows a long toast and
        // returns.
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;

        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // A live stream has no fixed file to install as a sound.
        if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type needs a phone radio; notification and alarm sounds are allowed
        // without one.
        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The service gets the item, the list's folder and the RingtoneManager type. Its outcome
        // comes back as broadcasts to SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.miletia.burpsounds.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.miletia.burpsounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.miletia.burpsounds.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private String getSoundTypeName(int type)
    {
        int resId;

        // Only the three RingtoneManager types are accepted, and any other value throws
        // IllegalArgumentException. setAsSound passes only those three.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
    {
        // Clears the task and the pending item at once, so a save made before the posted block
        // runs does not restart the fetch.
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            // The result may come from a worker thread, so dialog changes are posted to the main
            // thread.
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(DLG_GETTING_TRACK_INFO);

                    String shoutcastText = "";

                    if ((shoutcastInfo == null) || (shoutcastInfo == ShoutcastInfo.empty()))
                    {
                        trackInfoTitle = item.title;
                    }
                    else
                    {
                        final String NEWLINE = System.getProperty("line.separator");

                        // For example, an item titled R with a song title T gives R, two line
                        // breaks, then T. An empty song title gives just R.
                        trackInfoTitle = (shoutcastInfo.getSongTitle().length() > 0) ?
                            item.title + NEWLINE + NEWLINE + shoutcastInfo.getSongTitle() : item.title;

                        // A status of 0 reads as offline and any other value as online. The
                        // listener counts and bitrate follow, one per line.
                        shoutcastText = getString(shoutcastInfo.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                NEWLINE + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
                                NEWLINE + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
                                NEWLINE + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + NEWLINE +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }

                    trackInfoShoutcast = shoutcastText;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DLG_TRACK_INFO);

                    hasNewHtml(item.url);
                }
            });
        }
    }

    private void restoreScrollPosition()
    {
        // Reads the top row that saveScrollPosition stored in this activity's own preferences, or
        // 0 if none is stored.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        // Shuffle on is shown by an accent tint over the current drawable. Off and any other mode
        // reset the drawable and use the secondary tint.
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                case SHUFFLE:
                {
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                default:
                {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        // ONE_TRACK uses the repeat-one drawable and the other modes the plain repeat drawable.
        // ALL_TRACKS and ONE_TRACK end with the accent tint, while OFF and any other mode use the
        // secondary tint.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (mode)
            {
                case ALL_TRACKS:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColorFromAttribute(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                case ONE_TRACK:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                case OFF:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                default:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Built from one menu resource, with items removed to fit this screen.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share item is always shown in the toolbar with its own icon; otherwise
        // it is removed.
        if (showShareOption)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefresh is set, and is remembered for the busy
        // indicator. A progress request made before the menu existed is carried out here.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStarted)
            {
                startProgressUpdates();
            }
        }
        else
        {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs each time the menu opens, so the checked submenu items follow toggles made on the
        // player bar as well.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                int checkedId = R.id.repeat_mode_off;

                // Any repeat mode other than ONE_TRACK or ALL_TRACKS leaves Off checked.
                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Unhandled items fall through to the base class at the end. Repeat items count as handled
        // only when a list exists.
        boolean handled = true;
        Intent shareIntent = null;

        // Handle item selection
        switch (item.getItemId())
        {
            // Changing the repeat mode needs a list; without one the item goes to the base class.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }

                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.share:
            {
                String shareText = "";

                // With a prepared service, the share text is built from the service's title and
                // current item; otherwise from this list's current item.
                if ((audioService != null) && audioService.isPrepared())
                {
                    String name = audioService.getTrackTitle();

                    if ((name != null) && (name.length() > 0) && !name.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, name);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasShareableUrl())
                    {
                        // For example, title S with shareable url u gives the listening_to text
                        // for S, a space, then u. With no usable title, the text is just u.
                        shareText += (shareText.length() > 0 ? " " : "") + audioItem.url;
                    }
                }
                else
                {
                    // A current index of -1 means nothing is selected, which leaves the text
                    // empty.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // An empty text falls back to the listening_to text with the app name.
                shareText = (shareText.length() == 0 ? getString(R.string.listening_to, DreamBigTheme.getAppName(this, themeIndex)) : shareText);

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                break;
            }

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.refresh:
            {
                // The top row is saved first, so refreshAdapter can scroll back to it after the
                // expansion.
                saveScrollPosition();

                expandPlaylist();

                buildEventName();

                getActivityTitleForAnalytics();

                break;
            }

            case R.id.stop:
            {
                // Stop goes to the service as a start intent carrying its stop action. Without a
                // bound service, nothing happens.
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio525753.this, audioService.getClass());
                    startService(serviceIntent);
                }

                break;
            }

            default:
            {
                handled = false;
            }
        }

        if (shareIntent != null)
        {
            startActivity(shareIntent);
        }

        // Only items not handled above reach the base class, which may then handle them.
        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private static String buildEventName()
    {
        // Always returns audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    private boolean hasNewHtml(String html)
    {
        // True for a non-null value that differs from lastBadHtml. onPrepareDialog uses it to
        // decide whether a live-stream info fetch runs.
        return (html != null) && !html.equals(lastBadHtml);
    }

    private String buildNowPlayingText(AudioItem item)
    {
        // Share text for one item. With a title, the result is the title, then artist, album and
        // year inside parentheses, comma-separated with missing parts skipped, then a shareable
        // url. With no title, only the url is used. For example, title A, no artist, album B and
        // year Y give A (B, Y).
        String name = "";

        if (item != null)
        {
            String title = item.title;

            if ((title != null) && (title.length() > 0))
            {
                name = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                boolean hasDetails = hasArtist || hasAlbum || hasYear;

                // The parentheses appear only when at least one of the three details has text.
                if (hasDetails)
                {
                    name += " (";

                    if (hasArtist)
                    {
                        name += artist;

                        if (hasAlbum)
                        {
                            name += ", " + album;
                        }

                        if (hasYear)
                        {
                            name += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        name += album;

                        if (hasYear)
                        {
                            name += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        name += year;
                    }

                    name += ")";
                }

                // The url is added only when the item reports it as shareable.
                if (item.hasShareableUrl())
                {
                    name += (name.length() > 0 ? " " : "") + item.url;
                }

            }
            else
            {
                // Item has no title, so share its url instead
                String itemUrl = item.url;

                if ((itemUrl != null) && (itemUrl.length() > 0))
                {
                    name = item.url;
                }
            }
        }

        // The name is always wrapped in the listening_to resource string, even when it is empty.
        return getString(R.string.listening_to, name);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Each dialog is created once and kept by the platform until removeDialog runs.
        // onPrepareDialog fills it on every show.
        Dialog dialog;

        switch (id)
        {
            case DLG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent and kept, so onPrepareDialog and onSaveInstanceState
                // can reach its child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);

                dialog = builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();

                break;
            }

            case DLG_GETTING_TRACK_INFO:
            {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog
                // creates and prepares it again. Without a running task, cancelling only dismisses
                // it.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;

                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                });

                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs on every showDialog and on dialog restore after recreation. For the info dialog it
        // fills the views from the fields; for the progress dialog it starts a fetch.
        super.onPrepareDialog(id, dialog);

        if (id == DLG_TRACK_INFO)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null)
                {
                    // A null or empty title shows the no-title string.
                    textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each optional section is a heading, a line and a value. All three are shown when
                // the field has text and all three are hidden otherwise, and the same rule repeats
                // below for album, year, the stream status and the description.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (valueText != null)
                    {
                        valueText.setText(trackInfoArtist);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (valueText != null)
                    {
                        valueText.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (valueText != null)
                    {
                        valueText.setText(trackInfoAlbum);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (valueText != null)
                    {
                        valueText.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (valueText != null)
                    {
                        valueText.setText(trackInfoYear);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (valueText != null)
                    {
                        valueText.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (valueText != null)
                    {
                        valueText.setText(trackInfoShoutcast);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (valueText != null)
                    {
                        valueText.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (valueText != null)
                    {
                        valueText.setText(trackInfoDescription);
                        valueText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, once the description's
                        // height is known, and it restores the saved offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (valueText != null)
                    {
                        valueText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DLG_GETTING_TRACK_INFO)
        {
            // The item is copied into a final local for the callbacks. If it is null, the dialog
            // is just removed.
            final AudioItem item = pendingItem;

            if (item != null)
            {
                // Live streams get status info. When hasNewHtml is false, the dialog opens at once
                // with no status block.
                if (item.type.isLiveStream())
                {
                    if (hasNewHtml(item.url))
                    {
                        pendingItem = item;

                        ShoutcastInfoTask.Listener listener = new ShoutcastInfoTask.Listener()
                        {
                            public void onShoutcastInfo(ShoutcastInfo info)
                            {
                                showTrackInfo(item, info);
                            }
                        };

                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        trackInfoTask = task;

                        task.execute(new String[]{item.url});
                    }
                    else
                    {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    pendingItem = item;

                    // Callback for regular tracks. It may run off the main thread, so the dialog
                    // work is posted. A blank fetched title falls back to the item's title.
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                    {
                        public void onTrackInfo(final String title, final String artist, final String album, final String year)
                        {
                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        removeDialog(DLG_GETTING_TRACK_INFO);

                                        // Artist, album and year are taken as fetched, so null
                                        // hides those sections.
                                        trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;

                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;

                                        showDialog(DLG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset())
                    {
                        // From local asset file
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;

                        try
                        {
                            // Asset paths are relative to the list's folder. For example, folder f
                            // and url x give f/x; with no folder, the url is used as it is.
                            String urlOrFile = item.url;

                            // A dialog restored on recreation is prepared before the playlist
                            // is loaded again; the manager still holds the one it loaded.
                            Playlist list = (playlist != null) ? playlist : Audio525753_PlaylistManager.getCurrentPlaylist();
                            String folderPath = (list != null) ? list.folder : null;
                            if (folderPath != null && !"".equals(folderPath))
                            {
                                urlOrFile = folderPath + "/" + urlOrFile;
                            }

                            // openFd throws IOException for a missing or unreadable asset, which
                            // leads to the fallback below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(urlOrFile)});
                        }
                        catch (IOException e)
                        {
                            // The dialog still opens, with only the item's own title and
                            // description.
                            e.printStackTrace();

                            trackInfoTask = null;

                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        removeDialog(DLG_GETTING_TRACK_INFO);

                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;

                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DLG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Neither a live stream nor an asset, so the info is read from the url.
                        UrlTrackInfoTask task = new UrlTrackInfoTask(listener);
                        trackInfoTask = task;

                        task.execute(new String[]{item.url});
                    }
                }
            }
            else
            {
                // Nothing to fetch. The removal is posted, so it runs after this preparation
                // returns.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the track position and the group id the action, as set in
        // onCreateTrackContextMenu. An id of -1 goes to the base class.
        int trackIndex = item.getItemId();

        boolean handled;

        if (trackIndex != -1)
        {
            handled = true;

            Intent shareIntent = null;

            // Sound actions pick the permission path: straight to the storage step when system
            // settings are writable, otherwise through the write-settings step first.
            switch (item.getGroupId())
            {
                case 1:
                {
                    if (showRingtoneAction)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionForSound(1, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }

                    break;
                }

                case 2:
                {
                    if (showNotificationAction)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionForSound(2, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }

                    break;
                }

                case 3:
                {
                    if (showAlarmAction)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionForSound(3, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }

                    break;
                }

                // Shares one row's text. Missing list or item shows an error toast instead.
                case 4:
                {
                    if (showShareAction)
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(trackIndex);

                            if (audioItem != null)
                            {
                                String shareText = buildNowPlayingText(audioItem);

                                // Same empty-text fallback to the app name as the toolbar share.
                                shareText = (shareText.length() == 0 ? getString(R.string.listening_to, DreamBigTheme.getAppName(this, themeIndex)) : shareText);

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }

                    break;
                }

                // pendingItem has to be set before showDialog, because onPrepareDialog reads it to
                // start the fetch.
                case MENU_GROUP_TRACK_INFO:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null)
                        {
                            pendingItem = audioItem;
                            showDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }

                    break;
                }

                // Builds a pending intent that later plays this track through the audio service.
                // It carries the track index, the list id, the manager prefix, the title and a
                // second pending intent that loads the saved list file. The cache service fires it
                // once the download finishes; when that service is unbound, a DOWNLOAD start
                // intent carries it instead.
                case MENU_GROUP_CACHE_DOWNLOAD:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            // Request codes from RequestCodes.next keep the two pending intents
                            // apart. Pending intents that match in request code and intent would
                            // otherwise be treated as the same one.
                            int playItemRequestCode = RequestCodes.next();

                            String title = audioItem.title;

                            Intent intent = new Intent("com.miletia.burpsounds.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.miletia.burpsounds.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.miletia.burpsounds.extra.PLAYER_TYPE", 0);

                            if (playlist != null)
                            {
                                intent.putExtra("com.miletia.burpsounds.extra.PLAYLIST_ID", playlist.id);
                            }

                            // The prefix and the load intent go with the play request along with
                            // the list id.
                            intent.putExtra("com.miletia.burpsounds.extra.PLAYLIST_MANAGER_PREFIX", Audio525753_PlaylistManager.getPrefix());

                            if ((title != null) && !title.isEmpty())
                            {
                                intent.putExtra("com.miletia.burpsounds.extra.TITLE", title);
                            }

                            // Loads the same file that loadPlaylist and savePlaylist use.
                            Intent loadIntent = Audio525753_PlaylistManager.createLoadIntent(this, "Audio525753_playlist.json");
                            intent.putExtra("com.miletia.burpsounds.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent playIntent = PendingIntent.getService(this, playItemRequestCode, intent, 0);
                            if (playIntent != null)
                            {
                                // The two booleans passed to download are not documented in this
                                // class; only the play intent is tied to autoplay here.
                                if (audioCacheService != null)
                                {
                                    // Play when downloaded
                                    audioCacheService.download(audioItem.url, false, true, playIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.miletia.burpsounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.miletia.burpsounds.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("com.miletia.burpsounds.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.miletia.burpsounds.extra.AUTOPLAY_INTENT", playIntent);

                                    startService(downloadIntent);
                                }

                                buildEventName();

                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                }

                case MENU_GROUP_CACHE_QUEUE:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        // Queues the download with no autoplay, the same way through the bound
                        // service or through a start intent.
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.queueDownload(audioItem.url);
                            }
                            else
                            {
                                Intent intent = new Intent("com.miletia.burpsounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.miletia.burpsounds.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.miletia.burpsounds.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }

                    break;
                }

                case MENU_GROUP_CACHE_CANCEL:
                {
                    // Only queued or downloading items get a cancel intent. The intent names the
                    // url, the current time and the current cache file.
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null)
                        {
                            String url = audioItem.url;

                            if ((audioCacheService.audioCache != null) && (url != null) && (url.length() > 0))
                            {
                                CacheItem.ItemStatus status = audioCacheService.audioCache.getItemStatus(url);

                                // Any other status sends nothing.
                                if ((status == CacheItem.ItemStatus.QUEUED) || (status == CacheItem.ItemStatus.DOWNLOADING))
                                {
                                    Intent intent = new Intent("com.miletia.burpsounds.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.miletia.burpsounds.extra.FROM_URI", url);
                                    intent.putExtra("com.miletia.burpsounds.extra.TIMESTAMP", System.currentTimeMillis());
                                    intent.putExtra("com.miletia.burpsounds.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFilename);

                                    audioCacheService.startService(intent);
                                }
                            }
                        }
                    }

                    break;
                }

                // Both play groups start the chosen track; group 15 is handled here too.
                case 14:
                case 15:
                {
                    playTrack(trackIndex);

                    buildEventName();

                    getActivityTitleForAnalytics();

                    break;
                }

                // Pause and stop act only when the service is on this list and the chosen track is
                // its current one, the same condition under which the menu offers them.
                case 16:
                {
                    if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }

                    break;
                }

                case 17:
                {
                    if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }

                    break;
                }

                case 18:
                {
                    // For the current track of the playing list, the service seeks to 0 and the
                    // cache's stored position is cleared. For any other track, only the stored
                    // position is cleared, which needs the cache service. The rows are repainted
                    // when anything was reset.
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean reset = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            // The stored position is cleared as well, so it matches the service
                            // seeking to 0.
                            if (audioCacheService != null)
                            {
                                audioCacheService.setPlaybackPosition(playlist.getItemUrl(trackIndex), 0);
                            }

                            reset = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setPlaybackPosition(playlist.getItemUrl(trackIndex), 0);
                            reset = true;
                        }

                        if (reset)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                // Deletes the downloaded copy of the track, through the bound service or a start
                // intent.
                case MENU_GROUP_CACHE_DELETE:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteItem(audioItem.url);
                            }
                            else
                            {
                                Intent intent = new Intent("com.miletia.burpsounds.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.miletia.burpsounds.extra.FROM_URI", audioItem.url);

                                startService(intent);
                            }
                        }
                    }

                    break;
                }

                default:
                {
                    handled = super.onContextItemSelected(item);
                }
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private void showToast(String text)
    {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0)
        {
            // Reuse toast if already created
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences preferences = getPrefs();

        // The stored name defaults to OFF. valueOf throws if a stored name is not a RepeatMode
        // constant.
        return (preferences != null) ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences preferences = getPrefs();

        // The shuffle choice is stored under the PLAYLIST_MODE key and defaults to SEQUENTIAL.
        return (preferences != null) ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Preferences come first, so the fallbacks to the list, the service or OFF apply only when
        // getPrefs returns null.
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }

            else
            {
                if (audioService != null)
                {
                    repeatMode = audioService.getRepeatMode();
                }
                else
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Applies the mode to the service, this list, the icon and the preferences in that order.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getPrefs();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the next getRepeatMode call reads the new value.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same precedence as getRepeatMode, with SEQUENTIAL as the last fallback.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }

            else
            {
                if (audioService != null)
                {
                    shuffleMode = audioService.getShuffleMode();
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Turning shuffle on reshuffles this screen's list first, so its order can be copied
        // below.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // The service's list may be a separate object or the same one. Either way it gets the new
        // mode.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Reuse this playlist's shuffle order when it fits the service's playlist
                boolean reshuffle = true;

                if (playlist != null)
                {
                    // The order is copied when this list has one and the sizes match, or the
                    // service's list is empty; otherwise the service's list shuffles itself. For
                    // example, 10 shuffled items against 10 in the service's list are copied,
                    // while against 12 the service's list is reshuffled.
                    if ((playlist.shuffledItems != null) && ((servicePlaylist.items == null) || (servicePlaylist.items.size() == 0) || (playlist.shuffledItems.size() == servicePlaylist.items.size())))
                    {
                        servicePlaylist.shuffledItems = new ArrayList<AudioItem>(playlist.shuffledItems);

                        reshuffle = false;
                    }
                }

                if (reshuffle)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The icon and the stored mode change even when no list exists yet.
        updateShuffleIcon(shuffleMode);

        SharedPreferences preferences = getPrefs();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    @Override
    public final void onTrackClick(int position)
    {
        // Negative positions such as -1 are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        buildEventName();

        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // Each item's id is the track position and its group the action, which
        // onContextItemSelected decodes. Nothing is added for an invalid position.
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with a phone radio.
            if (showRingtoneAction && hasPhoneService())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationAction)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmAction)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareAction)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // Playback actions; pause and stop only for the current track of the playing list,
            // as their handlers check
            menu.add(14, position, 0, R.string.audio_context_menu_play);

            if ((audioService != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
            {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }

            menu.add(18, position, 0, R.string.audio_context_menu_reset_position);

            // Cache actions for downloadable tracks; cancel only while queued or downloading,
            // delete only when cached
            if (showCacheOptions && (item != null) && item.isCacheable() && !item.type.isLiveStream())
            {
                // Without the cache service, the status counts as NONE, so no cancel entry is
                // added.
                CacheItem.ItemStatus status = (audioCacheService != null) ? audioCacheService.getItem(item.url).status : CacheItem.ItemStatus.NONE;

                menu.add(MENU_GROUP_CACHE_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                menu.add(MENU_GROUP_CACHE_QUEUE, position, 0, R.string.audio_context_menu_download_later);

                if ((status == CacheItem.ItemStatus.QUEUED) || (status == CacheItem.ItemStatus.DOWNLOADING))
                {
                    menu.add(MENU_GROUP_CACHE_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
                }

                if ((audioCacheService != null) && audioCacheService.isItemCached(item.url))
                {
                    menu.add(MENU_GROUP_CACHE_DELETE, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    private void resetTitleBlink()
    {
        // Stops the blink and leaves the time label visible. Does nothing until the label has been
        // looked up.
        if ((blinkHelper != null) && (currentTimeView != null))
        {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTitleBlink()
    {
        // Posts the first tick after the helper's interval unless the helper is already marked
        // running, so repeated calls do not stack posts.
        if (blinkHelper != null)
        {
            if (!blinkHelper.running)
            {
                blinkHelper.handler.postDelayed(blinkHelper.runnable, blinkHelper.intervalMillis);
                blinkHelper.running = true;
            }
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is recorded even when the view is missing, so saved state and later checks
        // see the latest text.
        statusText = title;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Each tick sets the time label to the current phase, then flips the phase.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable()
    {
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);

                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Cached title view. playTrack and onStop clear it, and refreshPlaybackUi treats null as a
     * reason to reload the title from the service.
     */
    private TextView titleView;

    private void setTotalTime(String time)
    {
        // Looked up lazily, like the title and current-time views.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private boolean fileExists(String path)
    {
        // Resolves a cache record's path through the service. False without the service or for a
        // null or empty path.
        return (audioCacheService != null) && (path != null) && (path.length() > 0) && new File(audioCacheService.getItemPath(path)).exists();
    }

    private void playTrack(int track)
    {
        // The track becomes current in this list first, even when playback cannot start.
        if (playlist != null)
        {
            playlist.setCurrentIndex(track);
        }

        // The item is read from the adapter, so an index with no row plays nothing.
        AudioTrackAdapter adapter = (AudioTrackAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(track) : null;

        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.miletia.burpsounds.extra.TRACK_INDEX", track);
            startService(intent);

            // Clearing the title view makes refreshPlaybackUi take the new track's title from the
            // service.
            titleView = null;

            // When the binding was lost, the same play intent is used to bind again, and
            // onServiceConnected redraws the bar instead.
            if (!serviceBound)
            {
                serviceBinding = true;

                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    private void refreshPlaybackUi()
    {
        // Looked up fresh each time, since onStop clears the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if ((audioService != null) && isPlaylistPlaying())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // Replaces the title only if none is shown or it says no-track, so an error
                    // message or restored status text stays visible.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int msecs = audioService.getCurrentPosition();

                    // The service reports -1 when it has no position, which shows as 0:00.
                    if (msecs != -1)
                    {
                        seekBar.setProgress(msecs);

                        setCurrentTime(TimeFormatter.format(msecs));
                    }
                    else
                    {
                        seekBar.setProgress(0);

                        setCurrentTime("0:00");
                    }

                    msecs = audioService.getDuration();
                    setTotalTime(msecs != -1 ? TimeFormatter.format(msecs) : "0:00");

                    // Starts the once-a-second poll only while playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only on this list. setProgress calls from the
                        // poll have fromUser false, so they do not feed back into a seek.
                        if (fromUser && (audioService != null))
                        {
                            if (isPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Not this list, or no service: the bar is disabled and zeroed.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                // Only once the service and the list are both here is it known that this list is
                // not playing; until then a status text restored from saved state stays.
                if ((audioService != null) && (playlist != null))
                {
                    setTrackTitle(getString(R.string.no_track));
                }

                resetTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is stored, or 0 if none is fully visible.
            int topRow = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (topRow == RecyclerView.NO_POSITION)
            {
                topRow = 0;
            }

            // Stored in this activity's own preferences, where restoreScrollPosition reads the row
            // back.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", topRow);

                    if (playlist != null)
                    {
                        // The list's player state and current index are stored along with the row.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            // Player-bar dispatcher keyed on view id. Without a bound service, play, pause and
            // stop do nothing.
            int id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio525753.this, audioService.getClass());
                    // Play hands this list to the service and plays its current index, or 0 when
                    // there is no list.
                    serviceIntent.putExtra("com.miletia.burpsounds.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.miletia.burpsounds.extra.PLAYER_TYPE", 0);

                    startService(serviceIntent);

                    buildEventName();

                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio525753.this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio525753.this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else
            {
                if (id == R.id.prev)
                {
                    // Previous and next go to the service only when it plays this list. Otherwise
                    // they just move this list's index and repaint the rows, without starting
                    // playback.
                    if (isPlaylistPlaying())
                    {
                        Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, Audio525753.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else if (id == R.id.next)
                {
                    if (isPlaylistPlaying())
                    {
                        Intent serviceIntent = new Intent(audioService.getNextAction(), null, Audio525753.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.next(Playlist.AdvanceType.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else if (id == R.id.indicator_shuffle)
                {
                    // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast each
                    // time.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                else if (id == R.id.indicator_repeat)
                {
                    // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with
                    // a toast at each step.
                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    switch (repeatMode)
                    {
                        case OFF:
                        {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

                            break;
                        }

                        case ONE_TRACK:
                        {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

                            break;
                        }

                        case ALL_TRACKS:
                        {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));

                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Playing counts only when the service is on this list. Exactly one of play and pause is
        // left visible.
        isPlaying = isPlaying && isPlaylistPlaying();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Writes every key that onCreate reads back.
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable(STATE_EXTRA_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(STATE_EXTRA_LAST_BAD_7_HTML, lastBadHtml);

        outState.putBoolean(STATE_EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows. Otherwise the
        // key is absent and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt(STATE_EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(STATE_EXTRA_TRACK_INFO_TITLE, trackInfoTitle);

        outState.putString(STATE_EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_EXTRA_START_PROGRESS_WHEN_READY, progressStarted);
        outState.putBoolean(STATE_EXTRA_NEED_REFRESH_ACTION, needRefresh);

        outState.putBoolean(STATE_EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_EXTRA_STATUS_TEXT, statusText);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saves the top row on every pause, so a return to the screen lands on it.
        retainingConfig = false;

        saveScrollPosition();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For expandable lists, refreshes from the manager's last status. EXPANDED expands again
        // from resources, and SAVED reloads the file with the 24-hour limit.
        if (playlistExpandable)
        {
            AdManager.refresh();

            LoadStatus loadStatus = Audio525753_PlaylistManager.getLoadStatus(this);

            if (loadStatus == LoadStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (loadStatus == LoadStatus.SAVED)
            {
                // Use a cached playlist of up to 24 hours
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a non-configuration instance was handed back, before the base class builds
        // it.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service once
        if (!serviceBound && !serviceBinding)
        {
            // The START action with player type 0 binds and, through BIND_AUTO_CREATE, creates the
            // service if needed.
            serviceBinding = true;
            Intent intent = new Intent("com.miletia.burpsounds.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.miletia.burpsounds.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service, which keeps the download records
        if (!cacheBound)
        {
            // Binds the cache service, which keeps the download records; its connection then
            // starts the reconciliation pass.
            bindService(new Intent("com.miletia.burpsounds.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop nulls the fields
        // after unregistering, so a repeated onStart does not register twice.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.miletia.burpsounds.broadcast.STATE_CHANGED");
            filter.addAction("com.miletia.burpsounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.miletia.burpsounds.broadcast.POSITION_CHANGED");
            filter.addAction("com.miletia.burpsounds.broadcast.TRACK_CHANGED");
            filter.addAction("com.miletia.burpsounds.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.miletia.burpsounds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.miletia.burpsounds.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.miletia.burpsounds.Audio525753.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.miletia.burpsounds.Audio525753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            filter.addAction("com.miletia.burpsounds.Audio525753.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.miletia.burpsounds.Audio525753.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.miletia.burpsounds.Audio525753.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the idle bar until the service connects. The connection then redraws it.
        refreshPlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Saves an expandable list on stop unless the manager is already saving or expanding it.
        if (playlistExpandable)
        {
            if (!Audio525753_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // The pass is cancelled so it cannot report into a stopped screen. The next bind starts a
        // new one.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also resets the in-progress flag, so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(serviceConnection);

            serviceBound = false;

            serviceBinding = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);

            cacheBound = false;
        }

        // The three receivers are unregistered and nulled here, to match the null checks in
        // onStart.
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // No longer updating the player views
        titleView = null;
        seekBar = null;

        // Drops the busy indicator; the menu starts it again only if a new request is made.
        stopProgressUpdates();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // The banner is loaded again into the content ad layout.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Background pass over this list. It brings each track's cache record in line with storage
         * and playback, and returns whether any record changed, so onPostExecute repaints rows
         * only then. It reads the activity's fields directly from the worker thread.
         */
        Audio525753 activity = Audio525753.this;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] args)
        {
            // Stays false unless some record is updated, so an unchanged cache causes no repaint.
            boolean playlistChanged = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                // A read-only mount still counts, since the pass only checks whether files exist.
                String status = Environment.getExternalStorageState();
                boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(status) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(status);

                // Queued items are sent again only when StorageChecker allows background
                // downloads.
                boolean backgroundDownload = StorageChecker.canDownloadInBackground();

                if (activity.audioService != null)
                {
                    // With the service bound, playing, paused and streaming marks are corrected
                    // too. The other branch below only checks files.
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem playingItem;

                    if (isPlaying)
                    {
                        playingItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        playingItem = AudioItem.empty();
                    }

                    for (int i = 0, n = activity.playlist.getItemCount(); (i < n) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        String url = item.url;

                        boolean playingThisTrack;
                        // Urls are compared after AudioItem.normalizeUrl, ignoring case. A missing
                        // url on either side means no match.
                        if ((playingItem == null) || (item.url == null) || (playingItem.url == null))
                        {
                            playingThisTrack = false;
                        }
                        else
                        {
                            String agnosticUrl1 = AudioItem.normalizeUrl(item.url);
                            String agnosticUrl2 = AudioItem.normalizeUrl(playingItem.url);

                            playingThisTrack = agnosticUrl1.equalsIgnoreCase(agnosticUrl2);
                        }

                        // Only tracks the cache service reports through isItemDownloading are
                        // checked against storage and status.
                        if (activity.audioCacheService.isItemDownloading(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // A record marked available whose file is gone, or whose storage is
                            // unmounted, becomes unavailable.
                            if (cacheItem.available)
                            {
                                // Mark unavailable if the downloaded file has gone
                                if (!(externalStorageAvailable && activity.fileExists(cacheItem.filePath)))
                                {
                                    activity.audioCacheService.setItemAvailable(url, false);
                                    playlistChanged = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED)
                            {
                                if (externalStorageAvailable && activity.fileExists(cacheItem.filePath))
                                {
                                    activity.audioCacheService.setItemAvailable(url, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.ItemStatus.NONE);
                                }

                                playlistChanged = true;
                            }

                            CacheItem.ItemStatus state = cacheItem.status;

                            // QUEUED records are queued again when allowed; a record marked
                            // playing or streaming whose track is not the one playing on this list
                            // becomes STOPPED.
                            if (backgroundDownload && (state == CacheItem.ItemStatus.QUEUED))
                            {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                {
                                    activity.audioCacheService.queueDownload(item.url);
                                }
                            }
                            else if (((state == CacheItem.ItemStatus.PLAYING) || (state == CacheItem.ItemStatus.STREAMING)) && (!isPlaying || !playingThisTrack))
                            {
                                // Item is no longer playing
                                activity.audioCacheService.setItemStatus(url, CacheItem.ItemStatus.STOPPED);
                                playlistChanged = true;
                            }
                        }

                        // The track the service is playing on this list is marked STREAMING or
                        // PLAYING, or PAUSED; other service states leave its record as it is.
                        if (isPlaying && playingThisTrack)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                activity.audioCacheService.setItemStatus(url, activity.audioService.isStreaming() ? CacheItem.ItemStatus.STREAMING : CacheItem.ItemStatus.PLAYING);
                                playlistChanged = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemStatus(url, CacheItem.ItemStatus.PAUSED);
                                playlistChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Service not bound: only the file checks run, with the same outcomes as
                    // above, and records already consistent are skipped with continue.
                    for (int i = 0, n = activity.playlist.getItemCount(); (i < n) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String url = item.url;

                            if (activity.audioCacheService.isItemDownloading(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // An available record with its file present needs no change.
                                if (cacheItem.available)
                                {
                                    if (externalStorageAvailable && activity.fileExists(cacheItem.filePath))
                                    {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemAvailable(url, false);
                                }
                                else
                                {
                                    // A record that is neither available nor downloaded is left
                                    // alone.
                                    if (cacheItem.status != CacheItem.ItemStatus.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (externalStorageAvailable && activity.fileExists(cacheItem.filePath))
                                    {
                                        activity.audioCacheService.setItemAvailable(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.ItemStatus.NONE);
                                    }
                                }

                                playlistChanged = true;
                            }
                        }
                    }
                }
            }

            return playlistChanged;
        }

        @Override
        protected void onPostExecute(Object userData)
        {
            // doInBackground always returns a Boolean, so the cast does not fail.
            boolean playlistChanged = (Boolean) userData;

            // Skips the repaint when the task was cancelled, when nothing changed, or when the
            // list view is gone.
            if (!isCancelled() && playlistChanged && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
