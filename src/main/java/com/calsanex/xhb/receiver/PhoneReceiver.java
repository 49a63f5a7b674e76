/*
 * Watches call state and, when a call ends, asks the server to unbind the number pair stored for
 * the last call. onReceive registers a PhoneStateListener with TelephonyManager for any broadcast
 * other than a new outgoing call, and that listener does the work. State is shared only through
 * the SpUtil keys callPhoneNumber, localPhone, usePaySuccessTrumpet, freeUse and freeUseMobileNum.
 * A successful unbind clears callPhoneNumber, which stops later idle events from sending the
 * request again.
 */
package com.calsanex.xhb.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.calsanex.xhb.util.HttpUtils;
import com.calsanex.xhb.util.SpUtil;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneReceiver extends BroadcastReceiver {
    private Context mContext;
    String TAG = getClass().getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        } else {
            // Call-state changes are delivered to the listener field below, not to this receiver,
            // so this registration is what starts the tracking.
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    PhoneStateListener listener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            switch (state) {
                //电话挂断
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.e("PhoneReceiver", "电话挂断");
                    String callPhoneNumber = SpUtil.getInstance().getString("callPhoneNumber");
                    String localPhone = SpUtil.getInstance().getString("localPhone");
                    String middleNumber = SpUtil.getInstance().getString("usePaySuccessTrumpet");
                    // Only the exact stored value "1" switches to the free line's middle number;
                    // any other value keeps the one stored under usePaySuccessTrumpet.
                    if (SpUtil.getInstance().getString("freeUse").equals("1")) {
                        middleNumber = SpUtil.getInstance().getString("freeUseMobileNum");//免费状态中间号是免费线路给的号
                    }
                    // An empty callPhoneNumber means nothing is bound, so no request is sent; for
                    // example, a second idle event after a successful unbind finds it already
                    // cleared.
                    if (!TextUtils.isEmpty(callPhoneNumber)) {
                        Request.Builder requestBuilder = new Request.Builder();
                        HttpUrl.Builder urlBuilder = HttpUrl.parse(HttpUtils.UN_BIND_AXB).newBuilder();
                        // localPhone goes out as bindNumberA and the called number as bindNumberB,
                        // with the chosen middle number between them.
                        urlBuilder.addQueryParameter("bindNumberA", localPhone);
                        urlBuilder.addQueryParameter("middleNumber", middleNumber);
                        urlBuilder.addQueryParameter("bindNumberB", callPhoneNumber);
                        requestBuilder.url(urlBuilder.build());
                        Request request = requestBuilder.build();
                        OkHttpClient okHttpClient = new OkHttpClient();
                        Call call = okHttpClient.newCall(request);
                        // enqueue returns at once and OkHttp runs these callbacks on its own
                        // worker thread, not on the main thread.
                        call.enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                e.printStackTrace();
                            }

                            @SuppressLint("MissingPermission")
                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                String responseStr = response.body().string();
                                Log.e("PhoneReceiver", "解除绑定号码的接口：" + responseStr);
                                // code stays null if the body is not JSON or has no "code" key,
                                // since get throws JSONException then; the null-safe equals below
                                // simply skips the clearing.
                                String code = null;
                                try {
                                    JSONObject jsonObject = new JSONObject(responseStr);
                                    code = jsonObject.get("code").toString();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if ("88888".equals(code)) {
                                    Log.e("PhoneReceiver", "解除绑定号码成功");
                                    // Cleared only on the "88888" code; on any other code or a
                                    // failed request the number stays, so the next idle event
                                    // sends the unbind again.
                                    SpUtil.getInstance().putString("callPhoneNumber", "");
                                }
                            }
                        });
                    }

                    break;
                //开始拨号
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.e("PhoneReceiver", "开始拨号");

                    break;
            }
        }
    };
}
