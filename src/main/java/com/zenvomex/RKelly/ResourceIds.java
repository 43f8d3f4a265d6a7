/*
 * Re-exports three generated styleable arrays as constants under ResourceIds.Styleable, so other
 * code can reach them through this class.
 */
package com.zenvomex.RKelly;

/**
 * The app's styleable attribute arrays, from res/values/attrs.xml.
 */
public class ResourceIds {

    public static class Styleable {
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
        public static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
