// Stand-in for the support library's PreferenceFragmentCompat (shortened member names): a fragment that shows its preference screen as a list of rows.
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

    /** The preference manager, made in onCreate. */
    protected PreferenceManager a_4;
    /** The context preferences are made with. */
    protected Context d_3;
    /** Whether a screen has been set. */
    protected boolean b;
    /** Whether the view exists, so a new screen is bound through message 1. */
    protected boolean c_3;
    /** Message 1 binds the screen's preferences to the list. */
    protected final Handler e = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                bindPreferences();
            }
        }
    };
    private ViewGroup list;

    /** Builds the screen; called from onCreate once the manager exists. */
    public abstract void a();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a_4 = new PreferenceManager();
        d_3 = getActivity();
        a();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout rows = new LinearLayout(inflater.getContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        return rows;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        list = (ViewGroup) view;
        if (b) {
            bindPreferences();
        }
        c_3 = true;
    }

    @Override
    public void onDestroyView() {
        e.removeMessages(1);
        if (a_4.b != null) {
            a_4.b.l();
        }
        list = null;
        super.onDestroyView();
    }

    /** Finds a preference of the screen by key, or null. */
    public Preference a(CharSequence key) {
        return a_4 == null || a_4.b == null ? null : a_4.b.b(key);
    }

    private void bindPreferences() {
        if (list != null && a_4.b != null) {
            a_4.b.bind(list);
        }
    }
}
