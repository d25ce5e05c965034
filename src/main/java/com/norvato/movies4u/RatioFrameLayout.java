/*
 * Fixes its height from the width it is offered, so the children lay out in a box of constant
 * aspect. setRatio requests a new layout only when the value changes.
 */
package com.norvato.movies4u;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/** A FrameLayout whose height is its width divided by the ratio; 0 means no ratio. */
public class RatioFrameLayout extends FrameLayout {

    private float ratio;

    public RatioFrameLayout(Context context) { super(context); }

    public RatioFrameLayout(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setRatio(float r) {
        if (r == ratio) return;
        ratio = r;
        requestLayout();
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (ratio > 0) {
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            // Example: 320 wide at ratio 16/9 gives round(320 / 1.777…) = 180, measured EXACTLY.
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(Math.round(width / ratio),
                    View.MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
