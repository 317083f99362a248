/*
 * A LinearLayout that reads an animation duration from its XML attributes, loads a fade animation,
 * and holds a listener that hides the panel once an animation ends. Its saved state carries a
 * single int through a Parcel.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Falls back to 300 when the attribute is absent, the same as the field's initial value.
        duration = array.getInt(R.styleable.SlidingPanel_duration, 300);
        // The TypedArray must be recycled after the last read and must not be read from
        // afterwards.
        array.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends BaseSavedState {
        int value;

        private SavedState(Parcel parcel) {
            super(parcel);
            // Reads must follow the order used in writeToParcel: the superclass state first, then
            // the int.
            value = parcel.readInt();
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);
            parcel.writeInt(value);
        }

        /**
         * Android needs a public static CREATOR field to rebuild this state from a Parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // GONE rather than INVISIBLE, so the panel stops taking layout space once the
            // animation ends.
            setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };
}
