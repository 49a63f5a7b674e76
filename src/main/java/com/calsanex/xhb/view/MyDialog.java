/*
 * Dialog built from a caller-supplied content view and style. The window size is set only when
 * both width and height are positive.
 */
package com.calsanex.xhb.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * 使用给定布局和样式的对话框；宽高为0时由调用者自己设置窗口大小
 */
public class MyDialog extends Dialog {

    public MyDialog(Context context, int width, int height, View layout, int style) {
        super(context, style);
        setContentView(layout);
        if (width > 0 && height > 0) {
            getWindow().setLayout(width, height);
        }
    }
}
