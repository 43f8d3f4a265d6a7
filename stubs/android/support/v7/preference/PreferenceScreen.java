// Stand-in for the support library's PreferenceScreen: the preferences of one screen, shown as rows in the fragment's list.
package android.support.v7.preference;

import android.view.ViewGroup;

import java.util.ArrayList;

public class PreferenceScreen {

    private final ArrayList<Preference> preferences = new ArrayList<>();
    /** The list the rows are shown in, or null. */
    private ViewGroup list;

    PreferenceScreen() {
    }

    void add(Preference preference) {
        preferences.add(preference);
    }

    /** Finds a preference by key, or null. */
    public Preference findPreference(CharSequence key) {
        // Searches one flat list; the support screen also searches nested groups.
        for (Preference preference : preferences) {
            if (preference.key != null && preference.key.contentEquals(key)) {
                return preference;
            }
        }
        return null;
    }

    /** Shows a row per preference in the list. */
    void bind(ViewGroup list) {
        onDetached();
        this.list = list;
        for (Preference preference : preferences) {
            list.addView(preference.createRow());
        }
    }

    /** Detaches the screen: its rows leave the list. */
    public void onDetached() {
        if (list != null) {
            list.removeAllViews();
            list = null;
        }
        for (Preference preference : preferences) {
            preference.dropRow();
        }
    }
}
