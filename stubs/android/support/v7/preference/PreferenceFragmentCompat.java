// Stand-in for the support library's PreferenceFragmentCompat: a fragment that shows its preference screen as a list of rows.
package android.support.v7.preference;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public abstract class PreferenceFragmentCompat extends Fragment {

    private static final int MSG_BIND_PREFERENCES = 1;

    /** The preference manager, made in onCreate. */
    private PreferenceManager preferenceManager;
    /** The context preferences are made with. */
    private Context styledContext;
    /** Whether the view exists, so a new screen is bound through a message. */
    private boolean initDone;
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_BIND_PREFERENCES) {
                bindPreferences();
            }
        }
    };
    private ViewGroup list;

    /** Builds the screen; called from onCreate once the manager exists. */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = new PreferenceManager();
        // Uses the activity as it is; the support fragment wraps it in preferenceTheme and throws
        // if that is unset.
        styledContext = getActivity();
        onCreatePreferences(savedInstanceState, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A plain layout that does not scroll; the support fragment lists the rows in a
        // RecyclerView.
        LinearLayout rows = new LinearLayout(inflater.getContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        return rows;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        list = (ViewGroup) view;
        bindPreferences();
        initDone = true;
    }

    @Override
    public void onDestroyView() {
        handler.removeMessages(MSG_BIND_PREFERENCES);
        if (preferenceManager.getPreferenceScreen() != null) {
            preferenceManager.getPreferenceScreen().onDetached();
        }
        list = null;
        super.onDestroyView();
    }

    /** Inflates the preference XML into the screen and shows it once the view exists. */
    public void addPreferencesFromResource(int preferencesResId) {
        if (preferenceManager == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen preferenceScreen = preferenceManager.inflateFromResource(styledContext,
                preferencesResId, preferenceManager.getPreferenceScreen());
        if (preferenceManager.setPreferences(preferenceScreen) && preferenceScreen != null
                && initDone && !handler.hasMessages(MSG_BIND_PREFERENCES)) {
            handler.obtainMessage(MSG_BIND_PREFERENCES).sendToTarget();
        }
    }

    /** Finds a preference of the screen by key, or null. */
    public Preference findPreference(CharSequence key) {
        return preferenceManager == null ? null : preferenceManager.findPreference(key);
    }

    private void bindPreferences() {
        if (list != null && preferenceManager.getPreferenceScreen() != null) {
            preferenceManager.getPreferenceScreen().bind(list);
        }
    }
}
