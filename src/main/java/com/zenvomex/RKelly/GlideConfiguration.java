package com.zenvomex.RKelly;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration
        implements a {

    @Override
    public final void a(GlideBuilder builder) {
        // Decode images as 32-bit ARGB instead of the lower-quality default.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }

} // class
