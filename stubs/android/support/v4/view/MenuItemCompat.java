// Stand-in for the support library's MenuItemCompat: a menu item's action view, set through the framework MenuItem.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public class MenuItemCompat {

    /** Puts the layout as the item's action view. */
    public static MenuItem setActionView(MenuItem item, int layoutResId) {
        return item.setActionView(layoutResId);
    }

    /** Puts the view (null removes it) as the item's action view. */
    public static MenuItem setActionView(MenuItem item, View view) {
        return item.setActionView(view);
    }
}
