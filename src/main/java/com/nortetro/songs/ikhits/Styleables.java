package com.nortetro.songs.ikhits;

/**
 * The attribute arrays that the app's custom views read.
 */
final class Styleables {

    private Styleables() {
    }

    static final class Attrs {

        /** adjust, heightRatio, parentId, widthRatio: indexes 0 to 3. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Attrs() {
        }
    }
}
