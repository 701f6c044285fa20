/*
 * Reads the CATEGORY_ID int extra from the intent that started an activity.
 */
package com.obrator.supercarsoundboardfree;

import android.app.Activity;

/**
 * Reads the category a screen was opened for.
 */
final class CategoryHelper {

    static final String EXTRA_CATEGORY_ID = "com.obrator.supercarsoundboardfree.extra.CATEGORY_ID";

    private CategoryHelper() {
    }

    /** The category id the activity's intent carries, or -1 when it carries none. */
    static int getCategoryId(Activity activity) {
        return activity.getIntent().getIntExtra(EXTRA_CATEGORY_ID, -1);
    }
}
