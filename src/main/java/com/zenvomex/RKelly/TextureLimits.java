package com.zenvomex.RKelly;

/**
 * The largest bitmap a hardware canvas takes, recorded by MaxTextureSizeLinearLayout (0 until then).
 */
public class TextureLimits {

    /**
     * Process-wide and shared by every layout. Once recorded, the values are not replaced by later
     * hardware draws.
     */
    public static int maxWidth;
    public static int maxHeight;
}
