// Stand-in for the support library's RecyclerView: a small vertical list (a holder per row, item decorations, vertical scrolling) with the nested Adapter, ViewHolder, LayoutParams, ItemDecoration, State and LayoutManager types.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Creates one holder per adapter row (all of them: the lists are short), stacks the rows from the
 * top with each row's margins and decoration offsets, draws the decorations under the rows and
 * scrolls vertically (scrollTo/scrollBy, clamped, or a finger drag). Rows are laid out whichever
 * layout manager is set; the layout manager answers the position calls.
 */
public class RecyclerView extends ViewGroup {

    public static final int NO_POSITION = -1;

    private final ArrayList<ViewHolder> holders = new ArrayList<>();
    private final ArrayList<ItemDecoration> decorations = new ArrayList<>();
    private final State state = new State();
    private final Rect offsets = new Rect();
    private final int touchSlop;
    private Adapter adapter;
    private LayoutManager layoutManager;
    /** Height of all rows plus the padding, as last laid out. */
    private int contentHeight;
    private int pendingScrollPosition = NO_POSITION;
    private boolean dragging;
    private float downY;
    private float lastY;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Every change is measured and laid out again, so the hint changes nothing here. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        if (layoutManager != null) {
            layoutManager.recyclerView = null;
        }
        layoutManager = layout;
        if (layout != null) {
            layout.recyclerView = this;
        }
        requestLayout();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        for (ViewHolder holder : holders) {
            holder.position = NO_POSITION;
        }
        holders.clear();
        removeAllViews();
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        dataChanged();
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        requestLayout();
        invalidate();
    }

    /** The holder of a row view of this list, or null. */
    public ViewHolder getChildViewHolder(View child) {
        for (ViewHolder holder : holders) {
            if (holder.itemView == child) {
                return holder;
            }
        }
        return null;
    }

    public int getChildLayoutPosition(View child) {
        ViewHolder holder = getChildViewHolder(child);
        return holder == null ? NO_POSITION : holder.position;
    }

    /** Makes a holder per row (reusing the ones it has) and binds every row again. */
    @SuppressWarnings("unchecked")
    void dataChanged() {
        int count = adapter == null ? 0 : adapter.getItemCount();
        while (holders.size() > count) {
            ViewHolder holder = holders.remove(holders.size() - 1);
            holder.position = NO_POSITION;
            removeView(holder.itemView);
        }
        while (holders.size() < count) {
            // Always view type 0; the support adapter passes getItemViewType(position), which this
            // adapter lacks.
            ViewHolder holder = adapter.onCreateViewHolder(this, 0);
            holders.add(holder);
            addView(holder.itemView);
        }
        for (int i = 0; i < count; i++) {
            ViewHolder holder = holders.get(i);
            holder.position = i;
            adapter.onBindViewHolder(holder, i);
        }
        requestLayout();
        invalidate();
    }

    /** Puts the row at the top on the next layout. */
    void scrollToRow(int position) {
        pendingScrollPosition = position;
        requestLayout();
    }

    int firstCompletelyVisibleRow() {
        int top = getScrollY() + getPaddingTop();
        int bottom = getScrollY() + getHeight() - getPaddingBottom();
        for (ViewHolder holder : holders) {
            if (decoratedTop(holder) >= top && decoratedBottom(holder) <= bottom) {
                return holder.position;
            }
        }
        return NO_POSITION;
    }

    private int decoratedTop(ViewHolder holder) {
        LayoutParams lp = (LayoutParams) holder.itemView.getLayoutParams();
        return holder.itemView.getTop() - lp.topMargin - holder.decorInsets.top;
    }

    private int decoratedBottom(ViewHolder holder) {
        LayoutParams lp = (LayoutParams) holder.itemView.getLayoutParams();
        return holder.itemView.getBottom() + lp.bottomMargin + holder.decorInsets.bottom;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int width = 0;
        int height = getPaddingTop() + getPaddingBottom();
        for (ViewHolder holder : holders) {
            View child = holder.itemView;
            Rect insets = holder.decorInsets;
            insets.setEmpty();
            for (ItemDecoration decoration : decorations) {
                offsets.setEmpty();
                decoration.getItemOffsets(offsets, child, this, state);
                insets.left += offsets.left;
                insets.top += offsets.top;
                insets.right += offsets.right;
                insets.bottom += offsets.bottom;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int usedWidth = horizontalPadding + lp.leftMargin + lp.rightMargin + insets.left + insets.right;
            child.measure(getChildMeasureSpec(widthMeasureSpec, usedWidth, lp.width),
                    getChildMeasureSpec(unspecified, 0, lp.height));
            width = Math.max(width, usedWidth + child.getMeasuredWidth());
            height += lp.topMargin + insets.top + child.getMeasuredHeight() + lp.bottomMargin + insets.bottom;
        }
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int y = getPaddingTop();
        for (ViewHolder holder : holders) {
            View child = holder.itemView;
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            Rect insets = holder.decorInsets;
            y += lp.topMargin + insets.top;
            int left = getPaddingLeft() + lp.leftMargin + insets.left;
            child.layout(left, y, left + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            y += child.getMeasuredHeight() + lp.bottomMargin + insets.bottom;
        }
        contentHeight = y + getPaddingBottom();

        int position = pendingScrollPosition;
        pendingScrollPosition = NO_POSITION;
        if (position >= 0 && position < holders.size()) {
            scrollTo(0, decoratedTop(holders.get(position)) - getPaddingTop());
        } else {
            // Keeps the scroll inside the (possibly shorter) content.
            scrollTo(getScrollX(), getScrollY());
        }
    }

    /** Vertical only, clamped to the content. */
    @Override
    public void scrollTo(int x, int y) {
        // The support RecyclerView ignores scrollTo and only logs; there, scrolling goes through
        // scrollBy or the layout manager.
        int max = Math.max(0, contentHeight - getHeight());
        super.scrollTo(0, Math.max(0, Math.min(y, max)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (ItemDecoration decoration : decorations) {
            decoration.onDraw(canvas, this, state);
        }
    }

    /** Takes the touch from the rows once the finger has moved further than the touch slop. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        track(ev);
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        track(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    int dy = (int) (lastY - ev.getY());
                    scrollBy(0, dy);
                    lastY -= dy;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Stops at once; the support RecyclerView flings with the release velocity.
                dragging = false;
                break;
        }
        return true;
    }

    /** A press starts afresh; a move past the touch slop starts a drag from where the finger is. */
    private void track(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = lastY = ev.getY();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging && Math.abs(ev.getY() - downY) > touchSlop) {
            dragging = true;
            lastY = ev.getY();
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof MarginLayoutParams) {
            return new LayoutParams((MarginLayoutParams) p);
        }
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    /** Supplies the rows; notifyDataSetChanged binds them all again. */
    public abstract static class Adapter<VH extends ViewHolder> {

        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.dataChanged();
            }
        }
    }

    /** One row's view and its position in the adapter. */
    public abstract static class ViewHolder {

        public final View itemView;
        int position = NO_POSITION;
        /** Sum of the decorations' offsets, from the last measure. */
        final Rect decorInsets = new Rect();

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /** The bound row's position, or NO_POSITION once the row is gone. */
        public final int getAdapterPosition() {
            return position;
        }
    }

    public static class LayoutParams extends MarginLayoutParams {

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    /** Adds room around rows (getItemOffsets) and draws under them (onDraw). */
    public abstract static class ItemDecoration {

        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }

        public void onDraw(Canvas c, RecyclerView parent, State state) {
        }
    }

    /** Passed to the decorations; carries nothing here. */
    public static class State {
    }

    /** Answers the position calls for the list it is set on. */
    public abstract static class LayoutManager {

        RecyclerView recyclerView;
    }
}
