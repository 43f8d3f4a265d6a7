package com.zenvomex.RKelly;

/**
 * When InterstitialHelperBase runs its pending action, as returned by getState().
 */
public class InterstitialState {

    /**
     * These are plain ints, so any stored or compared value must stay the same number.
     */
    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int ON_CLOSED = 2;
    public static final int ON_CLOSED_OR_DISMISSED = 3;
}
