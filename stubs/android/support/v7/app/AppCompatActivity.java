// Stand-in for the support library's AppCompatActivity: a FragmentActivity whose support action bar is the framework one (a Toolbar set through setActionBar).
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {

    /** Needs a theme without a window action bar, as the framework's setActionBar does. */
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** The framework action bar wrapped, or null if the activity has none. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }
}
