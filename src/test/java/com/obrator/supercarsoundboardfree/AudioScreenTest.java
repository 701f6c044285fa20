/*
 * Drives both audio screens end to end under Robolectric: each test loops over the two screens,
 * opens a fresh service and screen, then presses rows, buttons or menu items and checks the
 * service's state alongside the views. The helpers share the controller, service and activity
 * fields, so startAudioService must run before showScreen. Every user action is followed by
 * deliver, which passes queued service starts to the service and drains the resulting broadcasts
 * from the main looper. Time-driven behaviour, such as a sound ending, the paused time blinking or
 * a scheduled player error, happens only when play moves the main looper's clock forward.
 */
package com.obrator.supercarsoundboardfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Playback, shuffle and repeat, share and track info on both audio screens, run as a user runs
 * them: the real screen bound to a real AudioService, whose MediaPlayer plays every asset as a
 * 65-second sound. Actions the screen sends with startService are handed to the service, and its
 * broadcasts reach the screen through the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * Every data source reports this length in milliseconds, so the seek bar maximum is 65000 and
     * the total time reads 1:05.
     */
    private static final int DURATION = 65000;
    /**
     * SCREENS, TITLES, DESCRIPTIONS and FOLDERS are parallel arrays indexed by the screen number s
     * used in every loop, so they must keep the same order.
     */
    private static final Class<?>[] SCREENS = { Audio112231.class, Audio112418.class };
    private static final int[] TITLES = { R.array.Audio112231_track_titles, R.array.Audio112418_track_titles };
    private static final int[] DESCRIPTIONS = {
            R.array.Audio112231_track_descriptions, R.array.Audio112418_track_descriptions };
    private static final String[] FOLDERS = {
            "Audio112231/playlist_564155_584538_112231", "Audio112418/playlist_564155_584538_112418" };
    /**
     * startAudioService clears this preferences file, so shuffle and repeat modes saved while
     * testing one screen do not carry into the next.
     */
    private static final String PREFS = "com.obrator.supercarsoundboardfree.AudioActivity";

    /**
     * The helpers share this state; open replaces all of it for each screen, and a test that
     * recreates the screen must reassign activity.
     */
    private Application app;
    private ServiceController<AudioService> serviceController;
    private AudioService service;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every source gets a 65-second duration and no preparation delay. The failure test
        // replaces this provider with one that also schedules an error.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(DURATION, 0));
    }

    /** A fresh service and modes, then the screen, bound to the service. */
    private void open(int screen) {
        // The service is set up first because the screen binds during setup, and the binding must
        // already be registered to reach this service.
        startAudioService();
        showScreen(screen);
    }

    private void startAudioService() {
        // The previous screen is torn down before the service it is bound to is destroyed.
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
        if (serviceController != null) {
            serviceController.destroy();
        }
        // commit writes synchronously, so the clear has finished before the new service is
        // created.
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
        serviceController = Robolectric.buildService(AudioService.class).create();
        service = serviceController.get();
        // Registers this service's binder for an intent with this action and component, so a
        // matching bindService call is answered by this service.
        Intent start = new Intent("com.obrator.supercarsoundboardfree.audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                start, new ComponentName(app, AudioService.class), service.onBind(start));
    }

    private void showScreen(int screen) {
        // setup runs create, start, post-create, resume and visible, so the screen is fully shown
        // and has made its bind call before idle.
        controller = Robolectric.buildActivity(SCREENS[screen].asSubclass(Activity.class)).setup();
        activity = controller.get();
        idle();
    }

    private void idle() {
        // Runs everything already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(long millis) {
        // Advances the main looper's clock by millis and runs what falls due, so sound ends, blink
        // timers and scheduled errors within that span fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Hands the service what the screen started, as the system would. */
    private void deliver() {
        // Idles first so any start the click posted to the looper has been sent before the queue
        // is read.
        idle();
        Intent intent;
        // This loops because each command may lead to further starts. getNextStartedService
        // removes each intent, so intents for other components are consumed and dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                // Every intent is passed with flags 0 and start id 1.
                serviceController.withIntent(intent).startCommand(0, 1);
            }
            // Idling after each command lets the service's broadcasts update the screen before the
            // next intent is handled.
            idle();
        }
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The list has no real window, so it is measured and laid out at 1080 by 1920 on every
        // call. Only positions bound within that area have a view holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Every button press is followed by deliver, so the service has already acted by the time the
     * test makes its assertions.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        deliver();
    }

    private void menu(int id) {
        // Sends the item straight to the activity's menu handling without inflating or showing the
        // options menu.
        shadowOf(activity).clickMenuItem(id);
        deliver();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String[] titles(int screen) {
        return app.getResources().getStringArray(TITLES[screen]);
    }

    private String sharedText() {
        // Reads and removes the next activity the screen started, so each share must be checked
        // exactly once and in order.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * This is the index in the service's playlist, which under shuffle need not be the row that
     * was tapped.
     */
    private int currentIndex() {
        return service.getPlaylist().getCurrentIndex();
    }

    @Test
    public void openingTheScreenListsItsSounds() {
        // Each screen is opened fresh, and row(i) must find every position, so all rows must fit
        // the laid-out height.
        for (int s = 0; s < SCREENS.length; s++) {
            open(s);
            String[] titles = titles(s);
            String[] descriptions = app.getResources().getStringArray(DESCRIPTIONS[s]);
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            assertEquals(titles.length, list.getAdapter().getItemCount());
            for (int i = 0; i < titles.length; i++) {
                View row = row(i);
                assertEquals(titles[i], ((TextView) row.findViewById(R.id.title)).getText().toString());
                assertEquals(descriptions[i], ((TextView) row.findViewById(R.id.description)).getText().toString());
            }
            // Nothing is playing yet, so only the play control shows.
            assertEquals(View.VISIBLE, visibility(R.id.play));
            assertEquals(View.GONE, visibility(R.id.pause));
        }
    }

    @Test
    public void tappingASoundPlaysItAndTheControlsFollow() {
        for (int s = 0; s < SCREENS.length; s++) {
            open(s);
            String[] titles = titles(s);

            // Tapping the row only queues a startService; the sound plays once deliver hands that
            // start to the service.
            row(1).performClick();
            deliver();
            assertEquals(AudioService.PlaybackState.Playing, service.getState());
            assertEquals(titles[1], text(R.id.track_title));
            assertEquals(View.GONE, visibility(R.id.play));
            assertEquals(View.VISIBLE, visibility(R.id.pause));
            assertTrue(row(1).isSelected());
            SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
            assertEquals(DURATION, seekBar.getMax());
            assertEquals("1:05", text(R.id.time_total));

            play(3000);
            assertEquals("0:03", text(R.id.time_current));
            // Progress is in milliseconds and may be a little past 3000, so only whole seconds are
            // compared.
            assertEquals(3, seekBar.getProgress() / 1000);

            // Calls the listener as a user drag would, with fromUser set to true, to seek to 30000
            // ms; idle then lets the new position reach the time label.
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
            idle();
            assertEquals(30000, service.getCurrentPosition());
            assertEquals("0:30", text(R.id.time_current));

            // Paused: the time blinks every half second, and play resumes where it stopped.
            click(R.id.pause);
            assertEquals(AudioService.PlaybackState.Paused, service.getState());
            assertEquals(View.VISIBLE, visibility(R.id.play));
            assertEquals(View.GONE, visibility(R.id.pause));
            // The blinking starts from visible, so after 500, 1000 and 1500 ms the time reads
            // invisible, visible, invisible.
            play(500);
            assertEquals(View.INVISIBLE, visibility(R.id.time_current));
            play(500);
            assertEquals(View.VISIBLE, visibility(R.id.time_current));
            play(500);
            assertEquals(View.INVISIBLE, visibility(R.id.time_current));
            // Away from the screen the time stops blinking; back on it, the blinking resumes.
            controller.pause().stop();
            // The time was invisible, so two more ticks would leave it invisible if blinking went
            // on; stopping the screen must leave it shown.
            play(500);
            play(500);
            assertEquals(View.VISIBLE, visibility(R.id.time_current));
            controller.restart().resume();
            idle();
            // Two ticks after returning end invisible, which shows the blink timer is running
            // again.
            play(500);
            play(500);
            assertEquals(View.INVISIBLE, visibility(R.id.time_current));
            click(R.id.play);
            assertEquals(AudioService.PlaybackState.Playing, service.getState());
            assertEquals(View.VISIBLE, visibility(R.id.time_current));
            // Only whole seconds are compared, since resuming may already have moved past 30000.
            assertEquals(30, service.getCurrentPosition() / 1000);
            play(1000);
            assertEquals(View.VISIBLE, visibility(R.id.time_current));

            // Sequential order moves next from index 1 to 2, and prev moves back to 1 while still
            // playing.
            click(R.id.next);
            assertEquals(titles[2], text(R.id.track_title));
            assertEquals(2, currentIndex());
            click(R.id.prev);
            assertEquals(titles[1], text(R.id.track_title));
            assertEquals(AudioService.PlaybackState.Playing, service.getState());

            // Stop is an options-menu item rather than a button; it clears the title and resets
            // the time to 0:00.
            menu(R.id.stop);
            assertEquals(AudioService.PlaybackState.Stopped, service.getState());
            assertEquals("", text(R.id.track_title));
            assertEquals("0:00", text(R.id.time_current));
            assertEquals(View.VISIBLE, visibility(R.id.play));
        }
    }

    @Test
    public void aSoundThatEndsIsFollowedByRepeatAndShuffleMode() {
        for (int s = 0; s < SCREENS.length; s++) {
            open(s);

            // Repeat off: the last sound ends the list.
            row(2).performClick();
            deliver();
            // Row 2 is the last of the three sounds, so once its 65 seconds end with repeat off,
            // nothing follows.
            play(DURATION);
            assertEquals(AudioService.PlaybackState.Stopped, service.getState());

            click(R.id.indicator_repeat);   // one sound
            row(1).performClick();
            deliver();
            play(DURATION);
            // Repeat one restarts the same index, so the position is back near zero while the
            // sound is still playing.
            assertEquals(1, currentIndex());
            assertEquals(AudioService.PlaybackState.Playing, service.getState());
            assertTrue(service.getCurrentPosition() < 1000);

            click(R.id.indicator_repeat);   // all sounds
            row(2).performClick();
            deliver();
            play(DURATION);
            // Repeat all wraps from the last index, 2, back to 0.
            assertEquals(0, currentIndex());
            assertEquals(titles(s)[0], text(R.id.track_title));

            // Shuffle with repeat off: each sound once, in some order, then silence.
            click(R.id.indicator_repeat);   // off
            click(R.id.indicator_shuffle);
            // add returns false if a sound comes up twice in one shuffle pass, which fails the
            // test.
            Set<Integer> played = new HashSet<Integer>();
            row(0).performClick();
            deliver();
            // Each pass plays the current sound to its end; the loop exits when the service stops
            // after the third sound.
            while (service.getState() == AudioService.PlaybackState.Playing) {
                assertTrue(played.add(currentIndex()));
                play(DURATION);
            }
            assertEquals(3, played.size());
            assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        }
    }

    @Test
    public void shuffleAndRepeatSwitchShowToastTintAndAreRemembered() {
        for (int s = 0; s < SCREENS.length; s++) {
            open(s);
            ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
            ImageView playButton = (ImageView) activity.findViewById(R.id.play);
            // Shuffle starts off, so its tint differs from the play button's. The play button's
            // tint serves as the reference for "on" throughout this test.
            assertNotEquals(playButton.getColorFilter(), shuffle.getColorFilter());

            click(R.id.indicator_shuffle);
            assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
            assertEquals(playButton.getColorFilter(), shuffle.getColorFilter());

            // Each click cycles repeat from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast at every step; ONE_TRACK shows the repeat-one icon.
            click(R.id.indicator_repeat);
            assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
            ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
            assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
            click(R.id.indicator_repeat);
            assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
            click(R.id.indicator_repeat);
            assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
            assertNotEquals(playButton.getColorFilter(), repeat.getColorFilter());

            // The menu items set a mode directly instead of cycling it.
            menu(R.id.shuffle_mode_off);
            assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
            assertNotEquals(playButton.getColorFilter(), shuffle.getColorFilter());
            menu(R.id.shuffle_mode_on);
            menu(R.id.repeat_mode_all);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
            assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
            assertEquals(playButton.getColorFilter(), repeat.getColorFilter());

            // recreate builds a new activity instance, so the activity and its views must be
            // looked up again, and the modes must survive.
            controller.recreate();
            activity = controller.get();
            idle();
            playButton = (ImageView) activity.findViewById(R.id.play);
            assertEquals(playButton.getColorFilter(),
                    ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
            assertEquals(playButton.getColorFilter(),
                    ((ImageView) activity.findViewById(R.id.indicator_repeat)).getColorFilter());
            // A menu is inflated by hand and passed through onPrepareOptionsMenu to check that the
            // checked items reflect the remembered modes.
            MenuBuilder options = new MenuBuilder(activity);
            activity.getMenuInflater().inflate(R.menu.audio_list_options_menu, options);
            activity.onPrepareOptionsMenu(options);
            assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
            assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        }
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        for (int s = 0; s < SCREENS.length; s++) {
            open(s);
            String[] titles = titles(s);
            String signature = app.getString(R.string.share_signature);

            // Nothing is playing yet, so the shared text is built from the signature string.
            menu(R.id.share);
            assertEquals(app.getString(R.string.listening_to, signature), sharedText());

            row(0).performClick();
            deliver();
            menu(R.id.share);
            assertEquals(app.getString(R.string.listening_to, titles[0]), sharedText());

            // Context menu of another row: long press, then Share.
            assertTrue(row(2).performLongClick());
            idle();
            AlertDialog contextMenu = (AlertDialog) ShadowDialog.getLatestDialog();
            ListView items = contextMenu.getListView();
            // Scans the dialog's items for the Share label rather than assuming its position.
            int shareItem = 0;
            while (!app.getString(R.string.audio_context_menu_share).equals(items.getAdapter().getItem(shareItem).toString())) {
                shareItem++;
            }
            shadowOf(contextMenu).clickOnItem(shareItem);
            idle();
            // Sharing from a row names that row's sound, at index 2, not the one playing at index
            // 0.
            assertEquals(app.getString(R.string.listening_to, titles[2]), sharedText());
        }
    }

    /** The screen's sounds in reverse order, as a refreshed list of the same source. */
    private Playlist reversed(int screen) {
        // Looks up the four parallel arrays by resource name, for example Audio112231_track_files,
        // so both screens share this code.
        String[][] parts = new String[4][];
        String[] names = { "files", "titles", "descriptions", "types" };
        for (int p = 0; p < parts.length; p++) {
            parts[p] = app.getResources().getStringArray(app.getResources().getIdentifier(
                    SCREENS[screen].getSimpleName() + "_track_" + names[p], "array", app.getPackageName()));
            // Arrays.asList writes through to its array, so reversing the list reverses parts[p]
            // in place.
            Collections.reverse(Arrays.asList(parts[p]));
        }
        // The playlist is built with the screen's own folder, so it describes the same sounds the
        // screen already lists.
        return new Playlist.PlaylistBuilder(FOLDERS[screen], null)
                .expand(parts[0], parts[1], parts[2], parts[3]).build();
    }

    @Test
    public void aListLoadedInANewOrderKeepsThePlayingSoundCurrent() {
        for (int s = 0; s < SCREENS.length; s++) {
            open(s);
            row(0).performClick();
            deliver();

            // Index 0 is playing when the reversed list arrives, so that sound, the first title,
            // now sits at the last index. Both the service's index and the selected row must
            // follow it there.
            AudioScreens.loaded(s, reversed(s));
            int last = titles(s).length - 1;
            assertEquals(last, currentIndex());
            assertEquals(titles(s)[0], service.getPlaylist().getCurrentItem().title);
            assertTrue(row(last).isSelected());
        }
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        for (int s = 0; s < SCREENS.length; s++) {
            open(s);
            // With nothing playing, this menu item only shows a toast.
            menu(R.id.goto_current_track);
            assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        }
    }

    private static JSONObject item(String uri, String title, String artist, String album, String year,
                                   String type) throws JSONException {
        // Empty strings stand for a missing artist, album or year, as the expected share texts
        // show.
        return new JSONObject().put("uri", uri).put("title", title).put("description", "")
                .put("artist", artist).put("album", album).put("year", year).put("type", type);
    }

    /** The screen's playlist as the playlist store reads it back, with artist, album and year. */
    private Playlist storedPlaylist(String folder) throws Exception {
        // The six items cover each case the share text handles; the third is a remote file with an
        // address, and the last has an empty title.
        JSONObject json = new JSONObject().put("id", folder).put("assetFolder", folder)
                .put("source", "AUTOMATIC").put("shuffleMode", "SEQUENTIAL").put("repeatMode", "OFF")
                .put("items", new JSONArray()
                        .put(item("a.wav", "Idle", "Artist", "Album", "", "ASSET"))
                        .put(item("b.wav", "Rev", "", "Album", "2001", "ASSET"))
                        .put(item("http://127.0.0.1/c.wav", "Start", "Artist", "", "1999", "REMOTE_FILE"))
                        .put(item("d.wav", "Horn", "", "", "1999", "ASSET"))
                        .put(item("e.wav", "Plain", "", "", "", "ASSET"))
                        .put(item("untitled.wav", "", "Artist", "", "", "ASSET")));
        // The file is written to the app's private files, where store.open finds it by name.
        OutputStream out = app.openFileOutput("stored.json", Context.MODE_PRIVATE);
        out.write(json.toString().getBytes("UTF-8"));
        out.close();
        // The store must be opened on the file before readPlaylist is called.
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.open(app, "stored.json");
        return store.readPlaylist(app);
    }

    /**
     * With nothing playing, share names the playlist's current sound: its title, then whichever
     * of artist, album and year it has in parentheses, then its web address if it has one; an
     * untitled sound goes by its uri. The screen shows the service's playlist, which here is one
     * read back from a stored file.
     */
    @Test
    public void shareNamesArtistAlbumAndYearOfTheCurrentSound() throws Exception {
        // Entry i matches item i of storedPlaylist. The parts present are joined by commas inside
        // parentheses, a remote uri follows after a space, and an empty title falls back to the
        // uri.
        String[] expected = {
                "Idle (Artist, Album)",
                "Rev (Album, 2001)",
                "Start (Artist, 1999) http://127.0.0.1/c.wav",
                "Horn (1999)",
                "Plain",
                "untitled.wav"
        };
        for (int s = 0; s < SCREENS.length; s++) {
            // The playlist is set before showScreen so the screen shows it from the start, which
            // is why open, which shows the screen first, is not used here.
            startAudioService();
            service.setPlaylist(storedPlaylist(FOLDERS[s]));
            showScreen(s);
            for (int i = 0; i < expected.length; i++) {
                // Setting the index does not start playback, so share still takes its
                // nothing-playing path.
                service.getPlaylist().setCurrentIndex(i);
                menu(R.id.share);
                assertEquals(app.getString(R.string.listening_to, expected[i]), sharedText());
            }
        }
    }

    /**
     * A sound the player fails on is skipped, even with repeat all; once as many sounds as the
     * list holds have failed in a row, playback stops and the title says which could not play.
     */
    @Test
    public void failingSoundsAreSkippedUntilAllFailedThenPlaybackStops() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            MediaInfo info = new MediaInfo(DURATION, 0);
            // Every source now fails 1000 ms into playback.
            info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        open(0);
        String[] titles = titles(0);
        // Two clicks move repeat from off, through one sound, to all sounds.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);   // all sounds
        row(0).performClick();
        deliver();

        // Each 1000 ms step causes one error and a skip: 0 fails to 1, then 1 fails to 2. The
        // third failure equals the list size of three, so playback stops instead of wrapping to 0.
        play(1000);
        assertEquals(1, currentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(titles[1], text(R.id.track_title));
        play(1000);
        assertEquals(2, currentIndex());
        play(1000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(app.getString(R.string.unable_to_open_file, titles[2]), text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void timeReadsMinutesAndTwoDigitSeconds() {
        // Minutes are not capped at 59 and seconds are truncated, so 9999 ms reads 0:09 and 90
        // minutes reads 90:00.
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:09", TimeFormatter.format(9999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("90:00", TimeFormatter.format(90 * 60 * 1000));
    }
}
