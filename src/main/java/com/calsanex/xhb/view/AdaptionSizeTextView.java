/*
 * Single-line text view that fits its text to the available width on each layout. It measures with
 * a copy of its paint and lowers the size until the text fits.
 */
package com.calsanex.xhb.view;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * 文字放不下时缩小字号，让一行文字适应控件宽度
 */
public class AdaptionSizeTextView extends AppCompatTextView {
    /**
     * This is the size taken from the layout at construction. Each fit starts from it, so the text
     * may grow back to it on a later layout but never beyond it.
     */
    private float mMaxTextSize;

    public AdaptionSizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaxTextSize = getTextSize();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width <= 0) {
            return;
        }
        Paint paint = new Paint(getPaint());
        float size = mMaxTextSize;
        paint.setTextSize(size);
        // The size shrinks one pixel at a time until the text fits or reaches 1. For example, text
        // 300 px wide at 40 px in a 250 px space stops at about 33 px. setTextSize is skipped when
        // the size is unchanged, because setting it triggers another layout.
        while (size > 1 && paint.measureText(getText().toString()) > width) {
            paint.setTextSize(--size);
        }
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
