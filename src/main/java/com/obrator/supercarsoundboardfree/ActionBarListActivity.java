/*
 * Abstract base for activities that also handle taps on adapter-view items.
 */
package com.obrator.supercarsoundboardfree;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity
        implements AdapterView.OnItemClickListener {
}
