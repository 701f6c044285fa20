/*
 * Builds the launcher list from two parallel arrays and starts, through ActivityLauncher, the
 * screen at the clicked position.
 */
package com.obrator.supercarsoundboardfree;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the app's screens by title; a click opens that screen.
 */
public class Dashboard extends ActionBarListDashboardActivity {

    /** The screens, in list order, and their titles. */
    private static final Class<?>[] SCREENS = { Audio112231.class, Audio112418.class, Gallery98095.class };
    /**
     * Must match SCREENS in length and order, because a title's list position is used as the index
     * into SCREENS.
     */
    private static final int[] SCREEN_TITLES = {
            R.string.Audio112231_activity_title,
            R.string.Audio112418_activity_title,
            R.string.Gallery98095_activity_title
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);

        // Titles are resolved from resources in onCreate, so they follow the current locale.
        String[] titles = new String[SCREEN_TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(SCREEN_TITLES[i]);
        }

        ListView list = (ListView) findViewById(R.id.dashboard_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position maps straight into SCREENS because the adapter holds the titles in
        // SCREEN_TITLES order.
        ActivityLauncher.start(this, new Intent(this, SCREENS[position]));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // A fixed type name for analytics, while the title above is the localized app name.
        return "Dashboard";
    }
}
