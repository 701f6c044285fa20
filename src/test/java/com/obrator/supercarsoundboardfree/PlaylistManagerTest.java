/*
 * Drives the managers one action at a time on the test thread, so each action's broadcasts can be
 * read as soon as the call returns. The manager shares its playlist through the static
 * getCurrentPlaylist and setCurrentPlaylist, which is why setUp clears it, tests set it before
 * SAVE or EXPAND and clear it before LOAD. Results are read from the broadcasts sent through the
 * application, filtered to the manager's own prefix, and from the STATUS entry the manager keeps
 * in shared preferences.
 */
package com.obrator.supercarsoundboardfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist manager's LOAD, EXPAND and SAVE, driven through the services' own
 * onHandleIntent with the intents the screens send.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names start with PREFIX; extras use EXTRA, which has no screen name, so
     * both managers read the same extra names.
     */
    private static final String PREFIX = "com.obrator.supercarsoundboardfree.Audio112231.PlaylistManager.";
    private static final String EXTRA = "com.obrator.supercarsoundboardfree.PlaylistManager.extra.";
    private static final String FILE_NAME = "Audio112231_playlist.json";
    private static final String FOLDER = "Audio112231/playlist_564155_584538_112231";
    /**
     * One day in milliseconds, 86,400,000, used as the maximum file age for LOAD.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private Application app;
    private Audio112231_PlaylistManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The current playlist is static, so it is cleared before each test to keep one test's
        // playlist out of the next.
        Audio112231_PlaylistManager.setCurrentPlaylist(null);
        manager = Robolectric.buildService(Audio112231_PlaylistManager.class).create().get();
    }

    /** The playlist Audio112231 builds from its shipped arrays. */
    private Playlist screenPlaylist() {
        // Uses the screen's arrays, asset folder and modes, so saved and loaded playlists can be
        // compared with isEqualTo.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.assetFolder = FOLDER;
        builder.addTracks(app, R.array.Audio112231_track_files, R.array.Audio112231_track_titles,
                R.array.Audio112231_track_descriptions, R.array.Audio112231_track_types);
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        return builder.build();
    }

    private Intent intent(String action) {
        return new Intent(PREFIX + "action." + action, null, app, Audio112231_PlaylistManager.class);
    }

    private void load(String fileName, long maxAge) {
        // LOAD needs both the file name and the greatest age the file may have.
        manager.onHandleIntent(intent("LOAD").putExtra(EXTRA + "FILENAME", fileName)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    private void save(Playlist playlist) {
        // SAVE writes whatever playlist is current, so it is set first.
        Audio112231_PlaylistManager.setCurrentPlaylist(playlist);
        manager.onHandleIntent(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE_NAME));
    }

    /** The manager's broadcasts so far, in order. */
    private List<Intent> broadcasts() {
        List<Intent> result = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // Other broadcasts the app sends, and any without an action, are ignored.
            if (sent.getAction() != null && sent.getAction().startsWith(PREFIX + "broadcast.")) {
                result.add(sent);
            }
        }
        return result;
    }

    /**
     * Keeps overwriting found, so the result is the newest broadcast of that name, or null if none
     * was sent.
     */
    private Intent lastBroadcast(String name) {
        Intent found = null;
        for (Intent sent : broadcasts()) {
            if (sent.getAction().equals(PREFIX + "broadcast." + name)) {
                found = sent;
            }
        }
        return found;
    }

    private String storedStatus() {
        // The preferences file is named like PREFIX without its trailing dot.
        return app.getSharedPreferences("com.obrator.supercarsoundboardfree.Audio112231.PlaylistManager", 0)
                .getString("STATUS", null);
    }

    @Test
    public void saveThenLoadBringsThePlaylistBack() {
        Playlist playlist = screenPlaylist();
        playlist.setCurrentIndex(2);
        save(playlist);
        assertNotNull(lastBroadcast("PLAYLIST_SAVED"));
        // Clearing the playlist ensures the one read back comes from the file, not from memory.
        Audio112231_PlaylistManager.setCurrentPlaylist(null);

        load(FILE_NAME, DAY);

        Intent loaded = lastBroadcast("PLAYLIST_LOADED");
        assertNotNull(loaded);
        assertEquals(FILE_NAME, loaded.getStringExtra(EXTRA + "FILENAME"));
        // A file inside the age limit is recorded as FRESH.
        assertEquals("FRESH", storedStatus());
        Playlist read = Audio112231_PlaylistManager.getCurrentPlaylist();
        assertTrue(read.isEqualTo(playlist));
        assertEquals(3, read.size());
    }

    @Test
    public void oldOrFutureDatedFileIsStale() {
        save(screenPlaylist());
        File file = new File(app.getFilesDir(), FILE_NAME);
        Audio112231_PlaylistManager.setCurrentPlaylist(null);

        // Dated one day and one minute ago, the file is just past the DAY limit.
        assertTrue(file.setLastModified(System.currentTimeMillis() - DAY - 60000));
        load(FILE_NAME, DAY);
        assertEquals("STALE", lastBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // Cleared so that lastBroadcast sees only the second load's results.
        shadowOf(app).clearBroadcastIntents();
        // A modification time an hour ahead is also rejected as STALE rather than taken as fresh.
        assertTrue(file.setLastModified(System.currentTimeMillis() + 3600000));
        load(FILE_NAME, DAY);
        assertEquals("STALE", lastBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertNull(lastBroadcast("PLAYLIST_LOADED"));
        assertNull(Audio112231_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void missingFileIsNotFound() {
        load("no_such_playlist.json", DAY);

        assertEquals("NOT_FOUND", lastBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void emptyFileNameIsALoadError() {
        // An empty name ends in an ERROR broadcast with ERROR_LOADING, not in PLAYLIST_NOT_LOADED.
        load("", DAY);

        assertEquals("ERROR_LOADING", lastBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(lastBroadcast("PLAYLIST_NOT_LOADED"));
    }

    @Test
    public void malformedFileLoadsNothing() throws Exception {
        FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), FILE_NAME));
        // Truncated JSON: the items array is never closed, so parsing must fail.
        out.write("{\"id\": \"x\", \"items\": [".getBytes("UTF-8"));
        out.close();

        load(FILE_NAME, DAY);

        assertEquals("ERROR_LOADING", lastBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // The failure is recorded in preferences too, and no partial playlist is left current.
        assertEquals("ERROR_LOADING", storedStatus());
        assertNull(Audio112231_PlaylistManager.getCurrentPlaylist());
    }

    /**
     * Hands the manager what Audio112231.expandPlaylist does (metadata and modes, no tracks) and
     * runs the EXPAND intent with the screen's four arrays.
     */
    private void expandScreenArrays(Intent expand) {
        // The playlist carries only the asset folder; EXPAND is expected to fill in the tracks
        // from the four array resource ids.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.assetFolder = FOLDER;
        Audio112231_PlaylistManager.setCurrentPlaylist(builder.build());
        manager.onHandleIntent(expand
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio112231_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio112231_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio112231_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio112231_track_types));
    }

    @Test
    public void expandBuildsFromTheArraysAndSaves() {
        expandScreenArrays(intent("EXPAND").putExtra(EXTRA + "FILENAME", FILE_NAME)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        // The PLAYLIST_ID extra carries the playlist's asset folder.
        assertEquals(FOLDER, lastBroadcast("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = Audio112231_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals(FOLDER, expanded.assetFolder);
        // Track URIs stay relative to the asset folder and are flagged as assets.
        assertEquals("engine_start.wav", expanded.getUri(0));
        assertTrue(expanded.getItem(0).isAsset());
        assertNotNull(lastBroadcast("PLAYLIST_SAVED"));
        // With SAVE_AFTER_EXPANDING the stored status ends as SAVED and the file exists.
        assertEquals("SAVED", storedStatus());
        assertTrue(new File(app.getFilesDir(), FILE_NAME).exists());
    }

    @Test
    public void screenShowsTheExpandedPlaylistWithTheStoredModes() {
        android.app.Activity screen = AudioScreens.open(0);
        // Shuffle is switched on through the screen before the expansion, and the expanded
        // playlist is expected to carry SHUFFLE.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        expandScreenArrays(intent("EXPAND"));
        // After idling, the screen's list must show the three expanded tracks.
        AudioScreens.idle();

        Playlist shown = Audio112231_PlaylistManager.getCurrentPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, shown.shuffleMode);
        assertEquals(3, ((android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler))
                .getAdapter().getItemCount());
    }

    @Test
    public void expandWithoutAPlaylistIsAnError() {
        // No playlist is current, so EXPAND reports ERROR_EXPANDING and expands nothing.
        manager.onHandleIntent(intent("EXPAND"));

        assertEquals("ERROR_EXPANDING", lastBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(lastBroadcast("PLAYLIST_EXPANDED"));
    }

    @Test
    public void cancelStopsAnExpansion() {
        Playlist before = screenPlaylist();
        Audio112231_PlaylistManager.setCurrentPlaylist(before);

        // CANCEL is delivered through onStartCommand, not onHandleIntent, so it is in effect
        // before the EXPAND handled next.
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        manager.onHandleIntent(intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio112231_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio112231_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio112231_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio112231_track_types));

        List<Intent> sent = broadcasts();
        // Exactly one broadcast: the cancelled EXPAND sends only ERROR, with the current
        // playlist's folder as PLAYLIST_ID.
        assertEquals(1, sent.size());
        assertEquals(PREFIX + "broadcast.ERROR", sent.get(0).getAction());
        assertEquals("CANCELLED_EXPANDING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(FOLDER, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertNull(lastBroadcast("PLAYLIST_EXPANDED"));
        // Identity comparison: the cancelled expansion leaves the very same playlist object
        // current.
        assertTrue(Audio112231_PlaylistManager.getCurrentPlaylist() == before);
    }

    @Test
    public void otherScreensManagerLoadsWhatItSaved() {
        Audio112418_PlaylistManager other =
                Robolectric.buildService(Audio112418_PlaylistManager.class).create().get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.assetFolder = "Audio112418/playlist_564155_584538_112418";
        builder.addTracks(app, R.array.Audio112418_track_files, R.array.Audio112418_track_titles,
                R.array.Audio112418_track_descriptions, R.array.Audio112418_track_types);
        Playlist playlist = builder.build();
        Audio112418_PlaylistManager.setCurrentPlaylist(playlist);
        // The other manager's actions differ only in the screen name inside the prefix, while the
        // extra names stay shared.
        String prefix = "com.obrator.supercarsoundboardfree.Audio112418.PlaylistManager.action.";
        // These intents carry no component, since onHandleIntent is called directly.
        other.onHandleIntent(new Intent(prefix + "SAVE").putExtra(EXTRA + "FILENAME", "Audio112418_playlist.json"));
        Audio112418_PlaylistManager.setCurrentPlaylist(null);

        // LOAD here passes no MAX_AGE_MILLISECS, and the freshly saved file must still load.
        other.onHandleIntent(new Intent(prefix + "LOAD").putExtra(EXTRA + "FILENAME", "Audio112418_playlist.json"));

        assertTrue(Audio112418_PlaylistManager.getCurrentPlaylist().isEqualTo(playlist));
        // The playlist read back must not count as the same playlist as Audio112231's, so the two
        // screens' files stay apart.
        assertFalse(Audio112418_PlaylistManager.getCurrentPlaylist().isSamePlaylist(screenPlaylist()));
    }
}
