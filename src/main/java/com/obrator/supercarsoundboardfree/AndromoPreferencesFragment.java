package com.obrator.supercarsoundboardfree;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * The body is empty, so calling this has no effect in this fragment.
     */
    @Override
    public final void a() {
    }
}
