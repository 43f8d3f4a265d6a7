// Stand-in for the support library's Preference: one preference read from the preference XML, shown as a row of title and summary.
package android.support.v7.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Preference {

    /** Framework attributes read from the XML, in ascending id order as obtainStyledAttributes needs. */
    private static final int[] ATTRS = {android.R.attr.title, android.R.attr.key, android.R.attr.summary};

    final Context context;
    final String key;
    final CharSequence title;
    private CharSequence summary;
    /** The summary's view while the preference is shown, else null. */
    private TextView summaryView;

    public Preference(Context context, AttributeSet attrs) {
        this.context = context;
        // Reads only title, key and summary; the support Preference also reads attributes such as
        // defaultValue, enabled and dependency.
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        title = a.getText(0);
        key = a.getString(1);
        summary = a.getText(2);
        a.recycle();
    }

    /** Sets the summary, shown under the title. */
    public void setSummary(CharSequence summary) {
        this.summary = summary;
        if (summaryView != null) {
            showSummary();
        }
    }

    /** A new row showing the title and summary; tapping it calls onClick. */
    View createRow() {
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(padding, padding, padding, padding);
        TextView titleView = new TextView(context);
        titleView.setTextAppearance(android.R.style.TextAppearance_Medium);
        titleView.setText(title);
        row.addView(titleView);
        summaryView = new TextView(context);
        summaryView.setTextAppearance(android.R.style.TextAppearance_Small);
        row.addView(summaryView);
        showSummary();
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Preference.this.onClick();
            }
        });
        return row;
    }

    /** Forgets the row once it is no longer shown. */
    void dropRow() {
        summaryView = null;
    }

    void onClick() {
    }

    private void showSummary() {
        summaryView.setText(summary);
        summaryView.setVisibility(TextUtils.isEmpty(summary) ? View.GONE : View.VISIBLE);
    }
}
