/*
 * Abstract dashboard-activity base that also handles taps on adapter-view items.
 */
package com.obrator.supercarsoundboardfree;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity
        implements AdapterView.OnItemClickListener {
}
