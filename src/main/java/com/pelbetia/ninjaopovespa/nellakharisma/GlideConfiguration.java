/*
 * Glide module that makes Glide prefer decoding images as ARGB_8888, with full alpha and 8 bits
 * per channel.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

/**
 * Configure Glide.
 */
public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(GlideBuilder builder) {
        builder.decodeFormat = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
