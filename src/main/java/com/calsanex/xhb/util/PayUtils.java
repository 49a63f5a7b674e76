/*
 * Starts WeChat or Alipay payments and reports their outcome to PayListenerUtils. getInstance must
 * come first: it stores the given context in static fields, overwriting any earlier one, and both
 * payment paths and the toasts use whichever context was set last. WeChat payment parses a
 * delimited string into a PayReq and sends it through MyApplication's WeChat API; Alipay runs the
 * blocking PayTask on a worker thread and hands its result string to a Handler that maps the
 * status to success, cancel or error.
 */
package com.calsanex.xhb.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.calsanex.xhb.application.MyApplication;

public class PayUtils {

    private static PayUtils instance = null;
    private static Context mContext = null;
    private static Activity mActivity;
    private static String TAG = "PayUtils";

    private PayUtils() {
    }

    public static PayUtils getInstance(Context context) {
        if (instance == null) {
            instance = new PayUtils();
        }
        mContext = context;
        // Because of this cast, the context passed in must be an Activity or a ClassCastException
        // is thrown; PayTask is built from it.
        mActivity = (Activity) context;
        return instance;
    }

    public static final int PAY_TYPE_WX = 1;
    public static final int PAY_TYPE_ALI = 2;

    /**
     * @param payType 1:微信，2：支付宝
     * @param payInfo 支付的信息
     */
    public static void pay(int payType, String payInfo) {
        // A payType other than 1 or 2 matches no case, so nothing happens and no listener is told.
        switch (payType) {
            case PAY_TYPE_WX:
                toWXPay(payInfo);
                break;
            case PAY_TYPE_ALI:
                toAliPay(payInfo);
                break;
        }
    }

    /**
     * 微信支付
     *
     * @param info 支付的信息
     */
    private static void toWXPay(String info) {
        PayReq request = new PayReq();
        // Fields are cut out between the first occurrences of ! @ # $ & * in that order:
        // "A!P@R#K$N&T*S" yields appId A, partnerId P, prepayId R, packageValue K, nonceStr N,
        // timeStamp T and sign S. A missing delimiter makes indexOf return -1 and substring throw.
        request.appId = info.substring(0, info.indexOf("!"));
        request.partnerId = info.substring(info.indexOf("!") + 1, info.indexOf("@"));
        request.prepayId = info.substring(info.indexOf("@") + 1, info.indexOf("#"));
        request.packageValue = info.substring(info.indexOf("#") + 1, info.indexOf("$"));
        request.nonceStr = info.substring(info.indexOf("$") + 1, info.indexOf("&"));
        request.timeStamp = info.substring(info.indexOf("&") + 1, info.indexOf("*"));
        request.sign = info.substring(info.indexOf("*") + 1);

        Log.e(TAG, "appId：" + request.appId);
        Log.e(TAG, "partnerId：" + request.partnerId);
        Log.e(TAG, "prepayId：" + request.prepayId);
        Log.e(TAG, "packageValue：" + request.packageValue);
        Log.e(TAG, "nonceStr：" + request.nonceStr);
        Log.e(TAG, "timeStamp：" + request.timeStamp);
        Log.e(TAG, "sign：" + request.sign);

        // 请求发不出去（如未安装微信）时不会有支付结果返回，按支付失败处理
        if (!MyApplication.getWxapi().sendReq(request)) {
            PayListenerUtils.getInstance(mContext).addError();
        }
    }

    /**
     * 支付宝支付业务
     */
    private static void toAliPay(final String orderInfo) {
        Log.e(TAG, "orderInfo：" + orderInfo);
        final Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(mActivity);
                String result = alipay.pay(orderInfo, true);  //orderInfo 即从服务端获取的交易信息
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
                Log.e(TAG, "aliresult--->" + result);
            }
        };
        // PayTask.pay blocks until the Alipay flow ends, so it runs off the calling thread and
        // reports back through mHandler.
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    static final int SDK_PAY_FLAG = 1001;
    /**
     * Created with the no-argument constructor, so it binds to the Looper of the thread that
     * initialises PayUtils; that thread must have one, and handleMessage runs on it.
     */
    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    PayResult payResult = new PayResult((String) msg.obj);
                    // 对于支付结果，请依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                    String resultInfo = payResult.getResultStatus();
                    if (TextUtils.equals(resultInfo, "9000")) {
                        showMessage("支付成功");
                        PayListenerUtils.getInstance(mContext).addSuccess();
                    } else if (TextUtils.equals(resultInfo, "6001")) {
                        showMessage("取消");
                        PayListenerUtils.getInstance(mContext).addCancel();
                    } else {
                        showMessage("支付失败");
                        PayListenerUtils.getInstance(mContext).addError();
                    }
                    break;
                }
            }
        }
    };


    public static void showMessage(String content) {
        Toast.makeText(mContext, content, Toast.LENGTH_SHORT).show();
    }


}
