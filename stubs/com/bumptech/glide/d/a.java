// Stand-in for Glide's GlideModule under the shortened name com.bumptech.glide.d.a: the one options hook the app implements (Glide itself is not rebuilt).
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a {

    void a(GlideBuilder builder);
}
