// Stand-in for Glide's GlideBuilder: only the decode-format option (field g) the app sets (Glide itself is not rebuilt).
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class GlideBuilder {

    public DecodeFormat g = DecodeFormat.PREFER_RGB_565;
}
