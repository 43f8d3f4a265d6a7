/*
 * Base for interstitial ad helpers that run a caller's action before the ad, after it or when it
 * closes, depending on getState(), and that tell AdManager when the interstitial is done.
 * Subclasses supply readiness, showing and the state, and call onAdClosed or onAdDismissed from
 * their ad callbacks. Static members share audio playback state across all helpers: a broadcast
 * receiver registered once saves the current AudioItem when playback pauses while a resume is
 * requested.
 */
package com.zenvomex.RKelly;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    boolean enabled = true;

    private static AudioServiceReceiver stateReceiver;

    /**
     * Shared by every helper and the receiver. While it is set, the next Paused broadcast stores
     * its CURRENT_ITEM in savedItem and clears this flag.
     */
    static boolean resumeRequested;
    static AudioItem savedItem;
    static boolean pendingResume;
    static Context appContext;


    abstract protected boolean isReady();


    abstract protected boolean canShow(Activity activity);


    abstract protected int getState();


    /**
     * BEFORE_SHOW runs the action before tryShow and AFTER_SHOW right after tryShow returns; for
     * the ON_CLOSED states the action stays pending until an ad callback. getState is read again
     * after tryShow, so a change made while showing is honoured. The result is true whatever
     * tryShow returns.
     */
    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;
        if (getState() == InterstitialState.BEFORE_SHOW) {
            runPendingAction();
            AdManager.onInterstitialDone();
        }
        tryShow(activity);
        if (getState() == InterstitialState.AFTER_SHOW) {
            runPendingAction();
            AdManager.onInterstitialDone();
        }
        return true;
    }


    protected abstract boolean tryShow(Activity activity);


    /**
     * Clearing the action after it runs keeps a later callback from repeating it.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }


    /**
     * ON_CLOSED runs the action only on close, and ON_CLOSED_OR_DISMISSED on either close or
     * dismiss. AdManager is notified in every case.
     */
    protected final void onAdClosed() {
        if (getState() == InterstitialState.ON_CLOSED || getState() == InterstitialState.ON_CLOSED_OR_DISMISSED) {
            runPendingAction();
        }
        AdManager.onInterstitialDone();
    }


    protected final void onAdDismissed() {
        if (getState() == InterstitialState.ON_CLOSED_OR_DISMISSED) {
            runPendingAction();
        }
        AdManager.onInterstitialDone();
    }


    protected void onAdStarted(Activity activity) {
        return; // nothing to do
    }


    protected void onAdPaused(Activity activity) {
        return; // nothing to do
    }


    protected void onAdResumed(Activity activity) {
        return; // nothing to do
    }


    private Runnable pendingAction;


    /**
     * Registers a single static receiver for STATE_CHANGED; repeat calls do nothing until
     * unregisterStateReceiver clears it.
     */
    static void registerStateReceiver(Context context) {
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenvomex.RKelly.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    } // registerStateReceiver()


    static void unregisterStateReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException when the receiver is not
                // registered with this context; the exception is logged and the field is still
                // cleared.
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            stateReceiver = null;
        }
    }


    public static class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if ("com.zenvomex.RKelly.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                    String stateStr = intent.getStringExtra("com.zenvomex.RKelly.extra.STATE");
                    // A missing STATE extra, or one that is not a PlaybackState name, makes
                    // Enum.valueOf throw.
                    AudioService.PlaybackState state = Enum.valueOf(AudioService.PlaybackState.class, stateStr);
                    switch (state) {

                        case Paused:
                            if (resumeRequested) {
                                // if Paused event and resumeRequested is true,
                                // save the current track
                                savedItem = intent.getParcelableExtra("com.zenvomex.RKelly.extra.CURRENT_ITEM");
                                resumeRequested = false;
                            }
                            break;

                        default:
                            break;

                    } // switch
                }
            }
        } // onReceive()

    } // Receiver


} // class
