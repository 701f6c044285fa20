/*
 * An IntentService that loads, expands and saves one playlist on its worker thread in answer to
 * LOAD, EXPAND and SAVE intents, and reports each outcome by broadcast. Requests hand data to each
 * other through the static currentPlaylist: a successful LOAD sets it, EXPAND builds a larger
 * playlist from it and replaces it, and SAVE writes it, so EXPAND and SAVE depend on an earlier
 * LOAD or setCurrentPlaylist. Progress goes through setStatus, which keeps it in a field and in
 * private shared preferences, so the static status checks can answer without a running instance. A
 * CANCEL intent is acted on in onStartCommand, which flags the service and cancels the active
 * store and builder.
 */
package com.obrator.supercarsoundboardfree;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio112418_PlaylistManager extends IntentService {
    /**
     * Set only after a successful load or expand, and shared with the rest of the process through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Store used by the latest load or save; volatile because onStartCommand and onDestroy read it
     * on the main thread while onHandleIntent replaces it on the worker thread.
     */
    private volatile Playlist.PlaylistStore loader;
    /**
     * Builder of the latest expansion, shared across threads for the same reason as loader; it is
     * not cleared once an expansion ends.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and not reset in this class; every LOAD and EXPAND checks it.
     */
    private volatile boolean cancelled;
    /**
     * Last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast copy
     * its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio112418_PlaylistManager() {
        super("Audio112418_PlaylistManager");
    }

    /**
     * Returns null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return Audio112418_PlaylistManager.currentPlaylist;
    }

    /**
     * Returns the stored playlist only when the file opens, the store is neither cancelled nor
     * finished, and the file is young enough; otherwise it returns null with status NOT_FOUND,
     * STALE or ERROR_LOADING, or leaves the caller's LOADING in place on cancellation. A
     * maxAgeMillis of zero or less turns the age check off.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistStore();
        if (this.loader != null) {
            try {
                // Taken before open, so time spent opening the file does not count toward the age.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.open(this, fileName);
                // A cancelled load sets no status here; the caller reports it.
                if (this.loader.isFinished()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!this.loader.isCancelled() && !this.loader.isFinished()) {
                    // With the default one-day limit, a file last modified 30 hours ago gives
                    // 108,000,000 ms, above 86,400,000, so the playlist is STALE and not read.
                    final long age = currentTimeMillis - this.loader.lastModified;
                    // A stored playlist older than maxAgeMillis, or dated in the future, is stale
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.readPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Lets other components supply the playlist that the next EXPAND or SAVE acts on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio112418_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Writes the playlist under fileName and broadcasts PLAYLIST_SAVED with that name; a null
     * playlist, a null or empty name, or a write IOException ends in ERROR_SAVING and an ERROR
     * broadcast carrying the name.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces the load store, so onDestroy and CANCEL see the store that is writing.
            this.loader = new Playlist.PlaylistStore(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.write(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.obrator.supercarsoundboardfree.Audio112418.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.obrator.supercarsoundboardfree.PlaylistManager.extra.FILENAME", fileName);
                this.sendBroadcast(intent);
                // Skips the error status and broadcast that follow the if block.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously, so a status query made right after this returns already sees
     * the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.obrator.supercarsoundboardfree.Audio112418.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                // Stored by enum name so getStoredStatus can rebuild it with valueOf.
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers set the failure status before
     * calling; filename and id extras are added only when non-null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.obrator.supercarsoundboardfree.Audio112418.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obrator.supercarsoundboardfree.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.obrator.supercarsoundboardfree.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.obrator.supercarsoundboardfree.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(intent);
    }

    /**
     * Reads the persisted status, so it answers from any context even when no instance of the
     * service exists.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
        return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
        return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Gives UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException if
     * the stored string is not a constant name.
     */
    private static PlaylistStatus getStoredStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.obrator.supercarsoundboardfree.Audio112418.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            storedStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return storedStatus;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store that is reading or writing is marked cancelled unless the status is SAVING, so a
        // save in progress is not interrupted.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isReading() || this.loader.isWriting())) {
            this.loader.storeMode = Playlist.PlaylistStore.StoreMode.CANCELLED;
        }
        // A builder that is running or still pending is cancelled.
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.obrator.supercarsoundboardfree.Audio112418.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.obrator.supercarsoundboardfree.PlaylistManager.extra.FILENAME");
                // Stored playlists up to one day old are accepted when the intent sets no limit.
                final long maxAge = intent.getLongExtra("com.obrator.supercarsoundboardfree.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist loaded = this.loadPlaylist(fileName, maxAge);
                    // A load counts only when neither the service flag, the store nor the builder
                    // reports cancellation; otherwise the result is dropped and CANCELLED_LOADING
                    // is reported.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if (loaded != null) {
                            if (loaded != null) {
                                final Intent result = new Intent();
                                result.setAction("com.obrator.supercarsoundboardfree.Audio112418.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published before the broadcast, so a receiver calling
                                // getCurrentPlaylist gets the new playlist.
                                Audio112418_PlaylistManager.currentPlaylist = loaded;
                                result.putExtra("com.obrator.supercarsoundboardfree.PlaylistManager.extra.FILENAME", fileName);
                                this.sendBroadcast(result);
                            }
                        }
                        else {
                            // STATUS tells the receiver why nothing loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            final Intent result = new Intent();
                            result.setAction("com.obrator.supercarsoundboardfree.Audio112418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            result.putExtra("com.obrator.supercarsoundboardfree.PlaylistManager.extra.STATUS", this.status.name());
                            result.putExtra("com.obrator.supercarsoundboardfree.PlaylistManager.extra.FILENAME", fileName);
                            this.sendBroadcast(result);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, null);
                    }
                }
                else {
                    // Reached when the filename extra is missing or empty.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                }
            }
            else if ("com.obrator.supercarsoundboardfree.Audio112418.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist source = Audio112418_PlaylistManager.currentPlaylist;
                if (source != null) {
                    // Captured up front so the cancel and error broadcasts below can name the
                    // source playlist.
                    final String playlistId = source.id;
                    // Each of the four ids must be supplied; 0 is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra("com.obrator.supercarsoundboardfree.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.obrator.supercarsoundboardfree.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.obrator.supercarsoundboardfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.obrator.supercarsoundboardfree.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.obrator.supercarsoundboardfree.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // Saving needs the flag and a non-empty name; a missing name passes this
                    // check, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(fileName)
                            && intent.getBooleanExtra("com.obrator.supercarsoundboardfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist expanded;
                    // Honours a CANCEL received before building starts.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, source.id);
                        expanded = null;
                        // Reported; the checks below would report it a second time.
                        return;
                    }
                    else if (source != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistBuilder(source.id, source.name);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] types = resources.getStringArray(trackTypesResId);
                                // Category, kind, owner and source are copied so the expanded
                                // playlist keeps the source's metadata.
                                final Playlist.PlaylistBuilder expander = this.expander;
                                expander.category = source.category;
                                expander.kind = source.kind;
                                expander.owner = source.owner;
                                expander.source = source.source;
                                expanded = expander.expand(files, titles, descriptions, types).build();
                            }
                            else {
                                expanded = null;
                            }
                        }
                        else {
                            expanded = null;
                        }
                    }
                    else {
                        expanded = null;
                    }
                    // Builder cancellation wins even if build returned a playlist, which is then
                    // discarded and currentPlaylist keeps the source.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            final Intent result = new Intent();
                            result.setAction("com.obrator.supercarsoundboardfree.Audio112418.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the source, so a later SAVE writes the expanded playlist.
                            Audio112418_PlaylistManager.currentPlaylist = expanded;
                            result.putExtra("com.obrator.supercarsoundboardfree.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.sendBroadcast(result);
                        }
                        if (saveAfterExpanding) {
                            // Runs after the PLAYLIST_EXPANDED broadcast, so listeners get it
                            // before PLAYLIST_SAVED or the save ERROR.
                            this.savePlaylist(expanded, fileName);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    // No playlist has been loaded or set, so there is nothing to expand and no id
                    // to report.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.obrator.supercarsoundboardfree.Audio112418.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // With no current playlist, savePlaylist ends in ERROR_SAVING.
                this.savePlaylist(Audio112418_PlaylistManager.currentPlaylist, intent.getStringExtra("com.obrator.supercarsoundboardfree.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && "com.obrator.supercarsoundboardfree.Audio112418.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.storeMode = Playlist.PlaylistStore.StoreMode.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // onDestroy follows and cancels whatever the checks above did not.
            this.stopSelf();
        }
        // The CANCEL intent is still passed on and queued, but onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
