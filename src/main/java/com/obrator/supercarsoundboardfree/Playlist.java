/*
 * Models one audio screen's playlist: its fixed track list, the current track, and how next and
 * previous move through it by shuffle and repeat mode. A screen builds one from its resource
 * arrays through PlaylistBuilder. The playlist manager builds an expanded copy on a worker thread,
 * resolving remote .m3u or .pls entries over HTTP, and may cancel that from another thread.
 * PlaylistStore saves a playlist to a private file as JSON and reads it back. In SHUFFLE mode,
 * next and previous work in play positions that shuffleOrder maps to item indexes; the order is
 * made lazily with the shared static Random.
 */
package com.obrator.supercarsoundboardfree;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The tracks of one audio screen plus where playback stands in them: the current index and the
 * shuffle and repeat modes. A playlist's id is its screen's asset folder, so two instances built
 * for the same screen are the same playlist (isSamePlaylist) even when they differ in content.
 * The item list never changes once built; the index, modes and shuffle order do.
 */
public class Playlist {

    private static final String TAG = "Playlist";

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        /** Play to the end of the list, then stop. */
        OFF,
        /** Play the current track again each time it completes. */
        ONE_TRACK,
        /** Go back to the first track after the last one. */
        ALL_TRACKS
    }

    /**
     * Why the playlist moves on; the repeat mode applies differently to each.
     */
    public enum AdvanceReason {
        /** The user asked for the next track: always moves, and wraps at the end of the list. */
        MANUAL,
        /** The current track played to its end: ONE_TRACK replays it, OFF stops after the last. */
        COMPLETED,
        /** The current track could not be played: moves on as COMPLETED does, but never replays it. */
        ERROR
    }

    /**
     * Where the tracks come from. AUTOMATIC: the screen's resource arrays.
     */
    public enum PlaylistSource {
        AUTOMATIC
    }

    /** Shared by every playlist for shuffling; created by checkState. */
    private static Random random;

    /** The screen's asset folder. */
    public final String id;
    public final String name;
    public final String category;
    public final String kind;
    public final String owner;
    public final PlaylistSource source;
    /** Asset uris of the items are relative to this folder. */
    public final String assetFolder;
    /** The screen the playlist belongs to. */
    public final String activityClassName;

    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /** The service's player state, kept with the playlist so a screen can restore it. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /** -1 when no track is current. */
    private int currentIndex = -1;
    /** Play order of the item indexes in SHUFFLE mode; made by shuffle(). */
    private int[] shuffleOrder;

    /**
     * Private: playlists come only from PlaylistBuilder.build() and PlaylistStore.fromJson.
     */
    private Playlist(String id, String name, String category, String kind, String owner,
                     PlaylistSource source, String assetFolder, String activityClassName,
                     ShuffleMode shuffleMode, RepeatMode repeatMode, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.category = category;
        this.kind = kind;
        this.owner = owner;
        this.source = source;
        this.assetFolder = assetFolder;
        this.activityClassName = activityClassName;
        this.shuffleMode = shuffleMode;
        this.repeatMode = repeatMode;
        // A copy wrapped unmodifiable, so later changes to the builder's list, such as another
        // addTracks, never reach a built playlist.
        this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
    }

    /* = STATIC METHODS = */

    /**
     * Sets up the state all playlists share (the random source used for shuffling) if that has
     * not happened yet.
     */
    public static synchronized void checkState() {
        // Synchronized so that two threads calling at once cannot each create a Random.
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when any entry of the two arrays needs EXPAND: a remote entry whose URL names a .m3u or
     * .pls playlist of streams rather than a stream itself.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // The arrays are paired by index; types must be at least as long as files.
        for (int i = 0; i < files.length; i++) {
            if (isExpandableEntry(types[i], files[i])) {
                return true;
            }
        }
        return false;
    }

    static boolean isExpandableEntry(String type, String file) {
        // Asset entries and non-web strings are never expanded, whatever their extension.
        if (AudioItem.TrackType.fromResourceName(type) == AudioItem.TrackType.ASSET
                || !AudioItem.isWebUri(file)) {
            return false;
        }
        // The path leaves out the query and fragment, so a remote radio.pls?x=1 still matches.
        // Lower-casing lets .M3U or .PLS match too.
        String path = Uri.parse(file).getPath();
        // A uri without a path, such as an opaque one, gives null.
        if (path == null) {
            return false;
        }
        path = path.toLowerCase(Locale.US);
        return path.endsWith(".m3u") || path.endsWith(".pls");
    }

    /* = ITEMS = */

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null when index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The uri of the item at index, or null when index is out of range. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /** Index of the first item equal in every field to item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.isSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the first item with this uri, or -1. */
    public int indexOfUri(String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /* = CURRENT TRACK = */

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes index current; -1 clears it. An index outside the list is ignored. */
    public void setCurrentIndex(int index) {
        // For example, with 3 items, setCurrentIndex(3) or setCurrentIndex(-5) leaves the current
        // index unchanged.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, so isCurrentIndex(-1) is false even when no track is
        // current.
        return index != -1 && index == currentIndex;
    }

    /** Null when no track is current. */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the track after the current one in play order (list order, or the shuffle order in
     * SHUFFLE mode); with no current track, to the first. Returns true when a track is current
     * afterwards that should play, false when the list has ended (or is empty); the index is then
     * left as it was.
     * COMPLETED with ONE_TRACK keeps the current track. At the end of the list MANUAL and
     * ALL_TRACKS wrap to the first track; COMPLETED and ERROR otherwise stop.
     */
    public boolean next(AdvanceReason reason) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        // Checked before moving, so only a completion under ONE_TRACK replays the track; MANUAL
        // and ERROR fall through and move on. With no valid current index it moves to the first
        // track instead.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track, getPlayPosition gives -1, so position 0, the first track in play
        // order.
        int position = getPlayPosition() + 1;
        // For example, with 3 tracks and the current one at play position 2, the position becomes
        // 3. MANUAL or ALL_TRACKS wrap to 0; COMPLETED or ERROR under OFF or ONE_TRACK return
        // false and keep the current index.
        if (position >= count) {
            if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
                position = 0;
            } else {
                return false;
            }
        }
        // In SHUFFLE mode the play position goes through the shuffle order to an item index;
        // otherwise the two are equal.
        currentIndex = getIndexAtPlayPosition(position);
        return true;
    }

    /**
     * Moves to the track before the current one in play order, wrapping from the first to the
     * last; with no current track, to the last. Returns false only for an empty list.
     */
    public boolean previous() {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        int position = getPlayPosition();
        // The repeat mode is not consulted here. For example, with 4 tracks, play position 0 or
        // none (-1) goes to position 3, and position 2 goes to 1.
        position = (position <= 0) ? count - 1 : position - 1;
        currentIndex = getIndexAtPlayPosition(position);
        return true;
    }

    /**
     * Makes a new random play order for SHUFFLE mode. The current track, if any, comes first, so
     * the rest of the list follows it.
     */
    public void shuffle() {
        // Makes sure the shared Random exists, since shuffle can run before anyone else has called
        // checkState.
        checkState();
        int count = items.size();
        int[] order = new int[count];
        for (int i = 0; i < count; i++) {
            order[i] = i;
        }
        // A Fisher–Yates shuffle: from the end, each slot swaps with a random slot in 0..i, so
        // every order is equally likely.
        for (int i = count - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // Moves the current track to play position 0 by a swap, which keeps the array a
        // permutation. For example, [2, 0, 1] with current index 1 is found at slot 2 and becomes
        // [1, 0, 2].
        if (isValidIndex(currentIndex)) {
            for (int i = 0; i < count; i++) {
                if (order[i] == currentIndex) {
                    order[i] = order[0];
                    order[0] = currentIndex;
                    break;
                }
            }
        }
        // Because the current track now sits at position 0, the next next() plays order[1], the
        // first track of the new order.
        shuffleOrder = order;
    }

    /** Position of the current track in play order, -1 with none. */
    private int getPlayPosition() {
        // In sequential mode, play position and item index are the same number.
        if (currentIndex == -1 || shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        // Builds the order first if needed, so switching shuffleMode to SHUFFLE needs no explicit
        // shuffle() call.
        int[] order = getShuffleOrder();
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    private int getIndexAtPlayPosition(int position) {
        return (shuffleMode == ShuffleMode.SHUFFLE) ? getShuffleOrder()[position] : position;
    }

    /** The shuffle order, made first when this playlist was never shuffled. */
    private int[] getShuffleOrder() {
        // Also rebuilt when the stored order does not cover exactly the current item count.
        if (shuffleOrder == null || shuffleOrder.length != items.size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    /* = COMPARISON = */

    /** True when other is this screen's playlist: the ids match. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && equal(id, other.id);
    }

    /** True when other lists the same tracks in the same order. */
    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Full equality: same id and asset folder, equal items in the same order, same modes and the
     * same current index.
     */
    public boolean isEqualTo(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) object;
        // The name, category, kind, owner, source, activityClassName, playerState and the shuffle
        // order are not compared.
        if (!equal(id, other.id) || !equal(assetFolder, other.assetFolder)
                || shuffleMode != other.shuffleMode || repeatMode != other.repeatMode
                || currentIndex != other.currentIndex || items.size() != other.items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.isSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean equal(Object a, Object b) {
        // Null-safe: two nulls count as equal, and a null and a non-null do not.
        return (a == null) ? (b == null) : a.equals(b);
    }

    /* = BUILDER = */

    /**
     * Builds playlists on two sides. A screen uses PlaylistBuilder(Context): it sets assetFolder
     * (which becomes the id), adds its tracks from the resource arrays with addTracks, sets the
     * modes and calls build(). The playlist manager uses PlaylistBuilder(id, name): it copies the
     * screen playlist's metadata, calls expand() with the resource arrays on its worker thread and
     * then build(). cancel() may come from another thread while expand() runs.
     */
    public static class PlaylistBuilder {
        /**
         * Applied separately to connecting and to each read of one playlist fetch.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        /**
         * expand() moves PENDING to RUNNING and then to DONE or FAILED. cancel() sets CANCELLED
         * from any state, and build() refuses FAILED and CANCELLED.
         */
        private enum BuildState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        public String assetFolder;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public String category;
        public String kind;
        public String owner;

        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so that a cancel() from another thread is seen by the loops in expand() and
         * fetchFirstStream.
         */
        private volatile BuildState state = BuildState.PENDING;

        /** Screen side. activityClassName starts as the context's class. */
        public PlaylistBuilder(Context context) {
            this.id = null;
            this.name = null;
            // The concrete class of the context, such as the screen activity itself.
            this.activityClassName = context.getClass().getName();
        }

        /** Manager side: the expanded playlist keeps the id (the asset folder) and name. */
        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track per entry of the four arrays, as they stand (no expansion).
         */
        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId,
                                         int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            // The titles, descriptions and types arrays are read at the same index as files, so
            // each must be at least as long. Repeated calls append, so tracks accumulate.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.TrackType.fromResourceName(types[i])));
            }
            return this;
        }

        /**
         * Adds one track per entry, replacing each expandable entry's playlist URL with the first
         * stream URL that playlist lists (m3u: the first line that is not a comment; pls: File1=).
         * Runs the network requests on the calling thread. If any entry cannot be resolved the
         * expansion fails and build() returns null; cancel() stops it between entries and lines.
         */
        public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions,
                                      String[] types) {
            // Only the first call expands. A second call, or one after cancel(), returns at once
            // and leaves the items as they were.
            if (!moveState(BuildState.PENDING, BuildState.RUNNING)) {
                return this;
            }
            // Starts from an empty list, so the result holds only what this expansion added.
            items.clear();
            boolean failed = false;
            // Stops at the first failed entry or on a cancel; the entries after that are not
            // added.
            for (int i = 0; i < files.length && !isCancelled() && !failed; i++) {
                String uri = files[i];
                if (isExpandableEntry(types[i], uri)) {
                    try {
                        uri = fetchFirstStream(uri);
                    } catch (IOException e) {
                        Log.w(TAG, "Cannot expand " + files[i], e);
                        uri = null;
                    }
                    if (uri == null) {
                        // Cancelled while reading, or the playlist listed no stream.
                        failed = !isCancelled();
                        continue;
                    }
                }
                items.add(new AudioItem(uri, titles[i], descriptions[i],
                        AudioItem.TrackType.fromResourceName(types[i])));
            }
            // After a cancel the state is no longer RUNNING, so this move does nothing and
            // CANCELLED stands.
            moveState(BuildState.RUNNING, failed ? BuildState.FAILED : BuildState.DONE);
            return this;
        }

        /**
         * The stream URL listed first by the remote playlist at url, or null when it lists none
         * or the builder is cancelled meanwhile.
         */
        private String fetchFirstStream(String url) throws IOException {
            // The entry passed isExpandableEntry, so the path is not null and ends in .m3u or
            // .pls. Anything that is not .pls is read as m3u.
            boolean pls = Uri.parse(url).getPath().toLowerCase(Locale.US).endsWith(".pls");
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                int code = connection.getResponseCode();
                // Any status other than 200 fails the entry through the IOException caught in
                // expand().
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code);
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                try {
                    String line;
                    // A cancel is checked before every line, so a long body stops within one line.
                    while (!isCancelled() && (line = reader.readLine()) != null) {
                        // A byte order mark may start the first line.
                        line = line.replace("\uFEFF", "").trim();
                        if (pls) {
                            // Case-insensitive, so "file1=" matches as well; 6 is the length of
                            // "File1=". For example, "File1= abc " gives "abc".
                            if (line.regionMatches(true, 0, "File1=", 0, 6)) {
                                return line.substring(6).trim();
                            }
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            return line;
                        }
                    }
                } finally {
                    reader.close();
                }
            } finally {
                connection.disconnect();
            }
            // Reached when the body ends, or a cancel comes, before any stream line.
            return null;
        }

        /**
         * The playlist, or null when expansion failed or was cancelled. Without an id (screen side)
         * the asset folder is the id; without an asset folder (manager side) the id is the folder.
         * The name defaults to the folder's last path segment.
         */
        public Playlist build() {
            // The state is read once so that a concurrent cancel cannot change the decision
            // between the checks. PENDING and DONE both build, so the screen side never needs
            // expand().
            BuildState current = state;
            if (current == BuildState.FAILED || current == BuildState.CANCELLED) {
                return null;
            }
            String folder = (assetFolder != null) ? assetFolder : id;
            // On the screen side, id is null, so the id and folder both come from assetFolder. On
            // the manager side, the id is kept, and an unset assetFolder falls back to it.
            String playlistId = (id != null) ? id : folder;
            String playlistName = name;
            if (playlistName == null && folder != null) {
                // For example, folder "a/b/tracks" gives the name "tracks". A folder with no '/'
                // is used whole, since lastIndexOf gives -1. With no folder the name stays null.
                playlistName = folder.substring(folder.lastIndexOf('/') + 1);
            }
            return new Playlist(playlistId, playlistName, category, kind, owner, source, folder,
                    activityClassName, shuffleMode, repeatMode, items);
        }

        /**
         * Synchronized like moveState, so a cancel either comes before a transition's check (which
         * then fails) or after it (and overwrites it).
         */
        public synchronized void cancel() {
            state = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }

        /** True while expand() runs. */
        public boolean isRunning() {
            return state == BuildState.RUNNING;
        }

        /** True until expand() starts. */
        public boolean isPending() {
            return state == BuildState.PENDING;
        }

        private synchronized boolean moveState(BuildState from, BuildState to) {
            if (state == from) {
                state = to;
                return true;
            }
            return false;
        }
    }

    /* = STORE = */

    /**
     * Reads and writes one playlist as JSON in a file of the app's files directory. lastModified
     * is the file's modification time, which write() sets to the save time. storeMode may be set
     * to CANCELLED from another thread; a read then stops. A write always runs to the end, so a
     * saved file is never cut short.
     */
    public static class PlaylistStore {
        public enum StoreMode {
            IDLE,
            READING,
            /** open() read a playlist; readPlaylist returns it. */
            OPENED,
            WRITING,
            WRITTEN,
            /** open() ended without a usable playlist (the file is empty or malformed). */
            FINISHED,
            CANCELLED
        }

        /**
         * Volatile so that a CANCELLED set from another thread is seen by a read in progress.
         */
        public volatile StoreMode storeMode = StoreMode.IDLE;
        /** Modification time of the file, in milliseconds since the epoch; 0 before open/write. */
        public long lastModified;

        private Playlist playlist;

        public PlaylistStore() {
        }

        /** A store that writes playlist. */
        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. Throws FileNotFoundException when it does not exist and IOException when
         * it cannot be read; a file that holds no valid playlist ends in FINISHED.
         */
        public void open(Context context, String fileName) throws IOException {
            // Only an IDLE store reads, so a store serves one open(); later calls, or one after a
            // cancel, return without reading.
            if (!moveMode(StoreMode.IDLE, StoreMode.READING)) {
                return;
            }
            playlist = null;
            // The File is used only to get the modification time; the content is read through
            // openFileInput.
            File file = new File(context.getFilesDir(), fileName);
            // openFileInput throws FileNotFoundException for a missing file.
            InputStream in = context.openFileInput(fileName);
            String text;
            try {
                // The time is taken before the content is read.
                lastModified = file.lastModified();
                text = readText(new InputStreamReader(in, "UTF-8"));
            } finally {
                // Closed whether the read finished, returned null or threw.
                in.close();
            }
            if (text == null) {
                // Null means cancelled: the mode stays CANCELLED and no playlist is kept.
                return;
            }
            Playlist read;
            try {
                read = fromJson(new JSONObject(text));
            } catch (JSONException | IllegalArgumentException e) {
                Log.w(TAG, "Malformed playlist file " + fileName, e);
                // Ends in FINISHED only if still READING; a cancel made meanwhile stands.
                moveMode(StoreMode.READING, StoreMode.FINISHED);
                return;
            }
            playlist = read;
            // If a cancel came after parsing, this move fails and readPlaylist returns null even
            // though playlist is set.
            moveMode(StoreMode.READING, StoreMode.OPENED);
        }

        /** The text of reader, or null when cancelled meanwhile. */
        private String readText(Reader reader) throws IOException {
            StringBuilder text = new StringBuilder();
            // Read in chunks of up to 8192 characters, with a cancel checked after each, so a
            // cancel is noticed within one chunk.
            char[] buffer = new char[8192];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                if (storeMode == StoreMode.CANCELLED) {
                    return null;
                }
                text.append(buffer, 0, count);
            }
            return text.toString();
        }

        /**
         * The playlist open() read, or null when it read none. open() already built it, so the
         * context is not needed here.
         */
        public Playlist readPlaylist(Context context) {
            // Decided by the mode, not by the field, so a cancelled or failed open yields null.
            return (storeMode == StoreMode.OPENED) ? playlist : null;
        }

        /** Writes the playlist given to the constructor, replacing the file. */
        public void write(Context context, String fileName) throws IOException {
            // Set without any check, so a write proceeds even on a cancelled store or one that has
            // already read.
            storeMode = StoreMode.WRITING;
            byte[] bytes;
            try {
                // The whole JSON is serialized before the file is opened, so a serialization
                // failure leaves the existing file untouched.
                bytes = toJson(playlist).toString().getBytes("UTF-8");
            } catch (JSONException e) {
                // Wrapped so that callers handle a single exception type for writes.
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any existing content of the file.
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            // Read back from the file so that it matches what a later open() reports.
            lastModified = new File(context.getFilesDir(), fileName).lastModified();
            // Moves to WRITTEN only if still WRITING; after a cancel meanwhile the mode stays
            // CANCELLED even though the file is complete.
            moveMode(StoreMode.WRITING, StoreMode.WRITTEN);
        }

        public boolean isCancelled() {
            return storeMode == StoreMode.CANCELLED;
        }

        /** True when open() found no usable playlist in the file. */
        public boolean isFinished() {
            return storeMode == StoreMode.FINISHED;
        }

        public boolean isReading() {
            return storeMode == StoreMode.READING;
        }

        public boolean isWriting() {
            return storeMode == StoreMode.WRITING;
        }

        /** Changes the mode unless a cancel (or anything else) came in between. */
        private synchronized boolean moveMode(StoreMode from, StoreMode to) {
            if (storeMode == from) {
                storeMode = to;
                return true;
            }
            return false;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("category", playlist.category);
            json.put("kind", playlist.kind);
            json.put("owner", playlist.owner);
            // Enums are stored by name() and read back with valueOf, so renaming a constant makes
            // older files read as malformed.
            json.put("source", playlist.source.name());
            json.put("assetFolder", playlist.assetFolder);
            json.put("activityClassName", playlist.activityClassName);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            // Stored as is; fromJson restores it through setCurrentIndex. The shuffle order is not
            // saved and is rebuilt lazily.
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject jsonItem = new JSONObject();
                jsonItem.put("uri", item.uri);
                jsonItem.put("title", item.title);
                jsonItem.put("description", item.description);
                jsonItem.put("artist", item.artist);
                jsonItem.put("album", item.album);
                jsonItem.put("year", item.year);
                jsonItem.put("type", item.type.name());
                items.put(jsonItem);
            }
            json.put("items", items);
            return json;
        }

        /**
         * Throws JSONException for a missing id, items or item uri, and IllegalArgumentException
         * for an unknown mode, source or type name.
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            // items, each item's uri and type, and the id, source and both modes are required:
            // getString and getJSONArray throw when they are missing.
            JSONArray jsonItems = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < jsonItems.length(); i++) {
                JSONObject jsonItem = jsonItems.getJSONObject(i);
                items.add(new AudioItem(
                        jsonItem.getString("uri"),
                        optString(jsonItem, "title"),
                        optString(jsonItem, "description"),
                        optString(jsonItem, "artist"),
                        optString(jsonItem, "album"),
                        optString(jsonItem, "year"),
                        AudioItem.TrackType.valueOf(jsonItem.getString("type"))));
            }
            Playlist playlist = new Playlist(
                    json.getString("id"),
                    optString(json, "name"),
                    optString(json, "category"),
                    optString(json, "kind"),
                    optString(json, "owner"),
                    PlaylistSource.valueOf(json.getString("source")),
                    optString(json, "assetFolder"),
                    optString(json, "activityClassName"),
                    ShuffleMode.valueOf(json.getString("shuffleMode")),
                    RepeatMode.valueOf(json.getString("repeatMode")),
                    items);
            // A missing index gives -1. setCurrentIndex drops an index outside the restored list,
            // so an index of 5 with 3 items leaves -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }

        /** The string under key, or null when the key is missing (put drops null values). */
        private static String optString(JSONObject json, String key) {
            // isNull is true for a missing key and for a JSON null value alike.
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
