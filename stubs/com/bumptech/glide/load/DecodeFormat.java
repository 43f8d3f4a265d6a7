// Stand-in for Glide's DecodeFormat: the bitmap formats a decode may prefer (Glide itself is not rebuilt).
package com.bumptech.glide.load;

public enum DecodeFormat {
    PREFER_ARGB_8888,
    PREFER_RGB_565
}
