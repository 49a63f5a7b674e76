/*
 * Opened by the WeChat SDK after a payment. handleIntent dispatches the delivered intent to onReq
 * or onResp. onResp maps the result code onto PayListenerUtils and finishes the activity, which
 * shows no layout of its own.
 */
package com.calsanex.xhb.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calsanex.xhb.application.MyApplication;
import com.calsanex.xhb.util.PayListenerUtils;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 微信支付完成后由微信打开，把支付结果交给PayListenerUtils
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 不是微信发来的结果时没有回调，直接关闭
        if (!MyApplication.getWxapi().handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent pointing at the latest delivery. As in onCreate, an intent the
        // SDK does not handle closes the screen.
        setIntent(intent);
        if (!MyApplication.getWxapi().handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Any code other than ERR_OK or ERR_USER_CANCEL is reported as an error.
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            PayListenerUtils.getInstance(this).addSuccess();
        } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            PayListenerUtils.getInstance(this).addCancel();
        } else {
            PayListenerUtils.getInstance(this).addError();
        }
        finish();
    }
}
