package com.zenvomex.RKelly;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every delayMillis while running is true. The caller starts it by posting
 * runnable on handler and setting running, and stops it by removing runnable and clearing running.
 */
public class DelayedHideRunner {
	public boolean running;
	public final Handler handler = new Handler(Looper.getMainLooper());
	public final long delayMillis = 500;
	public final Runnable runnable;

	/**
	 * The action first runs when runnable itself runs, not at construction.
	 */
	public DelayedHideRunner(final Runnable action) {
		runnable = new Runnable() {
			@Override
			public void run() {
				// Clearing running ends the chain on the next run, even if runnable is still
				// posted.
				if (running) {
					action.run();
					handler.postDelayed(this, delayMillis);
				}
			}
		};
	}
}
