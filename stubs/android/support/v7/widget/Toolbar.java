// Stand-in for the support library's Toolbar: the framework android.widget.Toolbar under the support name, inflatable from layouts.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The support Toolbar extends ViewGroup, not the framework Toolbar.
 */
public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
