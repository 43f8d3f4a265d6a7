package com.zenvomex.RKelly;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that draws a scrim drawable over the areas covered by the system window insets.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {

   private Drawable scrimDrawable;
   private Rect scrimBounds = new Rect();
   private Rect lastInsets;

   @SuppressWarnings("unused")
   private OnInsetsCallback insetsCallback;

   public interface OnInsetsCallback {
   }

   /**
    * Default constructor.
    *
    * @param context The context.
    * @param attrs   The attributes.
    */
   public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
      super(context, attrs);
      loadAttributes(context, attrs, 0);
   }

   /**
    * Constructor with style attributes.
    *
    * @param context      The context.
    * @param attrs        The attributes.
    * @param defStyleAttr The style attribute.
    */
   public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      loadAttributes(context, attrs, defStyleAttr);
   }

   /**
    * Load attributes.
    *
    * @param context      The context.
    * @param attrs        The attributes.
    * @param defStyleAttr The style attribute.
    */
   private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
      // Reads the ScrimInsetsFrameLayout styleable, so all three scrim layouts take the same
      // attribute.
      TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
      if (a != null) {
         scrimDrawable = a.getDrawable(0);
         a.recycle();

         // Drawing stays off until insets arrive; fitSystemWindows turns it on only when a scrim
         // drawable exists.
         setWillNotDraw(true);
      }
   }

   @Override
   protected boolean fitSystemWindows(Rect insets) {
      // Copied because the framework may reuse the Rect it passes in.
      lastInsets = new Rect(insets);
      setWillNotDraw(scrimDrawable == null);

      // Requests a redraw so the scrim follows the new insets.
      ViewCompat.postInvalidateOnAnimation(this);

      // Returning true consumes the insets, so children are not padded for the system windows.
      return true;
   }

   @Override
   public void draw(Canvas canvas) {
      // Children are drawn first so the scrim lies over them.
      super.draw(canvas);

      int width = getWidth();
      int height = getHeight();

      if (lastInsets != null && scrimDrawable != null) {
         int count = canvas.save();
         // Offsets scrolling so the scrim stays pinned to the window edges.
         canvas.translate(getScrollX(), getScrollY());

         // Top.
         scrimBounds.set(0, 0, width, lastInsets.top);
         scrimDrawable.setBounds(scrimBounds);
         scrimDrawable.draw(canvas);

         // Bottom.
         scrimBounds.set(0, height - lastInsets.bottom, width, height);
         scrimDrawable.setBounds(scrimBounds);
         scrimDrawable.draw(canvas);

         // Left.
         scrimBounds.set(0, lastInsets.top, lastInsets.left, height - lastInsets.bottom);
         scrimDrawable.setBounds(scrimBounds);
         scrimDrawable.draw(canvas);

         // Right.
         scrimBounds.set(width - lastInsets.right, lastInsets.top, width, height - lastInsets.bottom);
         scrimDrawable.setBounds(scrimBounds);
         scrimDrawable.draw(canvas);

         canvas.restoreToCount(count);
      }
   }

   @Override
   protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      if (scrimDrawable != null) {
         // Lets the drawable invalidate this view; the reference is dropped on detach.
         scrimDrawable.setCallback(this);
      }
   }

   @Override
   protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      if (scrimDrawable != null) {
         scrimDrawable.setCallback(null);
      }
   }

   /**
    * Store the insets callback.
    *
    * @param listener The callback.
    */
   public void setOnInsetsCallback(OnInsetsCallback listener) {
      insetsCallback = listener;
   }

}
