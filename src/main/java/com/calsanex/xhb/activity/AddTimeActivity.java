/*
 * Sells talk-time packages. onCreate registers the activity as a pay-result listener, shows a
 * loading dialog the user cannot cancel, and calls getToken(1) to load the package list into a
 * two-column grid; tapping an item records that package's id and price. The confirm button then
 * calls getToken with 2 for Alipay or 3 for WeChat, chosen by payFlag. getToken signs the request
 * parameters with an MD5 token and passes the token and timestamp to the matching request method.
 * Each request runs on an OkHttp background thread; callbacks post view work with runOnUiThread or
 * hand the dialog to showFailure, and payment outcomes return through the PayResultListener
 * methods.
 */
package com.calsanex.xhb.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.calsanex.xhb.R;
import com.calsanex.xhb.adapter.AddTimeAdapter;
import com.calsanex.xhb.base.BaseActivity;
import com.calsanex.xhb.bean.AddTimeBean;
import com.calsanex.xhb.listeren.PayResultListener;
import com.calsanex.xhb.util.HttpUtils;
import com.calsanex.xhb.util.MD5Util;
import com.calsanex.xhb.util.PayListenerUtils;
import com.calsanex.xhb.util.PayUtils;
import com.calsanex.xhb.util.SpUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

//购买通话时长界面
public class AddTimeActivity extends BaseActivity implements View.OnClickListener, AddTimeAdapter.ViewClickListener, PayResultListener {
    private ImageView         mIvAddTimeBack;
    private ImageView         mIvAddTimeHelp;
    private RecyclerView      mAddTimeRecyclerview;
    private RelativeLayout    mRlAddTimeZhifubao;
    private ImageView         mIvAddTimeZhifubao;
    private RelativeLayout    mRlAddTimeWeixin;
    private ImageView         mIvAddTimeWeixin;
    private TextView          mTvAddTimePrice;
    private TextView          mTvAddTimeConfirm;
    private AddTimeAdapter    mAddTimeAdapter;
    private AlertDialog       mDialog;
    private AddTimeBean       mAddTimeBean;
    /**
     * Holds the selected pay method, 2 for Alipay and 3 for WeChat, matching getToken's flags;
     * mAddTimeId, declared below, stays 0 until a package is tapped, and onClick treats 0 as no
     * selection.
     */
    private int               payFlag;
    //购买记录的id
    private int               mAddTimeId;
    //支付宝的
    private Object            mOrderString;
    //微信的
    private Object            mPackage;
    /**
     * These WeChat fields, like mPackage above, are filled from the nested msg object in weixinPay
     * and read back by the Runnable that callback posts, so they hold the values of the most
     * recent order response.
     */
    private Object            mAppid;
    private Object            mSign;
    private Object            mPrepayid;
    private Object            mNoncestr;
    private Object            mTimestamp;
    private Object            mMchId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_time);
        //加支付回调的监听
        PayListenerUtils.getInstance(this).addListener(this);
        // The dialog view is inflated without a parent; setCancelable(false) stops back presses
        // from closing it, so it closes only where the code calls dismiss or passes it to
        // showFailure.
        View view = View.inflate(this, R.layout.dialog, null);
        mDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setView(view).setCancelable(false).create();
        // Alipay is the default method until the WeChat row is tapped.
        payFlag = 2;
        // The dialog is shown before the package request starts; the package callback dismisses it
        // on success, and the failure paths hand it to showFailure.
        mDialog.show();

        // Views must be bound before getToken(1), because its response callback uses
        // mAddTimeRecyclerview.
        initView();
        //加载通话时长套餐的数据
        getToken(1);
    }

    //获取token
    //1：获取通话时长数据的token
    //2：支付宝支付的token
    //3：微信支付的token
    private void getToken(int flag) {
        //当前时间
        long currentTimeMillis = System.currentTimeMillis();
        //打印当前时间的时间戳
        Log.e("AddTimeActivity", currentTimeMillis + "");
        // Besides timeStamp and token, each flag puts into the map exactly the parameters its
        // request method later sends, so the signature covers the values the server receives;
        // flags 2 and 3 build identical maps and differ only in which method is called.
        Map<String, String> map = new HashMap<>();
        if (flag==1){
            Log.e("AddTimeActivity", "参数只有timeStamp");
            map.put("setMealType", 2 + "");
        }else if (flag == 2){
            //支付宝
            map.put("mobileStr", SpUtil.getInstance().getString("localPhone"));
            map.put("buyItemID", mAddTimeId + "");
            map.put("xhmobileStr", SpUtil.getInstance().getString("usePaySuccessTrumpet"));
            map.put("payType", 2 + "");
        }else if (flag==3){
            //微信
            map.put("mobileStr", SpUtil.getInstance().getString("localPhone"));
            map.put("buyItemID", mAddTimeId + "");
            map.put("xhmobileStr", SpUtil.getInstance().getString("usePaySuccessTrumpet"));
            map.put("payType", 2 + "");
        }
        // The same currentTimeMillis value is signed here and passed on as the timeStamp query
        // parameter, so the signed text and the sent request share one value.
        map.put("timeStamp", currentTimeMillis + "");
        // 参数 排序
        String[] keys = map.keySet().toArray(new String[0]);

        // Keys are sorted in natural String order so the signed text does not depend on HashMap
        // iteration order; for flag 2 the order is buyItemID, mobileStr, payType, timeStamp,
        // xhmobileStr.
        Arrays.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            sb.append("&").append(key).append("=").append(map.get(key));
        }
        // For flag 1 with a timestamp of 12345, the text becomes
        // "&setMealType=2&timeStamp=12345&key=" followed by the key constant, leading ampersand
        // included, and its MD5 string is the token.
        sb.append("&key=").append("YOUR_SIGN_KEY");
        // A flag other than 1, 2 or 3 builds the string but sends no request.
        if (flag==1){
            getAddTimesPackages(MD5Util.getMD5Str(sb.toString()), currentTimeMillis + "");
        }else if (flag ==2){
            zhifubaoPay(MD5Util.getMD5Str(sb.toString()), currentTimeMillis + "");
        }else if (flag == 3){
            weixinPay(MD5Util.getMD5Str(sb.toString()), currentTimeMillis + "");
        }
    }

    //支付宝的支付
    private void zhifubaoPay(String token, String timeStamp) {
        // Both arguments come from getToken(2); the query below repeats the signed map's values
        // and adds the token itself.
        Log.e("AddTimeActivity", "支付宝的token：" + token);
        Log.e("AddTimeActivity", "支付宝的timeStamp：" + timeStamp);
        //请求方式选择
        Request.Builder rb = new Request.Builder();
        //请求地址和设置请求参数
        HttpUrl.Builder urlBuilder = HttpUrl.parse(HttpUtils.ALI_PAY).newBuilder();
        //将参数添加到 url 中
        urlBuilder.addQueryParameter("timeStamp", timeStamp);
        urlBuilder.addQueryParameter("token", token);
        urlBuilder.addQueryParameter("mobileStr", SpUtil.getInstance().getString("localPhone"));
        urlBuilder.addQueryParameter("buyItemID", mAddTimeId + "");
        urlBuilder.addQueryParameter("xhmobileStr", SpUtil.getInstance().getString("usePaySuccessTrumpet"));
        urlBuilder.addQueryParameter("payType", 2 + "");
        //执行设置
        rb.url(urlBuilder.build());
        //创建请求
        Request request = rb.build();
        //发送请求
        OkHttpClient mOkHttpClient = new OkHttpClient();
        //方式选择
        Call call = mOkHttpClient.newCall(request);
        //执行请求
        call.enqueue(new Callback() {
            //请求失败回调
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // On a network failure the dialog is not dismissed here but handed to showFailure
                // along with REQUEST_FAILED.
                showFailure(REQUEST_FAILED, mDialog);
            }

            //请求成功回调
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                //获取服务器返回的数据
                String data = response.body().string();
                Log.e("AddTimeActivity", "支付宝的接口：" + data);
                String code = null;
                String msg = null;
                try {
                    // code and msg are read before msg is parsed again as its own JSON object. If
                    // msg is not an object, the exception is caught, code keeps its value and the
                    // branch below still follows it. If the outer parse fails, code stays null and
                    // the else branch runs.
                    JSONObject jsonObject = new JSONObject(data);
                    code = jsonObject.get("code").toString();
                    msg = jsonObject.get("msg").toString();

                    JSONObject object = new JSONObject(msg);
                    mOrderString = object.get("orderString");
                    Log.e("AddTimeActivity", "数据:" + mOrderString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Only a code string equal to 88888 starts Alipay; any other value, including
                // null, shows msg as a toast and closes the dialog.
                if ("88888".equals(code)) {
                    //请求支付宝接口
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // getInstance is called with this activity before the static pay call,
                            // and its result is not kept; both run on the UI thread because they
                            // are posted through runOnUiThread.
                            PayUtils.getInstance(AddTimeActivity.this);
                            PayUtils.pay(PayUtils.PAY_TYPE_ALI, mOrderString.toString());
                        }
                    });
                } else {
                    // msg is assigned twice, so it is not effectively final; a final copy is taken
                    // for use inside the anonymous Runnable.
                    String finalMsg = msg;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AddTimeActivity.this, finalMsg, Toast.LENGTH_SHORT).show();
                            mDialog.dismiss();
                        }
                    });
                }

            }
        });
    }

    //微信支付
    private void weixinPay(String token, String timeStamp) {
        // Follows the same request flow as zhifubaoPay, but sends to HttpUtils.WX_PAY with the
        // token from getToken(3).
        Log.e("AddTimeActivity", "微信的token：" + token);
        Log.e("AddTimeActivity", "微信的timeStamp：" + timeStamp);
        Log.e("AddTimeActivity", "号码：" + SpUtil.getInstance().getString("usePaySuccessTrumpet"));
        //请求方式选择
        Request.Builder rb = new Request.Builder();
        //请求地址和设置请求参数
        HttpUrl.Builder urlBuilder = HttpUrl.parse(HttpUtils.WX_PAY).newBuilder();
        //将参数添加到 url 中
        urlBuilder.addQueryParameter("timeStamp", timeStamp);
        urlBuilder.addQueryParameter("token", token);
        urlBuilder.addQueryParameter("mobileStr", SpUtil.getInstance().getString("localPhone"));
        urlBuilder.addQueryParameter("buyItemID", mAddTimeId + "");
        urlBuilder.addQueryParameter("xhmobileStr", SpUtil.getInstance().getString("usePaySuccessTrumpet"));
        urlBuilder.addQueryParameter("payType", 2 + "");
        //执行设置
        rb.url(urlBuilder.build());
        //创建请求
        Request request = rb.build();
        //发送请求
        OkHttpClient mOkHttpClient = new OkHttpClient();
        //方式选择
        Call call = mOkHttpClient.newCall(request);
        //执行请求
        call.enqueue(new Callback() {
            //请求失败回调
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                showFailure(REQUEST_FAILED, mDialog);
            }

            //请求成功回调
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                //获取服务器返回的数据
                String data = response.body().string();
                Log.e("AddTimeActivity", "微信的接口：" + data);
                String code = null;
                String msg = null;
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    code = jsonObject.get("code").toString();
                    msg = jsonObject.get("msg").toString();

                    // The nested msg object supplies seven WeChat order fields; a missing key
                    // throws JSONException at that get, leaving the later fields with their
                    // previous values while code is already set.
                    JSONObject object = new JSONObject(msg);
                    mPackage = object.get("package");
                    mAppid = object.get("appid");
                    mSign = object.get("sign");
                    mPrepayid = object.get("prepayid");
                    mMchId = object.get("mch_id");
                    mNoncestr = object.get("noncestr");
                    mTimestamp = object.get("timestamp");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Uses the same 88888 check as the Alipay callback, here starting WeChat payment.
                if ("88888".equals(code)) {
                    //请求微信接口
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PayUtils.getInstance(AddTimeActivity.this);
                            // The seven fields are joined in the fixed order appid, mch_id,
                            // prepayid, package, noncestr, timestamp, sign, with a different
                            // separator (! @ # $ & *) between each pair; reordering them changes
                            // the string PayUtils.pay receives.
                            PayUtils.pay(PayUtils.PAY_TYPE_WX, mAppid + "!" + mMchId + "@" +mPrepayid + "#" + mPackage + "$" +mNoncestr + "&" + mTimestamp + "*" + mSign);
                        }
                    });
                } else {
                    // Copied into a final local for the Runnable, as in zhifubaoPay.
                    String finalMsg = msg;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AddTimeActivity.this, finalMsg, Toast.LENGTH_SHORT).show();
                            mDialog.dismiss();
                        }
                    });
                }

            }
        });
    }

    //获取通话时长数据的请求
    private void getAddTimesPackages(String token, String timeStamp) {
        Log.e("AddTimeActivity", "通话时长套餐的token：" + token);
        Log.e("AddTimeActivity", "通话时长套餐的timeStamp：" + timeStamp);
        //请求方式选择
        Request.Builder rb = new Request.Builder();
        //请求地址和设置请求参数
        HttpUrl.Builder urlBuilder = HttpUrl.parse(HttpUtils.GET_TALK_TIME_SET_MEAL).newBuilder();
        //将参数添加到 url 中
        urlBuilder.addQueryParameter("timeStamp", timeStamp);
        urlBuilder.addQueryParameter("token", token);
        // setMealType 2 here matches the value getToken(1) put into the signed map.
        urlBuilder.addQueryParameter("setMealType", 2 + "");
        //执行设置
        rb.url(urlBuilder.build());
        //创建请求
        Request request = rb.build();
        //发送请求
        OkHttpClient mOkHttpClient = new OkHttpClient();
        //方式选择
        Call call = mOkHttpClient.newCall(request);
        //执行请求
        call.enqueue(new Callback() {
            //请求失败回调
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                showFailure(REQUEST_FAILED, mDialog);
            }

            //请求成功回调
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                //获取服务器返回的数据
                String data = response.body().string();
                Log.e("AddTimeActivity", "获取通话时长套餐的接口：" + data);
                String code = null;
                try {
                    // Only the top-level code is read at this point; a body that cannot be parsed
                    // leaves code null and falls through to the failure branch.
                    code = new JSONObject(data).get("code").toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if ("88888".equals(code)) {
                    // The whole body is parsed into AddTimeBean on the OkHttp thread; only the
                    // view updates are posted to the UI thread.
                    mAddTimeBean = new Gson().fromJson(data, AddTimeBean.class);
                    //显示套餐列表
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAddTimeRecyclerview.setLayoutManager(new GridLayoutManager(AddTimeActivity.this, 2, GridLayoutManager.VERTICAL, false));
                            mAddTimeAdapter = new AddTimeAdapter(AddTimeActivity.this, mAddTimeBean);
                            mAddTimeRecyclerview.setAdapter(mAddTimeAdapter);
                            // Registering the listener sends item taps to onViewClick, which
                            // stores mAddTimeId and fills the price text.
                            mAddTimeAdapter.setViewClickListener(AddTimeActivity.this);
                            // The loading dialog from onCreate closes only after the grid has its
                            // adapter.
                            mDialog.dismiss();
                        }
                    });
                } else {
                    // Any code other than 88888 is handled the same way as a network failure.
                    showFailure(REQUEST_FAILED, mDialog);
                }
            }
        });
    }

    //初始化控件
    private void initView() {
        mIvAddTimeBack = findViewById(R.id.iv_add_time_back);
        mIvAddTimeHelp = findViewById(R.id.iv_add_time_help);
        mAddTimeRecyclerview = findViewById(R.id.add_time_recyclerview);
        mRlAddTimeZhifubao = findViewById(R.id.rl_add_time_zhifubao);
        mIvAddTimeZhifubao = findViewById(R.id.iv_add_time_zhifubao);
        mRlAddTimeWeixin = findViewById(R.id.rl_add_time_weixin);
        mIvAddTimeWeixin = findViewById(R.id.iv_add_time_weixin);
        mTvAddTimePrice = findViewById(R.id.tv_add_time_price);
        mTvAddTimeConfirm = findViewById(R.id.tv_add_time_confirm);

        // The back and help icons, both pay rows and the confirm button share onClick;
        // mIvAddTimeWeixin and mIvAddTimeZhifubao only show the selection state and get no
        // listener.
        mIvAddTimeBack.setOnClickListener(this);
        mIvAddTimeHelp.setOnClickListener(this);
        mRlAddTimeZhifubao.setOnClickListener(this);
        mRlAddTimeWeixin.setOnClickListener(this);
        mTvAddTimeConfirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //返回我的界面
            case R.id.iv_add_time_back:
                finish();
                break;
            //跳转帮助中心的页面
            case R.id.iv_add_time_help:
                startActivity(new Intent(this, HelpActivity.class));
                break;
            //微信选择
            case R.id.rl_add_time_weixin:
                // Choosing a method only swaps the two check icons and sets payFlag; no request is
                // sent until confirm is tapped.
                payFlag = 3;
                mIvAddTimeWeixin.setImageResource(R.mipmap.icon_selected);
                mIvAddTimeZhifubao.setImageResource(R.mipmap.icon_unselect);
                break;
            //支付宝选择
            case R.id.rl_add_time_zhifubao:
                payFlag = 2;
                mIvAddTimeWeixin.setImageResource(R.mipmap.icon_unselect);
                mIvAddTimeZhifubao.setImageResource(R.mipmap.icon_selected);
                break;
            //选择完支付方式，点击立即购买的按钮
            case R.id.tv_add_time_confirm:
                // mAddTimeId stays 0 until onViewClick stores a package id, so tapping confirm
                // with no selection only shows a toast.
                if (mAddTimeId == 0) {
                    Toast.makeText(this, "请先选择套餐，再进行支付", Toast.LENGTH_SHORT).show();
                } else {
                    if (payFlag==2){
                        Log.e("AddTimeActivity", "点击的支付宝支付");
                        getToken(2);
                        // The return skips the payFlag 3 check; since payFlag is only ever set to
                        // 2 or 3, each confirm tap requests exactly one method.
                        return;
                    }
                    if (payFlag==3){
                        Log.e("AddTimeActivity", "点击的微信支付");
                        getToken(3);
                    }
                }
                break;
            default:
                break;
        }
    }

    //选择套餐的回调
    @Override
    public void onViewClick(int position, AddTimeBean.MsgBean msgBean) {
        //传递位置，刷新列表
        mAddTimeAdapter.setDefSelect(position);
        //拿到价格
        mTvAddTimePrice.setText(msgBean.getSetMealPrice() + "");
        //拿到购买记录的id
        mAddTimeId = msgBean.getSetMealId();
    }

    //支付宝 and 微信回调的接口
    @Override
    public void onPaySuccess() {
        // Each of the three outcomes shows its message and dismisses the dialog, which may already
        // be hidden after the package list loaded.
        PayUtils.showMessage("支付成功");
        //关闭旋转的圈圈
        mDialog.dismiss();

    }

    @Override
    public void onPayError() {
        PayUtils.showMessage("支付失败");
        //关闭旋转的圈圈
        mDialog.dismiss();
    }

    @Override
    public void onPayCancel() {
        PayUtils.showMessage("取消支付");
        //关闭旋转的圈圈
        mDialog.dismiss();
    }

    //销毁时移除支付回调的监听并关闭弹窗
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listener pairs with the addListener call in onCreate, so pay results stop
        // reaching this activity once it is destroyed.
        PayListenerUtils.getInstance(this).removeListener(this);
        // Dismissing here keeps the dialog from staying attached to the window of a destroyed
        // activity.
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
}
