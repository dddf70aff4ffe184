/*
 * An ImageView that sizes itself to its drawable's aspect ratio. The constructor reads the adjust
 * flags, an optional ancestor id and two ratios from XML attributes. onMeasure takes the space
 * offered by the measure specs, less padding, and may shrink it to a fraction of that ancestor's
 * size. It then scales the drawable's intrinsic size into that space and passes EXACTLY specs to
 * ImageView.onMeasure.
 */
package com.nortetro.songs.ikhits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int parentId;
    /**
     * Fractions of the matched ancestor's width and height that cap the space available to the
     * image.
     */
    private final double widthRatio;
    private final double heightRatio;


    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 1 adjusts the width, bit 2 the height
        adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
        // An adjust value of 3 sets both flags, so the drawable is fitted inside both bounds at
        // once.
        adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
        // NO_ID means no ancestor cap. The ancestor search is also skipped when both ratios are 1.0,
        // so a parent id alone has no effect.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // The TypedArray must be recycled only after every attribute has been read from it.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int xpad = getPaddingLeft() + getPaddingRight();
        final int ypad = getPaddingTop() + getPaddingBottom();

        // Doubles keep the ratio arithmetic below fractional until the final rounding.
        double parentW = MeasureSpec.getSize(widthMeasureSpec) - xpad;
        double parentH = MeasureSpec.getSize(heightMeasureSpec) - ypad;
        if (parentId != View.NO_ID && (widthRatio != 1.0f || heightRatio != 1.0f)) {
            View aView = (View)getParent();
            // Try and find our parent
            while (aView != null) {
                if (aView.getId() == parentId) {
                    // Check whether we have absolute sizes set
                    ViewGroup.LayoutParams params = aView.getLayoutParams();
                    if (params != null) {
                        double widthValue;
                        double heightValue;

                        // MATCH_PARENT and WRAP_CONTENT are negative, so only a fixed pixel size
                        // is taken from the layout params. Otherwise the ancestor's last measured
                        // size is used, which can still be 0.
                        if (params.width > 0) {
                            widthValue = params.width;
                        }
                        else {
                            widthValue = aView.getMeasuredWidth();
                        }
                        // Example: an ancestor 1000 wide with widthRatio 0.5 and xpad 20 gives
                        // maxW 480.
                        double maxW = widthValue * widthRatio - xpad;
                        if (params.height > 0) {
                            heightValue = params.height;
                        }
                        else {
                            heightValue = aView.getMeasuredHeight();
                        }
                        double maxH = heightValue * heightRatio - ypad;
                        // A non-positive cap, such as one from an unmeasured ancestor, leaves the
                        // spec size in place. A cap only ever shrinks the space.
                        if (maxW > 0 && parentW > maxW) {
                            parentW = maxW;
                        }
                        if (maxH > 0 && parentH > maxH) {
                            parentH = maxH;
                        }
                    }
                    // The search stops at the first ancestor with the id, even when it has no
                    // layout params.
                    break;
                }
                else {
                    aView = (View)aView.getParent();
                }
            }

        }
        final Drawable d = getDrawable();
        if (d != null) {
            double objectW;
            double objectH;
            // Width and height adjustments combined
            if (adjustWidth && adjustHeight) {
                objectW = d.getIntrinsicWidth();
                objectH = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so these fall back to plain
                // ImageView measuring.
                if (objectW > 0 && objectH > 0) {
                    // The smaller factor makes the image fit both bounds. Example: a 200x100
                    // drawable in 400x300 gives min(2, 3) = 2, hence 400x200 plus padding, rounded
                    // by the +0.5.
                    double scale = Math.min(Math.abs(parentW/objectW), Math.abs(parentH/objectH));
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (objectW * scale + 0.5) + xpad, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (objectH * scale + 0.5) + ypad, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            // Width adjustment only
            else if (adjustWidth) {
                objectW = d.getIntrinsicWidth();
                if (objectW > 0) {
                    objectH = d.getIntrinsicHeight();
                    // The width spec is kept, and the height follows from it. Example: parentW 300
                    // with a 200x100 drawable gives a height of 150 plus ypad.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                            (int) (parentW * objectH / objectW + 0.5) + ypad,
                            MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            // Height adjustment only
            else if (adjustHeight) {
                objectH = d.getIntrinsicHeight();
                if (objectH > 0) {
                    objectW = d.getIntrinsicWidth();
                    // The height spec is kept, and the width follows from parentH times the
                    // drawable's width-to-height ratio.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(
                            (int) (parentH * objectW / objectH + 0.5) + xpad,
                            MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
