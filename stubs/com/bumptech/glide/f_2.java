// Stand-in for Glide's GlideBuilder under its ProGuard name: holds the options a module sets.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {

    /** The bitmap decode format; null leaves Glide's default. */
    public DecodeFormat g;
}
