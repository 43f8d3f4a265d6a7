/*
 * Reads a duration from the SlidingPanel styleable at construction and gives it to a fade
 * animation loaded once from R.anim.fade. hideListener sets the panel GONE when whatever animation
 * it is registered on ends. SavedState carries the superclass state followed by one int.
 */
package com.zenvomex.RKelly;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * A panel whose animation duration is read from attributes and that hides itself when its animation ends.
 */
public class SlidingPanel extends LinearLayout {


   private int animationDuration = 300;
   private boolean animating = false;
   private Animation fadeAnimation = null;

   public SlidingPanel(Context context, AttributeSet attrs) {
      super(context, attrs);
      // Load up some options
      TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.SlidingPanel, 0, 0);
      // Index 0 is the styleable's first attribute; if it is not set, the duration stays at 300
      // milliseconds.
      animationDuration = a.getInt(0, 300);
      a.recycle();

      // The fade animation is loaded once, takes the duration read above, and is then reused.
      fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
      fadeAnimation.setDuration(animationDuration);
   }

   
   static class SavedState extends BaseSavedState {
      int savedValue;

      private SavedState(Parcel in) {
         super(in);
         // Reads in the same order that writeToParcel writes: superclass state first, then the
         // int.
         savedValue = in.readInt();
      }

      @Override
      public void writeToParcel(Parcel out, int flags) {
         super.writeToParcel(out, flags);
         out.writeInt(savedValue);
      }

      /**
       * Parcelable needs this static CREATOR to rebuild SavedState objects and arrays from a
       * Parcel.
       */
      public static final Parcelable.Creator<SavedState> CREATOR
          = new Parcelable.Creator<SavedState>() {
         public SavedState createFromParcel(Parcel in) {
            return new SavedState(in);
         }

         public SavedState[] newArray(int size) {
            return new SavedState[size];
         }
      };
   }

   Animation.AnimationListener hideListener = new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
         // GONE, unlike INVISIBLE, also frees the panel's space in the layout.
         setVisibility(View.GONE);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
   };
}
