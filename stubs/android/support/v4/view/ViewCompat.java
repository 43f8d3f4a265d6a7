// Stand-in for the support library's ViewCompat: the vertical nested-scroll axis, the framework View's constant, and a redraw on the next animation frame.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {

    public static final int SCROLL_AXIS_VERTICAL = View.SCROLL_AXIS_VERTICAL;

    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }
}
