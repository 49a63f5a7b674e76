/*
 * A process-wide singleton holding payment listeners. Screens register with addListener, and
 * WXPayEntryActivity calls addSuccess, addCancel or addError after a WeChat payment to notify
 * every listener.
 */
package com.calsanex.xhb.util;

import android.content.Context;

import com.calsanex.xhb.listeren.PayResultListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 把支付宝和微信的支付结果分发给每个注册的PayResultListener
 */
public class PayListenerUtils {
    private static final PayListenerUtils instance = new PayListenerUtils();
    private final List<PayResultListener> mListeners = new ArrayList<>();

    public static PayListenerUtils getInstance(Context context) {
        return instance;
    }

    /**
     * A listener is added only once, so registering twice does not double its callbacks. It keeps
     * receiving callbacks until removeListener is called.
     */
    public void addListener(PayResultListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(PayResultListener listener) {
        mListeners.remove(listener);
    }

    public void addSuccess() {
        // Each notifier loops over a copy, so a listener may remove itself inside its callback
        // without causing a ConcurrentModificationException.
        for (PayResultListener listener : new ArrayList<>(mListeners)) {
            listener.onPaySuccess();
        }
    }

    public void addCancel() {
        for (PayResultListener listener : new ArrayList<>(mListeners)) {
            listener.onPayCancel();
        }
    }

    public void addError() {
        for (PayResultListener listener : new ArrayList<>(mListeners)) {
            listener.onPayError();
        }
    }
}
