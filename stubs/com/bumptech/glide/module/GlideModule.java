// Stand-in for Glide's GlideModule: applies options to the builder.
package com.bumptech.glide.module;

import com.bumptech.glide.GlideBuilder;

public interface GlideModule {

    /**
     * Glide's method also takes a Context.
     */
    void applyOptions(GlideBuilder builder);
}
