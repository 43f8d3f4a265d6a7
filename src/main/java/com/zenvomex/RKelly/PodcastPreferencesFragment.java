/*
 * Preference screen built from R.xml.podcast_preferences. It shows the chosen entry of each list
 * preference as its summary, and keeps the summary updated while the fragment is resumed.
 */
package com.zenvomex.RKelly;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment
        extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Kept so onResume can set its summary every time the screen returns.
     */
    private ListPreference playModePref;


    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);

        playModePref = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only ListPreference keys get a new summary. Other keys are ignored, and an unknown key
        // gives null, which fails instanceof.
        Preference pref = findPreference(key);

        if (pref instanceof ListPreference) {
            pref.setSummary(((ListPreference) pref).getEntry());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        playModePref.setSummary(playModePref.getEntry().toString());

        // must do this for showing the correct summary
        // because onSharedPreferenceChanged() is only called when value is changed
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sp != null) {
            sp.registerOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Pairs with the registration in onResume, so no summary updates run while paused and the
     * listener is never registered twice.
     */
    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sp != null) {
            sp.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

}
