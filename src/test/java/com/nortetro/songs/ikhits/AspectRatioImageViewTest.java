/*
 * Checks how an AspectRatioImageView sizes itself. The helper builds the view from attributes,
 * gives it a 400x300 drawable and a 100x100 FrameLayout parent with the id root, then measures it
 * with AT_MOST specs and returns the size as "WxH". The one test compares those strings for
 * several adjust modes, spaces and ratios.
 */
package com.nortetro.songs.ikhits;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** Measures a view with a 400x300 drawable in the space given; ratios cap it by its parent "root". */
    private static String measure(String adjust, String ratios, int width, int height) {
        // The adjust value is passed through as written, such as "width", "height" or
        // "width|height".
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        // With ratios null the view gets no parent cap at all, so only the space given and the
        // drawable's 4:3 ratio decide the size.
        if (ratios != null) {
            attrs.addAttribute(R.attr.parentId, "@id/root").addAttribute(R.attr.widthRatio, ratios)
                    .addAttribute(R.attr.heightRatio, ratios);
        }
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(400);
        drawable.setIntrinsicHeight(300);
        view.setImageDrawable(drawable);
        FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
        root.setId(R.id.root);
        root.setLayoutParams(new ViewGroup.LayoutParams(100, 100));
        root.addView(view);
        // AT_MOST lets the view come out smaller than the space given.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void eachAdjustedSideFollowsTheDrawableRatioWithinTheSpaceAndTheParentCap() {
        assertEquals("200x150", measure("width", null, 200, 1000));
        assertEquals("200x150", measure("height", null, 1000, 150));
        // Both sides adjust, and the width of 300 limits first: 300 * 300 / 400 = 225, which fits
        // in 400.
        assertEquals("300x225", measure("width|height", null, 300, 400));
        // Here the height of 150 limits first: 150 * 400 / 300 = 200, which fits in 300.
        assertEquals("200x150", measure("width|height", null, 300, 150));
        // Half of the 100-wide root caps the width at 50, and 50 * 300 / 400 = 37.5, which is
        // expected as 38.
        assertEquals("50x38", measure("width|height", "0.5", 300, 400));
        // A ratio of 1.0 gives the same size as having no ratio at all.
        assertEquals("300x225", measure("width|height", "1.0", 300, 400));
    }
}
