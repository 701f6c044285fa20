package com.obrator.supercarsoundboardfree;

import android.Manifest;
import android.app.Dialog;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

/**
 * The activity passes itself as click listener to the panel buttons and, in refreshList, as both
 * track listeners of the AudioListAdapter, so row selections and context-menu requests from the
 * list arrive in onTrackSelected and onCreateTrackContextMenu.
 */
public class Audio112418
    extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {

    /**************************************************************
    * Constants
    **************************************************************/
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Feeds both analytics getters; getAnalyticsEventName lowercases it and appends "_event", so
     * "Audio" yields "audio_event".
     */
    private static final String ACTIVITY_TYPE = "Audio";

    /**
     * Shuffle and repeat modes live in this named file, apart from getPreferences(MODE_PRIVATE),
     * which holds the list scroll index, player state and current track written by
     * savePreferences.
     */
    private static final String PREFERENCE_FILE = "com.obrator.supercarsoundboardfree.AudioActivity";
    private static final String PREF_NAME_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Both keys store enum constant names that are read back with valueOf, so renaming a
     * RepeatMode or ShuffleMode constant makes a previously stored value throw on read.
     */
    private static final String PREF_NAME_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * Codes 1 to 3 double as permission request codes and as pendingRequestCode values;
     * onRequestPermissionsResult and requestStoragePermission map them to the RingtoneManager
     * ringtone, notification and alarm types.
     */
    private static final int REQUEST_WRITE_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_STORAGE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_STORAGE_ALARM_SOUND = 3;
    /**
     * Result code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult resumes the pending sound request when it returns with this code.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Dialogs
    public static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids for showDialog: DIALOG_GET_TRACK_INFO is the progress dialog whose
     * preparation starts the metadata fetch, and DIALOG_TRACK_INFO shows the fetched result.
     */
    public static final int DIALOG_GET_TRACK_INFO = 3;

    // Context menu groups
    private static final int CM_GROUP_RINGTONE = 1;
    /**
     * Group ids select the context-menu action while the item id of each entry carries the
     * playlist index, so the group constants must stay distinct from one another.
     */
    private static final int CM_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CM_GROUP_ALARM_SOUND = 3;
    private static final int CM_GROUP_SHARE = 4;

    private static final int CM_GROUP_TRACK_INFO = 6;

    /**
     * Groups 11 to 19 cover downloading, cancelling, playing, pausing, stopping, restarting and
     * deleting cached items, all handled in onContextItemSelected with the same index-in-item-id
     * scheme.
     */
    private static final int CM_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CM_GROUP_DOWNLOAD = 12;
    private static final int CM_GROUP_CANCEL = 13;
    private static final int CM_GROUP_PLAY = 14;
    private static final int CM_GROUP_CACHED_PLAY = 15;
    private static final int CM_GROUP_CACHED_PAUSE_PLAYBACK = 16;
    private static final int CM_GROUP_CACHED_STOP_PLAYBACK = 17;
    private static final int CM_GROUP_CACHED_RESTART_PLAYBACK = 18;
    private static final int CM_GROUP_DELETE = 19;

    /**************************************************************
    * Member variables (properties)
    **************************************************************/
    // PUBLIC
    int themeIndex = -1;

    // PRIVATE
    private static boolean autoStartEnabled = true;

    /**
     * Set by onToolbarSwatchReady from a palette color and painted onto the control panel
     * background.
     */
    private int toolbarColor;
    /**
     * Mirror of the text last passed to setTrackTitle; it is saved across recreation and compared
     * with the no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;

    /**
     * Null until onServiceConnected fills it, so every caller checks it first; commands reach the
     * service as intents built from its action getters, while state is read straight from this
     * object.
     */
    private AudioService audioService;
    /**
     * Each receiver field is created and registered in onStart only while null, then unregistered
     * and nulled in onStop, which keeps registration to one per start.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Filled by cacheConnection; while audioCacheService is null, download and delete requests
     * fall back to startService intents aimed at AudioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and dropped in onStop so its loop stops at the next isCancelled check.
     */
    private CacheSyncTask cacheCheckTask;

    // Used for track info dialog
    private View trackInfoView;
    /**
     * Track info dialog contents, written by showTrackInfo, read by onPrepareDialog and carried
     * through the saved instance state so a recreated activity can rebuild the dialog.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, taken in onSaveInstanceState, reapplied in onPrepareDialog
     * and reset to 0 for every new result.
     */
    int trackInfoScrollY;
    /**
     * The running metadata task; cancelled by the progress dialog's cancel listener and by
     * onDestroy, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track whose info is being fetched; it is set before showDialog(DIALOG_GET_TRACK_INFO)
     * because onPrepareDialog reads it to pick the task, and a non-null value restored in onCreate
     * means a fetch was under way.
     */
    AudioItem gettingTrackInfo;
    /**
     * A live item whose uri equals this value skips the remote fetch in onPrepareDialog and is
     * shown with empty metadata.
     */
    volatile String lastBadHtml;
    /**
     * True from showTrackInfo until the info dialog's OK or cancel; onPrepareDialog fills the
     * views only while it holds.
     */
    boolean showingTrackInfo;

    /**
     * From Playlist.isExpandable or the saved state; it decides whether onStop saves the playlist,
     * whether onRestart refreshes the ad and, on a fresh start, whether the refresh menu entry is
     * kept.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate; when set, onServiceConnected plays track 0, and refreshList plays it if
     * the service is stopped or paused on another list, either one clearing the flag.
     */
    private boolean pendingAutoplay;

    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared by each onPause.
     */
    private boolean configurationChanging;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Local playlist shown in the list; onServiceConnected may swap in the service's own instance
     * when isSamePlaylist holds, and the playlist-manager receiver replaces it with the manager's
     * current playlist.
     */
    private Playlist playlist;

    /**
     * Whether the options menu keeps its refresh entry; it is set true whenever the playlist is
     * found expandable.
     */
    private boolean needRefresh;
    /**
     * Captured in onCreateOptionsMenu so showRefreshAction and hideRefreshAction can swap a
     * progress view onto it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu shows the
     * spinner once refreshMenuItem is known.
     */
    private boolean progressWhenReady;

    /**
     * Pending sound request carried across the write-settings screen and the permission prompts:
     * the code (1 to 3) and the playlist index, with -1 meaning none; the outcome handlers reset
     * both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    /**
     * Read from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Single reusable toast for showToast, so a new mode message replaces the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;

    private AudioCacheStore cacheStore;
    /**
     * Tints for the panel icons; applyToolbarColors recomputes both in onCreate and again in
     * onToolbarSwatchReady.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceStarted turns true as soon as a bind is requested, serviceBound only once
     * onServiceConnected runs; onStop checks either of them before unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * Feature switches for the context menu entries and the toolbar share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Next visibility for the blinking time view: true shows it, false hides it.
     */
    private boolean blinkOn = false;
    // Blinks the current time indicator while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
                @Override
                public void run() {
                    // currentTimeView is looked up lazily by setCurrentTime, so ticks before that
                    // lookup change nothing, not even blinkOn.
                    if (currentTimeView != null) {
                        if (blinkOn) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkOn = !blinkOn;
                    }
                }
            }
    );

    /**
     * Created with the activity, so it posts to the main thread; used to move dialog work out of
     * task callbacks and out of onPrepareDialog.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation captured in onCreate, or -1 when no display was returned.
     */
    private int rotation = -1;

    /**
     * View references filled lazily; onStop nulls titleView and seekBar so they are looked up
     * again and so progressRunnable stops rescheduling.
     */
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, titleView;
    private ImageButton playButton, pauseButton;

    /***************************************************************
    * Custom listener methods
    ***************************************************************/
    @Override
    public void onTrackSelected(int index) {
        // Negative indexes, such as a list's no-position value, are ignored; any other index is
        // played at once through playTrack.
        if (index >= 0) {
            playTrack(index);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Each entry is added with the row's playlist index as item id, which
        // onContextItemSelected reads back; the track title header and the track info entry appear
        // only when the item exists.
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CM_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only when hasTelephony returns true. Notification, alarm
            // and share depend only on their enabled flags.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CM_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CM_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CM_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CM_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /***************************************************************
    * onXXX() overrides
    ***************************************************************/
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity classes come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Builds the control panel, wires the buttons, sets up the list, restores saved state and then
     * either starts the playlist manager or builds the playlist directly; the service binding and
     * the receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set title
        setToolbarTitle(R.string.Audio112418_activity_title);

        // The control panel comes from a ViewStub; NO_ID keeps whatever id the inflated layout
        // root has, and a failed inflation hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Wire up listeners for control panel buttons
        ImageButton view;

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them later;
        // prev, next, shuffle and repeat only need the listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        view = (ImageButton) findViewById(R.id.prev);
        if (view != null) {
            view.setOnClickListener(this);
        }

        view = (ImageButton) findViewById(R.id.next);
        if (view != null) {
            view.setOnClickListener(this);
        }

        view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setOnClickListener(this);
        }

        view = (ImageButton) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setOnClickListener(this);
        }

        // Set up playlist in RecyclerView
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Improve performance if items are same size
        playlistView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // Vertical list layout; refreshList later restores the saved scroll position through this
        // manager.
        playlistView.setLayoutManager(layoutManager);

        // Computed once; the share paths use it to pick a signature when no track text is
        // available.
        if (themeIndex == -1) {
            themeIndex = SignatureUtil.getSignatureResId(this);
        }

        // Check if track info dialog being displayed
        boolean startProgress = false;
        // Keys read here must match the literals in onSaveInstanceState one for one; a missing key
        // yields null, false or the given default.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key spelling "LastBad7Html" is the same in onSaveInstanceState; changing one
            // side alone loses the value.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Get the AudioItem for which we load track info
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // If we got it or the dialog is showing, track info is in use
            startProgress = (gettingTrackInfo != null) || showingTrackInfo;

            // Get last track info
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 because an offset is saved only while the info dialog was showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title is restored only when one was saved, leaving the layout's own text
            // otherwise.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Autoplay is never carried across recreation.
        pendingAutoplay = false;

        // If the playlist manager isn't already loading or expanding
        if (! Audio112418_PlaylistManager.isLoadingOrExpanding(this)) {
            // The asset path is prefix, slash, file; expandPlaylist repeats the same path as a
            // single literal, so both places must change together.
            String resourcePrefix = "Audio112418";  // Asset directory for this activity
            String playlistFile = "playlist_564155_584538_112418";
            String playlistPath = resourcePrefix + "/" + playlistFile;
            // Filename of the saved JSON playlist, also passed by expandPlaylist and savePlaylist.
            String playlistFilename = "Audio112418_playlist.json";

            // The type and file arrays decide whether expansion is needed; the title and
            // description arrays are used only when building.
            int typesResId = R.array.Audio112418_track_types;
            int filesResId = R.array.Audio112418_track_files;

            // Check whether the playlist resources need expanding
            playlistExpandable = Playlist.isExpandable(this, typesResId, filesResId);

            // If playlist is expandable
            if (playlistExpandable) {
                // An expandable playlist keeps the refresh entry in the options menu.
                needRefresh = true;

                // Track info not in use
                long maxAge = (showingTrackInfo || startProgress) ? 0 : DateUtils.DAY_IN_MILLIS;

                // maxAge is 0 when the info dialog was showing or a fetch was pending, and
                // DateUtils.DAY_IN_MILLIS (86,400,000 ms) otherwise. The manager answers by
                // broadcast, handled by PlaylistManagerReceiver once onStart has registered it.
                Intent serviceIntent = new Intent(
                    "com.obrator.supercarsoundboardfree.Audio112418.PlaylistManager.action.LOAD",
                    null,
                    this,
                    Audio112418_PlaylistManager.class
                );

                // Load the saved JSON playlist if it isn't older than maxAge
                serviceIntent.putExtra("com.obrator.supercarsoundboardfree.PlaylistManager.extra.FILENAME", playlistFilename);
                serviceIntent.putExtra("com.obrator.supercarsoundboardfree.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(serviceIntent);
            }
            // If not expanding, set playlist property from resources
            else {
                // Non-expandable path: the playlist is built synchronously from the four resource
                // arrays, so the list can be filled at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                // Initialize with common properties
                builder.assetFolder = playlistPath;

                // Set resource data
                builder = builder.addTracks(this, filesResId, R.array.Audio112418_track_titles,
                    R.array.Audio112418_track_descriptions, typesResId);

                // Set modes, source and tag, then build playlist
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from the preferences file, so the user's last shuffle and repeat
                // choice applies to a freshly built list.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = this.getClass().getName();
                playlist = builder.build();

                // Reload playlist data
                refreshList();
            }
        }
        // If loading or expanding
        else {
            // Here the manager is already loading or expanding, so no playlist is built;
            // PlaylistManagerReceiver takes it from the manager's broadcast. Expandability is
            // recomputed only on a fresh start, since a restored instance read it from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio112418_track_types,
                    R.array.Audio112418_track_files);
                needRefresh = playlistExpandable;
            }

            // In any case, if we're expanding, show the refresh icon
            if (Audio112418_PlaylistManager.isExpanding(this)) {
                // Expansion in progress shows the spinner, deferred through progressWhenReady when
                // the menu is not built yet.
                showRefreshAction();
            }
        }

        // Volume adjusts playback volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show embedded ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.show(this, adLayout);

        // Remember screen rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Stored as given by the display, one of the Surface rotation constants.
            rotation = display.getRotation();
        }

        // Apply theme colors to the control panel
        applyToolbarColors(-1);
    }

    @Override
    protected void onPause() {
        // savePreferences records the first fully visible row, the playlist's player state and its
        // current index before the activity leaves the foreground.
        super.onPause();

        // Save list position and playback state
        savePreferences();

        // Cleared on every pause; a configuration change sets it again afterwards through
        // onRetainCustomNonConfigurationInstance.
        configurationChanging = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys that onCreate reads back; string values may be null, which onCreate
        // treats as absent.
        super.onSaveInstanceState(outState);

        // Save the AudioItem for which we load track info
        if (gettingTrackInfo != null) {
            // Written only while a fetch is pending, so onCreate gets null otherwise.
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        // Save last track info
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken only while the info dialog is showing and its view exists;
        // otherwise no offset is written and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save state of Refresh action
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Setting content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Flags that the configuration is changing.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change before the base class returns its retained object.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reads the player type, binds AudioService once, registers the three receivers and binds the
     * seek bar; onStop undoes the binding and the registrations.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Check for audio player/streamer preference
        playerType = PodcastPreferences.getPlayerType(this);

        // If no overlapping activity and not yet started
        if (!serviceBound && !serviceStarted) {
            // Flag service start state
            serviceStarted = true;

            // Create audio playback service intent, passing player type
            Intent serviceIntent = new Intent("com.obrator.supercarsoundboardfree.audio.action.START", null, this, AudioService.class);
            // serviceStarted is set before the bind completes, so the two flags together prevent a
            // second bind. onStop unbinds, connected or not, and clears both.
            serviceIntent.putExtra("com.obrator.supercarsoundboardfree.extra.PLAYER_TYPE", 0);

            // Bind audio service
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // Register audio playback receiver
        if (audioReceiver == null) {
            // State change and now playing text change
            IntentFilter filter = new IntentFilter("com.obrator.supercarsoundboardfree.broadcast.STATE_CHANGED");
            // Every action here reaches AudioServiceReceiver, which ignores them all unless the
            // service holds this playlist.
            filter.addAction("com.obrator.supercarsoundboardfree.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obrator.supercarsoundboardfree.broadcast.POSITION_CHANGED");
            filter.addAction("com.obrator.supercarsoundboardfree.broadcast.TRACK_CHANGED");
            filter.addAction("com.obrator.supercarsoundboardfree.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        // Register SetRingtoneService receiver
        if (ringtoneReceiver == null) {
            // Ringtone set and error
            IntentFilter filter = new IntentFilter("com.obrator.supercarsoundboardfree.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obrator.supercarsoundboardfree.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register playlist manager receiver
        if (playlistManagerReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error; a
            // not-loaded result triggers expansion from resources.
            IntentFilter filter = new IntentFilter("com.obrator.supercarsoundboardfree.Audio112418.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obrator.supercarsoundboardfree.Audio112418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obrator.supercarsoundboardfree.Audio112418.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obrator.supercarsoundboardfree.Audio112418.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obrator.supercarsoundboardfree.Audio112418.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Now bind the seek bar and time TextViews
        bindSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist refreshes the ad on return.
        if (playlistExpandable) {
            // Need to resume ad
            AdManager.refresh();
        }
    }

    @Override
    protected void onStop() {
        // Saves the expandable playlist, cancels the cache task, unbinds, stops blinking,
        // unregisters the receivers, drops cached views and hides the spinner, in that order.
        super.onStop();

        // Save expanded playlist with updated URIs
        if (playlistExpandable && !Audio112418_PlaylistManager.isSavingOrExpanding(this)) {
            // savePlaylist puts the local playlist into the manager's static current-playlist
            // slot; doing so while the manager is saving or expanding would swap out the playlist
            // it is working on.
            savePlaylist();
        }

        // Stop cache check task
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // Unbind service
        if (serviceBound || serviceStarted) {
            // Clearing both flags lets the next onStart request a new binding.
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        // Stop blinking while away; onServiceConnected starts it again
        if (blinkTimer != null) {
            // The time view is forced visible so a blink stopped mid-cycle does not leave it
            // hidden.
            blinkTimer.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        // Unregister audio playback receiver
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister SetRingtoneService receiver
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister playlist manager receiver
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear view references
        titleView = null;
        // With seekBar null, progressRunnable stops rescheduling itself; with titleView null, the
        // next bindSeekBar takes the title from the service again.
        seekBar = null;

        // Prevent unnecessary progress dialog reactivation
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The pending fetch and its item are dropped together with the service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        // Clear audio service reference
        audioService = null;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio112418_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    public void onBackPressed() {
        // Let parent do whatever kind of back it does
        super.onBackPressed();
    }

    /**
     * Handle standard options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the list menu, then trims it: share is pinned to the toolbar with its icon or
        // removed, and refresh is kept only while needRefresh holds.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Make the Share button show in the toolbar if enabled
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured for the spinner, and a spinner requested before the menu
        // existed (progressWhenReady) appears now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu on to the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entries matching the saved modes each time the menu opens; any shuffle
        // mode other than SEQUENTIAL checks the on entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int modeItemId;
                // Unknown repeat modes show as off.
                switch (mode) {
                    case OFF:
                        modeItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        modeItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = subMenu.findItem(modeItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle menu selection.
     *
     * @param item Menu item that was selected
     * @return True if specific menu item was selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // consumed starts true; cases that set it false let the base class also handle the item.
        boolean consumed = true;

        switch (item.getItemId()) {
            case (R.id.refresh):
                // Saves the list position, then asks the manager to rebuild the playlist from
                // resources while the spinner shows.
                savePreferences();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case (R.id.share):
                String shareText = "";

                // The share text falls back in three steps: the service's current title and uri,
                // then the playlist's current item, then the signature.
                if (audioService != null && audioService.hasTrack()) {
                    // Add track title
                    String title = audioService.getNowPlayingText();
                    // A title equal to the no_track string is not shared. With title X and a
                    // shareable uri u, the text becomes the listening_to string formatted with X,
                    // then a space and u.
                    if ((title != null) && (title.length() > 0) &&
                        !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    // Add URL
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                // If audio player not playing or paused
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // With no service track, the local playlist's current item is described
                    // instead, provided a current index is set.
                    shareText = describeItem(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, SignatureUtil.getSignature(this, themeIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;

            // Shuffle entries return false so the base class also sees them.
            case (R.id.shuffle_mode_on):
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;

            case (R.id.shuffle_mode_off):
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;

            // Repeat entries count as consumed only when a playlist exists.
            case (R.id.repeat_mode_off):
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;

            case (R.id.repeat_mode_single):
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;

            case (R.id.repeat_mode_all):
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;

            case (R.id.stop):
                if (audioService != null) {
                    // Stop is sent as an intent to the service class rather than as a direct call.
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                break;

            case (R.id.goto_current_track):
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                consumed = false;
                break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Called to create dialogs
     **/
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused until removeDialog, while
        // onPrepareDialog runs before every show.
        Dialog result = null;

        switch (id){
            case (DIALOG_TRACK_INFO):
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // OK and cancel both clear showingTrackInfo so a later recreation does
                            // not reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case (DIALOG_GET_TRACK_INFO):
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch, forgets the item and removes the
                // dialog so the next request builds a fresh one; nothing happens when no task was
                // stored.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * Called when preparing to show a dialog.
     **/
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Call parent
        super.onPrepareDialog(id, dialog);

        // If track info
        if (id == DIALOG_TRACK_INFO) {
            // If showing and we still have the view
            if (showingTrackInfo && (trackInfoView != null)) {
                // Title
                TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);
                // Track info views are filled only while showingTrackInfo holds and the view
                // exists; a null or empty title shows track_has_no_title instead.
                if (t != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        t.setText(trackInfoTitle);
                    } else {
                        t.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                // Artist, album, year, trackInfoShoutcast and description each show heading,
                // divider and text when non-empty and hide all three otherwise; showTrackInfo
                // always sets artist, album and year to "", so those three stay hidden after a
                // fetch.
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                t = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoArtist);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                t = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoAlbum);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                t = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoYear);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }

                // Shoutcast info - status, current listeners, peak listeners, max listeners and bitrate
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoShoutcast);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                t = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoDescription);
                        t.setVisibility(View.VISIBLE);

                        // Scroll back to where user had it
                        final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        // The scroll is posted so it runs after the new text is laid out;
                        // ScrollView clamps scrollTo to its child's height, so an earlier call
                        // could land short.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }
            }
        }
        // Get Track Info
        else if (id == DIALOG_GET_TRACK_INFO) {
            // If we have the track from which to get info
            final AudioItem item = gettingTrackInfo;

            // Chooses the metadata task by item kind: a live stream with a new uri is fetched
            // remotely, a live stream whose uri matches lastBadHtml or is null is shown with empty
            // metadata, an asset is read through a file descriptor and anything else by its uri.
            if (item != null) {
                // If audio item is live
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        gettingTrackInfo = item;

                        // Handle UI response
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfoResponse(ShoutcastMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };

                        // The local variable hides the field, hence the qualified assignment that
                        // lets cancel and onDestroy reach the task.
                        RemoteTrackInfoTask trackInfoTask = new RemoteTrackInfoTask(callback);
                        Audio112418.this.trackInfoTask = trackInfoTask;

                        // Kick off remote async task to get metadata
                        trackInfoTask.execute(new String[]{item.uri});
                    } else {
                        // showTrackInfo compares the metadata with ShoutcastMetadata.empty() by
                        // identity, so this path shows only the title and description.
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                }
                // Not live, try to get metadata from uri
                else {
                    gettingTrackInfo = item;

                    // Handle UI response
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfoResponse(ShoutcastMetadata metadata) {
                            // Non-live callbacks pass null instead of the received metadata, so
                            // only title and description are shown.
                            showTrackInfo(item, null);
                        }
                    };

                    // If local file
                    if (item.isAsset()) {
                        AssetTrackInfoTask trackInfoTask = new AssetTrackInfoTask(callback);
                        Audio112418.this.trackInfoTask = trackInfoTask;

                        // Build URI
                        try {
                            // Asset paths join the playlist folder and the item uri: folder A and
                            // uri b.mp3 open A/b.mp3, while a null or empty folder leaves the uri
                            // as it is.
                            String uri = item.uri;
                            String folder = playlist.assetFolder;
                            AssetFileDescriptor afd;

                            if ((folder != null) && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            // Kick off async task to get metadata
                            afd = this.getAssets().openFd(uri);
                            trackInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch is abandoned and the dialog
                            // still appears with title and description, posted so it runs after
                            // onPrepareDialog returns.
                            e.printStackTrace();
                            Audio112418.this.trackInfoTask = null;
                            gettingTrackInfo = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    }
                    // Not a local file
                    else {
                        ResourceTrackInfoTask trackInfoTask = new ResourceTrackInfoTask(callback);
                        Audio112418.this.trackInfoTask = trackInfoTask;

                        // Kick off async task to get metadata
                        trackInfoTask.execute(new String[]{item.uri});
                    }
                }
            }
            // Shouldn't happen
            else {
                // Without an item there is nothing to fetch, so the progress dialog is removed on
                // a later main-thread turn rather than during its own preparation.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Handle context item selection.
     *
     * @param item Item that was selected
     * @return True if specific menu item was selected
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = true;
        int cmItem = item.getItemId();

        // An item id of -1 carries no index and goes to the base class.
        if (cmItem != -1) {
            // The group id selects the action and the item id carries the playlist index, as added
            // by onCreateTrackContextMenu through menu.add(group, index, ...).
            switch(item.getGroupId()) {
                // Ringtone, notification and alarm share one chain: with write-settings access the
                // storage step runs at once, otherwise the user is sent to the settings screen
                // first. For example, notification on row 4 without access stores code 2 and index
                // 4; once access is granted, onActivityResult calls requestStoragePermission(2,
                // 4), which with storage permission ends in setAsSound(4, TYPE_NOTIFICATION).
                case CM_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_WRITE_STORAGE_RINGTONE, cmItem);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_RINGTONE, cmItem);
                        }
                    }
                    break;

                case CM_GROUP_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_WRITE_STORAGE_NOTIFICATION_SOUND, cmItem);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_NOTIFICATION_SOUND, cmItem);
                        }
                    }
                    break;

                case CM_GROUP_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_WRITE_STORAGE_ALARM_SOUND, cmItem);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_ALARM_SOUND, cmItem);
                        }
                    }
                    break;

                // Shares the chosen row's description; a missing item or playlist shows an error
                // toast and starts nothing.
                case CM_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;

                        // Handle sharing a track
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(cmItem);

                            if (audioItem != null) {
                                String shareText = describeItem(audioItem);

                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, SignatureUtil.getSignature(this, themeIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Only records the item and opens the progress dialog; onPrepareDialog starts the
                // fetch.
                case CM_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(cmItem);

                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            // So dialog knows what track to use
                            gettingTrackInfo = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;

                // Only downloadable, non-live items; the bound cache service is called directly
                // when present, otherwise an intent with AUTOPLAY set to true asks
                // AudioCacheService for the download.
                case CM_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(cmItem);

                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent serviceIntent = new Intent("com.obrator.supercarsoundboardfree.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.obrator.supercarsoundboardfree.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.obrator.supercarsoundboardfree.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Same as the entry above with autoplay off.
                case CM_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(cmItem);

                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent serviceIntent = new Intent("com.obrator.supercarsoundboardfree.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.obrator.supercarsoundboardfree.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.obrator.supercarsoundboardfree.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent path here.
                case CM_GROUP_CANCEL:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem;

                            audioItem = playlist.getItem(cmItem);

                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                case CM_GROUP_PLAY:
                    playTrack(cmItem);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Cached play takes the same path as plain play.
                case CM_GROUP_CACHED_PLAY:
                    playTrack(cmItem);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current index; the error count and restoring flag are reset first.
                case CM_GROUP_CACHED_PAUSE_PLAYBACK:
                    if (audioService != null) {
                        boolean isSameList = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isPlayable = isSameList && (playlist != null) && playlist.isCurrentIndex(cmItem);
                        if (isPlayable) {
                            audioService.errorCount = 0;
                            audioService.setRestoring(false);
                            Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;

                case CM_GROUP_CACHED_STOP_PLAYBACK:
                    if (audioService != null) {
                        boolean isSameList = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isPlayable = isSameList && (playlist != null) && playlist.isCurrentIndex(cmItem);
                        if (isPlayable) {
                            audioService.errorCount = 0;
                            audioService.setRestoring(false);
                            Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;

                // For the current row of the playing list the player seeks to 0 and the stored
                // progress is reset; for any other row only the stored progress is reset, which
                // needs the cache service. The list is redrawn when either happened.
                case CM_GROUP_CACHED_RESTART_PLAYBACK:
                    if (audioService != null) {
                        // If the item being played is the same as the one selected
                        boolean isSameList = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isPlayable = isSameList && (playlist != null) && playlist.isCurrentIndex(cmItem);
                        boolean restarted = false;
                        if (isPlayable) {
                            audioService.errorCount = 0;
                            audioService.setRestoring(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(cmItem), 0);
                            }
                            restarted = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(cmItem), 0);
                                restarted = true;
                            }
                        }

                        if (restarted) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file through the bound service or, without one, by a DELETE
                // intent.
                case CM_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(cmItem);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.obrator.supercarsoundboardfree.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.obrator.supercarsoundboardfree.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                default:
                    consumed = false;
                    break;
            }
        } else {
            consumed = false;
        }

        return consumed || super.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Handle activity result
        switch (requestCode) {
            // Returning from the settings screen resumes the stored request only when both pending
            // values are set; if access is still missing, the request is dropped.
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Continue regular request processing
                    if ((pendingRequestCode != -1) && (pendingRequestArg != -1)) {
                        requestStoragePermission(pendingRequestCode, pendingRequestArg);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
                break;
        }

        // Call parent method
        super.onActivityResult(requestCode, responseCode, intent);
    }

    /**
     * An empty grantResults array, as with an interrupted request, counts as denial; the index
     * used comes from requestStoragePermission, and both pending values are cleared after any
     * code, including ones passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handle permissions response
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_RINGTONE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_WRITE_STORAGE_NOTIFICATION_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_WRITE_STORAGE_ALARM_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch color; the panel background changes only for a real color, while the
        // text color is always passed on and -1 there makes applyToolbarColors use the theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int itemId = view.getId();

            if (itemId == R.id.play) {
                // Play button tapped
                if (audioService != null) {
                    // The service receives the local playlist and starts at its current index, or
                    // at 0 without a playlist; nothing happens before the service is connected.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.obrator.supercarsoundboardfree.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.obrator.supercarsoundboardfree.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (itemId == R.id.pause) {
                // Pause
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
            } else if (itemId == R.id.stop) {
                // Stop
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
            } else if (itemId == R.id.prev) {
                // If playing
                if (isPlaybackActive()) {
                    // Switch to previous track
                    Intent playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                // Not playing
                else {
                    // When the service is not on this playlist, only the local cursor moves and
                    // the list is redrawn; the next play tap starts from that index through
                    // TRACK_INDEX.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (itemId == R.id.next) {
                // If playing
                if (isPlaybackActive()) {
                    // Switch to next track
                    Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                // Not playing
                else {
                    if (playlist != null) {
                        // Advancing is marked MANUAL for the playlist.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (itemId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (itemId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /***************************************************************
    * Broadcast receiver classes
    ***************************************************************/
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service holds this activity's playlist, so events
         * from another list never touch this panel.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If the service is playing our playlist
            if (isPlaybackActive()) {
                if ("com.obrator.supercarsoundboardfree.broadcast.STATE_CHANGED".equals(action)) {
                    // The state extra must name an AudioService.PlaybackState constant: valueOf
                    // throws IllegalArgumentException for an unknown name and NullPointerException
                    // for a missing one.
                    String stateName = intent.getStringExtra("com.obrator.supercarsoundboardfree.extra.STATE");
                    intent.getIntExtra("com.obrator.supercarsoundboardfree.extra.PLAYER_TYPE", 0);

                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows the pause button, stops any blink and resets the seek
                        // bar and time to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            // Toggle buttons
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Stopped:
                            // seekBar may have been nulled by onStop, so it is looked up again
                            // before the reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);

                            // Show current time view
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            // Only blank the title if it reflects a current track
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Paused:
                            // Paused shows play and starts the blink, which the other states here
                            // stop.
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        case Playing:
                            // bindSeekBar restarts the one-second progress polling for the newly
                            // playing track.
                            bindSeekBar();
                            updatePlayPauseButtons(true);

                            // Show current time view
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                    }

                    // Update the appearance
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    // The list is redrawn after any state change so its rows reflect the new
                    // state.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.obrator.supercarsoundboardfree.broadcast.POSITION_CHANGED".equals(action)) {
                    int position;

                    if (seekBar != null) {
                        // Position updates apply only while the seek bar reference is held.
                        position = intent.getIntExtra("com.obrator.supercarsoundboardfree.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.obrator.supercarsoundboardfree.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Null or empty text becomes the no_track message. Non-empty text is blanked
                    // when the player is stopped and the title still shows a track: with
                    // statusText "Song" and state Stopped, the title becomes empty.
                    String nowPlayingText = intent.getStringExtra("com.obrator.supercarsoundboardfree.extra.NOW_PLAYING_TEXT");
                    // If we have text
                    if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                        // Blank the text once playback has stopped
                        if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    // Otherwise, use no-track message
                    else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.obrator.supercarsoundboardfree.broadcast.TRACK_CHANGED".equals(action)) {
                    // Currently not used
                } else if ("com.obrator.supercarsoundboardfree.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.obrator.supercarsoundboardfree.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            getAutoStartFlag();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obrator.supercarsoundboardfree.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.obrator.supercarsoundboardfree.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the local one, a
     * missing saved copy starts expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateAudio = false;
            String action = intent.getAction();

            // Handle broadcast per type
            // If loaded
            if ("com.obrator.supercarsoundboardfree.Audio112418.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateAudio is decided before playlist is replaced, so it compares the service's
                // list with the old local one.
                updateAudio = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read from preferences before the swap and written onto the loaded
                // playlist, so saved choices win over whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio112418_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // applyPlaylist lines the new list's cursor up with the service's current
                    // track and hands it to the service, unless the service holds a different
                    // playlist.
                    applyPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the updated playlist
                    savePlaylist();

                    if (updateAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    // Hook up the UI if we're already bound
                    bindSeekBar();

                    // If paused, start the blink timer
                    if ((audioService != null) && isPlaybackActive() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        // A paused service on this list starts the time view blinking.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                    getAutoStartFlag();
                }
            }
            // Else if not loaded
            else if ("com.obrator.supercarsoundboardfree.Audio112418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand from resources
                expandPlaylist();
            }
            // Else if expanded
            else if ("com.obrator.supercarsoundboardfree.Audio112418.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED except that no save is requested, since
                // expandPlaylist asked the manager to save after expanding; the spinner is hidden
                // even when no playlist came back.
                updateAudio = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio112418_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    getAutoStartFlag();
                }

                hideRefreshAction();
            }
            // Else if saved
            else if ("com.obrator.supercarsoundboardfree.Audio112418.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }
            // Else if error
            else if ("com.obrator.supercarsoundboardfree.Audio112418.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant or valueOf throws; only
                // ERROR_EXPANDING hides the spinner.
                String statusName = intent.getStringExtra("com.obrator.supercarsoundboardfree.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /***************************************************************
    * Runnables
    ***************************************************************/
    private Runnable progressRunnable = new Runnable() {
        // Polls the player once a second while it plays; it stops rescheduling once playback is
        // not running, the service is gone or onStop has nulled seekBar. A position of -1 sets the
        // bar to -1 and the time to 0:00.
        @Override
        public void run() {
            int position;

            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /***************************************************************
    * Service connection definitions
    ***************************************************************/
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Takes the service object from the binder's reference, marks the binding, rebinds the
        // seek bar and reconciles the two playlists.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Cache reference to service
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // (Re)bind the seek bar
            bindSeekBar();

            // Update blinker status
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                // A paused service starts the time view blinking.
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // If we have a loaded playlist
            if ((playlist != null) && (audioService != null)) {
                // A service holding a non-empty list that isSamePlaylist matches replaces the
                // local instance, so both share one cursor; a non-empty different list is left
                // alone; an empty or missing one receives the local playlist.
                Playlist pl = audioService.getPlaylist();

                // If the service has one
                if ((pl != null) && (pl.size() != 0)) {
                    // If it's the same as our playlist
                    if (playlist.isSamePlaylist(pl)) {
                        // Use the service's playlist
                        playlist = pl;
                        audioService.errorCount = 0;
                        audioService.setRestoring(getAutoStartFlag());
                        getAutoStartFlag();

                        // Show the service's playlist in the list
                        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setRestoring(getAutoStartFlag());
                }
                getAutoStartFlag();

                // A pending autoplay starts track 0 once the service is available.
                if (pendingAutoplay) {
                    playTrack(0);
                    pendingAutoplay = false;
                }
            }

            // Icons follow the saved modes after the playlist reconciliation.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound clears; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; while connected, cache actions call the service object
     * directly.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Selects this activity's cache file on each connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Make sure default cache is selected
            audioCacheService.selectCache("Audio112418_cache.dat");

            getAutoStartFlag();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStore = null;

            getAutoStartFlag();
        }
    };

    /***************************************************************
    * private methods
    ***************************************************************/
    // Auto play flag handed to the audio service with a playlist
    private static boolean getAutoStartFlag() {
        // This always returns false, so every setRestoring call in this class passes false.
        return false;
    }

    /**
     * Shows an indeterminate progress view on the refresh entry; without the entry yet, the
     * request is kept in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        } else {
            // Revisit when toolbar initialized
            progressWhenReady = true;
        }
    }

    /**
     * Removes the progress view and drops any deferred request.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    // Track info task callback that fills the metadata into the dialog
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        // Task fields are cleared at once; the dialog work is posted to mainHandler so it runs on
        // the main thread whichever thread the callback came from.
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown.
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    // If we got metadata, build fields from it
                    if ((metadata != null) && (metadata != ShoutcastMetadata.empty())) {
                        // Metadata is used only when it is neither null nor the shared empty
                        // instance. With item title Radio and song Song, the title becomes Radio,
                        // two line separators, then Song; an empty song title leaves the item
                        // title alone.
                        String cr = System.getProperty("line.separator");

                        // Format the shoutcast info
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + cr + cr + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines are built, each ended by the platform line separator: online
                        // or offline status, current listeners against unique listeners, peak listeners,
                        // max listeners and bitrate.
                        trackInfoShoutcast = ((metadata.serverStatus != 0) ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline)) + cr +
                            getString(R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners
                            ) + cr +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + cr +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + cr +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        // Without metadata the stream section is emptied, which hides it in
                        // onPrepareDialog.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are not provided, so clear them
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // Fill in description
                    trackInfoDescription = item.description;

                    // Start scroll view at top
                    trackInfoScrollY = 0;

                    // Show dialog
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog so onPrepareDialog fills the
                    // views.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener that tells them apart by its which argument; dismissal
        // by back goes to cancelListener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void showToast(String message) {
        // Null or empty messages are ignored; one toast is created lazily and reused, its text
        // replaced before each show.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                // Make sure we have a toast, but content will be replaced anyway
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing is passed true and the service is on this list, otherwise
        // play shows; exactly one of the two is visible when both exist.
        boolean currentTrackPlaying = playing && isPlaybackActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (currentTrackPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (currentTrackPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SEQUENTIAL and unknown modes reset the drawable and use the inactive tint; SHUFFLE keeps
        // the current drawable and only switches to the active tint.
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch(mode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Update playlist to use passed mode
        if (playlist != null) {
            // The local list is reshuffled whenever SHUFFLE is chosen, even if it was already
            // shuffling.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update audio service too
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        // The service's playlist gets the same mode; it is reshuffled only when hasSameTracks
        // reports a difference from the local list, or when there is no local list.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist != null) ? !servicePlaylist.hasSameTracks(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Set buttons
        updateShuffleIcon(shuffleMode);

        // Save in case we exit before being able to save playlist
        SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved by name with a synchronous commit, ready for getShuffleMode to read back.
                editor.putString(PREF_NAME_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK is the only mode with its own drawable. In ALL_TRACKS the second
        // setColorFilter replaces the first, so the active tint is what shows.
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch(mode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and the local playlist, updates the icon, saves the mode and
     * shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Update audio service
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Update playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Set buttons
        updateRepeatIcon(repeatMode);

        // Save in case we exit before being able to save playlist
        SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_NAME_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Check saved preferences
        Playlist.RepeatMode result = null;
        // getString falls back to OFF's name, so with a preferences object the result is never
        // null and the playlist and service fallbacks run only when getSharedPreferences returns
        // null; an unknown stored name makes valueOf throw.
        SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);

        if (prefs != null) {
            String modeName = prefs.getString(PREF_NAME_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(modeName);
        }

        // If none found, check with services
        if (result == null) {
            // Check first with local playlist
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            // If not loaded, check with audio service
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }

            // If no audio service, just use a sane default
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        // Return what we found or repeat mode off by default
        return result;
    }

    Playlist.ShuffleMode getShuffleMode() {
        // Check saved preferences
        Playlist.ShuffleMode result = null;
        // Same lookup as getRepeatMode, with SEQUENTIAL as the stored default.
        SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);

        if (prefs != null) {
            String modeName = prefs.getString(PREF_NAME_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(modeName);
        }

        // If none found, check with services
        if (result == null) {
            // Check first with local playlist
            if (playlist != null) {
                result = playlist.shuffleMode;
            }

            // If not loaded, check with audio service
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }

            // If no audio service, just use a sane default
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        // Return what we found or shuffle mode sequential by default
        return result;
    }

    private void setTotalTime(String text) {
        // Total time view looked up once and cached.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Builds share text: the title with any of artist, album and year in parentheses, or the uri
     * when there is no title, then a space and the uri when it is shareable, all wrapped in the
     * listening_to string.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // If artist, album or year not null
                if (hasArtist || hasAlbum || hasYear) {
                    // Include title no matter what
                    result = title + " (";

                    // Include artist if not null and not empty
                    if (hasArtist) {
                        // Title T with artist A and year Y gives T (A, Y); album B and year Y
                        // without artist give T (B, Y); year Y alone gives T (Y).
                        result += artist;

                        if (hasAlbum) {
                            result += ", " + album;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    }
                    // Only album
                    else if (hasAlbum) {
                        result += album;

                        if (hasYear) {
                            result += ", " + year;
                        }
                    }
                    // Only year
                    else if (hasYear) {
                        result += year;
                    }

                    result += ")";
                }
                // No artist, album or year
                else {
                    result = title;
                }

                // Append URL if the item has one
                if (item.hasShareableUri()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                // Without a title the raw uri is used; a null item or an empty uri leaves the text
                // empty before wrapping.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    result = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    private boolean isNewHtml(String uri) {
        // False for a null uri or for one equal to lastBadHtml.
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    /**
     * Hands the manager a playlist built without tracks but carrying folder, source and modes
     * through its static slot, and sends the resource array ids and filename as extras; the result
     * comes back as PLAYLIST_EXPANDED while the spinner shows.
     */
    private void expandPlaylist() {
        // Tell manager how to expand playlist from resources
        Intent serviceIntent = new Intent(
            "com.obrator.supercarsoundboardfree.Audio112418.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio112418_PlaylistManager.class
        );

        // Hand the manager a playlist with the current settings
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same asset path that onCreate builds from its prefix and file parts.
        builder.assetFolder = "Audio112418/playlist_564155_584538_112418";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Audio112418_PlaylistManager.setCurrentPlaylist(builder.build());

        serviceIntent.putExtra("com.obrator.supercarsoundboardfree.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio112418_track_files);

        serviceIntent.putExtra("com.obrator.supercarsoundboardfree.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio112418_track_titles);

        serviceIntent.putExtra("com.obrator.supercarsoundboardfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio112418_track_descriptions);

        serviceIntent.putExtra("com.obrator.supercarsoundboardfree.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio112418_track_types);

        serviceIntent.putExtra("com.obrator.supercarsoundboardfree.PlaylistManager.extra.FILENAME",
            "Audio112418_playlist.json");

        // The manager saves the expanded list itself, so the EXPANDED handler needs no
        // savePlaylist call.
        serviceIntent.putExtra("com.obrator.supercarsoundboardfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        startService(serviceIntent);
        showRefreshAction();
    }

    private void savePlaylist() {
        // Tell manager to save the current playlist
        Intent serviceIntent = new Intent(
            "com.obrator.supercarsoundboardfree.Audio112418.PlaylistManager.action.SAVE",
            null,
            this,
            Audio112418_PlaylistManager.class
        );

        // Save to local file
        serviceIntent.putExtra("com.obrator.supercarsoundboardfree.PlaylistManager.extra.FILENAME",
            "Audio112418_playlist.json");

        // Set playlist and start saving it
        Audio112418_PlaylistManager.setCurrentPlaylist(playlist);
        // The playlist must be in the manager's slot before the SAVE intent is sent.
        startService(serviceIntent);
    }

    /**
     * Creates the adapter on first use with this activity as its three listeners and later only
     * swaps its playlist; then scrolls to the saved listIndex (0 when none) and handles a pending
     * autoplay.
     */
    void refreshList() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio112418));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);

                // Restore saved playlist position
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (pendingAutoplay && (playlist != null) && (audioService != null)) {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts track 0 only when the player is stopped or paused on another
                // list, and is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrack(0);
                }

                pendingAutoplay = false;
            }
        }
    }

    private void savePreferences() {
        if (layoutManager != null) {
            // Records the first fully visible row, or 0 when none is, in the activity's own
            // preferences, plus the player state name and current index when a playlist exists.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void playTrack(int selected) {
        if (playlist != null) {
            // The local cursor moves first, so the playlist handed to the service already points
            // at the chosen row.
            playlist.setCurrentIndex(selected);
        }

        AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
        // The row must exist in the adapter and the service must be connected; otherwise nothing
        // plays.
        AudioItem selectedItem = (adapter != null) ? adapter.getItem(selected) : null;

        if (selectedItem != null) {
            if (audioService != null) {
                // Replace the service playlist with the local one and start playback
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setRestoring(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.obrator.supercarsoundboardfree.extra.TRACK_INDEX", selected);
                startService(playIntent);

                // Nulling titleView makes the next bindSeekBar show the service's now-playing
                // text.
                titleView = null;

                // If we're not yet bound to the service
                if (!serviceBound) {
                    // Flag that we've started the service and bind it
                    serviceStarted = true;
                    // When serviceBound is false the service is bound again with the play intent;
                    // otherwise the seek bar is rebound at once.
                    bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
                }
                // Already bound - just update UI
                else {
                    bindSeekBar();
                }
            }
        }
    }

    private void applyPlaylist(Playlist list) {
        // Leaves the service alone when it holds a different playlist. When the service's list is
        // not isEqualTo the local one but isSamePlaylist with list, the new list's cursor is moved
        // to the service's current item, found by track match first and then by uri.
        if ((audioService != null) && (list != null)) {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {
                // Initialize class if needed
                Playlist.checkState();

                // If the service's playlist is not our current one
                if (!currentPlaylist.isEqualTo(playlist)) {
                    // Leave the service alone if it plays a different playlist
                    if (!currentPlaylist.isSamePlaylist(list)) {
                        return;
                    }

                    // If current item matches the one playing
                    int trackIndex = currentPlaylist.getCurrentIndex();

                    // Example: the service's cursor is 3, but row 3 of the new list is another
                    // item and the playing item's uri sits at row 5; indexOf fails, indexOfUri
                    // gives 5 and the cursor moves to 5. If nothing matches, -1 leaves the cursor
                    // as it was.
                    if ((trackIndex == -1) || !AudioItem.isSame(list.getItem(trackIndex), audioService.getCurrentItem())) {
                        // No match - try to move to item playing
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // First try track to track match
                            trackIndex = list.indexOf(item);
                            // If all else fails, try URI match
                            if (trackIndex == -1) {
                                trackIndex = list.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (list.isValidIndex(trackIndex)) {
                        list.setCurrentIndex(trackIndex);
                    }
                }

                // Save player state
                list.playerState = audioService.getState();
            }

            // Set current playlist in audio service to passed playlist
            audioService.setPlaylist(list);
            // Every hand-over of a playlist to the service in this class is followed by errorCount
            // = 0.
            audioService.errorCount = 0;
        }
    }

    /**
     * This needs mounted external storage, a loaded playlist and a valid index. Live streams are
     * refused. A ringtone is set only when hasTelephony is true, while notification and alarm
     * sounds have no such condition.
     */
    private void setAsSound(int selectedIndex, int soundType) {
        // If we have external storage available
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(selectedIndex) ? playlist.getItem(selectedIndex) : null;

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        // getTypeLabel accepts only the three RingtoneManager types, which is all
                        // that callers here pass.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                    }
                    // If not a ringtone or the device is a phone
                    else if ((soundType != RingtoneManager.TYPE_RINGTONE) || hasTelephony()) {
                        // Launch ringtone-setting service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The service receives the item, the asset folder and the sound type as
                        // extras.
                        intent.putExtra("com.obrator.supercarsoundboardfree.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.obrator.supercarsoundboardfree.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        intent.putExtra("com.obrator.supercarsoundboardfree.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                    // Can't set ringtone without a phone - show message
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        // No external storage
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony() {
        // Without a telephony manager the device is treated as a phone
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        // The request is stored before the dialog, since the positive path leaves the activity and
        // onActivityResult needs it on return.
        pendingRequestCode = requestCode;
        pendingRequestArg = index;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri names this app, so the settings screen opens on
                                // its own write-settings toggle.
                                intent.setData(Uri.parse("package:com.obrator.supercarsoundboardfree"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings;

        // Write-settings access is a runtime setting only from Android M on; earlier versions
        // report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }

        return canWriteSettings;
    }

    private void requestStoragePermission(final int requestCode, final int index) {
        // Three outcomes: already granted runs setAsSound now and clears the pending values; if a
        // rationale is due, a dialog explains first and then requests with pendingRequestCode;
        // otherwise the request goes out directly. In both request paths the pending values stay
        // until the answer arrives.
        boolean savePending = true;
        pendingRequestCode = requestCode;
        pendingRequestArg = index;

        // If we're unable to write to external storage
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; after that, request the permission again.
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio112418.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                        }
                    }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
        // Permission already granted
        else {
            // Codes other than 1 to 3 run nothing, but the pending values are still cleared.
            switch (requestCode) {
                case REQUEST_WRITE_STORAGE_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_WRITE_STORAGE_NOTIFICATION_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_WRITE_STORAGE_ALARM_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            savePending = false;
        }

        if (!savePending) {
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }


    /**
     * Types other than ringtone, notification and alarm throw IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        String result = "";

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return result;
    }

    private boolean isPlaybackActive() {
        // True whenever the service's playlist is the same list as the local one, whether it is
        // playing, paused or stopped; a missing service or playlist gives false.
        boolean result = false;
        if ((audioService != null) && (playlist != null)) {
            // Check if player is playing the same list
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return result;
    }

    private void setCurrentTime(String text) {
        // Current time view looked up once and cached, which also lets the blink timer reach it.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText changes even when the title view is absent, so saved state keeps the latest
        // title.
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private static String getAnalyticsEventName() {
        return (ACTIVITY_TYPE.toLowerCase() + "_" + "event");
    }

    private void applyToolbarColors(int color) {
        // Color -1 means derive from the toolbar theme; if no theme resource is found, activeColor
        // keeps its previous value. The inactive tint is the theme's secondary foreground for that
        // active color, or the active color itself without a theme. Play, pause, title, times,
        // prev and next get the active color, shuffle and repeat the inactive one.
        int themeResId;

        // If color not given
        if (color == -1) {
            // Get color from the toolbar theme
            themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.isDarkTheme(this, themeResId));
            }
        }
        // Color itself is passed
        else {
            activeColor = color;
        }

        // Derive inactive color from active color
        inactiveColor = activeColor;
        themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryForegroundColor(ThemeUtils.isDarkTheme(this, themeResId), activeColor);
        }

        // Get play and pause indicators
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Get title indicator
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        // Get current time indicator
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        // Get previous and next indicators
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat mode indicators use the inactive color
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Get total time indicator
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Background pass that brings cache entries in line with files on disk and with the player:
     * stale downloaded flags are reset, queued items are downloaded when auto-download is on, and
     * the current track's entry follows the player's state.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio112418 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean modified = false;
            String uri;
            AudioItem item;
            boolean sameTrack;

            // If we have a playlist and an audio cache service to work on
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Settings are read once per run, so a change during the loop waits for the next
                // pass.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isDownloadEnabled();
                boolean samePlaylist;
                int count;

                // If we have the audio service
                if (activity.audioService != null) {
                    // If it's the same playlist
                    samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // Compare with current item
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // Against another playlist the current item is the empty item, so every row
                    // counts as not current.
                    count = activity.playlist.size();

                    // Check all items in playlist
                    for (int index = 0; (index < count) && !isCancelled(); ++index) {
                        // isCancelled is checked on every iteration, so cancel(true) from onStop
                        // ends the pass between items.
                        item = activity.playlist.getItem(index);

                        if (item != null) {
                            uri = item.uri;
                            sameTrack = item.isSameTrack(currentItem);

                            // If item is in cache
                            if (activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // The downloaded flag survives only when caching is on and the
                                // cached file for a non-empty uri exists.
                                boolean cachedFileExists = cacheEnabled && (activity.audioCacheService != null) &&
                                    (uri != null) && (uri.length() > 0) && (new File(activity.audioCacheService.getFilePath(uri))).exists();

                                // If item is flagged as downloaded
                                if (cacheItem.downloaded) {
                                    if (!cachedFileExists) {
                                        // Reset the downloaded flag
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        modified = true;
                                    }
                                }

                                // A QUEUED entry is downloaded when auto-download is on and the
                                // item allows it; a PLAYING or STREAMING entry that is not the
                                // current track is set to STOPPED.
                                CacheItem.CacheState state = cacheItem.state;

                                // If auto-download enabled and item is queued, start download
                                if (downloadQueued && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                // If item is streaming or playing
                                else if ((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING)) {
                                    // If item is not current item
                                    if (!samePlaylist || !sameTrack) {
                                        // Reset item status
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // The current track's entry takes STREAMING or PLAYING from the
                            // player, or PAUSED, whether or not it had a cache entry before.
                            if (samePlaylist && sameTrack) {
                                // If player is playing
                                if (activity.audioService.isPlaying()) {
                                    // If we're streaming
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    }
                                    // If we're playing a cached file
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                }
                                // If it's paused
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }

                // No audio service
                else {
                    // Without the player only the downloaded flags are checked.
                    count = activity.playlist.size();

                    // Check all cached items in playlist
                    for (int index = 0; (index < count) && !isCancelled(); ++index) {
                        item = activity.playlist.getItem(index);

                        if (item != null) {
                            uri = item.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                boolean cachedFileExists = cacheEnabled && (activity.audioCacheService != null) &&
                                    (uri != null) && (uri.length() > 0) && (new File(activity.audioCacheService.getFilePath(uri))).exists();

                                // If item is flagged as downloaded
                                if (cacheItem.downloaded) {
                                    if (!cachedFileExists) {
                                        // Reset the downloaded flag
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // True when any entry changed, which makes onPostExecute redraw the list.
            return new Boolean(modified);
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled pass leaves the list as it is.
            if (!isCancelled()) {
                if (((Boolean)result).booleanValue() && (activity.playlistView != null)) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    // Binds the seek bar and time views to the current playback state
    private void bindSeekBar() {
        // The seek bar is looked up on every call. It is enabled only when the service holds this
        // list; then max, position and times come from the player, polling starts if it plays, and
        // user drags seek.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // If we have an audio service and an active track
            if ((audioService != null) && isPlaybackActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // If we don't yet have a title view, display the current track title
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Restore seek bar at the player's position
                    int position = audioService.getCurrentPosition();
                    // A position of -1 shows as 0:00, as does a duration of -1 below.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Show total time
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Start callback to update seek bar
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress polling.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Set listeners
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out the calls caused by setProgress in this class, so
                        // polling never seeks the player.
                        if (fromUser && (audioService != null)) {
                            if (isPlaybackActive()) {
                                // Seek to the new position
                                audioService.seekTo(progress);
                            }

                            // Always update time
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Update buttons
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no service, or with the service on another list, the bar is disabled and
                // keeps its last progress.
                seekBar.setEnabled(false);
            }
        }
    }
}
