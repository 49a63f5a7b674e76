/*
 * Runs the package purchase screen. It loads the package list with a signed HTTP request, lets the
 * user choose a package, a number and a usage, then requests an order from either the ALI_PAY or
 * the WX_PAY endpoint and hands the reply to PayUtils.pay. Every request goes through getToken,
 * which builds a sorted parameter string, hashes it with MD5Util and passes the hash and one
 * timestamp to the method its flag selects. The number and usage arrive by broadcast from
 * SelectTrumpetActivity and TrumpetUseActivity and stay in fields until payment. The payment
 * outcome comes back through the PayResultListener callbacks, which are registered in onCreate and
 * removed in onDestroy, while mDialog covers the screen during each network step.
 */
package com.calsanex.xhb.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.calsanex.xhb.MainActivity;
import com.calsanex.xhb.R;
import com.calsanex.xhb.adapter.BuyPackagesAdapter;
import com.calsanex.xhb.base.BaseActivity;
import com.calsanex.xhb.bean.BuyPackagesBean;
import com.calsanex.xhb.listeren.PayResultListener;
import com.calsanex.xhb.util.AppManager;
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

/**
 * Serves as the click listener for its own rows, the adapter's item listener and the payment
 * result listener, so all three routes read and write the same selection fields.
 */
public class BuyPackagesActivity extends BaseActivity implements View.OnClickListener, BuyPackagesAdapter.ViewClickListener, PayResultListener {

    private ImageView mIvBuyPackagesBack;
    private ImageView mIvBuyPackagesHelp;
    private RecyclerView mBuyPackagesRecyclerview;
    private LinearLayout mLlSelectedPhone;
    private TextView mTvBuyPackagesPhone;
    private LinearLayout mLlTrumpetUse;
    private RelativeLayout mRlBuyPackagesZhifubao;
    private ImageView mIvBuyPackagesZhifubao;
    private RelativeLayout mRlBuyPackagesWeixin;
    private ImageView mIvBuyPackagesWeixin;
    private TextView mTvBuyPackagesPrice;
    private TextView mTvBuyPackagesConfirm;
    private BuyPackagesAdapter mBuyPackagesAdapter;
    private BuyPackagesBean mBuyPackagesBean;
    private AlertDialog mDialog;
    /**
     * Selects the payment route: 2 for PAY_TYPE_ALI and 3 for PAY_TYPE_WX, the same values
     * getToken takes as its flag. onCreate sets 2, so that row is the default.
     */
    private int payFlag;
    /**
     * Holds the order string read from the ALI_PAY reply on the network thread, which is read back
     * on the UI thread when PayUtils.pay runs.
     */
    private Object mOrderString;

    /**
     * Hold the WX_PAY reply fields as the raw objects taken from the JSON, later joined into one
     * string for PayUtils.pay.
     */
    private Object mPackage;
    private Object mAppid;
    private Object mSign;
    private Object mPrepayid;
    private Object mMchId;
    private Object mNoncestr;
    private Object mTimestamp;
    /**
     * Holds the number chosen in SelectTrumpetActivity, set by selectedTrumpetReceiver; it stays
     * null until that broadcast arrives.
     */
    private String mSelectedTrumpet;
    /**
     * Holds the id of the chosen package. While it is 0, onClick refuses payment, which also
     * covers the time before the package list has loaded.
     */
    private int mBuyPackagesId;
    private TextView mTvChange;
    /**
     * Set by trumpetUseReceiver. mTrumpetUseType is only displayed, while the scenario and company
     * name are signed and sent with the order.
     */
    private String mTrumpetUseType;
    private String mUseScenarios;
    private String mCorporateName;

    /**
     * The notice dialog and its WebView exist only after showNotice has run, so onDestroy
     * null-checks both.
     */
    private AlertDialog mDialogNotice;
    private WebView mWebView;
    private ProgressBar mProgressbar;



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_packages);

        // Pairs with removeListener in onDestroy, so onPaySuccess, onPayError and onPayCancel
        // reach this activity only while it is alive.
        PayListenerUtils.getInstance(this).addListener(this);

        //加载支付弹框
        View view = View.inflate(this, R.layout.dialog, null);
        // The dialog is not cancelable, so the user cannot leave it while the package list or an
        // order request is in flight; only code dismisses it.
        mDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                .setView(view)
                .setCancelable(false)
                .create();

        //默认支付宝支付
        payFlag = 2;
        // Shown before initView and the first request, so the screen stays covered until
        // getAllPackages fills the list.
        mDialog.show();

        initView();

        //第一次进入页面时，只有timeStamp参数
        getToken(1);

        // The notice opens on every visit until its agreement button stores a value under
        // isOpenNotice. Closing it any other way leaves the key empty, so it opens again next
        // time.
        if (TextUtils.isEmpty(SpUtil.getInstance().getString("isOpenNotice"))) {
            showNotice();
        }

        //注册小号用途的广播接收者
        IntentFilter intentFilterUse = new IntentFilter(TrumpetUseActivity.action);
        // Both receivers are field initializers, so they already exist here; each is unregistered
        // once in onDestroy.
        registerReceiver(trumpetUseReceiver,intentFilterUse);

        //注册选中号码的广播接收者
        IntentFilter intentFilter = new IntentFilter(SelectTrumpetActivity.action);
        registerReceiver(selectedTrumpetReceiver,intentFilter);
    }

    //使用规则弹框
    @SuppressLint("JavascriptInterface")
    private void showNotice() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewNotice = inflater.inflate(R.layout.dialog_notice, null);

        mProgressbar = viewNotice.findViewById(R.id.progressbar);
        mWebView = viewNotice.findViewById(R.id.webview);
        // The WebView keeps only the last client set, so webViewClient, set a few lines below,
        // replaces this one.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(HttpUtils.TEST_URL + "/aiyoule_wx_fanli/xhb/instructions.html");

        mWebView.setWebChromeClient(webChromeClient);
        mWebView.setWebViewClient(webViewClient);
        WebSettings webSettings = mWebView.getSettings();//获取webview设置属性
        webSettings.setJavaScriptEnabled(true);// 启用js功能
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);//不使用缓存
        webSettings.setSupportZoom(false);// 不支持缩放
        webSettings.setBuiltInZoomControls(false);// 不显示缩放按钮


        // Only this button writes isOpenNotice; any non-empty value, here "2", makes onCreate's
        // TextUtils.isEmpty check skip the notice.
        TextView btAgreement = viewNotice.findViewById(R.id.bt_agreement);
        btAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SpUtil.getInstance().putString("isOpenNotice", "2");
                mDialogNotice.dismiss();
            }
        });

        // Unlike mDialog this one is cancelable, so back or an outside tap closes it without
        // recording agreement.
        mDialogNotice = new AlertDialog.Builder(this)
                .setView(viewNotice)
                .setCancelable(true)
                .show();

    }

    //该类是view(即webview)辅助类
    private WebViewClient webViewClient = new WebViewClient(){

        //页面加载完成的时候
        @Override
        public void onPageFinished(WebView view, String url) {
            // Hides the bar that onPageStarted showed and onProgressChanged advanced.
            mProgressbar.setVisibility(View.GONE);
        }

        //页面开始加载的时候
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mProgressbar.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //拦截url
            Log.i("ansen","拦截url:" + url);
            // Returning true stops the WebView from loading this exact URL. Any other URL falls
            // through to the default, which lets the WebView load it in place.
            if (url.equals("http://www.google.com/")) {
                Toast.makeText(BuyPackagesActivity.this, "国内不能访问google,拦截该url", Toast.LENGTH_LONG).show();
                return true;//表示拦截生效了
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

    };

    //该类是webview封装好的，专门为了支持javascript和页面装饰，包括一些alert弹框，页面加载进度，页面图标和标题等处理的
    private WebChromeClient webChromeClient = new WebChromeClient(){

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            //为了支持javascript的alert弹框
            AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());
            b.setMessage(message).setPositiveButton("确定", null);
            b.setCancelable(false);
            b.create().show();
            // The native dialog only displays the message. Confirming right away lets the page's
            // alert return without waiting for the user to press the button.
            result.confirm();
            return true;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            Log.e("ansen","网页标题:" + title);
        }

        // newProgress runs from 0 to 100 and is copied straight to the bar, so a bar with the
        // default max of 100 fills as the page loads.
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            //设置页面加载进度
            mProgressbar.setProgress(newProgress);
        }

    };


    /**
     * Signs the parameters for the request named by flag: 1 for getAllPackages, 2 for zhifubaoPay,
     * 3 for weixinPay. Any other flag signs an empty map and sends nothing. The timestamp captured
     * here is passed on, so the value sent is the same clock reading that was signed for flag 1.
     */
    private void getToken(int flag) {
        final long timeStamp = System.currentTimeMillis();
        Log.e("BuyPackagesActivity", timeStamp + "");

        //根据传递值传递相应的参数
        final Map<String,String> params = new HashMap<>();
        if (flag == 1) {//第一次进入页面时，只有timeStamp参数
            Log.e("BuyPackagesActivity", "参数只有timeStamp");
            // For flag 1, the signed pairs match what getAllPackages puts in the query besides the
            // token: setMealType=1 and this timeStamp.
            params.put("setMealType", "1");
            params.put("timeStamp", timeStamp + "");
        } else if (flag == 2) {//点击立即支付时，参数有好多
            // Flags 2 and 3 sign the same six pairs that zhifubaoPay and weixinPay add to the
            // query after timeStamp and token.
            params.put("mobileStr", SpUtil.getInstance().getString("localPhone"));
            params.put("buyItemID", mBuyPackagesId + "");
            params.put("xhmobileStr", mSelectedTrumpet);//选中的小号
            params.put("payType", "1");
            params.put("mobilePurpose", mUseScenarios);//使用场景
            params.put("detail", mCorporateName);//营业执照上的公司名
        } else if (flag == 3) {//点击立即支付时，参数有好多
            params.put("mobileStr", SpUtil.getInstance().getString("localPhone"));
            params.put("buyItemID", mBuyPackagesId + "");
            params.put("xhmobileStr", mSelectedTrumpet);//选中的小号
            params.put("payType", "1");
            params.put("mobilePurpose", mUseScenarios);//使用场景
            params.put("detail", mCorporateName);//营业执照上的公司名
        }

        //转化成数组，然后进行排序
        String[] keys = params.keySet().toArray(new String[0]);
        // Sorting fixes the key order regardless of how the HashMap iterates. For flag 2 it yields
        // buyItemID, detail, mobilePurpose, mobileStr, payType, xhmobileStr; mobilePurpose comes
        // before mobileStr because 'P' sorts before 'S'.
        Arrays.sort(keys);

        //追加字符串
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            // Every pair gets a leading ampersand, including the first. For flag 1 with timeStamp
            // 12345, the loop builds "&setMealType=1&timeStamp=12345".
            sb.append("&").append(key).append("=").append(params.get(key));
        }
        // The sign key goes last, after the sorted pairs, so the flag 1 example becomes
        // "&setMealType=1&timeStamp=12345&key=" plus the key before MD5Util hashes it.
        sb.append("&key=").append("YOUR_SIGN_KEY");

        //字符串转换成MD5加密(这个token跟上面传递的参数相同)
        if (flag == 1) {
            // The hash is sent as token and the same timestamp string as timeStamp, so both come
            // from one clock reading.
            getAllPackages(MD5Util.getMD5Str(sb.toString()), timeStamp + "");
        } else if (flag == 2) {
            zhifubaoPay(MD5Util.getMD5Str(sb.toString()), timeStamp + "");
        } else if (flag == 3) {
            weixinPay(MD5Util.getMD5Str(sb.toString()), timeStamp + "");
        }
    }

    /**
     * Requests an order from ALI_PAY with the signed token and the current selection. On code
     * "88888" it passes the returned orderString to PayUtils.pay as PAY_TYPE_ALI; for any other
     * code it shows the server's msg and closes mDialog.
     */
    private void zhifubaoPay(String token, String timeStamp) {
        Log.e("BuyPackagesActivity", "支付宝的token：" + token);
        Log.e("BuyPackagesActivity", "支付宝的timeStamp：" + timeStamp);

        Request.Builder builder = new Request.Builder();
        //添加路径和请求参数（注意，这里带参数的是HttpUrl，而不是String）
        HttpUrl.Builder httpBuilder = HttpUrl.parse(HttpUtils.ALI_PAY).newBuilder();
        httpBuilder.addQueryParameter("timeStamp",timeStamp);
        httpBuilder.addQueryParameter("token",token);
        httpBuilder.addQueryParameter("mobileStr", SpUtil.getInstance().getString("localPhone"));
        httpBuilder.addQueryParameter("buyItemID", mBuyPackagesId + "");
        httpBuilder.addQueryParameter("xhmobileStr", mSelectedTrumpet);//选中的小号
        httpBuilder.addQueryParameter("payType", "1");
        httpBuilder.addQueryParameter("mobilePurpose", mUseScenarios);//使用场景
        httpBuilder.addQueryParameter("detail", mCorporateName);//营业执照上的公司名
        builder.url(httpBuilder.build());
        Request request = builder.build();
        OkHttpClient client = new OkHttpClient();

        Call call = client.newCall(request);
        // enqueue runs the call on an OkHttp worker thread, which is why each UI change below goes
        // through runOnUiThread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                showFailure(REQUEST_FAILED, mDialog);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once. Its msg field is itself a JSON string and is
                // parsed a second time to reach orderString.
                String result = response.body().string();
                Log.e("BuyPackagesActivity", "支付宝的接口：" + result);
                String code = null;
                String msg = null;
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    code = jsonObject.get("code").toString();
                    msg = jsonObject.get("msg").toString();

                    JSONObject msgObject = new JSONObject(msg);
                    mOrderString = msgObject.get("orderString");
                    Log.e("BuyPackagesActivity", "数据:" + mOrderString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if ("88888".equals(code)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // getInstance is called with this activity before the static pay call,
                            // and its return value is not used.
                            PayUtils.getInstance(BuyPackagesActivity.this);
                            PayUtils.pay(PayUtils.PAY_TYPE_ALI, mOrderString.toString());
                        }
                    });
                } else {
                    final String finalMsg = msg;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(BuyPackagesActivity.this, finalMsg, Toast.LENGTH_SHORT).show();
                            mDialog.dismiss();
                        }
                    });
                }

            }
        });
    }

    /**
     * Follows the same flow as zhifubaoPay but against WX_PAY. Here the msg object carries seven
     * fields, which are joined into one string for PAY_TYPE_WX.
     */
    private void weixinPay(String token, String timeStamp) {
        Log.e("BuyPackagesActivity", "微信的token：" + token);
        Log.e("BuyPackagesActivity", "微信的timeStamp：" + timeStamp);

        Request.Builder builder = new Request.Builder();
        //添加路径和请求参数（注意，这里带参数的是HttpUrl，而不是String）
        HttpUrl.Builder httpBuilder = HttpUrl.parse(HttpUtils.WX_PAY).newBuilder();
        httpBuilder.addQueryParameter("timeStamp",timeStamp);
        httpBuilder.addQueryParameter("token",token);
        httpBuilder.addQueryParameter("mobileStr", SpUtil.getInstance().getString("localPhone"));
        httpBuilder.addQueryParameter("buyItemID", mBuyPackagesId + "");
        httpBuilder.addQueryParameter("xhmobileStr", mSelectedTrumpet);//选中的小号
        httpBuilder.addQueryParameter("payType", "1");
        httpBuilder.addQueryParameter("mobilePurpose", mUseScenarios);//使用场景
        httpBuilder.addQueryParameter("detail", mCorporateName);//营业执照上的公司名
        builder.url(httpBuilder.build());
        Request request = builder.build();
        OkHttpClient client = new OkHttpClient();

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                showFailure(REQUEST_FAILED, mDialog);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                Log.e("BuyPackagesActivity", "微信的接口：" + result);
                String code = null;
                String msg = null;
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    code = jsonObject.get("code").toString();
                    msg = jsonObject.get("msg").toString();

                    JSONObject msgObject = new JSONObject(msg);

                    // The timestamp read here is the server's and is separate from the timeStamp
                    // this request sent.
                    mPackage = msgObject.get("package");
                    mAppid = msgObject.get("appid");
                    mSign = msgObject.get("sign");
                    mPrepayid = msgObject.get("prepayid");
                    mMchId = msgObject.get("mch_id");
                    mNoncestr = msgObject.get("noncestr");
                    mTimestamp = msgObject.get("timestamp");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if ("88888".equals(code)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PayUtils.getInstance(BuyPackagesActivity.this);
                            // Joins appid, mch_id, prepayid, package, noncestr, timestamp and sign
                            // in that order, separated by !, @, #, $, &, * in turn. For example,
                            // an appid "a" and mch_id "m" start the string as "a!m@".
                            PayUtils.pay(PayUtils.PAY_TYPE_WX, mAppid + "!" + mMchId + "@" + mPrepayid + "#" + mPackage + "$" + mNoncestr + "&" + mTimestamp + "*" + mSign);
                        }
                    });
                } else {
                    final String finalMsg = msg;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(BuyPackagesActivity.this, finalMsg, Toast.LENGTH_SHORT).show();
                            mDialog.dismiss();
                        }
                    });
                }

            }
        });
    }

    /**
     * Fetches the package list with the flag 1 token. On code "88888", Gson maps the whole reply
     * to BuyPackagesBean on the network thread, and the grid, adapter, default price and id are
     * then set on the UI thread.
     */
    private void getAllPackages(String token, String timeStamp) {
        Log.e("BuyPackagesActivity", "所有套餐的token：" + token);
        Log.e("BuyPackagesActivity", "所有套餐的timeStamp：" + timeStamp);

        Request.Builder builder = new Request.Builder();
        //添加路径和请求参数（注意，这里带参数的是HttpUrl，而不是String）
        HttpUrl.Builder httpBuilder = HttpUrl.parse(HttpUtils.SCREENING_OF_NUMBER).newBuilder();
        httpBuilder.addQueryParameter("timeStamp",timeStamp);
        httpBuilder.addQueryParameter("token",token);
        httpBuilder.addQueryParameter("setMealType", "1");
        builder.url(httpBuilder.build());
        Request request = builder.build();
        OkHttpClient client = new OkHttpClient();

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                showFailure(REQUEST_FAILED, mDialog);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                Log.e("BuyPackagesActivity", "获取所有套餐的接口：" + result);
                String code = null;
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    code = jsonObject.get("code").toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if ("88888".equals(code)) {
                    Log.e("BuyPackagesActivity", "获取套餐成功");
                    mBuyPackagesBean = new Gson().fromJson(result, BuyPackagesBean.class);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Two columns with vertical scrolling. The adapter is created here, so
                            // onViewClick cannot run before this point.
                            mBuyPackagesRecyclerview.setLayoutManager(new GridLayoutManager(BuyPackagesActivity.this, 2, GridLayoutManager.VERTICAL, false));
                            mBuyPackagesAdapter = new BuyPackagesAdapter(BuyPackagesActivity.this, mBuyPackagesBean);
                            mBuyPackagesRecyclerview.setAdapter(mBuyPackagesAdapter);
                            mBuyPackagesAdapter.setViewClickListener(BuyPackagesActivity.this);
                            //设置默认选中的是第二个
                            mBuyPackagesAdapter.setDefSelect(1);

                            // Matches setDefSelect(1): the second entry's price and id become the
                            // starting selection. This needs at least two entries in getMsg(),
                            // because get(1) throws on a shorter list.
                            mTvBuyPackagesPrice.setText(mBuyPackagesBean.getMsg().get(1).getSetMealPrice() + "");
                            // Replaces the 0 that blocked payment, so the package check in onClick
                            // passes without a tap.
                            mBuyPackagesId = mBuyPackagesBean.getMsg().get(1).getSetMealId();

                            // Dismissed only after the list is shown, which removes the cover that
                            // onCreate put up.
                            mDialog.dismiss();
                        }
                    });
                } else {
                    showFailure(REQUEST_FAILED, mDialog);
                }

            }
        });
    }

    /**
     * Binds the views and sends every clickable one to onClick. It runs before getToken(1) because
     * the response handler writes to mBuyPackagesRecyclerview and mTvBuyPackagesPrice.
     */
    private void initView() {
        mIvBuyPackagesBack = findViewById(R.id.iv_buy_packages_back);
        mIvBuyPackagesHelp = findViewById(R.id.iv_buy_packages_help);
        mBuyPackagesRecyclerview = findViewById(R.id.buy_packages_recyclerview);
        mLlSelectedPhone = findViewById(R.id.ll_selected_phone);
        mTvBuyPackagesPhone = findViewById(R.id.tv_buy_packages_phone);
        mLlTrumpetUse = findViewById(R.id.ll_trumpet_use);
        mTvChange = findViewById(R.id.tv_change);
        mRlBuyPackagesZhifubao = findViewById(R.id.rl_buy_packages_zhifubao);
        mIvBuyPackagesZhifubao = findViewById(R.id.iv_buy_packages_zhifubao);
        mRlBuyPackagesWeixin = findViewById(R.id.rl_buy_packages_weixin);
        mIvBuyPackagesWeixin = findViewById(R.id.iv_buy_packages_weixin);
        mTvBuyPackagesPrice = findViewById(R.id.tv_buy_packages_price);
        mTvBuyPackagesConfirm = findViewById(R.id.tv_buy_packages_confirm);
        mIvBuyPackagesBack.setOnClickListener(this);
        mIvBuyPackagesHelp.setOnClickListener(this);
        mLlSelectedPhone.setOnClickListener(this);
        mLlTrumpetUse.setOnClickListener(this);
        mRlBuyPackagesZhifubao.setOnClickListener(this);
        mRlBuyPackagesWeixin.setOnClickListener(this);
        mTvBuyPackagesConfirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The two payment rows only change payFlag and the check icons; nothing is sent until the
        // confirm button is pressed.
        switch (view.getId()) {
            case R.id.iv_buy_packages_back:
                finish();
                break;
            case R.id.iv_buy_packages_help:
                //跳转至帮助界面
                startActivity(new Intent(this, HelpActivity.class));
                break;
            case R.id.ll_selected_phone:
                //小号选择界面
                startActivity(new Intent(this, SelectTrumpetActivity.class));
                break;
            case R.id.ll_trumpet_use:
                //小号用途界面
                startActivity(new Intent(this, TrumpetUseActivity.class));
                break;
            case R.id.rl_buy_packages_zhifubao:
                //选择支付宝支付
                payFlag = 2;
                mIvBuyPackagesZhifubao.setImageResource(R.mipmap.icon_selected);
                mIvBuyPackagesWeixin.setImageResource(R.mipmap.icon_unselect);
                break;
            case R.id.rl_buy_packages_weixin:
                //选择微信支付
                payFlag = 3;
                mIvBuyPackagesZhifubao.setImageResource(R.mipmap.icon_unselect);
                mIvBuyPackagesWeixin.setImageResource(R.mipmap.icon_selected);
                break;
            case R.id.tv_buy_packages_confirm:
                //点击立即支付
                if (mBuyPackagesId == 0) {
                    Toast.makeText(this, "请先选择套餐，再进行支付", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (mTvBuyPackagesPhone.getText().toString().equals("选择小号")) {
                    Toast.makeText(this, "请先选择号码，再进行支付", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (mTvChange.getText().toString().equals("小号用途（必选）")) {
                    Toast.makeText(this, "请先选择小号用途，再进行支付", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (SpUtil.getInstance().getString("numberCount").equals("1")) {
                    Toast.makeText(this, "您所购买的号码数量达到上限", Toast.LENGTH_SHORT).show();
                    return;
                }
                // mDialog is shown before getToken so the screen stays blocked while the order
                // request runs. onCreate and the two payment rows set payFlag only to 2 or 3.
                if (payFlag == 2) {
                    Log.e("BuyPackagesActivity", "点击的支付宝支付");
                    mDialog.show();
                    getToken(2);
                } else if (payFlag == 3) {
                    Log.e("BuyPackagesActivity", "点击的微信支付");
                    mDialog.show();
                    getToken(3);
                }
                break;
        }
    }

    //在应用关闭的时候销毁webView
    @Override
    protected void onDestroy() {
        // The notice WebView is blanked, its history cleared, detached from its parent and
        // destroyed, then the field is set to null.
        if (mWebView != null) {
            mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            mWebView.clearHistory();

            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
        // Each receiver is unregistered once here, matching its single registerReceiver call in
        // onCreate.
        unregisterReceiver(selectedTrumpetReceiver);
        unregisterReceiver(trumpetUseReceiver);
        PayListenerUtils.getInstance(this).removeListener(this);

        // Dismissing here leaves no showing dialog attached to a finished activity.
        if (mDialog != null) {
            mDialog.dismiss();
        }

        if (mDialogNotice != null) {
            mDialogNotice.dismiss();
        }
    }

    /**
     * Moves the adapter's highlight to pos and copies that package's price and id, the same pair
     * getAllPackages set for index 1.
     */
    @Override
    public void onViewClick(int pos, BuyPackagesBean.MsgBean msgBean) {
        //点击套餐，显示相应的价格
        mBuyPackagesAdapter.setDefSelect(pos);
        mTvBuyPackagesPrice.setText(msgBean.getSetMealPrice() + "");
        mBuyPackagesId = msgBean.getSetMealId();
    }

    /**
     * On success, mDialog is closed, every activity tracked by AppManager is finished,
     * MainActivity is started, and then this activity finishes itself too.
     */
    @Override
    public void onPaySuccess() {
        PayUtils.showMessage("支付成功");
        mDialog.dismiss();
        AppManager.finishAllActivity();
        startActivity(new Intent(BuyPackagesActivity.this, MainActivity.class));
        BuyPackagesActivity.this.finish();
    }

    /**
     * Error and cancel only report the outcome and close mDialog, leaving the selection in place
     * so the user can pay again.
     */
    @Override
    public void onPayError() {
        PayUtils.showMessage("支付失败");
        mDialog.dismiss();
    }

    @Override
    public void onPayCancel() {
        PayUtils.showMessage("取消支付");
        mDialog.dismiss();
    }

    //接收选中号码的广播
    BroadcastReceiver selectedTrumpetReceiver = new BroadcastReceiver() {
        // The label set here replaces the placeholder text that onClick checks before allowing
        // payment.
        @Override
        public void onReceive(Context context, Intent intent) {
            mSelectedTrumpet = intent.getExtras().getString("selectedTrumpet");
            Log.e("BuyPackagesActivity", "接收到选中的号码：" + mSelectedTrumpet);
            mTvBuyPackagesPhone.setText(mSelectedTrumpet);
        }
    };

    //接收小号用途界面的广播
    BroadcastReceiver trumpetUseReceiver = new BroadcastReceiver() {
        // Stores all three extras. mTvChange shows the usage type, replacing the placeholder
        // checked in onClick, while the scenario and company name go into the signed order
        // request.
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("BuyPackagesActivity", "接收到了小号用途的广播");
            mTrumpetUseType = intent.getExtras().getString("trumpetUseType");
            mUseScenarios = intent.getExtras().getString("useScenarios");
            mCorporateName = intent.getExtras().getString("corporateName");

            mTvChange.setText(mTrumpetUseType);
            Log.e("接收到的行业", "行业：" + mTrumpetUseType);
            Log.e("接收到的使用场景", "使用场景：" + mUseScenarios);
            Log.e("接收到的公司名称", "公司名称：" + mCorporateName);

        }
    };




}
