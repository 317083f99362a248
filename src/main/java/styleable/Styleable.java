package styleable;

import com.pelbetia.ninjaopovespa.nellakharisma.R;

/**
 * Attribute arrays of the app's custom views, named as the views read them.
 */
public final class Styleable {

    /** duration: index 0. */
    public static final int[] SlidingPanel = R.styleable.SlidingPanel;

    /** tint: index 0. */
    public static final int[] TintableImageView = R.styleable.TintableImageView;

    private Styleable() {
    }
}
