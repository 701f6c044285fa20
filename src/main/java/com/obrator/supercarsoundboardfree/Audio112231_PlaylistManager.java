/*
 * Background worker that loads, expands and saves a shared playlist, driven by action intents.
 * LOAD, EXPAND and SAVE run one at a time in onHandleIntent on the IntentService worker thread.
 * CANCEL is caught in onStartCommand on the main thread, so it can flag the running store or
 * builder. Progress goes into a status field that is mirrored into private shared preferences,
 * where the static helpers read it, and each result is announced by broadcast. The loaded or
 * expanded playlist is kept in a static field that EXPAND and SAVE read, so EXPAND needs an
 * earlier successful LOAD or a setCurrentPlaylist call.
 */
package com.obrator.supercarsoundboardfree;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio112231_PlaylistManager extends IntentService {
    /**
     * Last status set by this instance; it is volatile because onDestroy reads it on the main
     * thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds whichever store ran last: the reader from loadPlaylist or the writer from
     * savePlaylist. It is volatile because CANCEL on the main thread changes its mode while the
     * worker uses it.
     */
    private volatile Playlist.PlaylistStore playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Static, so it is shared by all instances and outlives any one run of the service.
     */
    private static Playlist currentPlaylist;

    /**
     * Never reset within an instance, so every later LOAD or EXPAND handled by the same instance
     * reports a cancel.
     */
    private volatile boolean cancelRequested;

    /* = STATIC METHODS = */

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio112231_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so callers can query progress
     * without holding the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Falls back to UNKNOWN when no status has been stored; valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.obrator.supercarsoundboardfree.Audio112231.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /* = CONSTRUCTOR = */

    // Executes the intent on a background thread; a service stops itself when finished.
    public Audio112231_PlaylistManager() {
        super("Audio112231_PlaylistManager");
    }

    /* = METHODS = */

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here because onHandleIntent runs queued intents one at a time and
            // would only see it after the current job had ended.
            if ("com.obrator.supercarsoundboardfree.Audio112231.PlaylistManager.action.CANCEL".equals(action)) {
                cancelRequested = true;
                if (playlistLoader != null) {
                    playlistLoader.storeMode = Playlist.PlaylistStore.StoreMode.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // super still queues the intent, but onHandleIntent has no CANCEL branch, so it does
        // nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.obrator.supercarsoundboardfree.Audio112231.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.obrator.supercarsoundboardfree.PlaylistManager.extra.FILENAME");
                // The default maximum age is 24*60*60*1000 = 86,400,000 ms, one day.
                final long maxAge = intent.getLongExtra("com.obrator.supercarsoundboardfree.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load, because any of the three flags may
                    // have been set during it, and it takes precedence over a null result.
                    if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        final Intent result = new Intent();
                        result.setAction("com.obrator.supercarsoundboardfree.Audio112231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra("com.obrator.supercarsoundboardfree.PlaylistManager.extra.STATUS", status.name());
                        result.putExtra("com.obrator.supercarsoundboardfree.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(result);
                    } else {
                        final Intent result = new Intent();
                        result.setAction("com.obrator.supercarsoundboardfree.Audio112231.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so receivers see the new playlist; on success
                        // the status stays at FRESH, as loadPlaylist set it.
                        currentPlaylist = playlist;
                        result.putExtra("com.obrator.supercarsoundboardfree.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(result);
                    }
                }
            } else if ("com.obrator.supercarsoundboardfree.Audio112231.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist;
                // A local copy, so a setCurrentPlaylist call during expansion can't swap the
                // source midway.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = sourcePlaylist.id;
                    // Each resource id defaults to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so all four extras have to be supplied.
                    final int filesResourceId = intent.getIntExtra("com.obrator.supercarsoundboardfree.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResourceId = intent.getIntExtra("com.obrator.supercarsoundboardfree.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionResourceId = intent.getIntExtra("com.obrator.supercarsoundboardfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResourceId = intent.getIntExtra("com.obrator.supercarsoundboardfree.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.obrator.supercarsoundboardfree.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra("com.obrator.supercarsoundboardfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelRequested) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        // Reported; the checks below would report it a second time.
                        return;
                    } else if (sourcePlaylist == null) {
                        playlist = null;
                    } else {
                        final Resources resources = getResources();
                        if (resources == null) {
                            playlist = null;
                        } else {
                            // Stored in the field before any work, so CANCEL and onDestroy can
                            // reach the running builder.
                            playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                            if (playlistExpander == null) {
                                playlist = null;
                            } else {
                                final String[] files = resources.getStringArray(filesResourceId);
                                final String[] titles = resources.getStringArray(titlesResourceId);
                                final String[] descriptions = resources.getStringArray(descriptionResourceId);
                                final String[] types = resources.getStringArray(typesResourceId);
                                final Playlist.PlaylistBuilder builder = playlistExpander;
                                // Metadata is copied from the source, while the tracks come from
                                // the four parallel resource arrays.
                                builder.category = sourcePlaylist.category;
                                builder.kind = sourcePlaylist.kind;
                                builder.owner = sourcePlaylist.owner;
                                builder.source = sourcePlaylist.source;
                                playlist = builder.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // The cancel check comes first, so a cancelled build reports
                    // CANCELLED_EXPANDING rather than an error.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // EXPANDED is set and broadcast before saving, so a failed save doesn't
                        // undo the expansion; the status then moves on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        final Intent result = new Intent();
                        result.setAction("com.obrator.supercarsoundboardfree.Audio112231.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        result.putExtra("com.obrator.supercarsoundboardfree.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(result);
                        if (saveAfterExpand) {
                            savePlaylist(playlist, filename);
                        }
                    }
                }
            } else if ("com.obrator.supercarsoundboardfree.Audio112231.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.obrator.supercarsoundboardfree.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current; a null playlist or filename ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Reads and writes still in progress are cancelled, except while the status is SAVING, so
        // a save in progress is not cut off when the service is destroyed.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
            playlistLoader.storeMode = Playlist.PlaylistStore.StoreMode.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns null on any failure and leaves the reason in the status.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistStore();
        if (playlistLoader == null) {
            playlist = null;
        } else {
            try {
                final long currentTime = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.isFinished()) {
                    playlist = null;
                    // A file with no usable playlist is unreadable; a cancel is reported by the
                    // caller.
                    if (playlistLoader.isFinished()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with a one-day limit, a file modified 25 hours ago has an age of
                    // 90,000,000 > 86,400,000 and is STALE; a future timestamp gives a negative
                    // age and is also STALE, and a limit of 0 or less turns the check off.
                    final long age = currentTime - playlistLoader.lastModified;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get NOT_FOUND.
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * commit() writes synchronously, so the static helpers see the new status as soon as this
     * returns; blocking is acceptable here because it runs on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.obrator.supercarsoundboardfree.Audio112231.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                ed.commit();
            }
        }

    }

    /**
     * The error broadcast always carries the current status, and adds the filename and playlist id
     * extras only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.obrator.supercarsoundboardfree.Audio112231.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obrator.supercarsoundboardfree.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.obrator.supercarsoundboardfree.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.obrator.supercarsoundboardfree.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Success returns early; every failure path, including a missing playlist or filename, falls
     * through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        final boolean shouldSave = (playlist != null && filename != null && !"".equals(filename));
        if (shouldSave) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field so that CANCEL and onDestroy act on this writer.
            playlistLoader = new Playlist.PlaylistStore(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.obrator.supercarsoundboardfree.Audio112231.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.obrator.supercarsoundboardfree.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

}
