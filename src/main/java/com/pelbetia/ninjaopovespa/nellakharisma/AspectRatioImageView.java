package com.pelbetia.ninjaopovespa.nellakharisma;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An {@code ImageView} that maintains its source image's aspect ratio when
 * resizing or stretching the view. May be configured to calculate either width
 * or height, or choose the closest fit regardless of dimension, based on the
 * natural image size. May use either the width or height of a parent view
 * available within the current layout (e.g., a {@code LinearLayout} or
 * {@code RelativeLayout} to specify maximized size for the {@code ImageView}.
 */

public class AspectRatioImageView extends ImageView {

    /**
     * Bit 0x01 of attribute 0 sets adjustWidth and bit 0x02 sets adjustHeight. With both set, the
     * image is fitted inside both dimensions.
     */
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    /**
     * -1 means no ancestor is used for bounds.
     */
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Recycle only after the last read.
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyleAttr,
                0);
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 0x01;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 0x02;
        parentId = a.getResourceId(
                R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio,
                1.f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio,
                1.f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int specWidth = MeasureSpec.getSize(widthMeasureSpec);
        int specHeight = MeasureSpec.getSize(heightMeasureSpec);

        double adjustedWidth;
        double adjustedHeight;
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Space left for the image after padding. It goes negative when the padding exceeds the
        // spec size.
        adjustedWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        adjustedHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // See if we need to resize relative to using a parent view's dimensions
        // This is the case if we have a set parentId in our layout parameters
        // and the widthRatio and heightRatio attributes are not both set to
        // the default of 1
        if (parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            // Look for the ancestor view with the configured id
            View parent = (View) getParent();
            // Only the first ancestor with parentId counts. The walk stops there even if that
            // ancestor has no layout params.
            while (null != parent) {
                if (parent.getId() == parentId) {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null) {
                        // Start with the starting unconstrained rectangle
                        double newWidth = adjustedWidth;
                        double newHeight = adjustedHeight;
                        // Adjust for the parent bounds. Prefer the parent's
                        // layoutParams - if the width is MATCH_PARENT or
                        // WRAP_CONTENT (not greater than 0), use the view's
                        // measured width
                        double parentWidth = params.width > 0 ? params.width
                                * widthRatio - horizontalPadding
                                : parent.getMeasuredWidth() * widthRatio
                                        - horizontalPadding;
                        // A positive params size is a fixed size. MATCH_PARENT and WRAP_CONTENT
                        // are negative, so the measured size is used instead. Example: measured
                        // height 800, heightRatio 0.5 and vertical padding 40 give a bound of 360.
                        double parentHeight = params.height > 0 ? params.height
                                * heightRatio - verticalPadding
                                : parent.getMeasuredHeight() * heightRatio
                                        - verticalPadding;
                        // If the parent's bounds should be used, adjust the
                        // desired rectangle to fit within it
                        if (parentHeight > 0 && newHeight > parentHeight) {
                            newHeight = parentHeight;
                        }
                        // Bounds only shrink the rectangle, and a bound of 0 or less is ignored.
                        if (parentWidth > 0 && newWidth > parentWidth) {
                            newWidth = parentWidth;
                        }
                        // Assign the adjusted dimensions to our measurement
                        // variables
                        adjustedWidth = newWidth;
                        adjustedHeight = newHeight;
                    }
                    break;
                }
                parent = (View) parent.getParent();
            }
        }

        Drawable drawable = getDrawable();
        if (null != drawable) {
            if (adjustWidth && adjustHeight) {
                // The image should be stretched to fit in both dimensions
                double width = drawable.getIntrinsicWidth();
                double height = drawable.getIntrinsicHeight();
                // A drawable with no intrinsic size reports -1 and falls back to normal measuring.
                if (width > 0 && height > 0) {
                    // The smaller scale wins so both sides fit. Example: intrinsic 200x100 in
                    // 400x300 gives min(2, 3) = 2, so 400x200 plus padding.
                    double ratio = Math.min(
                            Math.abs(adjustedWidth / width),
                            Math.abs(adjustedHeight / height));
                    // Adding 0.5 before the int cast rounds positive sizes to the nearest pixel.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                                    (int) ((width * ratio) + 0.5) + horizontalPadding,
                                    MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(
                                    (int) ((height * ratio) + 0.5) + verticalPadding,
                                    MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                // The image width should be stretched to fit
                double width = drawable.getIntrinsicWidth();
                double height = drawable.getIntrinsicHeight();
                if (width > 0) {
                    // Width follows the spec and height is derived from it. Example: intrinsic
                    // 150x100 with 300 available gives ratio 2, so height 200 plus padding.
                    double ratio = adjustedWidth / width;
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(
                                    (int) ((height * ratio) + 0.5) + verticalPadding,
                                    MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                // The image height should be stretched to fit
                double width = drawable.getIntrinsicWidth();
                double height = drawable.getIntrinsicHeight();
                if (height > 0) {
                    // Mirror case: height follows the spec and width is derived from it.
                    double ratio = adjustedHeight / height;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                                    (int) ((width * ratio) + 0.5) + horizontalPadding,
                                    MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // The image shouldn't be stretched
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // No image was set on this ImageView, ignore adjustments
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
