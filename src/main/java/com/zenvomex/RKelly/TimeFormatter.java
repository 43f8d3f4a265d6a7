package com.zenvomex.RKelly;

import java.util.Locale;

public final class TimeFormatter {

	private TimeFormatter() {
	}

	/**
	 * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from one hour on. Example: 75000
	 * gives "1:15".
	 */
	public static String format(int millis) {
		// Truncates to whole seconds, so 59999 gives "0:59". 3725000 gives "1:02:05", and hours
		// have no upper limit.
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		seconds %= 60;
		return hours > 0
			? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
			: String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
