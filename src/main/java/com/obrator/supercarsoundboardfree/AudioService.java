/*
 * Runs one MediaPlayer at a time for the shared playlist. onStartCommand turns each action intent
 * into play, pause, stop or a step through the list, and playTrack builds a fresh player whose
 * prepare, completion and error callbacks decide what happens next. Every state change goes
 * through setState, which copies it into the playlist and broadcasts it with the last player type
 * received. Failures go through onPlaybackError, which skips ahead while errorCount stays below
 * the playlist size. Until a playlist has been handed over, every playback path does nothing.
 */
package com.obrator.supercarsoundboardfree;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The screens bind to it to read its state
 * and hand it their playlist, then send it actions with startService (PLAY with the track index,
 * PAUSE, STOP, PREVIOUS, NEXT). It answers with broadcasts: STATE_CHANGED (extra STATE, the
 * PlaybackState name), NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR.
 *
 * The playlist object is shared with the screen that handed it over: the service moves its
 * current index and writes its playerState. The item being played is kept apart from the index,
 * since a screen may hand over a new list before the next PLAY arrives.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Sent to the screens by name() in EXTRA_STATE and copied into the playlist's playerState by
     * setState.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * Actions, extras and broadcasts all start with the package name; screens read the action
     * strings through the getters below.
     */
    private static final String ACTION_PREFIX = "com.obrator.supercarsoundboardfree.audio.action.";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    static final String EXTRA_TRACK_INDEX = "com.obrator.supercarsoundboardfree.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.obrator.supercarsoundboardfree.extra.PLAYER_TYPE";
    static final String EXTRA_STATE = "com.obrator.supercarsoundboardfree.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.obrator.supercarsoundboardfree.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.obrator.supercarsoundboardfree.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.obrator.supercarsoundboardfree.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "com.obrator.supercarsoundboardfree.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.obrator.supercarsoundboardfree.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.obrator.supercarsoundboardfree.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.obrator.supercarsoundboardfree.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.obrator.supercarsoundboardfree.broadcast.ERROR";

    /**
     * Playback errors since a track last played to its end. A failing track is skipped until as
     * many tracks as the playlist holds have failed in a row; then playback stops. The screens
     * reset it when they hand over a playlist or ask for a track.
     */
    public int errorCount;

    /**
     * Hands bound screens this service object itself, so they call its public methods directly.
     */
    private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
    private Playlist playlist;
    /**
     * Set by playTrack and cleared only by stopPlayback; releasePlayer alone keeps it, so a failed
     * track is still current while the error message is built.
     */
    private AudioItem currentItem;
    /**
     * A new instance for every track, so each callback can be checked against the current player
     * and callbacks from a replaced one ignored.
     */
    private MediaPlayer player;
    /** True once player has prepared currentItem, so it can start, pause, seek and tell times. */
    private boolean prepared;
    /** The playlist currentItem was loaded from; asset uris are only unique within one. */
    private Playlist itemPlaylist;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Last EXTRA_PLAYER_TYPE seen on a bind or start intent; kept when an intent has none, and
     * sent with every STATE_CHANGED broadcast.
     */
    private int playerType;

    @Override
    public IBinder onBind(Intent intent) {
        readPlayerType(intent);
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            readPlayerType(intent);
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                // Without a TRACK_INDEX extra, PLAY uses the playlist's current index; with no
                // playlist that is -1, and play returns at once anyway.
                int index = (playlist != null) ? playlist.getCurrentIndex() : -1;
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, index));
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stopPlayback();
            } else if (ACTION_PREVIOUS.equals(action)) {
                // Only when previous reports a move is the track at the new current index loaded;
                // otherwise the request is dropped.
                if (playlist != null && playlist.previous()) {
                    playTrack(playlist.getCurrentIndex());
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                    playTrack(playlist.getCurrentIndex());
                }
            }
        }
        // Not sticky, so the system does not restart the service after killing it; playback stays
        // stopped until a screen sends a new action.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Frees the MediaPlayer's native resources before the service goes away.
        releasePlayer();
        super.onDestroy();
    }

    /* = ACTIONS = */

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /* = PLAYLIST = */

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * With restoring set, a playlist handed over while nothing plays resumes the state it carries:
     * its current track is loaded and, unless the playlist was paused, started.
     */
    public void setRestoring(boolean restoring) {
        // Requires the service to be idle, so handing over a playlist while something plays never
        // restarts the track.
        if (restoring && state == PlaybackState.Stopped && playlist != null
                && playlist.playerState != PlaybackState.Stopped
                && playlist.isValidIndex(playlist.getCurrentIndex())) {
            // Read before playTrack, because playTrack overwrites playerState with Preparing
            // through setState.
            boolean paused = playlist.playerState == PlaybackState.Paused;
            playTrack(playlist.getCurrentIndex());
            // Only if playTrack got as far as Preparing, since a track that failed at once has
            // already moved the state on; Paused here makes onPrepared hold the track instead of
            // starting it.
            if (paused && state == PlaybackState.Preparing) {
                setState(PlaybackState.Paused);
            }
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, repeat reads as OFF and shuffle as SEQUENTIAL, and setRepeatMode
        // does nothing.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /* = STATE = */

    public PlaybackState getState() {
        return state;
    }

    /** Playing, or preparing to play. */
    public boolean isPlaying() {
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True when a track is loaded, playing or paused. */
    public boolean hasTrack() {
        return currentItem != null;
    }

    /** The loaded track, or null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** True when the loaded track is played from a URL rather than from the app's assets. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /** The loaded track's title (its uri when untitled), or the no_track text. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // A null or empty title falls back to the uri.
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return currentItem.uri;
    }

    /** Length of the loaded track in milliseconds, -1 until it is prepared. */
    public int getDuration() {
        // MediaPlayer times are only asked for after preparation, hence the prepared check; both
        // time getters use it.
        return (player != null && prepared) ? player.getDuration() : -1;
    }

    /** Play position in milliseconds, -1 until a track is prepared. */
    public int getCurrentPosition() {
        return (player != null && prepared) ? player.getCurrentPosition() : -1;
    }

    /** Moves the prepared track to ms and tells the screens the new position. */
    public void seekTo(int ms) {
        if (player != null && prepared) {
            // The requested ms is broadcast straight away, without waiting for the seek to finish.
            player.seekTo(ms);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            sendBroadcast(intent);
        }
    }

    /* = PLAYBACK = */

    /**
     * Resumes the paused track when index names it, otherwise plays the track at index. An index
     * outside the playlist starts at the first track in play order.
     */
    private void play(int index) {
        // With no playlist or an empty one, PLAY is ignored.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Resetting to -1 first makes next start from the top of the play order instead of
            // moving on from a stale index.
            playlist.setCurrentIndex(-1);
            playlist.next(Playlist.AdvanceReason.MANUAL);
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist.getItem(index);
        // Resumes only when the same track from the same playlist is paused; any other index, or a
        // new list handed over while paused, loads afresh through playTrack.
        if (state == PlaybackState.Paused && player != null && item.isSameTrack(currentItem)
                && playlist.isSamePlaylist(itemPlaylist)) {
            // Keeps the shared index in step with the resumed track.
            playlist.setCurrentIndex(index);
            if (prepared) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                // Paused before preparation finished; Preparing lets onPrepared start the track
                // once it is ready.
                setState(PlaybackState.Preparing);
            }
        } else {
            playTrack(index);
        }
    }

    private void pause() {
        // In Stopped, pause does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // onPrepared leaves the track paused
            setState(PlaybackState.Paused);
        }
    }

    private void playTrack(int index) {
        // An index without an item leaves the index, player and state untouched.
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The index is moved before the broadcasts, so screens reading the playlist on
        // TRACK_CHANGED see the new track.
        playlist.setCurrentIndex(index);
        // The old player is released before it is replaced; this also clears prepared.
        releasePlayer();
        // Set before the broadcasts so getNowPlayingText reports the new track, and so play can
        // later match it for a resume.
        currentItem = item;
        itemPlaylist = playlist;

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        // Preparing is set before prepareAsync so onPrepared starts playback, unless pause turns
        // it to Paused in the meantime.
        setState(PlaybackState.Preparing);
        Intent trackIntent = newBroadcast(BROADCAST_TRACK_CHANGED);
        trackIntent.putExtra(EXTRA_TRACK_INDEX, index);
        sendBroadcast(trackIntent);
        Intent textIntent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        sendBroadcast(textIntent);

        try {
            // Asset uris are relative to the playlist's assetFolder: folder "sounds" and uri
            // "horn.mp3" open "sounds/horn.mp3"; with no folder the uri is used as is.
            if (item.isAsset()) {
                String path = item.uri;
                String folder = playlist.assetFolder;
                if (folder != null && folder.length() > 0) {
                    path = folder + "/" + path;
                }
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(),
                            descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    // The descriptor is closed whether setDataSource succeeds or throws.
                    descriptor.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            onPlaybackError();
        }
    }

    /** Releases the player and forgets the track. */
    private void stopPlayback() {
        // currentItem is cleared before the Stopped broadcast, so screens that read the
        // now-playing text then get no_track; stopSelf ends the service once no screen is bound.
        releasePlayer();
        currentItem = null;
        itemPlaylist = null;
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when there was no player, so a fresh player is never taken as prepared.
        prepared = false;
    }

    /**
     * The loaded track cannot be played: the next one is tried unless every track has failed in
     * a row or the list has ended; otherwise playback stops. The error message goes out after the
     * state, so it stays in the title.
     */
    private void onPlaybackError() {
        // Built first because stopPlayback clears currentItem, after which the text would be
        // no_track.
        String message = getString(R.string.unable_to_open_file, getNowPlayingText());
        errorCount++;
        releasePlayer();
        // With three tracks that all fail, the first two failures (errorCount 1 and 2) skip ahead
        // and the third makes 3, not below 3, so playback stops; this count also bounds the
        // playTrack-onPlaybackError recursion when tracks fail at once.
        if (playlist != null && errorCount < playlist.size() && playlist.next(Playlist.AdvanceReason.ERROR)) {
            // Sent before the next track loads, so that track's TRACK_CHANGED and now-playing text
            // follow the error.
            sendError(message);
            playTrack(playlist.getCurrentIndex());
        } else {
            stopPlayback();
            sendError(message);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores callbacks from any player other than the current one.
        if (mp != player) {
            return;
        }
        prepared = true;
        // When pause came during preparation, the track is left prepared but not started; a later
        // PLAY starts it through play.
        if (state == PlaybackState.Preparing) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    /** Moves on by the repeat and shuffle modes, or stops at the end of the list. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // A track that played to its end resets the run of failures.
        errorCount = 0;
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            onPlaybackError();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /* = BROADCASTS = */

    private void setState(PlaybackState newState) {
        // Every change goes through here so the playlist's playerState, which setRestoring reads
        // later, matches the service.
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void readPlayerType(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        }
    }
}
