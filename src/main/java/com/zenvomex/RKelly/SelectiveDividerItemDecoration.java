/*
 * Spaces and draws list dividers for a RecyclerView laid out vertically or horizontally.
 * getItemOffsets reserves edge spacing around the first content item and the last item, plus
 * padding and the divider's intrinsic size before each decorated item. onDraw then paints the
 * divider in that reserved strip, right against the item. Both use shouldDecorate, so the space
 * and the drawing follow the same per-item choice.
 */
package com.zenvomex.RKelly;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

   private Drawable divider;
   private int dividerPadding;
   private boolean hasHeader;
   private boolean showDividers;
   private int orientation;
   private int edgeSpacing;

   public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
      TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
      divider = a.getDrawable(0);
      a.recycle();
      // Only LinearLayout.HORIZONTAL or VERTICAL are accepted; any other value fails at
      // construction.
      if (orientation != LinearLayout.HORIZONTAL && orientation != LinearLayout.VERTICAL) {
         throw new IllegalArgumentException("invalid orientation");
      }
      this.orientation = orientation;
      hasHeader = true;
      // The padding before each divider and the spacing at the list's ends share one dimension,
      // material_padding.
      dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
      edgeSpacing = dividerPadding;
   }

   @Override
   public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
      int leadingOffset = 0;
      int trailingOffset = 0;
      int position = parent.getChildLayoutPosition(view);

      // With a header the first content item is position 1, otherwise 0. Because of the else-if, a
      // list whose first content item is also its last gets spacing only on the leading side.
      if (position == (hasHeader ? 1 : 0)) {
         leadingOffset += edgeSpacing;
      } else if (position == parent.getAdapter().getItemCount() - 1) {
         trailingOffset += edgeSpacing;
      }

      // Position 0 and NO_POSITION (-1) never get a divider. Example with a header, position 1,
      // decorated, vertical: top = edgeSpacing + dividerPadding + intrinsic height, bottom = 0.
      if (position > 0 && shouldDecorate(view, parent)) {
         leadingOffset += dividerPadding;
         if (orientation == LinearLayout.VERTICAL) {
            outRect.set(0, leadingOffset + divider.getIntrinsicHeight(), 0, trailingOffset);
         } else {
            outRect.set(leadingOffset + divider.getIntrinsicWidth(), 0, trailingOffset, 0);
         }
      } else {
         if (orientation == LinearLayout.VERTICAL) {
            outRect.set(0, leadingOffset, 0, trailingOffset);
         } else {
            outRect.set(leadingOffset, 0, trailingOffset, 0);
         }
      }
   }

   @Override
   public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
      if (orientation == LinearLayout.VERTICAL) {
         int dividerLeft = parent.getPaddingLeft();
         int dividerRight = parent.getWidth() - parent.getPaddingRight();

         int childCount = parent.getChildCount();
         int dividerHeight = divider.getIntrinsicHeight();
         // The index counts attached children, not adapter positions, so whichever child is first
         // on screen gets no divider drawn, even if space was reserved for it.
         for (int i = 1; i < childCount; i++) {
            View child = parent.getChildAt(i);

            if (shouldDecorate(child, parent)) {
               RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

               // The divider sits just above the child's top margin edge, following translation and
               // rounded to the nearest pixel so it moves with item animations.
               int dividerTop = child.getTop() - params.topMargin - dividerHeight + (int) (child.getTranslationY() + 0.5f);
               divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerTop + dividerHeight);
               divider.draw(canvas);
            }
         }
      } else {
         int dividerTop = parent.getPaddingTop();
         int dividerBottom = parent.getHeight() - parent.getPaddingBottom();

         int childCount = parent.getChildCount();
         // Horizontal dividers are as wide as the room getItemOffsets makes for them.
         int dividerWidth = divider.getIntrinsicWidth();
         for (int i = 1; i < childCount; i++) {
            View child = parent.getChildAt(i);

            if (shouldDecorate(child, parent)) {
               RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

               // This mirrors the vertical case: the divider ends at the child's left margin edge
               // and follows translationX, rounded to the nearest pixel.
               int dividerLeft = child.getLeft() - params.leftMargin - dividerWidth + (int) (child.getTranslationX() + 0.5f);
               divider.setBounds(dividerLeft, dividerTop, dividerLeft + dividerWidth, dividerBottom);
               divider.draw(canvas);
            }
         }
      }
   }

   /**
    * A view holder that implements DividerViewHolder decides for its own item; every other holder
    * falls back to the showDividers field.
    */
   private boolean shouldDecorate(View view, RecyclerView parent) {
      RecyclerView.ViewHolder vh = parent.getChildViewHolder(view);
      if (vh instanceof SelectiveDividerItemDecoration.DividerViewHolder) {
         return ((SelectiveDividerItemDecoration.DividerViewHolder) vh).shouldDivide();
      } else {
         return showDividers;
      }
   }

   /**
    * Implemented by view holders that choose, per item, whether a divider goes before them.
    */
   public interface DividerViewHolder {
      public boolean shouldDivide();
   }

}
