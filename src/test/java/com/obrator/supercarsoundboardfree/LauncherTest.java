/*
 * Walks the dashboard list row by row, opening each of the three screens by clicking its row,
 * checking its title and up button, then pressing up and expecting a return to the dashboard.
 * SCREENS and TITLES are parallel arrays: index i names both the activity the i-th row must start
 * and the string resource that row and that screen show.
 */
package com.obrator.supercarsoundboardfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private static final Class<?>[] SCREENS = { Audio112231.class, Audio112418.class, Gallery98095.class };
    private static final int[] TITLES = {
            R.string.Audio112231_activity_title,
            R.string.Audio112418_activity_title,
            R.string.Gallery98095_activity_title
    };

    @Test
    public void launcherListsAndOpensEachScreenAndUpReturns() {
        // The audio screens bind the player service; Robolectric connects only a registered one.
        Application app = RuntimeEnvironment.getApplication();
        // A real AudioService instance supplies the binder; the registered intent must match the
        // one the audio screens bind with, action included, or Robolectric does not connect it.
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        Intent start = new Intent("com.obrator.supercarsoundboardfree.audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                start, new ComponentName(app, AudioService.class), player.onBind(start));

        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        ListView list = (ListView) dashboard.findViewById(R.id.dashboard_list);
        assertEquals(SCREENS.length, list.getAdapter().getCount());

        for (int i = 0; i < SCREENS.length; i++) {
            String title = dashboard.getString(TITLES[i]);
            assertEquals(title, list.getAdapter().getItem(i));

            // Clicking a row must start exactly the screen listed at the same index.
            shadowOf(list).performItemClick(i);
            Intent open = shadowOf(dashboard).getNextStartedActivity();
            assertEquals(SCREENS[i].getName(), open.getComponent().getClassName());

            // Each screen is built from the intent the dashboard sent, so it receives whatever
            // extras the dashboard added.
            Activity screen = Robolectric.buildActivity(SCREENS[i].asSubclass(Activity.class), open).setup().get();
            assertEquals(title, screen.getTitle().toString());
            ActionBar bar = ((AppCompatActivity) screen).getSupportActionBar();
            // DISPLAY_HOME_AS_UP must be set for every screen, the gallery included.
            assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

            shadowOf(screen).clickMenuItem(android.R.id.home);
            Intent up = shadowOf(screen).getNextStartedActivity();
            assertEquals(Dashboard.class.getName(), up.getComponent().getClassName());
            // Up must both start the dashboard and finish the screen, so the loop leaves nothing
            // open behind it.
            assertTrue(screen.isFinishing());
        }
    }
}
