/*
 * Preference fragment whose creation hook adds no preferences, so the screen it shows stays empty.
 */
package com.obrator.supercarsoundboardfree;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
