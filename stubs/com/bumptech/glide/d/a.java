// Stand-in for Glide's GlideModule under its ProGuard name: applies options to the builder.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {

    void a(f_2 builder);
}
