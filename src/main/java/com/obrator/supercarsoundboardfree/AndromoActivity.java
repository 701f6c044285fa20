/*
 * Shared shell that every screen extends. Subclasses answer a fixed set of questions through the
 * abstract methods: which layout to use, whether the toolbar shows, whether Up is shown, and which
 * classes are parents. onCreate reads those answers once, onPostCreate reports the theme colour,
 * and onOptionsItemSelected reads them again when the home item is tapped. Screens must not rely
 * on a call order beyond this: setContentView() runs before any of the action-bar questions are
 * asked.
 */
package com.obrator.supercarsoundboardfree;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. onCreate lets the screen set its layout through setContentView(), shows
 * or hides the action bar and its Up button, and onPostCreate hands the toolbar colour to
 * onToolbarSwatchReady. Up starts the first class of getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Says whether a screen's parent can be reached with Up: only under the app's navigation
     * style (R.string.navigation_style).
     */
    static class NavigationHelper {

        /**
         * Compares the app's configured style string with the given one; a null style never
         * matches, because equals(null) is false.
         */
        boolean isReachable(Context context, String style) {
            return context.getString(R.string.navigation_style).equals(style);
        }
    }

    /** Sets the screen's layout. Called from onCreate. */
    protected abstract void setContentView();

    /** False hides the action bar. */
    protected abstract boolean isToolbarEnabled();

    /** True when the screen colours its window itself rather than leaving it to the theme. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the screens Up can go to; the first one is used. */
    protected abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    /** True shows the Up button. */
    protected abstract boolean isParentReachable();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Called once the screen is built with the toolbar's background colour and -1 for the
     * foreground, meaning "take it from the toolbar theme". Either is -1 when unknown.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        // getSupportActionBar() is null when the theme gives the screen no action bar, and then
        // both the Up and the hide choices are skipped.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after onCreate and any state restore, so a subclass already has its
        // views when the colour arrives.
        onToolbarSwatchReady(getToolbarColor(), -1);
    }

    /** colorPrimary of the theme, or -1 when the theme has none. */
    private int getToolbarColor() {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a colorPrimary that points at a colour resource is followed to
        // its final value. The type range check then rejects anything that is not a plain colour,
        // such as a drawable or a colour state list.
        if (getTheme().resolveAttribute(R.attr.colorPrimary, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return -1;
    }

    /**
     * Takes a string resource id, not the text itself.
     */
    protected void setToolbarTitle(int titleResId) {
        // The activity title is also the action bar's title.
        setTitle(titleResId);
    }

    /**
     * Completes an options menu the screen has inflated (screens call it from
     * onCreateOptionsMenu(Menu), so it must not call that method back). The shell adds no items of
     * its own, whatever addDefaultItems says; returning true shows the menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is handled here only while Up is shown; in every other case, including
        // home with no reachable parent, the item goes to the superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            navigateUpToParent();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns to the parent screen. CLEAR_TOP with SINGLE_TOP brings back the parent that is
     * already in the back stack instead of creating another one.
     */
    private void navigateUpToParent() {
        String[] parents = getParentClassNamesArray();
        // With no parent names, nothing is started and the screen only finishes, which acts like
        // Back.
        if (parents != null && parents.length > 0) {
            // setClassName pairs this app's package with the class name string. A name that is not
            // a declared activity makes startActivity throw ActivityNotFoundException.
            Intent upIntent = new Intent().setClassName(this, parents[0]);
            upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(upIntent);
        }
        // finish runs in both branches, so the current screen always leaves the stack after Up.
        finish();
    }
}
