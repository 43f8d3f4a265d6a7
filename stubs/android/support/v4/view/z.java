// Stand-in for the support library's ViewCompat under its shortened name z: a redraw on the next animation frame, handed to the framework View.
package android.support.v4.view;

import android.view.View;

public class z {

    public static void c(View view) {
        view.postInvalidateOnAnimation();
    }
}
