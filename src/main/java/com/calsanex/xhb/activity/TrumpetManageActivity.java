/*
 * Shows the user's trumpet number, city and expiry time, plus a menu that opens related screens.
 * When the stored "freeUse" flag is "1", onCreate fills the three text views straight from stored
 * preferences and makes no request. Otherwise it shows a loading dialog, getToken signs the
 * request parameters, and getTrumpetData sends an OkHttp GET. Its callback parses the JSON reply
 * on a background thread, stores the values in the Object fields, then updates the views and
 * dismisses the dialog on the UI thread. Network errors and non-success replies go to showFailure
 * together with the dialog.
 */
package com.calsanex.xhb.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calsanex.xhb.R;
import com.calsanex.xhb.base.BaseActivity;
import com.calsanex.xhb.util.HttpUtils;
import com.calsanex.xhb.util.MD5Util;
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

public class TrumpetManageActivity extends BaseActivity implements View.OnClickListener {

    private TextView mTvTrumpetManagePhone;
    private TextView mTvTrumpetManageCity;
    private TextView mTvTrumpetManageTime;
    private ImageView mIvTrumpetManageBack;
    private ImageView mIvTrumpetManageHelp;
    private RelativeLayout mRlTrumpetManageAddTime;
    private RelativeLayout mRlTrumpetManageMineTrumpet;
    private RelativeLayout mRlTrumpetManageBuyPackages;
    private RelativeLayout mRlTrumpetManageUserAgreement;
    private RelativeLayout mRlTrumpetManageAboutUs;
    private RelativeLayout mRlTrumpetManagePrivacyPolicy;
    /**
     * Hold the raw results of JSONObject.get. They are written on the OkHttp callback thread and
     * read inside the runOnUiThread block. They become text through + "", so a JSON null shows as
     * "null".
     */
    private Object mMobileNum;
    private Object mCity;
    private Object mExpireTime;
    private AlertDialog mDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trumpet_manage);
        View view = View.inflate(this, R.layout.dialog, null);
        // Built before either branch runs, so both branches can use it. setCancelable(false) stops
        // the back key from closing it, so it stays up until code dismisses it.
        mDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setView(view).setCancelable(false).create();
        initView();  //控件初始化
        //这样是为了免费体验过来的用户能够看到自己的喇叭信息
        if (SpUtil.getInstance().getString("freeUse").equals("1")) {
            Log.e("HomeActivity", "免费体验过来的用户");
            mTvTrumpetManageCity.setText(SpUtil.getInstance().getString("freeUseCity"));
            mTvTrumpetManagePhone.setText(SpUtil.getInstance().getString("freeUseMobileNum"));
            mTvTrumpetManageTime.setText("有效期：" + SpUtil.getInstance().getString("freeUseExpireTime"));
        } else {
            mDialog.show(); //加载条
            getToken(); //这个是为了获取统一的token
        }
    }

    /**
     * 这个是为了获取统一的token
     */
    private void getToken() {
        //生成时间戳
        long timeStamp = System.currentTimeMillis();
        Log.e("TrumpetManageActivity", timeStamp + "");
        //给map集合添加参数
        Map<String, String> timeStampMap = new HashMap<>();
        // getTrumpetData sends these same values as query parameters, reading them from the same
        // preferences. If a parameter is added or renamed, both places must change together or the
        // signature will not match.
        timeStampMap.put("userMobile", SpUtil.getInstance().getString("localPhone"));
        timeStampMap.put("sMobileById", SpUtil.getInstance().getString("usePaySuccessTrumpet"));
        timeStampMap.put("timeStamp", timeStamp + "");
        //按照键的字母顺序拼接数据
        String[] array = timeStampMap.keySet().toArray(new String[0]);
        // Sorting the keys makes the signed string independent of HashMap iteration order. The
        // keys sort as sMobileById, timeStamp, userMobile. With id 7, time 12345 and phone 100,
        // the string is "&sMobileById=7&timeStamp=12345&userMobile=100", and it keeps its leading
        // "&".
        Arrays.sort(array);
        StringBuilder sb = new StringBuilder();
        for (String key : array) {
            sb.append("&").append(key).append("=").append(timeStampMap.get(key));
        }
        // The token is the MD5 of that string with "&key=" and the fixed sign key appended. A null
        // preference value would be appended as the text "null".
        String token = MD5Util.getMD5Str(sb.append("&key=").append("YOUR_SIGN_KEY").toString());
        //得到token之后，获取如下参数：
        //token签名值、当前用户手机号码、String sMobileById喇叭id、long timeStamp当前时间戳
        getTrumpetData(token, timeStamp + "");
    }

    /**
     * The timeStamp passed in must be the same one that was signed, because the token covers it.
     */
    private void getTrumpetData(String token, String timeStamp) {
        Log.e("TrumpetManageActivity", token);
        Log.e("TrumpetManageActivity", "号码：" + SpUtil.getInstance().getString("usePaySuccessTrumpet"));
        Request.Builder requestBuilder = new Request.Builder();
        // addQueryParameter percent-encodes each value, whereas the signature was computed over
        // the raw values.
        HttpUrl.Builder build = HttpUrl.parse(HttpUtils.SEND_MY_SMOBILE_BY_ID).newBuilder();
        // 向url添加查询参数
        build.addQueryParameter("timeStamp", timeStamp);
        build.addQueryParameter("token", token);
        build.addQueryParameter("userMobile", SpUtil.getInstance().getString("localPhone"));
        build.addQueryParameter("sMobileById", SpUtil.getInstance().getString("usePaySuccessTrumpet"));
        requestBuilder.url(build.build());
        Request request = requestBuilder.build();
        OkHttpClient okHttpClient = new OkHttpClient();
        // enqueue returns at once, and both callbacks run on an OkHttp background thread. That is
        // why the view updates below go through runOnUiThread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // The network exception is only printed; the user gets the generic REQUEST_FAILED
                // text.
                showFailure(REQUEST_FAILED, mDialog);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                Log.e("HomeActivity", "获取号码查询的接口：" + result);
                // If the body is not valid JSON, code stays null and msg keeps REQUEST_FAILED, so
                // the else branch reports the generic failure.
                String code = null;
                String msg = REQUEST_FAILED;
                try {
                    JSONObject object = new JSONObject(result);
                    code = object.get("code").toString();
                    msg = object.get("msg").toString();
                    // The "msg" field is itself parsed as a JSON string. If it holds plain text
                    // instead, parsing fails here after code and msg are already set. The three
                    // fields then keep their earlier values, and a non-success code shows that
                    // text through showFailure.
                    JSONObject msgObject = new JSONObject(msg);
                    mCity = msgObject.get("city");
                    mMobileNum = msgObject.get("sMobileNum");
                    mExpireTime = msgObject.get("expireTime");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Calling equals on the literal lets a null code fall to the else branch instead
                // of throwing. If the code matches but msg was not parseable, the views show the
                // fields' earlier values, which are null on the first load.
                if ("88888".equals(code)) {
                    //界面更新要回到主线程
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mTvTrumpetManagePhone.setText(mMobileNum + "");
                            mTvTrumpetManageCity.setText(mCity + "");
                            mTvTrumpetManageTime.setText("有效期：" + mExpireTime);
                            //加载框消失
                            mDialog.dismiss();
                        }
                    });
                } else {
                    showFailure(msg, mDialog);
                }
            }
        });
    }

    /**
     * 初始化控件
     */
    private void initView() {
        mIvTrumpetManageBack = findViewById(R.id.iv_trumpet_manage_back);
        mIvTrumpetManageHelp = findViewById(R.id.iv_trumpet_manage_help);
        mTvTrumpetManagePhone = findViewById(R.id.tv_trumpet_manage_phone);
        mTvTrumpetManageCity = findViewById(R.id.tv_trumpet_manage_city);
        mTvTrumpetManageTime = findViewById(R.id.tv_trumpet_manage_time);
        mRlTrumpetManageAddTime = findViewById(R.id.rl_trumpet_manage_add_time);
        mRlTrumpetManageMineTrumpet = findViewById(R.id.rl_trumpet_manage_mine_trumpet);
        mRlTrumpetManageBuyPackages = findViewById(R.id.rl_trumpet_manage_buy_packages);
        mRlTrumpetManageUserAgreement = findViewById(R.id.rl_trumpet_manage_user_agreement);
        mRlTrumpetManageAboutUs = findViewById(R.id.rl_trumpet_manage_about_us);
        mRlTrumpetManagePrivacyPolicy = findViewById(R.id.rl_trumpet_manage_privacy_policy);
        // Every listener registered here is this activity, so clicks are dispatched by view id in
        // onClick.
        mIvTrumpetManageBack.setOnClickListener(this);
        mIvTrumpetManageHelp.setOnClickListener(this);
        mRlTrumpetManageAddTime.setOnClickListener(this);
        mRlTrumpetManageMineTrumpet.setOnClickListener(this);
        mRlTrumpetManageBuyPackages.setOnClickListener(this);
        mRlTrumpetManageUserAgreement.setOnClickListener(this);
        mRlTrumpetManageAboutUs.setOnClickListener(this);
        mRlTrumpetManagePrivacyPolicy.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_trumpet_manage_back: //返回
                finish();
                break;
            case R.id.iv_trumpet_manage_help: //帮助
                startActivity(new Intent(this, HelpActivity.class));
                break;
            case R.id.rl_trumpet_manage_add_time: //续费
                // Only renewal is blocked for free-use users; the other rows open regardless of
                // the flag.
                if (SpUtil.getInstance().getString("freeUse").equals("1")) {
                    Toast.makeText(TrumpetManageActivity.this, "您目前是免费体验功能，无法使用该功能", Toast.LENGTH_SHORT).show();
                } else {
                    startActivity(new Intent(this, AddTimeActivity.class));
                }
                break;
            case R.id.rl_trumpet_manage_buy_packages: //购买新套餐
                startActivity(new Intent(this, BuyPackagesActivity.class));
                break;
            case R.id.rl_trumpet_manage_user_agreement: //用户协议
                Intent userAgreementIntent = new Intent(this, UserAgreementActivity.class);
                // UserAgreementActivity picks its page from this extra: "1" loads the user
                // agreement and "2" loads the privacy policy.
                userAgreementIntent.putExtra("userAgreementFlag", "1");
                startActivity(userAgreementIntent);
                break;
            case R.id.rl_trumpet_manage_about_us: //关于我们
                startActivity(new Intent(this, AboutUsActivity.class));
                break;
            case R.id.rl_trumpet_manage_privacy_policy: //隐私政策
                Intent intent = new Intent(this, UserAgreementActivity.class);
                intent.putExtra("userAgreementFlag", "2");
                startActivity(intent);
                break;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a dialog that is still showing, for example while the request is
        // in flight, from outliving the activity's window.
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
}
