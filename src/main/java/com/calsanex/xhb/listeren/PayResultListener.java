/*
 * Callback with one method per payment outcome: success, cancel or error.
 */
package com.calsanex.xhb.listeren;

public interface PayResultListener {
    void onPaySuccess();

    void onPayCancel();

    void onPayError();
}
