package com.zenvomex.RKelly;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Tint content drawable with color.
 * <p>
 * Basically AppCompat-able {@link ImageView#setColorFilter(int)}.
 * </p>
 */
@SuppressWarnings("unused")
public class TintableImageView extends ImageView {

   private ColorStateList tintList;
   private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

   /**
    * Default constructor.
    *
    * @param context The context.
    * @param attrs   The attributes.
    */
   public TintableImageView(Context context, AttributeSet attrs) {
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
   public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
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
      try {
         // A null context skips attribute loading and leaves the tint unset.
         if (context != null) {
            TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, ResourceIds.Styleable.TintableImageView, defStyleAttr, 0);
            int resourceId = a.getResourceId(0, 0);
            // A resource reference is resolved as a colour state list; otherwise the attribute is
            // read directly as a colour list.
            if (resourceId != 0) {
               tintList = AppCompatResources.getColorStateList(context, resourceId);
            } else {
               tintList = a.getColorStateList(0);
            }

            a.recycle();

            applyTint();
         }
      } catch (Resources.NotFoundException ignored) {

      }
   }

   @Override
   protected void drawableStateChanged() {
      super.drawableStateChanged();

      // Only stateful lists need re-tinting when the drawable state changes.
      if (this.tintList != null && tintList.isStateful()) {
         applyTint();
      }
   }

   /**
    * Set tint color list and the mode of the image.
    *
    * @param tint The tint color list.
    * @param mode The tint mode.
    */
   public final void setTintList(ColorStateList tint, PorterDuff.Mode mode) {
      tintList = tint;
      tintMode = mode;

      // A null tint clears the filter; the mode is still stored, so a later applyTint call uses
      // it.
      if (tint != null) {
         super.setColorFilter(tint.getColorForState(getDrawableState(), 0), mode);
         invalidate();
      } else {
         super.clearColorFilter();
      }
   }

   /**
    * Apply the tint to the image.
    */
   private void applyTint() {
      if (tintList != null) {
         // Colour 0 is used when the list has no entry for the current state.
         setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
      }
   }

}
