/*
 * Base class that tells AndromoActivity a launcher screen has no parent screen and is not a detail
 * screen.
 */
package com.obrator.supercarsoundboardfree;

/**
 * Base of the launcher screen. A dashboard is the top of the app, so it has no parent to go Up to.
 */
public abstract class DashboardActivity extends AndromoActivity {

    @Override
    protected String[] getParentClassNamesArray() {
        // An empty array rather than null, so callers can iterate it without a null check.
        return new String[0];
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
}
