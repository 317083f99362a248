package com.pelbetia.ninjaopovespa.nellakharisma;

/**
 * Attribute arrays of the app's custom views, named as the views read them.
 */
public final class StyleableResources {

    public static final class Styleable {
        /** adjust, parentId, widthRatio, heightRatio: the indexes 0 to 3 AspectRatioImageView reads. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }

    private StyleableResources() {
    }
}
