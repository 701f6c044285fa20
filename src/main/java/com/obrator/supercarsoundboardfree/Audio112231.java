/*
 * Shows a list of audio tracks and plays them through a bound AudioService, mirroring the
 * service's state in a control bar with a seek bar, play/pause, previous/next and shuffle and
 * repeat indicators. The playlist is either built at once from resource arrays or, when
 * Playlist.isExpandable says so, loaded or expanded by Audio112231_PlaylistManager. That manager
 * hands the result back through a static field plus a broadcast, and PlaylistManagerReceiver turns
 * the broadcast into a UI and service sync. onStart binds the player and registers three
 * receivers, and onStop undoes each of these, so the two must stay paired. A track's context menu
 * can set it as a system sound through SetRingtoneService after a write-settings step and a
 * storage-permission step, share it, or open a track-info dialog fed by a background lookup.
 */
package com.obrator.supercarsoundboardfree;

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
 * The activity is the click listener for the control-bar buttons and also both listener interfaces
 * of AudioListAdapter, so the adapter calls back into onTrackSelected for taps and into
 * onCreateTrackContextMenu for long presses on a row.
 */
public class Audio112231 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
    /**
     * Dialog ids for showDialog and removeDialog. The WAIT dialog is the one whose onPrepareDialog
     * starts the track-info lookup, and the INFO dialog shows the result once showTrackInfo has
     * filled the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_WAIT = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * the pending ringtone request.
     */
    private static final int REQUEST_ACT_WRITE_SETTINGS = 50;
    /**
     * These three codes are used for three things: the pending request type, the
     * runtime-permission request code, and the switch keys in checkStorageAndSave and
     * onRequestPermissionsResult. Context menu groups 1, 2 and 3 map onto them one to one.
     */
    private static final int RESULT_PERMISSION_SET_RINGTONE = 1;
    private static final int RESULT_PERMISSION_SET_NOTIFICATION = 2;
    private static final int RESULT_PERMISSION_SET_ALARM = 3;
    /**
     * Name of the private preferences file that holds the shuffle and repeat modes. It is separate
     * from getPreferences, which savePlaybackState and refreshPlaylistView use for the scroll
     * index and player state.
     */
    private static final String PREFS_NAME = "com.obrator.supercarsoundboardfree.AudioActivity";
    /**
     * Both keys store an enum constant's name(); loadShuffleMode and loadRepeatMode turn it back
     * with valueOf, so renaming a constant would break values already stored.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys in the activity's own preferences written by savePlaybackState on pause and on refresh;
     * only LIST_INDEX is read back here, by refreshPlaylistView, to restore the scroll position.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String LIST_INDEX = "listIndex";
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000. This is computed in int
     * arithmetic, which is safe because it stays below Integer.MAX_VALUE, and the value is widened
     * to long. onCreate sends it as the maximum age of a stored playlist, or sends 0 when track
     * info is being restored.
     */
    private static final long PLAYLIST_MAX_AGE = 24 * 60 * 60 * 1000;
    /**
     * File name the playlist manager reads on LOAD and writes on SAVE and after EXPAND; the same
     * name is passed to every manager request here.
     */
    private static final String PLAYLIST_FILENAME = "Audio112231_playlist.json";
    /**
     * Asset folder given to every playlist builder. It is also stored on the playlist as
     * assetFolder and prefixed to asset URIs when onPrepareDialog opens a track for its info.
     */
    private static final String PLAYLIST_ASSET_FOLDER = "Audio112231/playlist_564155_584538_112231";
    /**
     * Cache file that AudioCacheService loads as soon as the cache connection is established.
     */
    private static final String CACHE_FILENAME = "Audio112231_cache.dat";
    /**
     * Gate used by updatePlayPauseButtons; with it true, the pause button shows only while the
     * service is playing this activity's playlist.
     */
    private static final boolean MEDIA_CONTROLS_ENABLED = true;

    /**
     * Action, extra and broadcast strings exchanged with AudioService. The five BROADCAST values
     * are exactly the actions in the filter that onStart registers for AudioServiceReceiver, so a
     * new broadcast needs an entry in both places.
     */
    private static final String ACTION_AUDIO_START = "com.obrator.supercarsoundboardfree.audio.action.START";
    private static final String EXTRA_TRACK_INDEX = "com.obrator.supercarsoundboardfree.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.obrator.supercarsoundboardfree.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.obrator.supercarsoundboardfree.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.obrator.supercarsoundboardfree.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.obrator.supercarsoundboardfree.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.obrator.supercarsoundboardfree.extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = "com.obrator.supercarsoundboardfree.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.obrator.supercarsoundboardfree.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.obrator.supercarsoundboardfree.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.obrator.supercarsoundboardfree.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.obrator.supercarsoundboardfree.broadcast.ERROR";

    /**
     * Keys for the SetRingtoneService request built in setSystemSound, and the two result actions
     * that SetRingtoneReceiver listens for.
     */
    private static final String ACTION_RINGTONE_SET = "com.obrator.supercarsoundboardfree.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR = "com.obrator.supercarsoundboardfree.SetRingtoneService.ERROR";
    private static final String EXTRA_AUDIO_ITEM = "com.obrator.supercarsoundboardfree.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.obrator.supercarsoundboardfree.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.obrator.supercarsoundboardfree.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Actions, broadcasts and extras of the playlist manager service. LOAD is sent from onCreate,
     * SAVE from savePlaylist and EXPAND from expandPlaylist, and the five broadcasts are what
     * PlaylistManagerReceiver filters on.
     */
    private static final String ACTION_PLAYLIST_LOAD = "com.obrator.supercarsoundboardfree.Audio112231.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_SAVE = "com.obrator.supercarsoundboardfree.Audio112231.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_EXPAND = "com.obrator.supercarsoundboardfree.Audio112231.PlaylistManager.action.EXPAND";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.obrator.supercarsoundboardfree.Audio112231.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obrator.supercarsoundboardfree.Audio112231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.obrator.supercarsoundboardfree.Audio112231.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.obrator.supercarsoundboardfree.Audio112231.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.obrator.supercarsoundboardfree.Audio112231.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILES_RES_ID = "com.obrator.supercarsoundboardfree.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.obrator.supercarsoundboardfree.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obrator.supercarsoundboardfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obrator.supercarsoundboardfree.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.obrator.supercarsoundboardfree.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.obrator.supercarsoundboardfree.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obrator.supercarsoundboardfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.obrator.supercarsoundboardfree.PlaylistManager.extra.STATUS";

    /**
     * Actions and extras used to start AudioCacheService with a download or delete request when no
     * bound cacheService reference is available.
     */
    private static final String ACTION_CACHE_DOWNLOAD = "com.obrator.supercarsoundboardfree.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.obrator.supercarsoundboardfree.AudioCache.action.DELETE";
    private static final String EXTRA_FROM_URI = "com.obrator.supercarsoundboardfree.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.obrator.supercarsoundboardfree.extra.AUTOPLAY";

    private static boolean sAutoStartEnabled = true;
    /**
     * Static, so one NavigationHelper serves every instance of this activity; isParentReachable
     * asks it with the key "material".
     */
    private static NavigationHelper sParentReachability = new NavigationHelper();

    /**
     * Looked up lazily with findViewById and kept. onCreate and updatePlayPauseButtons both fill
     * them in if they are still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    /**
     * Hold a ringtone request while a permission dialog or the settings screen is open. -1 in both
     * means nothing is pending; every completion or cancellation path resets both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart; starts as STREAM until then.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and reused, so successive shuffle and repeat messages go
     * through one Toast object.
     */
    private Toast toast = null;
    private SeekBar seekBar;
    private View trackInfoView;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Many methods test it for null because
     * the connection is asynchronous and may not have happened yet.
     */
    private AudioService audioService;
    /**
     * serviceBound is true only between onServiceConnected and onServiceDisconnected or onStop.
     * serviceBindRequested marks a bindService call whose connection may still be pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Menu switches checked both when building the track context menu and again when an item is
     * chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Last text handed to setTrackTitle. It is saved in instance state and compared with the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    private boolean shareActionVisible = true;
    /**
     * True while the track-info dialog is meant to be open. The dialog's OK and cancel listeners
     * clear it, and onCreate uses it to decide the playlist's maximum age.
     */
    boolean showingTrackInfo;
    /**
     * A live-stream URI equal to this value skips the remote lookup in onPrepareDialog. It is
     * saved under "LastBad7Html", and onCreate reads the same key back.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched. It must be set before showDialog(DIALOG_TRACK_INFO_WAIT),
     * because onPrepareDialog reads it to start the lookup. It is saved as a Parcelable, so a
     * lookup restarts after recreation.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running info lookup. It is cancelled when the wait dialog is cancelled and in onDestroy, and
     * cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Texts shown in the info dialog sections; an empty or null value hides that section in
     * onPrepareDialog. All of them are saved and restored with the instance.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog. It is taken from the ScrollView in onSaveInstanceState and
     * reapplied in a posted runnable after the dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * -1 marks signatureResId as not set yet; onCreate fills it once.
     */
    int signatureResId = -1;
    /**
     * True when the track arrays need the playlist manager. It decides between a LOAD request and
     * a direct build in onCreate, whether onStop saves the playlist, and whether onRestart
     * refreshes the ad.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item; onCreateOptionsMenu removes the item when
     * this is false.
     */
    private boolean needRefreshAction;
    /**
     * Set when a non-configuration instance is being retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Records that showRefreshAction ran before refreshMenuItem existed, so onCreateOptionsMenu
     * shows the progress spinner once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Refresh item from the inflated options menu; it is null when the menu has none, and
     * showRefreshAction and hideRefreshAction test for that.
     */
    private MenuItem refreshMenuItem;
    /**
     * Created in onCreate; savePlaybackState reads the first fully visible row from it and
     * refreshPlaylistView scrolls it back.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Cache service reference and flags set by cacheConnection. The context-menu download, cancel,
     * reset and delete handlers call cacheService directly when it is non-null, and otherwise
     * start AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private AudioCacheStore cacheStore;
    /**
     * Reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * These keep their initial value only when applyToolbarColors finds no toolbar theme and
     * receives no swatch color. Otherwise the two become the foreground tint and its secondary
     * variant.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Background color from the toolbar swatch; it is applied to the music_controls layout.
     */
    private int toolbarColor;

    /**
     * Each run flips the current-time label. Since blinkVisible starts false, the first run hides
     * the label and the next shows it, so the time blinks while blinkTimer repeats the runnable.
     * Paths that stop the timer set the label back to VISIBLE so it does not stay hidden.
     */
    private boolean blinkVisible = false;
    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {

            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }

        }
    };
    /**
     * Created when the activity is constructed, which happens on the main thread, so runnables
     * posted to it from lookup callbacks run on the UI thread where dialogs and toasts may be
     * touched.
     */
    private final Handler handler = new Handler();
    /**
     * Started when playback is paused, and stopped on playing, preparing, stopped and in onStop.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(blinkRunnable);

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * When true, the next point where both playlist and service are ready starts track 0 and
     * clears the flag. Those points are onServiceConnected and refreshPlaylistView. onCreate
     * resets it to false.
     */
    private boolean refreshPending;

    /**
     * Walks this playlist and brings AudioCacheService entries in line with reality: downloaded
     * flags for files that are gone are cleared, queued downloads are restarted, stale PLAYING or
     * STREAMING states are reset, and the service's current track is marked. It returns whether
     * anything changed, and onPostExecute then refreshes the adapter. The activity field must be
     * set before execute, since doInBackground dereferences it at once.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio112231 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean cacheChanged;
            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // result is false, so no adapter refresh happens.
            if (activity.playlist != null && activity.cacheService != null) {
                // Read once per run, so a settings change made during a pass takes effect on the
                // next pass.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadingNewFiles = CacheSettings.isDownloadEnabled();
                // With a bound player, playing states are reconciled too; the else branch further
                // down only repairs downloaded flags.
                if (activity.audioService != null) {
                    boolean playingThisPlaylist;
                    Playlist playingPlaylist = activity.audioService.getPlaylist();
                    if (activity.playlist.isSamePlaylist(playingPlaylist)) {
                        playingThisPlaylist = true;
                    } else {
                        playingThisPlaylist = false;
                    }
                    // If the service plays a different playlist, an empty item is compared instead
                    // of the service's current item.
                    AudioItem playingTrack = null;
                    if (playingThisPlaylist) {
                        playingTrack = activity.audioService.getCurrentItem();
                    } else {
                        playingTrack = AudioItem.empty();
                    }
                    cacheChanged = false;
                    int count = activity.playlist.size();
                    // isCancelled() is checked before every item, so onStop's cancel(true) ends
                    // the pass between items rather than finishing the whole list.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        // Cache entries are keyed by the track's uri, and the same key is used for
                        // lookups, status changes and the file path.
                        String key = item.uri;
                        boolean sameAsPlayingTrack = item.isSameTrack(playingTrack);
                        if (activity.cacheService.hasItem(key)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                            boolean fileExists = false;
                            if (cacheItem.downloaded) {
                                // Clear the downloaded flag when the cached file is gone
                                fileExists = cacheEnabled;
                                if (fileExists && activity.cacheService != null && key != null && key.length() > 0) {
                                    File soundFile = new File(activity.cacheService.getFilePath(key));
                                    fileExists = soundFile.exists();
                                }
                                if (!fileExists) {
                                    activity.cacheService.setDownloaded(key, false);
                                    cacheChanged = true;
                                }
                            }
                            CacheItem.CacheState itemState = cacheItem.state;
                            // Restarts use the same arguments as the background download menu
                            // action. A queued item that is not downloadable, or is a live stream,
                            // stays queued untouched.
                            if (downloadingNewFiles && itemState == CacheItem.CacheState.QUEUED) {
                                // Restart queued downloads
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri, false, false);
                                }
                            } else {
                                boolean clearIt = false;
                                // Example: this playlist is playing track 3 and track 5 is still
                                // marked PLAYING from earlier. For track 5, sameAsPlayingTrack is
                                // false, so clearIt is true and the state becomes STOPPED.
                                if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                    // Clear playing or streaming states of tracks that are not playing
                                    clearIt = !sameAsPlayingTrack || !playingThisPlaylist;
                                }
                                if (clearIt) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                        }

                        // After any clearing, the service's current track is marked again from the
                        // player's live state. So a pass made while this playlist's track is
                        // playing or paused always reports a change and triggers an adapter
                        // refresh.
                        if (playingThisPlaylist && sameAsPlayingTrack) {
                            if (activity.audioService.isPlaying()) {
                                // Sync the cache state with the audio player
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    cacheChanged = true;
                                } else {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    cacheChanged = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    cacheChanged = false;
                    // Clear the downloaded flag of cached files that are gone
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String key = item.uri;
                        boolean fileExists = false;
                        if (activity.cacheService.hasItem(key)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                            if (cacheItem.downloaded) {
                                fileExists = cacheEnabled;
                                if (fileExists && activity.cacheService != null && key != null && key.length() > 0) {
                                    File soundFile = new File(activity.cacheService.getFilePath(key));
                                    fileExists = soundFile.exists();
                                }
                                if (!fileExists) {
                                    activity.cacheService.setDownloaded(key, false);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            } else {
                cacheChanged = false;
            }

            // Boxed so that onPostExecute can cast the Object result back to Boolean.
            return new Boolean(cacheChanged);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean)result;
            // Runs on the UI thread. A cancelled task or a pass with no change leaves the list as
            // it is.
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Connection for AudioService. onStart and playTrackAt bind it, and onStop unbinds it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is reached through the binder's serviceRef rather than through
            // a method on the binder.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Called again here because updateSeekBar done in onStart ran before audioService
            // existed and left the bar disabled.
            updateSeekBar();

            // Start blinking while paused
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Sync the states of the service and the UI
            if (playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                if (playingPlaylist == null || playingPlaylist.size() == 0) {
                    // Set the service playlist to match the UI
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setRestoring(false);
                } else if (playlist.isSamePlaylist(playingPlaylist)) {
                    // Set the UI playlist to match the service
                    playlist = playingPlaylist;
                    audioService.errorCount = 0;
                    audioService.setRestoring(false);
                    // The adapter exists only once refreshPlaylistView has run, so it can be null
                    // when the service connects before the playlist manager answers.
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playingPlaylist);
                    }
                }

                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Indicators are drawn from preferences. loadShuffleMode and loadRepeatMode can fall
            // back to the service's modes, which only became reachable at this point.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // As soon as the service is connected, it is told to load its data from
            // CACHE_FILENAME.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.loadCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheStore = null;
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the share text for one item: title first, then artist, album and year in brackets
     * joined by commas, then the uri if it is shareable. Example: title T, artist A, no album,
     * year Y gives "T (A, Y)", and a shareable uri U gives "T (A, Y) U". With no title the uri
     * alone is used. A null item yields an empty title. Everything is wrapped in the listening_to
     * string.
     */
    private String formatTrackLabel(AudioItem selected) {
        String title = "";

        if (selected != null ) {
            if (selected.title != null && selected.title.length() > 0) {
                title = selected.title;

                String artist = selected.artist;
                String album = selected.album;
                String year = selected.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (selected.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " "; // separate with space chars
                    }

                    title += selected.uri;
                }
            } else if (selected.uri != null && selected.uri.length() > 0) {
                title = selected.uri;
            }
        }

        return getString(R.string.listening_to, title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * First half of the storage step for a system sound. It stores the request as pending, then
     * either shows a rationale dialog or asks for WRITE_EXTERNAL_STORAGE directly, using type as
     * the request code so onRequestPermissionsResult can switch on it. If the permission is
     * already granted, setSystemSound runs at once and the pending values are cleared.
     */
    private void checkStorageAndSave(int type, int trackIndex) {
        pendingRequestType = type;
        pendingRequestTrack = trackIndex;

        int hasWRITE_EXTERNAL_STORAGE = ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWRITE_EXTERNAL_STORAGE != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestType still holds the type stored at entry,
                                        // so the result arrives under the same code as in the
                                        // direct request below.
                                        ActivityCompat.requestPermissions(Audio112231.this,
                                                new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    // Declining, or any button other than OK, drops the pending
                                    // request so that a later permission result cannot apply a
                                    // stale track.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps the request type onto the RingtoneManager constant. An unknown type sets
            // nothing but still clears the pending request.
            switch (type) {

                case RESULT_PERMISSION_SET_RINGTONE: {
                    setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case RESULT_PERMISSION_SET_NOTIFICATION: {
                    setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case RESULT_PERMISSION_SET_ALARM: {
                    setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Builds "audio_event": "Audio".toLowerCase() gives "audio", then "_event" is appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Called from lookup callbacks, which may be off the UI thread. It clears the lookup state at
     * once, then posts the dialog work to the handler. The posted work closes the wait dialog,
     * fills the trackInfo fields and shows the info dialog. When metadata carries a song title,
     * the dialog title is the item title, two line separators, then the song title.
     */
    void showTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        final AudioItem item_ = item;
        final ShoutcastMetadata metadata_ = metadata;

        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 removeDialog(DIALOG_TRACK_INFO_WAIT);
                                 if (metadata_ != null && metadata_ != ShoutcastMetadata.empty()) {
                                     String separator = System.getProperty("line.separator");
                                     String text = "";
                                     if (metadata_.getSongTitle().length() > 0) {
                                         text += item_.title;
                                         text += separator + separator;
                                         text += metadata_.getSongTitle();
                                     } else {
                                         text += item_.title;
                                     }
                                     trackInfoTitle = text;

                                     text = "";
                                     // A non-zero serverStatus reads as online. The following
                                     // lines add the listener counts, the peak, the maximum and
                                     // the bitrate, one per line, into the shoutcast section.
                                     text += metadata_.serverStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                                     text += separator;
                                     text += getString(R.string.metadata_current_listeners, metadata_.currentListeners, metadata_.uniqueListeners);
                                     text += separator;
                                     text += getString(R.string.metadata_peak_listeners, metadata_.peakListeners);
                                     text += separator;
                                     text += getString(R.string.metadata_max_listeners, metadata_.maxListeners);
                                     text += separator;
                                     text += getString(R.string.metadata_bitrate, metadata_.bitrate);
                                     trackInfoShoutcast = text;
                                 } else {
                                     trackInfoTitle = item_.title;
                                     trackInfoShoutcast = "";
                                 }

                                 // Artist, album and year are blanked here, so onPrepareDialog
                                 // hides those three sections for any dialog opened through this
                                 // method.
                                 trackInfoArtist = "";
                                 trackInfoAlbum = "";
                                 trackInfoYear = "";
                                 trackInfoDescription = item_.description;

                                 // A fresh dialog starts at the top. Only a recreated dialog uses
                                 // a saved non-zero offset.
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 showDialog(DIALOG_TRACK_INFO);

                                 isDifferentFromLastHtml(item_.uri);
                             }
                         }
            );
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument. The cancel
     * listener covers back presses and touches outside the dialog, and callers use it to clear
     * pending state.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * True only when a service is bound and the playlist it holds counts as the same as this
     * activity's. Prev/next, the seek bar, the play/pause buttons and AudioServiceReceiver all
     * branch on it.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlayingPlaylist = false;
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                isPlayingPlaylist = true;
            }
        }
        return isPlayingPlaylist;
    }

    /**
     * The request code is the type that checkStorageAndSave used, and the track comes from
     * pendingRequestTrack stored at that time. Whatever the outcome, including codes handled by
     * super, the pending pair is cleared at the end.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RESULT_PERMISSION_SET_RINGTONE: {
                // If request is cancelled, we get result arrays empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case RESULT_PERMISSION_SET_NOTIFICATION: {
                // If request is cancelled, we get result arrays empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case RESULT_PERMISSION_SET_ALARM: {
                // If request is cancelled, we get result arrays empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingRequestTrack = -1;

    }

    /**
     * Keeps exactly one of play and pause visible when both buttons exist: pause when playing is
     * true and the service holds this playlist, play otherwise. The buttons are found lazily, so
     * this also works before onCreate has cached them.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlayingPlaylist = MEDIA_CONTROLS_ENABLED && playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Receives Shoutcast metadata for a live stream. Null metadata means the lookup failed, and an
     * error toast is posted instead.
     */
    class AudioTrackCallback implements TrackInfoCallback {
        AudioItem requestedItem;
        Audio112231 activity;

        public AudioTrackCallback(Audio112231 activity, AudioItem requestedItem) {
            this.activity = activity;
            this.requestedItem = requestedItem;
        }

        @Override
        public void onTrackInfoResponse(ShoutcastMetadata metadata) {
            // showTrackInfo does its own posting to the handler, so only the failure branch needs
            // an explicit post here.
            if (handler != null) {
                if (metadata != null) {
                    showTrackInfo(requestedItem, metadata);
                } else {
                    handler.post(new AudioTrackSelectedRunnable(activity, requestedItem));
                }
            }
        }
    }

    /**
     * Receives file track info. Null metadata means the lookup failed, and an error toast is posted
     * instead.
     */
    class TrackInfoLoadedCallback implements TrackInfoCallback {
        AudioItem requestedItem;
        Audio112231 activity;

        public TrackInfoLoadedCallback(Audio112231 activity, AudioItem requestedItem) {
            this.activity = activity;
            this.requestedItem = requestedItem;
        }

        @Override
        public void onTrackInfoResponse(ShoutcastMetadata metadata) {
            // Only whether metadata arrived matters here. On success showTrackInfo receives
            // ShoutcastMetadata.empty() instead of the returned value, and a null result posts the
            // error toast.
            if (handler != null) {
                if (metadata != null) {
                    showTrackInfo(requestedItem, ShoutcastMetadata.empty());
                } else {
                    handler.post(new AudioTrackSelectedRunnable(activity, requestedItem));
                }
            }
        }
    }

    /**
     * Error path for a lookup that failed for a known item: it shows the could-not-get-item toast
     * and removes the wait dialog, running on the handler's thread.
     */
    class AudioTrackSelectedRunnable implements Runnable {
        AudioItem requestedItem;
        Audio112231 activity;

        public AudioTrackSelectedRunnable(Audio112231 activity, AudioItem requestedItem) {
            this.activity = activity;
            this.requestedItem = requestedItem;
        }

        @Override
        public void run() {
            Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

            removeDialog(DIALOG_TRACK_INFO_WAIT);
        }
    }

    /**
     * Same error handling as AudioTrackSelectedRunnable. It is used when the wait dialog is
     * prepared with no item to look up.
     */
    class TrackInfoErrorRunnable implements Runnable {
        Audio112231 activity;

        public TrackInfoErrorRunnable(Audio112231 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

            removeDialog(DIALOG_TRACK_INFO_WAIT);
        }
    }

    /**
     * A null url returns false. Otherwise it returns true unless the url equals lastBadHtml; for
     * example, lastBadHtml null and any url gives true.
     */
    private boolean isDifferentFromLastHtml(String url) {
        boolean wasDifferent = false;

        if (url != null) {
            wasDifferent = !url.equals(lastBadHtml);
        }
        return wasDifferent;
    }

    /**
     * SHUFFLE only changes the tint to activeColor and keeps the current drawable. SEQUENTIAL and
     * any other value reset the shuffle drawable and apply inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the UI playlist and to the service's playlist, which may be a different
     * list. The UI list is reshuffled when shuffle is switched on. The service list is reshuffled
     * only when it does not hold the same tracks as the UI list. This avoids a second shuffle when
     * onServiceConnected made both fields refer to one instance. The mode is then drawn, stored
     * and announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // AudioService may be playing a different playlist
        Playlist playingPlaylist = null;
        if (audioService != null) {
            playingPlaylist = audioService.getPlaylist();
        }

        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !playingPlaylist.hasSameTracks(playlist))) {
                playingPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences appPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the next loadShuffleMode, for example on a
                // second tap of the indicator, already sees the new value.
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF uses the plain repeat icon tinted inactive. ONE_TRACK uses the repeat-one icon tinted
     * active. ALL_TRACKS uses the plain icon tinted active, and the last setColorFilter call
     * decides the tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getThemeColor(Audio112231.this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Pushes the mode to the service first, then to the UI playlist, then the indicator and
     * preferences. Unlike setShuffleMode, it does not touch the service's playlist object
     * directly.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences appPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Inflates the control bar, wires the buttons, sets up the list and restores saved state. Then
     * it either asks the playlist manager for a LOAD or builds the playlist directly. When the
     * manager is busy from an earlier instance, only the flags are recomputed, and its broadcast
     * later supplies the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio112231_activity_title);

        // With the inflated id set to NO_ID, the inflated root keeps the id given in its own
        // layout rather than taking the stub's id. If inflation returns null, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The signature resource id is resolved once; the share actions use it to build a fallback
        // message when the track text is empty.
        if (signatureResId == -1) {
            signatureResId = SignatureUtil.getSignatureResId(this);
        }

        boolean trackInfoPending;
        // Keys read here must match those written in onSaveInstanceState, including
        // "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a lookup was running or the info dialog was open. Either case makes maxAge
            // 0 below.
            trackInfoPending = gettingTrackInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text immediately, so the bar is not blank before the service
            // connects and sends its own text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        refreshPending = false;
        // Path taken when the manager is idle. An expandable playlist is requested by LOAD, and
        // the reply arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
        // expandPlaylist. Otherwise a static playlist is built here from the four resource arrays.
        if (!Audio112231_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio112231_track_types, R.array.Audio112231_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A stored playlist older than a day is reloaded, unless track info is being restored
                long maxAge = !showingTrackInfo && !trackInfoPending ? PLAYLIST_MAX_AGE : 0;
                Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, this, Audio112231_PlaylistManager.class);
                intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
                intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
                startService(intent);
            } else {
                // The builder takes the asset folder, the four parallel resource arrays and the
                // stored modes; activityClassName records this class on the playlist.
                // refreshPlaylistView then creates the adapter for the new list.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.assetFolder = PLAYLIST_ASSET_FOLDER;
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Audio112231_track_files,
                        R.array.Audio112231_track_titles,
                        R.array.Audio112231_track_descriptions,
                        R.array.Audio112231_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = loadShuffleMode();
                tracksBuilder.repeatMode = loadRepeatMode();
                tracksBuilder.activityClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes the flags; after recreation the restored values are
            // kept. The spinner is shown only if the manager is in the middle of an expansion.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio112231_track_types, R.array.Audio112231_track_files);
            }
            if (Audio112231_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is recorded at creation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // -1 selects the toolbar theme's foreground color instead of a swatch color.
        applyToolbarColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The preference is read on each start, so a change made elsewhere applies when the user
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested covers the gap between bindService and onServiceConnected, so a
        // second onStart in that gap does not bind twice. onStop unbinds, connected or not, and
        // resets both flags.
        if (! serviceBound && ! serviceBindRequested) {
            // The request flag is set before the bind call, so the guard above holds even while
            // the connection callback is still pending.
            serviceBindRequested = true;
            Intent audioIntent = new Intent(
                    ACTION_AUDIO_START,
                    null,
                    Audio112231.this,
                    AudioService.class);

            // The bind intent carries player type 0 and the START action.
            audioIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receive data from the AudioService
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
            filter.addAction(ACTION_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // If the service has not connected yet, this disables the bar; onServiceConnected calls it
        // again.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on pause means scroll position, player state and current index survive even if
        // the process is ended before onStop.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, the playlist's player state and its current index.
     * NO_POSITION, which is -1, is stored as 0, as happens for an empty list or one with no
     * completely visible row. Nothing is written if layoutManager is null, and without a playlist
     * only the row index is stored.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(LIST_INDEX, firstVisible);
                    if (playlist != null) {
                        prefsEditor.putString(PLAYER_STATE, playlist.playerState.name());
                        prefsEditor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Turns a RingtoneManager type into its display name for toasts. Any other value throws
     * IllegalArgumentException; callers pass only the three types handled here.
     */
    private String getSoundTypeName(int ringtoneType) {
        String soundTypeName = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                soundTypeName = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                soundTypeName = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                soundTypeName = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);

            }
        }

        return soundTypeName;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The expanded playlist is saved when leaving the screen, but not while the manager is
        // already saving or expanding.
        if (playlistExpandable && !Audio112231_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // cancel(true) makes isCancelled() true inside the loop of doInBackground, so the pass
            // stops at the next item, and onPostExecute skips the refresh.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that never reached onServiceConnected; both flags are reset
        // so the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // The time stops blinking while the screen is away; onServiceConnected starts it again.
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so later code looks them up again. updateSeekBar and
        // playTrackAt rely on a null trackTitleView to re-fetch the now-playing text, and
        // progressUpdater stops once seekBar is null.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Removes the spinner from the refresh item if it exists, and cancels a spinner request that
     * is still waiting for the menu.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels an unfinished lookup and clears the item, so no result is applied to a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onRestart () {
        super.onRestart();
        // The ad is refreshed on restart only for the expandable playlist.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio112231_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * -1 means no swatch color was given, so the toolbar theme's foreground color becomes
     * activeColor when a theme exists. Otherwise the given color is used. inactiveColor is a
     * secondary variant derived from activeColor. Play, pause, prev, next and the time texts get
     * activeColor; the shuffle and repeat indicators get inactiveColor.
     */
    private void applyToolbarColors(int statusBarColor) {
        // Use the foreground color of the toolbar theme
        // to tint the ImageView elements in our icons.
        if (statusBarColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResourceId(Audio112231.this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.isDarkTheme(Audio112231.this, toolbarTheme));
            }
        } else {
            activeColor = statusBarColor;
        }

        // Secondary color for the shuffle and repeat indicators.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getThemeResourceId(Audio112231.this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryForegroundColor(
                    ThemeUtils.isDarkTheme(Audio112231.this, toolbarTheme), activeColor);
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Text color
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int statusBarColor) {
        // -1 means the swatch has no background color, and the control bar keeps its background;
        // the tint colors are updated either way.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(statusBarColor);
    }

    @Override
    protected boolean isParentReachable() {
        return sParentReachability.isReachable(Audio112231.this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (gettingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        bundle.putString("LastBad7Html", lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is only meaningful while the dialog is showing, since trackInfoView
        // may still hold a dialog that was dismissed.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * The INFO dialog inflates trackInfoView, which onPrepareDialog and onSaveInstanceState read;
     * its OK button and its cancel both clear showingTrackInfo. The WAIT dialog is an
     * indeterminate progress dialog whose cancel stops the lookup. It is returned directly, while
     * other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.audio_context_menu_track_info);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }

            case DIALOG_TRACK_INFO_WAIT: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running lookup is cancelled. Its item is cleared too, so a later
                        // prepare of the wait dialog starts no new lookup.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_WAIT);
                        }
                    }
                });
                return progressDialog;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }


    /**
     * Runs each time a managed dialog is shown. For the INFO dialog it fills the title and toggles
     * the sections. For the WAIT dialog it starts the lookup, so a wait dialog restored after
     * recreation restarts the request for the saved item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title falls back to the track_has_no_title string
                        // rather than hiding the title view.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View separatorView = trackInfoView.findViewById(R.id.artist_line);
                    TextView sectionTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section has three views: heading, separator line and text. All three
                    // are hidden when the value is null or empty, and shown with the text set
                    // otherwise. The same pattern repeats for album, year, shoutcast and
                    // description.
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }

                        if (sectionTextView != null) {
                            sectionTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }

                        if (sectionTextView != null) {
                            sectionTextView.setText(trackInfoArtist);
                            sectionTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    separatorView = trackInfoView.findViewById(R.id.album_line);
                    sectionTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }

                        if (sectionTextView != null) {
                            sectionTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }

                        if (sectionTextView != null) {
                            sectionTextView.setText(trackInfoAlbum);
                            sectionTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    separatorView = trackInfoView.findViewById(R.id.year_line);
                    sectionTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }

                        if (sectionTextView != null) {
                            sectionTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }

                        if (sectionTextView != null) {
                            sectionTextView.setText(trackInfoYear);
                            sectionTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
                    sectionTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }

                        if (sectionTextView != null) {
                            sectionTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }

                        if (sectionTextView != null) {
                            sectionTextView.setText(trackInfoShoutcast);
                            sectionTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    separatorView = trackInfoView.findViewById(R.id.description_line);
                    sectionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }

                        if (sectionTextView != null) {
                            sectionTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }

                        if (sectionTextView != null) {
                            sectionTextView.setText(trackInfoDescription);
                            sectionTextView.setVisibility(View.VISIBLE);

                            // The scroll is posted so that it runs after the dialog has laid out
                            // its content; scrolling at once would act on an unmeasured view.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            }

            case DIALOG_TRACK_INFO_WAIT: {
                if (gettingTrackInfoItem != null) {
                    AudioItem item = gettingTrackInfoItem;
                    // Three kinds of lookup. A live stream queries the remote server, unless its
                    // URI equals lastBadHtml, in which case the dialog opens with empty metadata.
                    // An asset is read through an opened file descriptor, and any other track goes
                    // to ResourceTrackInfoTask with its uri.
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastHtml(item.uri)) {
                            gettingTrackInfoItem = item;

                            AudioTrackCallback callback = new AudioTrackCallback(this, item);
                            RemoteTrackInfoTask task =
                                    new RemoteTrackInfoTask(callback);

                            trackInfoTask = task;

                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    } else {
                        gettingTrackInfoItem = item;

                        TrackInfoLoadedCallback callback = new TrackInfoLoadedCallback(this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask task =
                                    new AssetTrackInfoTask(callback);

                            trackInfoTask = task;

                            AssetFileDescriptor descriptor = null;
                            try {
                                String assetPath = item.uri;
                                // The asset path is the folder, a slash and the uri; for example
                                // uri x.mp3 with PLAYLIST_ASSET_FOLDER becomes that folder
                                // followed by /x.mp3. An empty or null folder leaves the uri
                                // unchanged.
                                String folder = playlist.assetFolder;
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                descriptor = getAssets().openFd(assetPath);
                                task.execute(descriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new AudioTrackSelectedRunnable(this, item));
                                }
                            }
                        } else {
                            ResourceTrackInfoTask task =
                                    new ResourceTrackInfoTask(callback);

                            trackInfoTask = task;

                            task.execute(item.uri);
                        }
                    }
                } else {
                    // No item to look up, for instance after recreation once the previous lookup
                    // had finished, so an error toast closes the wait dialog.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * The menu item id carries the track position and the group id selects the action. Groups 1,
     * 2, 3, 4 and 6 match the menu.add calls in onCreateTrackContextMenu, and groups 11 to 19
     * handle download, playback, progress and delete actions. Unknown groups and an id of -1 go to
     * super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handledIt = false;
        int position = menuItem.getItemId();
        int sourceMenuId = menuItem.getGroupId();

        if (position != -1) {
            handledIt = true;

            switch (sourceMenuId) {
                // Ringtone
                case 1: {
                    if (ringtoneMenuEnabled) {
                        // Order of steps: write settings first, then the storage permission in
                        // checkStorageAndSave, then setSystemSound. Each step can detour through a
                        // dialog and resume later from the pending fields.
                        if (canWriteSettings()) {
                            checkStorageAndSave(RESULT_PERMISSION_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(RESULT_PERMISSION_SET_RINGTONE, position);
                        }
                    }
                    break;
                }

                // Notification sound
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStorageAndSave(RESULT_PERMISSION_SET_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(RESULT_PERMISSION_SET_NOTIFICATION, position);
                        }
                    }
                    break;
                }

                // Alarm sound
                case 3: {
                    if (alarmMenuEnabled) {

                        if (canWriteSettings()) {
                            checkStorageAndSave(RESULT_PERMISSION_SET_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(RESULT_PERMISSION_SET_ALARM, position);
                        }
                    }
                    break;
                }

                // Share
                case 4: {
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(position);
                            if (selected != null) {
                                String message = formatTrackLabel(selected);

                                // Falls back to a message built from the app signature when the
                                // track gives no text.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, SignatureUtil.getSignature(this, signatureResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");

                                // Content line
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                // Track Info
                case 6: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            item.type.isLiveStream();
                            // The item is stored before the dialog is shown because
                            // onPrepareDialog, which runs inside showDialog, reads it to start the
                            // lookup.
                            gettingTrackInfoItem = item;
                            showDialog(DIALOG_TRACK_INFO_WAIT);
                        }
                    }
                    break;
                }

                // Download file, then play it
                case 11: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (item.isDownloadable()) {
                                if (!item.type.isLiveStream()) {
                                    // A bound cache service is called directly. Otherwise the
                                    // service is started with an intent whose autoplay extra is
                                    // true, matching the third download argument used in the
                                    // direct call.
                                    if (cacheService != null) {
                                        // If the service is already bound, just call it directly
                                        cacheService.download(item.uri, false, true);
                                    } else {
                                        // Otherwise start the service with a download request
                                        Intent intent = new Intent(
                                                ACTION_CACHE_DOWNLOAD,
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);

                                        intent.putExtra(EXTRA_FROM_URI, item.uri);
                                        intent.putExtra(EXTRA_AUTOPLAY, true);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;
                }

                // Download file in background
                case 12: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (item.isDownloadable()) {
                                if (!item.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        // If the service is already bound, just call it directly
                                        cacheService.download(item.uri, false, false);
                                    } else {
                                        // Otherwise start the service with a download request
                                        Intent intent = new Intent(
                                                ACTION_CACHE_DOWNLOAD,
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);

                                        intent.putExtra(EXTRA_FROM_URI, item.uri);
                                        intent.putExtra(EXTRA_AUTOPLAY, false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }

                // Cancel queued or active download
                case 13: {
                    // Cancelling needs the bound service; with no connection this action does
                    // nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }

                // Play now
                case 14: {
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 15: {
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause the current track of this playlist
                case 16: {
                    // Acts only when the chosen row is the current track of this playlist inside
                    // the service. Resetting errorCount and the restoring flag before the pause
                    // intent matches the reset done before play requests.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setRestoring(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(intent);
                    }
                    break;
                }

                // Stop the current track of this playlist
                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setRestoring(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(intent);
                    }
                    break;
                }

                // Reset the playback position to 0:00
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean progressChanged;

                        // For the service's current track, the player seeks to 0 and the cached
                        // progress is reset. Any other row gets only its cached progress reset,
                        // and only when the cache service is bound. The list is redrawn if either
                        // reset happened.
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setRestoring(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            progressChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            progressChanged = true;
                        } else {
                            progressChanged = false;
                        }

                        if (progressChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Delete downloaded file
                case 19: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (cacheService != null) {
                                // If the service is already bound, just call it directly
                                cacheService.deleteCachedFile(item.uri);
                            } else {
                                // Otherwise start the service with a delete request
                                Intent intent = new Intent(
                                        ACTION_CACHE_DELETE,
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra(EXTRA_FROM_URI, item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default:
                    handledIt = super.onContextItemSelected(menuItem);
                    break;
            }
        }
        else {
            handledIt = super.onContextItemSelected(menuItem);
        }
        return handledIt;
    }

    /**
     * Null or empty text shows nothing. Otherwise the shared Toast is created with empty text on
     * first use and its text replaced before each show.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {

            int viewId = v.getId();
            switch (viewId) {

                case R.id.play: {
                    if (audioService != null) {
                        // The service is handed this playlist before the play intent, so play
                        // resumes at the playlist's current index, or at 0 when there is no
                        // playlist.
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int track = 0;
                        if (playlist != null) {
                            track = playlist.getCurrentIndex();
                        }
                        intent.putExtra(EXTRA_TRACK_INDEX, track);
                        intent.putExtra(EXTRA_PLAYER_TYPE, 0);

                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }

                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.prev: {
                    boolean isPlayingCurrentPlaylist = isPlayingPlaylist();
                    if (isPlayingCurrentPlaylist) {
                        if (audioService != null) {
                            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                case R.id.next: {
                    boolean isPlayingCurrentPlaylist = isPlayingPlaylist();
                    if (isPlayingCurrentPlaylist) {
                        if (audioService != null) {
                            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                case R.id.indicator_shuffle: {
                    // The new mode is derived from the stored preference rather than from the
                    // playlist field, so the indicator cycles correctly even before a playlist
                    // exists.
                    Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                case R.id.indicator_repeat: {
                    // Taps cycle OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each with
                    // its own toast.
                    Playlist.RepeatMode repeatMode = loadRepeatMode();
                    switch (repeatMode) {
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;

                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        default:
                            break;
                    }
                    break;
                }
                default: {
                    // Skip this item
                    break;
                }
            }
        }
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Only valid indexes get a menu. The position is passed as the item id and the action as
        // the group id, which is how onContextItemSelected recovers both. Track info is offered
        // only for a non-null item, and ringtone only on a device with telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selected = playlist.getItem(position);
            if (selected != null) {
                menu.setHeaderTitle(selected.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Re-finds the seek bar because onStop nulls it. The bar is enabled only while this playlist
     * is playing in the service. Max and times come from the service, with -1 shown as 0:00. A
     * one-second progressUpdater is scheduled while playing. A user drag seeks only while this
     * playlist is playing, but the time text follows the drag in every case.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (!audioService.hasTrack()) {
                    seekBar.setProgress(0);
                } else {
                    seekBar.setMax(audioService.getDuration());

                    // A null title view means the title was dropped by onStop or playTrackAt, so
                    // the service's now-playing text is fetched again.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTimeText(TimeFormatter.format(total));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Repeats every 1000 ms while the service reports playing and the seek bar is set; a pause, a
     * stop, or a null seekBar after onStop ends the chain. updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * statusText is updated even when the view is missing, so the saved state and the stop logic
     * in AudioServiceReceiver see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledIt = false;
        switch (item.getItemId()) {

            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handledIt = true;
                break;
            }

            case R.id.share: {
                // With a current track in the service, the share text is its now-playing text
                // wrapped in listening_to, unless that text is empty or equal to no_track,
                // followed by the shareable uri. Otherwise the playlist's current item is
                // formatted by formatTrackLabel. An empty result falls back to the signature
                // message.
                String track = "";
                if (audioService != null && audioService.hasTrack()) {
                    track = audioService.getNowPlayingText();

                    if (track != null &&
                            track.length() > 0 &&
                            !track.equals(getString(R.string.no_track))) {
                        track = getString(R.string.listening_to, track);
                    } else {
                        track = "";
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (track.length() > 0) {
                            track += " "; // separate with space chars
                        }

                        track += currentItem.uri;
                    }
                }  else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    track = formatTrackLabel(currentItem);
                }

                String message = track;

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, SignatureUtil.getSignature(this, signatureResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                // Content line
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(shareIntent);

                handledIt = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handledIt = true;
                break;
            }

            // These return false so super.onOptionsItemSelected also sees the item after the mode
            // has been changed.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handledIt = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handledIt = false;
                break;
            }

            case R.id.repeat_mode_off: {
                // Repeat items count as handled only when a playlist exists; the mode is set only
                // in that case too.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handledIt = true;
                }
                else {
                    handledIt = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handledIt = true;
                }
                else {
                    handledIt = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handledIt = true;
                }
                else {
                    handledIt = false;
                }
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handledIt = true;
                break;
            }
            default:
                // Don't handle it
                break;

        }
        return handledIt || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is kept as an always-visible action with its icon, or removed from the
        // menu.
        if (shareActionVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needed. A spinner request made earlier, while
        // refreshMenuItem was null, is carried out now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens, so they
     * stay in step with indicator taps.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the checked state of the shuffle and repeat mode submenus
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                MenuItem item;
                int id;
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                else {
                    id = R.id.shuffle_mode_on;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                MenuItem item;
                int id;
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }

                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }

                    case OFF:
                    default: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the result is
     * true there.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean updateSettings = Settings.System.canWrite(this);
            if (! updateSettings) {
                canWriteSettings = false;
            }
        }
        return canWriteSettings;
    }

    /**
     * Stores the request as pending and asks for confirmation. OK opens the system screen that
     * lets this package write settings, and the answer comes back in onActivityResult under
     * REQUEST_ACT_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingRequestType = type;
        pendingRequestTrack = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.obrator.supercarsoundboardfree"));
                                startActivityForResult(intent, REQUEST_ACT_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // The settings screen gives no useful result code, so the grant is checked again directly.
        // If granted, the stored request continues to the storage step; if not, the request is
        // dropped.
        if (requestCode == REQUEST_ACT_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                    checkStorageAndSave(pendingRequestType, pendingRequestTrack);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony when setting a ringtone. Each failed check shows a toast naming the sound type. On
     * success the item, the asset folder and the type go to SetRingtoneService.
     */
    private void setSystemSound(int position, int ringtoneType) {

        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        } else {

            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(EXTRA_AUDIO_ITEM, item);
                        intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.assetFolder);
                        intent.putExtra(
                                EXTRA_RINGTONE_TYPE,
                                ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays. It hands over an
     * empty playlist carrying the folder, source, stored modes and class name through the static
     * setCurrentPlaylist, and asks for a save afterwards. The result arrives as PLAYLIST_EXPANDED
     * or as an error. The spinner starts now and hideRefreshAction stops it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(ACTION_PLAYLIST_EXPAND, null, getApplicationContext(), Audio112231_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.assetFolder = PLAYLIST_ASSET_FOLDER;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.activityClassName = Audio112231.this.getClass().getName();
        Audio112231_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio112231_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio112231_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio112231_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio112231_track_types);

        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter the first time and otherwise swaps its playlist. It then scrolls to the
     * row saved under LIST_INDEX. With refreshPending and a service, track 0 starts if the service
     * is stopped, or paused on a different playlist. && binds tighter than ||, so a stopped
     * service always restarts.
     */
    void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                AudioListAdapter adapter = new AudioListAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio112231);

                recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingSamePlaylist) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Reads the stored name, SEQUENTIAL by default, and converts it with valueOf, which throws
     * IllegalArgumentException for a name that is not a constant. The fallbacks to the playlist,
     * then the service, then SEQUENTIAL are reached only if the preferences object is null.
     */
    Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String string = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(string);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same scheme as loadShuffleMode, with OFF as both the default and the final fallback.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String string = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(string);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Sets this playlist's current index and reads the item at pos from the adapter. It does
     * nothing further unless both the item and the service exist. Then the service gets the
     * playlist and a play intent for pos, and the title view is dropped so the new title is
     * fetched. A lost binding is re-requested with the same intent; otherwise the seek bar is
     * refreshed.
     */
    private void playTrackAt(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(pos);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setRestoring(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            intent.putExtra(EXTRA_TRACK_INDEX, pos);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Brings a newly loaded playlist in line with the service. If the service holds the same
     * playlist, the UI list's current index is moved to the playing track and its player state is
     * copied. If it holds a different playlist, the method returns without touching the service.
     * If it holds none, the service simply receives the UI list. The equality check uses the
     * playlist field; both callers pass that field.
     */
    private void syncPlaylistWithService(Playlist uiPlaylist) {
        if (audioService != null && uiPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.checkState();
                boolean isAlreadySynced = svcPlaylist.isEqualTo(playlist);
                if (!isAlreadySynced) {
                    boolean samePlaylist = svcPlaylist.isSamePlaylist(uiPlaylist);
                    if (!samePlaylist) {
                        return;
                    }

                    int trackIndex = svcPlaylist.getCurrentIndex();
                    // In the new list the service's index can point at a different item than the
                    // one playing, for instance when the loaded list comes back in a new order. The
                    // playing item is then looked up in the new list by identity first and by URI
                    // second. If both give -1, the UI index is left as it was.
                    if (trackIndex == -1 || !AudioItem.isSame(uiPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // Find the playing track in the new playlist
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            trackIndex = uiPlaylist.indexOf(playingItem);

                            if (trackIndex == -1) {
                                trackIndex = uiPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1, or any other index outside the new list, leaves the UI
                    // list's current index as it was.
                    if (uiPlaylist.isValidIndex(trackIndex)) {
                        uiPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                uiPlaylist.playerState = audioService.getState();
            }

            // Reached when the service had no playlist or held the same one, so the service then
            // plays from the refreshed list object.
            audioService.setPlaylist(uiPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Shows the spinner now if the refresh item exists; otherwise progressWhenReady makes
     * onCreateOptionsMenu show it once the menu is built.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * The time views are looked up on first use and kept, so later updates skip findViewById.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The playlist is passed to the manager through its static current-playlist field, so the
     * field must be set before the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(ACTION_PLAYLIST_SAVE, null, this, Audio112231_PlaylistManager.class);
        saveIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        Audio112231_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
     * reports a device without phone support.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Turns AudioService broadcasts into UI updates, but only while the service is playing this
     * activity's playlist; broadcasts for another playlist are ignored. A state change updates the
     * buttons, the blinking and the seek bar, then redraws the list so row states follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isPlayingPlaylist = isPlayingPlaylist();
            if (isPlayingPlaylist) {
                if (BROADCAST_STATE_CHANGED.equals(action)) {
                    String stateString = intent.getStringExtra(EXTRA_STATE);
                    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                    // stateString must name a PlaybackState constant; valueOf throws for anything
                    // else.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        case Playing:
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            // Start blinking while paused
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        case Stopped:
                            // A stop resets the bar and the time to zero. The title is cleared
                            // unless it already shows no_track.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // While preparing, the title switches to the new track's text and pause
                        // shows already; the time restarts from 0:00.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                        }
                        break;

                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                    // Position updates are dropped while seekBar is null, for example between
                    // onStop and the next updateSeekBar.
                    if (seekBar != null) {
                        int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }

                } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                    // The local statusText shadows the field. Empty text becomes no_track. While
                    // the service is stopped, non-empty text is replaced by "" unless the field
                    // already shows no_track.
                    String statusText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                    if (statusText == null || statusText.length() == 0) {
                        statusText = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (Audio112231.this.statusText != null &&
                                    !Audio112231.this.statusText.equals(getString(R.string.no_track))) {
                                statusText = "";
                            }
                        }
                    }
                    setTrackTitle(statusText);

                } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
                    // Nothing to do
                } else if (BROADCAST_ERROR.equals(action)) {
                    // Error messages are shown in the title line; a null message leaves the title
                    // as it is.
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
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
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED both adopt the manager's playlist,
     * reapply the stored modes, sync with the service and redraw. LOADED also saves, restores
     * blinking and refreshes the seek bar. NOT_LOADED starts an expansion, and ERROR_EXPANDING
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playlistIsAlreadySet = true;
            final String action = intent.getAction();

            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // The flag turns false when no service is bound or it holds another playlist.
                // Example: a service with a null playlist keeps the flag true, so the refreshed
                // list is handed to it below.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playlistIsAlreadySet = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The playlist comes from the manager's static field. The stored modes override
                // those inside it, because the saved file may be older than the user's last
                // choice.
                Playlist refreshedPlaylist = Audio112231_PlaylistManager.getCurrentPlaylist();
                if (refreshedPlaylist != null) {
                    playlist = refreshedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // A loaded list is saved again right away. An expanded list is not saved here,
                    // since expandPlaylist already asked the manager to save after expanding.
                    savePlaylist();

                    if (playlistIsAlreadySet) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            // Start blinking while paused
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playlistIsAlreadySet = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist refreshedPlaylist = Audio112231_PlaylistManager.getCurrentPlaylist();
                if (refreshedPlaylist != null) {
                    playlist = refreshedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (playlistIsAlreadySet) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The spinner stops whether or not a playlist came back.
                hideRefreshAction();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
                // Do nothing for now
            } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                final String stateString = intent.getStringExtra(EXTRA_STATUS);
                if (stateString != null) {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            // No handler
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_RINGTONE_SET.equals(action)) {
                // Nothing to do
            } else if (ACTION_RINGTONE_ERROR.equals(action)) {
                // Nothing to do
            }
        }
    }

}
