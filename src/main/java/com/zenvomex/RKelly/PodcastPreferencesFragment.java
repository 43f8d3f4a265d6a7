package com.zenvomex.RKelly;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment
        extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePref;


    @Override
    public final void a() {
        if (a_4 == null) {
            throw new RuntimeException(
                    "This should be called after super.onCreate.");
        }
        final PreferenceScreen preferenceScreen =
                a_4.a(d_3, R.xml.podcast_preferences, a_4.b);
        final PreferenceManager manager = a_4;
        boolean result = false;
        if (preferenceScreen != manager.b) {
            if (manager.b != null) {
                manager.b.l();
            }
            manager.b = preferenceScreen;
            result = true;
        }
        if (result && preferenceScreen != null) {
            b = true;
            if (c_3 && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // Looked up here and then used in onResume without a null check, so the screen must
        // contain DEFAULT_PLAY_MODE.
        playModePref = (ListPreference) a_4.b.b("DEFAULT_PLAY_MODE");
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = a(key);

        if (pref instanceof ListPreference) {
            // Shows the chosen list entry as the summary.
            pref.a(((ListPreference) pref).f());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        playModePref.a((CharSequence) playModePref.f().toString());

        // must do this for showing the correct summary
        // because onSharedPreferenceChanged() is only called when value is changed
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sp != null) {
            // Paired with unregister in onPause so no change callbacks arrive while the fragment
            // is in the background.
            sp.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sp != null) {
            sp.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

}
