/*
 * An ImageView that tints its drawable through a colour filter taken from a ColorStateList, with
 * SRC_IN as the default mode. The list comes from the tint attribute at construction or from
 * setTintList. When the drawable state changes and the list is stateful, the colour is picked
 * again for the new state.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
	private ColorStateList tintList;
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public TintableImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		loadAttributes(context, attrs, 0);
	}

	public TintableImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		loadAttributes(context, attrs, defStyle);
	}

	private void applyTint() {
		if (tintList != null) {
			// A state with no matching colour falls back to 0, which is fully transparent, so
			// SRC_IN makes the drawable invisible.
			setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
		}
	}

	private void loadAttributes(final Context context, final AttributeSet attributeSet, final int defStyle) {
		// A missing resource leaves the view untinted instead of failing construction.
		try {

			if (context != null) {
				final TintTypedArray attributes = TintTypedArray.obtainStyledAttributes(context, attributeSet, R.styleable.TintableImageView, defStyle, 0);

				int resId = attributes.getResourceId(R.styleable.TintableImageView_tint, 0);
				// A resource reference is loaded through AppCompatResources. A literal colour has
				// no resource id, so it is read directly from the attribute.
				if (resId != 0) {
					tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, resId);
				} else {
					tintList = attributes.getColorStateList(R.styleable.TintableImageView_tint);
				}

				attributes.recycle();

				applyTint();
			}
		} catch (final Resources.NotFoundException e) {
		}
	}

	public final void setTintList(final ColorStateList tintList, final PorterDuff.Mode tintMode) {
		this.tintList = tintList;
		this.tintMode = tintMode;

		// Passing null clears the filter, so the drawable shows its own colours.
		if (tintList != null) {
			super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
			this.invalidate();
		} else {
			super.clearColorFilter();
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		// A list that is not stateful gives the same colour in every state, so it is not applied
		// again.
		if ((tintList != null) && tintList.isStateful()) {
			applyTint();
		}
	}
}
