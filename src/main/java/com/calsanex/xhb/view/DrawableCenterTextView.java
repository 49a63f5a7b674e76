/*
 * Shifts the whole drawing so that the left icon, its padding and the text are centred together.
 * Only the left compound drawable is taken into account.
 */
package com.calsanex.xhb.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * 把左边的图标和文字一起居中显示
 */
public class DrawableCenterTextView extends AppCompatTextView {

    public DrawableCenterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawableLeft = getCompoundDrawables()[0];
        if (drawableLeft != null) {
            // Example: a 300 px inner width with 100 px of text, 10 px of padding and a 40 px icon
            // gives a 150 px body, so the canvas moves 75 px.
            float bodyWidth = getPaint().measureText(getText().toString()) + getCompoundDrawablePadding() + drawableLeft.getIntrinsicWidth();
            canvas.translate((getWidth() - getPaddingLeft() - getPaddingRight() - bodyWidth) / 2, 0);
        }
        super.onDraw(canvas);
    }
}
