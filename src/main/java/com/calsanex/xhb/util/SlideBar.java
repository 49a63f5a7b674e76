/*
 * Index bar drawn as 27 equal rows, A–Z and then "#". The "#" matches the key ContactsDataBean
 * gives to names that do not start with a letter. A touch maps its y position to a row and reports
 * that row's letter to the listener.
 */
package com.calsanex.xhb.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 通讯录右侧的字母条：A-Z和#，按住某个字母时回调OnTouchAssortListener
 */
public class SlideBar extends View {
    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTouchAssortListener mListener;

    public SlideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.DKGRAY);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: on a bar 540 px tall each row is 20 px. The text size is 80% of the smaller of
        // row height and width, and "A" has its baseline at 16 px.
        float itemHeight = (float) getHeight() / LETTERS.length;
        mPaint.setTextSize(Math.min(itemHeight, getWidth()) * 0.8f);
        for (int i = 0; i < LETTERS.length; i++) {
            canvas.drawText(LETTERS[i], getWidth() / 2f, itemHeight * (i + 0.8f), mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Example: y = 100 on a 540 px bar gives 100 / 540 × 27 = 5, which is "F". Returning true
        // keeps move events coming, so the listener fires again and again while the finger drags.
        // Positions above or below the bar are ignored.
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        if (mListener != null && index >= 0 && index < LETTERS.length) {
            mListener.onTouchAssortListener(LETTERS[index]);
        }
        return true;
    }

    public void setOnTouchAssortListener(OnTouchAssortListener listener) {
        mListener = listener;
    }

    public interface OnTouchAssortListener {
        void onTouchAssortListener(String str);
    }
}
