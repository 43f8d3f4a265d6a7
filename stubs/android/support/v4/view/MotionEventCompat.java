// Stand-in for the support library's MotionEventCompat: the masked action, read from the framework MotionEvent.
package android.support.v4.view;

import android.view.MotionEvent;

public class MotionEventCompat {

    public static int getActionMasked(MotionEvent event) {
        return event.getActionMasked();
    }
}
