// Stand-in for Glide's GlideBuilder: holds the options a module sets.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

/**
 * Only holds the format; nothing here builds Glide.
 */
public class GlideBuilder {

    /** The bitmap decode format; null leaves Glide's default. */
    public DecodeFormat decodeFormat;
}
