/*
 * Shows the details of the user's current secondary number and is the hub that opens the other
 * screens. onCreate picks one of two sources. Users arriving from the free trial get values read
 * from SpUtil. Everyone else sees a loading dialog while getToken signs the request parameters and
 * getTrumpetData sends them to the server. The reply is parsed on OkHttp's background thread into
 * the Object fields, then pushed to the views through runOnUiThread. The call button reads the
 * same minute field, and onDestroy dismisses every dialog the activity may still be showing.
 */
package com.calsanex.xhb;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.calsanex.xhb.activity.BuyPackagesActivity;
import com.calsanex.xhb.activity.CallPhoneActivity;
import com.calsanex.xhb.activity.HelpActivity;
import com.calsanex.xhb.activity.HistoricalTrumpetActivity;
import com.calsanex.xhb.activity.IdentityAuthenticationActivity;
import com.calsanex.xhb.activity.SettingActivity;
import com.calsanex.xhb.activity.TrumpetManageActivity;
import com.calsanex.xhb.base.BaseActivity;
import com.calsanex.xhb.util.HttpUtils;
import com.calsanex.xhb.util.MD5Util;
import com.calsanex.xhb.util.SpUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the single click listener for all nine clickable views and dispatches on the
 * view id in onClick.
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener {

    private ImageView mIvHomeHelp;
    private ImageView mIvHomeSetting;
    private TextView mTvCity;
    private TextView mTvHomePhone;
    private TextView mTvRemovalMark;
    private TextView mTvRemainingTimeLength;
    private TextView mTvDays;
    private TextView mTvIdentityVerification;
    private TextView mBuCallPhone;
    private TextView mTvHomeHistoricalTrumpet;
    private TextView mTvHomeTrumpetManagement;
    private TextView mTvHomeShare;
    private TextView mTvHomeKefu;
    private ImageView mIvHomeBack;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // The loading dialog is built before either branch runs, because the network callbacks and
        // onDestroy reference mDialog.
        View inflate = View.inflate(this, R.layout.dialog, null);
        mDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                .setView(inflate)
                .setCancelable(true)
                .create();
        //如果是付款成功然后过来的
        String number = getIntent().getStringExtra("usePaySuccessTrumpet");
        // getStringExtra returns null when the extra is absent, and that null is what gets passed
        // on. getToken and getTrumpetData both read the number back from SpUtil rather than from
        // the intent.
        SpUtil.getInstance().putString("usePaySuccessTrumpet",number);

        initView();

        String freeUse = SpUtil.getInstance().getString("freeUse");
        // The free-trial path fills the views from values already saved in SpUtil and makes no
        // network request, so mCity, mMinuteNumber and the other reply fields stay unset.
        if (freeUse.equals("1")) {
            Log.e("HomeActivity", "免费体验过来的用户");
            String freeUseCity = SpUtil.getInstance().getString("freeUseCity");
            mTvCity.setText(freeUseCity);
            String freeUseMobileNum = SpUtil.getInstance().getString("freeUseMobileNum");
            mTvHomePhone.setText(freeUseMobileNum);
            String freeUseDuration = SpUtil.getInstance().getString("freeUseDuration");
            // The three nested small tags make Html.fromHtml render the minutes unit much smaller
            // than the number, for example "30" at full size followed by a tiny unit label.
            String time = freeUseDuration + "<small><small><small>分钟</small></small></small>";
            mTvRemainingTimeLength.setText(Html.fromHtml(time));
            String freeUseRemainDays = SpUtil.getInstance().getString("freeUseRemainDays");
            mTvDays.setText("剩余" + freeUseRemainDays + "天");
        } else {
            // The dialog stays up until the request succeeds and the UI runnable dismisses it; the
            // failure paths hand it to showFailure instead.
            mDialog.show();
            getToken();
        }
    }

    /**
     * Builds the request token as an MD5 over the three request parameters. They are sorted by
     * key, so with timeStamp 1000 the signed text is
     * "&sMobileById=<id>&timeStamp=1000&userMobile=<phone>&key=…". Sorting keeps the order fixed
     * regardless of HashMap iteration order. A null value is appended by StringBuilder as the text
     * "null".
     */
    private void getToken() {
        long currentTimeMillis = System.currentTimeMillis();
        Log.e("HomeActivity", "" + currentTimeMillis);
        Map<String, String> map = new HashMap<>();
        map.put("userMobile", SpUtil.getInstance().getString("localPhone"));
        map.put("sMobileById", SpUtil.getInstance().getString("usePaySuccessTrumpet"));//购买套餐后传来的
        map.put("timeStamp", currentTimeMillis + "");
        Set<String> keySet = map.keySet();
        String[] keyArray = keySet.toArray(new String[0]);
        // Arrays.sort on strings is lexicographic, giving sMobileById, timeStamp, userMobile
        // because 's' < 't' < 'u'.
        Arrays.sort(keyArray);
        StringBuilder stringBuilder = new StringBuilder();
        for (String k : keyArray) {
            stringBuilder.append("&")
                    .append(k)
                    .append("=")
                    .append(map.get(k));
        }
        // The key pair is appended after the sorted pairs, so it is not part of the sort and
        // always comes last.
        stringBuilder.append("&key=").append("YOUR_SIGN_KEY");
        String sign = stringBuilder.toString();
        String md5Str = MD5Util.getMD5Str(sign);
        // The same timestamp string that went into the signature is passed on, so the query
        // carries exactly the values the token was computed from.
        getTrumpetData(md5Str, currentTimeMillis + "");
    }

    //获取小号信息
    private void getTrumpetData(final String md5Str, final String currentTimeMillis) {
        Log.e("HomeActivity", "号码：" + SpUtil.getInstance().getString("usePaySuccessTrumpet"));
        // The query sends the same three values that getToken signed, reading userMobile and
        // sMobileById from SpUtil again, plus the token.
        final Request.Builder builder = new Request.Builder();
        HttpUrl.Builder urlBuilder = HttpUrl.parse(HttpUtils.SEND_MY_SMOBILE_BY_ID).newBuilder();

        urlBuilder.addQueryParameter("timeStamp", currentTimeMillis);
        urlBuilder.addQueryParameter("token", md5Str);
        urlBuilder.addQueryParameter("userMobile", SpUtil.getInstance().getString("localPhone"));
        urlBuilder.addQueryParameter("sMobileById", SpUtil.getInstance().getString("usePaySuccessTrumpet"));
        builder.url(urlBuilder.build());
        Request request = builder.build();

        OkHttpClient client = new OkHttpClient();
        Call call = client.newCall(request);
        // enqueue runs the request asynchronously. Both callbacks run off the main thread, which
        // is why the view updates below go through runOnUiThread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                showFailure(REQUEST_FAILED, mDialog);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once, so it is kept in a local string for logging and
                // parsing.
                String string = response.body().string();
                Log.e("HomeActivity", "获取号码查询的接口：" + string);
                String mCode = null;
                // msg starts as REQUEST_FAILED, so if the body is not JSON at all, that text is
                // what the else branch reports.
                String msg = REQUEST_FAILED;
                try {
                    JSONObject jsonObject = new JSONObject(string);
                    mCode = jsonObject.get("code").toString();
                    msg = jsonObject.get("msg").toString();
                    // The msg field holds a second JSON document as a string. Its values are
                    // stored raw as Objects, since JSONObject.get may return a String, Integer or
                    // other type.
                    JSONObject msgJson = new JSONObject(msg);
                    mCity = msgJson.get("city");
                    mMinuteNumber = msgJson.get("duration");
                    mRemainDays = msgJson.get("remainDays");
                    mMobileNum = msgJson.get("sMobileNum");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // "88888".equals(mCode) also handles a null mCode left by a parse failure, sending
                // that case to showFailure.
                if ("88888".equals(mCode)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mTvCity.setText("当前城市：" + mCity);
                            mTvHomePhone.setText("" + mMobileNum);
                            String minuteNumber = mMinuteNumber + "<small><small><small>分钟</small></small></small>";
                            mTvRemainingTimeLength.setText(Html.fromHtml(minuteNumber));
                            mTvDays.setText("剩余" + mRemainDays + "天");

                            // Concatenating with "" turns the Object into text, so both an Integer
                            // 0 and a String "0" from the server match the expiry check.
                            String s = mRemainDays + "";//判断时间是否已到期
                            if (s.equals("0")) {
                                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                                View dialog_determine_change = inflater.inflate(R.layout.dialog_determine_change, null);
                                TextView tvTips = (TextView) dialog_determine_change.findViewById(R.id.tv_tips);
                                TextView tvRenew = (TextView) dialog_determine_change.findViewById(R.id.tv_renew);
                                tvTips.setText("您的购买套餐已过期，请立即重新购买套餐");

                                // Renewing opens the package purchase screen and finishes this
                                // activity. The dialog is dismissed as well, so its window does
                                // not outlive the activity.
                                tvRenew.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        startActivity(new Intent(HomeActivity.this, BuyPackagesActivity.class));
                                        HomeActivity.this.finish();
                                        mDialogInvalid.dismiss();
                                    }
                                });

                                // Not cancelable, so an expired user can only leave through the
                                // renew button or by closing the screen behind it.
                                mDialogInvalid = new AlertDialog.Builder(HomeActivity.this)
                                        .setView(dialog_determine_change)
                                        .setCancelable(false)
                                        .show();
                            }

                            // Runs whether or not the expiry dialog was shown, so the loading
                            // dialog is always cleared on success.
                            mDialog.dismiss();
                        }
                    });
                } else {
                    showFailure(msg, mDialog);
                }
            }
        });

    }



    private void initView() {
        mIvHomeHelp = findViewById(R.id.iv_home_help);
        mIvHomeSetting = findViewById(R.id.iv_home_setting);
        mTvCity = findViewById(R.id.tv_city);
        mTvHomePhone = findViewById(R.id.tv_home_phone);
        mTvRemovalMark = findViewById(R.id.tv_removal_mark);
        mTvRemainingTimeLength = findViewById(R.id.tv_remaining_time_length);
        mTvDays = findViewById(R.id.tv_days);
        mTvIdentityVerification = findViewById(R.id.tv_identity_verification);
        mBuCallPhone = findViewById(R.id.bu_call_phone);
        mTvHomeHistoricalTrumpet = findViewById(R.id.tv_home_historical_trumpet);
        mTvHomeTrumpetManagement = findViewById(R.id.tv_home_trumpet_management);
        mTvHomeShare = findViewById(R.id.tv_home_share);
        mTvHomeKefu = findViewById(R.id.tv_home_kefu);
        mIvHomeBack = findViewById(R.id.iv_home_back);

        mIvHomeHelp.setOnClickListener(this);
        mIvHomeSetting.setOnClickListener(this);
        mTvRemovalMark.setOnClickListener(this);
        mBuCallPhone.setOnClickListener(this);
        mTvHomeHistoricalTrumpet.setOnClickListener(this);
        mTvHomeTrumpetManagement.setOnClickListener(this);
        mTvHomeShare.setOnClickListener(this);
        mTvHomeKefu.setOnClickListener(this);
        mIvHomeBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Every listener registered in initView lands here. Ids outside the switch are ignored.
        switch (v.getId()) {
            case R.id.iv_home_back://关闭页面
                finish();
                break;
            case R.id.iv_home_setting://设置
                startActivity(new Intent(this, SettingActivity.class));
                break;
            case R.id.iv_home_help://帮助
                startActivity(new Intent(this, HelpActivity.class));
                break;
            case R.id.tv_removal_mark://立即变更
                startActivity(new Intent(this, BuyPackagesActivity.class));
                break;
            case R.id.tv_home_historical_trumpet://历史小号
                startActivity(new Intent(this, HistoricalTrumpetActivity.class));
                break;
            case R.id.tv_home_trumpet_management://小号管理
                startActivity(new Intent(this, TrumpetManageActivity.class));
                break;
            case R.id.bu_call_phone://拨打电话
                // Calling needs isAuth to equal "1" in SpUtil; otherwise the user is sent to
                // identity authentication first.
                String isauth = SpUtil.getInstance().getString("isAuth");
                if (isauth.equals("1")) {
                    // The minute check uses the value from the server reply. When no reply has
                    // been stored, for example on the free-trial path, "" + null gives "null",
                    // which is not "0", so CallPhoneActivity opens.
                    if (("" + mMinuteNumber).equals("0")) {
                        Toast.makeText(this,"您的通话时长已用完，请先延长通话时长在进行通话",Toast.LENGTH_LONG).show();
                    } else {
                        startActivity(new Intent(this, CallPhoneActivity.class));
                    }
                } else {
                    startActivity(new Intent(this, IdentityAuthenticationActivity.class));
                }
                break;
            case R.id.tv_home_share://分享
                showShare();
                break;
            case R.id.tv_home_kefu://联系客服
                showLianxiKeFu();
                break;
        }
    }

    //联系客服页面
    private AlertDialog mDialogCustomerService;

    /**
     * Each tap builds and shows a new dialog. The field keeps only the latest one, which is the
     * one onDestroy dismisses.
     */
    private void showLianxiKeFu() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View inflate = inflater.inflate(R.layout.dialog_customer_service, null);
        //打开客服dialog
        mDialogCustomerService = new AlertDialog.Builder(this)

                .setView(inflate)//布局添加进去
                .setCancelable(true)//设置点击弹窗外面是否消失
                .show();
    }

    //打开微信、朋友圈等---分享页面
    private AlertDialog mDialogSharePay;

    /**
     * Inflates the share layout and wires both entries to show a toast and close the dialog. The
     * dialog is assigned to mDialogSharePay before either entry can be tapped, so the click
     * handlers find it set.
     */
    private void showShare() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialog_share = inflater.inflate(R.layout.dialog_share_pay, null);
        TextView mTvWeixin = dialog_share.findViewById(R.id.tv_weixin);
        TextView mTvFriends = dialog_share.findViewById(R.id.tv_friends);

        mTvWeixin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(HomeActivity.this, "攻城狮火速开发中", Toast.LENGTH_SHORT).show();
                mDialogSharePay.dismiss();
            }
        });
        mTvFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(HomeActivity.this, "攻城狮火速开发中", Toast.LENGTH_SHORT).show();
                mDialogSharePay.dismiss();
            }
        });
        //打开分享dialog
        mDialogSharePay = new AlertDialog.Builder(this)
                .setView(dialog_share)//布局添加进去
                .setCancelable(true)//设置点击弹窗外面是否消失
                .show();
    }

    private void shareWeixin() {
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();

        // title标题
        oks.setTitle("小号宝");
        // text是分享文本
        oks.setText("一键保护您的本机号码，再也不用担心个人隐私被泄露了。");
        oks.setImageUrl("http://img.example/xnxh/icon.png");
        //微信点击分享后的链接
        oks.setUrl("https://sj.qq.com/myapp/detail.htm?apkName=com.xhb.trumpet");
        oks.setPlatform(Wechat.NAME);
        // 分享回调
        oks.setCallback(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                Toast.makeText(HomeActivity.this, "分享成功", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                Toast.makeText(HomeActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel(Platform platform, int i) {
                Toast.makeText(HomeActivity.this, "取消分享", Toast.LENGTH_SHORT).show();
            }
        });// 启动分享GUI
        oks.show(this);
    }

    private void showWechatMoments() {
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();

        // title标题
        oks.setTitle("小号宝");
        // text是分享文本
        oks.setText("一键保护您的本机号码，再也不用担心个人隐私被泄露了。");
        oks.setImageUrl("http://img.example/xnxh/icon.png");
        //微信点击分享后的链接
        oks.setUrl("https://sj.qq.com/myapp/detail.htm?apkName=com.xhb.trumpet");
        oks.setPlatform(WechatMoments.NAME);
        // 分享回调
        oks.setCallback(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                Toast.makeText(HomeActivity.this, "分享成功", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                Toast.makeText(HomeActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel(Platform platform, int i) {
                Toast.makeText(HomeActivity.this, "取消分享", Toast.LENGTH_SHORT).show();
            }
        });// 启动分享GUI
        oks.show(this);
    }

    /**
     * Filled on the OkHttp thread in onResponse and read on the main thread by the UI runnable and
     * onClick. They stay null until a reply has been parsed.
     */
    private Object mCity;
    private Object mMinuteNumber;
    private Object mRemainDays;
    private Object mMobileNum;
    /**
     * Created only when the server reports zero remaining days; otherwise it stays null and
     * onDestroy skips it.
     */
    private AlertDialog mDialogInvalid;
    private AlertDialog mDialog;

    @Override
    protected void onDestroy() {
        // Each dialog is dismissed if it was ever created. A dialog still showing when its
        // activity is destroyed leaks its window, and the null checks cover dialogs that were
        // never opened.
        super.onDestroy();
        if (mDialog != null) {
            mDialog.dismiss();
        }
        if (mDialogCustomerService != null) {
            mDialogCustomerService.dismiss();
        }
        if (mDialogSharePay != null) {
            mDialogSharePay.dismiss();
        }
        if (mDialogInvalid != null) {
            mDialogInvalid.dismiss();
        }
    }
}
