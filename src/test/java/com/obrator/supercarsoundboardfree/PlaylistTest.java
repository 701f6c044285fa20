package com.obrator.supercarsoundboardfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

/**
 * Expansion of remote stream playlists and the advance rules of shuffle and repeat.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String FOLDER = "Audio112231/playlist_564155_584538_112231";

    private Application app;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/radio.m3u", "\uFEFF#EXTM3U\n#EXTINF:-1,Radio\n\nhttp://127.0.0.1:1/first\nhttp://127.0.0.1:1/second\n");
        serve("/radio.pls", "[playlist]\nNumberOfEntries=1\nFile1=http://127.0.0.1:1/pls-stream\nTitle1=Radio\n");
        serve("/empty.m3u", "#EXTM3U\n");
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(String path, final String body) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] bytes = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
    }

    private static Playlist.PlaylistBuilder expand(Playlist.PlaylistBuilder builder, String... files) {
        String[] texts = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            texts[i] = "track " + i;
            types[i] = files[i].startsWith("http") ? "stream" : "asset";
        }
        return builder.expand(files, texts, texts, types);
    }

    @Test
    public void expandResolvesM3uAndPlsToTheirFirstStream() {
        Playlist playlist = expand(new Playlist.PlaylistBuilder(FOLDER, "Engines"),
                "engine_start.wav", base + "/radio.m3u", base + "/radio.pls?x=1").build();

        assertEquals(FOLDER, playlist.assetFolder);
        assertEquals("engine_start.wav", playlist.getUri(0));
        assertEquals("http://127.0.0.1:1/first", playlist.getUri(1));
        assertEquals("http://127.0.0.1:1/pls-stream", playlist.getUri(2));
        assertTrue(playlist.getItem(2).type.isLiveStream());
    }

    @Test
    public void expansionFailsWhenAPlaylistCannotBeResolved() {
        assertNull(expand(new Playlist.PlaylistBuilder(FOLDER, "x"), base + "/missing.m3u").build());
        assertNull(expand(new Playlist.PlaylistBuilder(FOLDER, "x"), base + "/empty.m3u").build());
    }

    @Test
    public void cancelDuringExpansionStopsIt() {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(FOLDER, "x");
        server.createContext("/slow.m3u", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                builder.cancel();
                byte[] bytes = "http://127.0.0.1:1/late\n".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });

        expand(builder, base + "/slow.m3u", "engine_start.wav");

        assertTrue(builder.isCancelled());
        assertFalse(builder.isRunning());
        assertNull(builder.build());
    }

    private Playlist threeTracks(Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.assetFolder = FOLDER;
        builder.addTracks(app, R.array.Audio112231_track_files, R.array.Audio112231_track_titles,
                R.array.Audio112231_track_descriptions, R.array.Audio112231_track_types);
        builder.shuffleMode = shuffle;
        builder.repeatMode = repeat;
        return builder.build();
    }

    @Test
    public void repeatModesDecideWhatFollowsTheLastTrack() {
        Playlist off = threeTracks(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        assertFalse(off.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, off.getCurrentIndex());
        assertTrue(off.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, off.getCurrentIndex());
        assertTrue(off.previous());
        assertEquals(2, off.getCurrentIndex());

        Playlist all = threeTracks(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertTrue(all.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, all.getCurrentIndex());

        Playlist one = threeTracks(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        assertTrue(one.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.next(Playlist.AdvanceReason.ERROR));
        assertEquals(2, one.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = threeTracks(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(1);
        playlist.shuffle();

        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        while (playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        // Had the current track not come first, the tracks before it would never play.
        assertEquals(3, played.size());
    }

    @Test
    public void samePlaylistIsTheScreenNotTheContent() {
        Playlist a = threeTracks(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        Playlist b = threeTracks(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        b.setCurrentIndex(1);
        Playlist empty = new Playlist.PlaylistBuilder(FOLDER, "x").build();

        assertTrue(a.isSamePlaylist(empty));
        assertFalse(a.hasSameTracks(empty));
        assertTrue(a.hasSameTracks(b));
        assertFalse(a.isEqualTo(b));
        b.setCurrentIndex(-1);
        assertTrue(a.isEqualTo(b));
    }
}
