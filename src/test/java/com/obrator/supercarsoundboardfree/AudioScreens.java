/*
 * Builds a screen bound to a new audio service, pushes a playlist to it the way its playlist
 * manager announces a loaded one, and drives a row's long-press menu. open registers the service's
 * binder before setup so the screen binds to it. loaded sets the manager's playlist and then
 * broadcasts, and contextMenu must come before choose. Unlike AudioScreenTest, nothing here clears
 * preferences or keeps controllers, so callers get only the activity, and every open makes a new,
 * unrelated service.
 */
package com.obrator.supercarsoundboardfree;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Opens the two audio screens and works their sounds' context menus, for the track info and
 * ringtone tests.
 */
final class AudioScreens {
    /**
     * Must stay in step with AudioScreenTest's arrays; in loaded, index 0 pairs with
     * Audio112231_PlaylistManager.
     */
    static final Class<?>[] SCREENS = { Audio112231.class, Audio112418.class };
    static final String[] FOLDERS = {
            "Audio112231/playlist_564155_584538_112231", "Audio112418/playlist_564155_584538_112418" };

    private AudioScreens() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen, started and bound to a real audio service. */
    static Activity open(int screen) {
        Application app = RuntimeEnvironment.getApplication();
        // No ServiceController is kept, so this service is never destroyed here, and intents the
        // screen starts are never delivered to it.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Intent start = new Intent("com.obrator.supercarsoundboardfree.audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                start, new ComponentName(app, AudioService.class), service.onBind(start));
        Activity activity = Robolectric.buildActivity(SCREENS[screen].asSubclass(Activity.class)).setup().get();
        idle();
        return activity;
    }

    /**
     * The screen showing one live stream "Radio" at streamUrl, handed over as its playlist manager
     * hands a loaded playlist.
     */
    static Activity openWithLiveStream(int screen, String streamUrl) {
        Activity activity = open(screen);
        // A one-item playlist whose file is the caller's URL, typed as a stream.
        Playlist live = new Playlist.PlaylistBuilder(FOLDERS[screen], "Radio")
                .expand(new String[]{streamUrl}, new String[]{"Radio"}, new String[]{"Live radio"},
                        new String[]{"stream"})
                .build();
        loaded(screen, live);
        return activity;
    }

    /** Hands playlist to the screen as its playlist manager hands a loaded playlist. */
    static void loaded(int screen, Playlist playlist) {
        // Any screen other than 0 is treated as screen 1.
        if (screen == 0) {
            Audio112231_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Audio112418_PlaylistManager.setCurrentPlaylist(playlist);
        }
        // The playlist is set before broadcasting so it is in place when the screen reacts. The
        // action is built from the class name, for example
        // ...Audio112231.PlaylistManager.broadcast.PLAYLIST_LOADED.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.obrator.supercarsoundboardfree."
                + SCREENS[screen].getSimpleName() + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
        idle();
    }

    /** Long press on the row at position; returns the context menu it opens. */
    static AlertDialog contextMenu(Activity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The list is laid out at a fixed size so the row at position has a view holder to
        // long-press.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        assertTrue(list.findViewHolderForAdapterPosition(position).itemView.performLongClick());
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks the context menu entry titled by titleRes. */
    static void choose(AlertDialog contextMenu, int titleRes) {
        String title = RuntimeEnvironment.getApplication().getString(titleRes);
        ListView items = contextMenu.getListView();
        int index = 0;
        // Linear search by label; the item found is clicked by its index.
        while (!title.equals(items.getAdapter().getItem(index).toString())) {
            index++;
        }
        shadowOf(contextMenu).clickOnItem(index);
    }
}
