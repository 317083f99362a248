package com.pelbetia.ninjaopovespa.nellakharisma;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * When this LinearLayout is hardware accelerated, it will query the canvas for the maximum texture
 * width and height.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default when it has no background. Clearing the flag lets
        // onDraw run once.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(final Context context, final AttributeSet attrs,
                                      final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // getMaximumBitmapWidth and getMaximumBitmapHeight need API 14.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Check if the Canvas is hardware accelerated.
            if (canvas.isHardwareAccelerated()) {
                // Check the maximum texture size and store it.
                TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
                // A software canvas leaves TextureLimits unchanged. The flag is still reset below,
                // so it is never retried.
                TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
            }
        }

        // Skip onDraw from now on.
        setWillNotDraw(true);
    }
}
