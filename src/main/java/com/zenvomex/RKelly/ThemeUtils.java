package com.zenvomex.RKelly;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public final class ThemeUtils {

	private ThemeUtils() {
	}

	/**
	 * The resource id (for example a style) a theme attribute points at, or 0 when the theme does
	 * not set it.
	 */
	public static int resolveAttrResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs set, references are followed. resourceId is 0 when the attribute holds
		// a literal value rather than a resource.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context getThemedContext(Context context, int themeResId) {
		// Returns a new wrapper on each call; the base context is not changed.
		return new ContextThemeWrapper(context, themeResId);
	}

	/**
	 * The theme's primary text colour (android:textColorPrimary).
	 */
	public static int getColor(Context context) {
		return getAttrColor(context, android.R.attr.textColorPrimary);
	}

	/**
	 * The colour with its alpha scaled by the theme's android:disabledAlpha (one half if unset).
	 */
	public static int getDimmedColor(Context context, int color) {
		TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
		float alpha = a.getFloat(0, 0.5f);
		// The TypedArray goes back to the pool here, so nothing may be read from it afterwards.
		a.recycle();
		// For example, 0xFF112233 with disabledAlpha 0.5 gives alpha round(255 * 0.5) = 128, so
		// the result is 0x80112233.
		return (color & 0x00FFFFFF) | (Math.round(Color.alpha(color) * alpha) << 24);
	}

	/**
	 * The colour a theme attribute holds, 0 when the theme does not set it.
	 */
	public static int getAttrColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		// A colour that is set to 0 (transparent black) cannot be told apart from an unset one.
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}
}
