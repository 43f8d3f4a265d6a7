// Stand-in for the support library's PreferenceManager: inflates a preference XML into the preference stand-ins and keeps the screen; values live in the framework's default shared preferences.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.InflateException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class PreferenceManager {

    /** The screen shown. */
    private PreferenceScreen preferenceScreen;

    PreferenceManager() {
    }

    /** The framework's default shared preferences, the file the preferences read and write. */
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Inflates the preference XML into root, or into a new screen for the root tag when root is
     * null, and returns it. Each tag under the root names a Preference class (constructor
     * (Context, AttributeSet)); every preference goes straight into the screen.
     */
    public PreferenceScreen inflateFromResource(Context context, int xmlResId, PreferenceScreen root) {
        XmlResourceParser parser = context.getResources().getXml(xmlResId);
        try {
            AttributeSet attrs = Xml.asAttributeSet(parser);
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getDepth() == 1) {
                    if (root == null) {
                        root = new PreferenceScreen();
                    }
                } else {
                    // Needs full class names and puts every preference in one flat screen; the
                    // support inflater also resolves short names and keeps categories nested.
                    root.add(Class.forName(parser.getName()).asSubclass(Preference.class)
                            .getConstructor(Context.class, AttributeSet.class).newInstance(context, attrs));
                }
            }
        } catch (XmlPullParserException | IOException | ReflectiveOperationException | ClassCastException e) {
            throw new InflateException(parser.getPositionDescription() + ": " + e, e);
        } finally {
            parser.close();
        }
        return root;
    }

    public PreferenceScreen getPreferenceScreen() {
        return preferenceScreen;
    }

    /** Shows the screen instead of the one before, which is detached; true if it changed. */
    public boolean setPreferences(PreferenceScreen screen) {
        if (screen != preferenceScreen) {
            if (preferenceScreen != null) {
                preferenceScreen.onDetached();
            }
            preferenceScreen = screen;
            return true;
        }
        return false;
    }

    /** Finds a preference of the screen by key, or null. */
    public Preference findPreference(CharSequence key) {
        return preferenceScreen == null ? null : preferenceScreen.findPreference(key);
    }
}
