/*
 * A TextView that always reports itself focused and hands focus changes to TextView only when
 * focus is gained, so TextView logic that checks isFocused runs as if the view always held focus.
 */
package com.zenvomex.RKelly;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

   @Override
   protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
      // Focus-lost events stop here and never reach TextView's own handling.
      if (focused) {
         super.onFocusChanged(focused, direction, previouslyFocusedRect);
      }
   }

   @Override
   public void onWindowFocusChanged(boolean focused) {
      if (focused) {
         super.onWindowFocusChanged(focused);
      }
   }

   @Override
   public boolean isFocused() {
      return true;
   }

   public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
   }

   public ScrollingTextView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public ScrollingTextView(Context context) {
      super(context);
   }
}
