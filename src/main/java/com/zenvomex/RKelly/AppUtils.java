package com.zenvomex.RKelly;

import android.content.Context;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
public final class AppUtils {

	private AppUtils() {
	}

	/**
	 * The theme's colorPrimary.
	 */
	public static int getDefaultColor(Context context) {
		return ThemeUtils.getAttrColor(context, R.attr.colorPrimary);
	}

	/**
	 * The app's label, used where a screen has no title of its own. The colour does not change it.
	 */
	public static String getDefaultTitle(Context context, int color) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
