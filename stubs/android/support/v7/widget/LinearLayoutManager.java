// Stand-in for the support library's LinearLayoutManager: the position calls of the vertical list the RecyclerView stand-in lays out.
package android.support.v7.widget;

import android.content.Context;

/**
 * Only vertical, unlike the support class.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /** Scrolls the attached list so that the row is at the top (after the next layout if not laid out yet). */
    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.scrollToRow(position);
        }
    }

    /** The first row wholly inside the list's visible area, or NO_POSITION. */
    public int findFirstCompletelyVisibleItemPosition() {
        return recyclerView == null ? RecyclerView.NO_POSITION : recyclerView.firstCompletelyVisibleRow();
    }
}
