// Stand-in for the support library's ListPreference: a preference whose value, one of its entry values, lives in the default shared preferences and is chosen in a single-choice dialog.
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;

public class ListPreference extends Preference {

    /** Framework attributes read from the XML, in ascending id order as obtainStyledAttributes needs. */
    private static final int[] ATTRS = {android.R.attr.entries, android.R.attr.defaultValue,
            android.R.attr.dialogTitle, android.R.attr.entryValues};

    private final CharSequence[] entries;
    private final CharSequence[] entryValues;
    private final String defaultValue;
    private final CharSequence dialogTitle;

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        entries = a.getTextArray(0);
        defaultValue = a.getString(1);
        dialogTitle = a.getText(2);
        entryValues = a.getTextArray(3);
        a.recycle();
    }

    /** The label of the chosen entry, or null if the value is none of the entry values. */
    public CharSequence getEntry() {
        int index = valueIndex();
        return index >= 0 && entries != null ? entries[index] : null;
    }

    /** The stored value, or the XML default while none is stored. */
    private String getValue() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    private int valueIndex() {
        String value = getValue();
        if (value != null && entryValues != null) {
            for (int i = 0; i < entryValues.length; i++) {
                if (value.contentEquals(entryValues[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Opens the entries as a single-choice list; choosing one stores its value, cancelling changes nothing. */
    @Override
    void onClick() {
        new AlertDialog.Builder(context)
                .setTitle(dialogTitle != null ? dialogTitle : title)
                .setSingleChoiceItems(entries, valueIndex(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stored at once, unlike the support library's ListPreference, which first
                        // asks callChangeListener and skips storing on false.
                        PreferenceManager.getDefaultSharedPreferences(context).edit()
                                .putString(key, entryValues[which].toString()).apply();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
