/*
 * Settings screen that shows the stored local number and routes each row tap to another screen, a
 * dialog, or logout. initView binds every row to the single onClick switch. The customer-service
 * and share dialogs are built on demand, kept in fields, and dismissed in onDestroy. Logout
 * finishes all activities through AppManager, blanks the stored userId and opens the login screen.
 * The two OnekeyShare methods use the same title, text, image and link and differ only in target
 * platform.
 */
package com.calsanex.xhb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.calsanex.xhb.R;
import com.calsanex.xhb.base.BaseActivity;
import com.calsanex.xhb.util.AppManager;
import com.calsanex.xhb.util.SpUtil;

import java.util.HashMap;

/*
 * 设置页面
 * */
public class SettingActivity extends BaseActivity implements View.OnClickListener{

    private ImageView mIvSettingBack; //返回键
    private ImageView mIvSettingHelp; //帮助
    private TextView mTvLocalNumber; // 本机号码

    private RelativeLayout mRlHistoricalTrumpet; //历史小号
    private RelativeLayout mRlCustomerService; // 客服
    private RelativeLayout mRlRecommendedFriends; // 推荐好友
    private RelativeLayout mRlUserAgreement; // 用户协议
    private RelativeLayout mRlPrivacyPolicy; // 隐私政策
    private RelativeLayout mRlFeedback; // 意见反馈
    private RelativeLayout mRlAboutProducts; // 关于产品

    /**
     * Each holds only the latest dialog built, which is the one onDestroy dismisses.
     */
    private AlertDialog mDialogCustomerService; // 联系客服的弹窗
    private AlertDialog mDialogSharePay; // 推荐分享的弹窗

    private TextView mTvLogout; // 退出登录

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // Must run before the next line, which writes into mTvLocalNumber.
        initView();

        // 设置本机号码
        mTvLocalNumber.setText("本机号码：" + SpUtil.getInstance().getString("localPhone"));

    }

    /**
     * 初始化控件及设置监听器
     *
     * */
    private void initView() {
        mIvSettingBack = findViewById(R.id.iv_setting_back);
        mIvSettingHelp = findViewById(R.id.iv_setting_help);
        mTvLocalNumber = findViewById(R.id.tv_local_number);
        mRlHistoricalTrumpet = findViewById(R.id.rl_historical_trumpet);
        mRlCustomerService = findViewById(R.id.rl_customer_service);
        mRlRecommendedFriends = findViewById(R.id.rl_recommended_friends);
        mRlUserAgreement = findViewById(R.id.rl_user_agreement);
        mRlFeedback = findViewById(R.id.rl_feedback);
        mRlAboutProducts = findViewById(R.id.rl_about_products);
        mTvLogout = findViewById(R.id.tv_logout);
        mRlPrivacyPolicy = findViewById(R.id.rl_privacy_policy);

        mIvSettingBack.setOnClickListener(this);
        mIvSettingHelp.setOnClickListener(this);
        mRlHistoricalTrumpet.setOnClickListener(this);
        mRlCustomerService.setOnClickListener(this);
        mRlRecommendedFriends.setOnClickListener(this);
        mRlUserAgreement.setOnClickListener(this);
        mRlFeedback.setOnClickListener(this);
        mRlAboutProducts.setOnClickListener(this);
        mTvLogout.setOnClickListener(this);
        mRlPrivacyPolicy.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_setting_back:
                finish();
                break;
            case R.id.iv_setting_help:
                startActivity(new Intent(SettingActivity.this,HelpActivity.class));
                break;
            case R.id.rl_historical_trumpet:
                startActivity(new Intent(SettingActivity.this,HistoricalTrumpetActivity.class));
                break;
            case R.id.rl_customer_service:
                showLianxiKeFu();
                break;
            case R.id.rl_recommended_friends:
                // 分享
                showShare();
                break;
            case R.id.rl_user_agreement:
                // 用户协议
                Intent userAgreementIntent = new Intent(SettingActivity.this,UserAgreementActivity.class);
                // The agreement and privacy rows open the same activity and differ only in this
                // extra: "1" here, "2" below.
                userAgreementIntent.putExtra("userAgreementFlag","1");
                startActivity(userAgreementIntent);
                break;
            case R.id.rl_privacy_policy:
                // 隐私政策
                Intent privacyPolicyIntent = new Intent(SettingActivity.this,UserAgreementActivity.class);
                privacyPolicyIntent.putExtra("userAgreementFlag","2");
                startActivity(privacyPolicyIntent);
                break;
            case R.id.rl_feedback:
                startActivity(new Intent(SettingActivity.this,FeedbackActivity.class));
                break;
            case R.id.rl_about_products:
                startActivity(new Intent(SettingActivity.this,AboutUsActivity.class));
                break;
            case R.id.tv_logout:
                // Order matters: all activities are finished first, then the stored userId is
                // blanked, then the login screen starts.
                AppManager.finishAllActivity();
                // 清空用户id
                SpUtil.getInstance().putString("userId","");
                startActivity(new Intent(SettingActivity.this,LoginActivity.class));
                break;
        }
    }

    /**
     * 显示联系客服的弹窗
     *
     * */
    private void showLianxiKeFu() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_customer_service, null);

        // A new dialog is built on every tap; show() returns it, so the field is set at once.
        mDialogCustomerService = new AlertDialog.Builder(SettingActivity.this)
                .setView(view)
                .setCancelable(true)
                .show();

    }

    /**
     * 用微信分享小号宝
     *
     * */
    private void shareWeixin() {
        // Shares the app's title, text, icon and store link to the Wechat platform, with SSO
        // disabled; the result callbacks only show a toast.
        OnekeyShare oks = new OnekeyShare();

        //关闭sso授权
        oks.disableSSOWhenAuthorize();

        // title标题
        oks.setTitle("小号宝");
        // text是分享文本
        oks.setText("一键保护您的本机号码，再也不用担心个人隐私被泄露了。");
        //分享网络图片
        oks.setImageUrl("http://img.example/xnxh/icon.png");

        // 分享链接
        oks.setUrl("https://sj.qq.com/myapp/detail.htm?apkName=com.calsanex.xhb");
        //分享平台
        oks.setPlatform(Wechat.NAME);

        // 分享结果回调
        oks.setCallback(new PlatformActionListener() {
            // Each callback only reports the outcome with a toast.
            @Override
            public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
                Toast.makeText(SettingActivity.this,"分享成功",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(Platform platform, int action, Throwable throwable) {
                Toast.makeText(SettingActivity.this,"分享失败",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel(Platform platform, int action) {
                Toast.makeText(SettingActivity.this,"取消分享",Toast.LENGTH_SHORT).show();
            }
        });
        // 启动分享GUI
        oks.show(SettingActivity.this);
    }

    /**
     * 用微信朋友圈分享小号宝
     *
     * */
    private void showWechatMoments() {
        // Same share content as shareWeixin, but targets the WechatMoments platform.
        OnekeyShare oks = new OnekeyShare();

        //关闭sso授权
        oks.disableSSOWhenAuthorize();

        // title标题
        oks.setTitle("小号宝");
        // text是分享文本
        oks.setText("一键保护您的本机号码，再也不用担心个人隐私被泄露了。");
        //分享网络图片
        oks.setImageUrl("http://img.example/xnxh/icon.png");

        // 分享链接
        oks.setUrl("https://sj.qq.com/myapp/detail.htm?apkName=com.calsanex.xhb");
        //分享平台
        oks.setPlatform(WechatMoments.NAME);

        // 分享结果回调
        oks.setCallback(new PlatformActionListener() {
            // Same result toasts as the Wechat share.
            @Override
            public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
                Toast.makeText(SettingActivity.this,"分享成功",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(Platform platform, int action, Throwable throwable) {
                Toast.makeText(SettingActivity.this,"分享失败",Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onCancel(Platform platform, int action) {
                Toast.makeText(SettingActivity.this,"取消分享",Toast.LENGTH_SHORT).show();
            }
        });
        // 启动分享GUI
        oks.show(SettingActivity.this);
    }

    /**
     * 显示推荐好友的弹窗
     *
     * */
    private void showShare() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_share_pay, null);

        // These two views live inside the dialog layout, so they are looked up on the inflated
        // view rather than the activity.
        TextView mTvWeixin = view.findViewById(R.id.tv_weixin); // 微信
        TextView mTvFriends = view.findViewById(R.id.tv_friends); // 朋友圈

        mTvWeixin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(SettingActivity.this, "攻城狮火速开发中", Toast.LENGTH_SHORT).show();
                // Neither button calls a share method: each shows a toast and closes the dialog,
                // and the field is assigned below before any tap can arrive.
                mDialogSharePay.dismiss();
            }
        });

        mTvFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(SettingActivity.this, "攻城狮火速开发中", Toast.LENGTH_SHORT).show();
                mDialogSharePay.dismiss();
            }
        });

        // The dialog is built after the listeners are attached, and stored so those listeners and
        // onDestroy can dismiss it.
        mDialogSharePay = new AlertDialog.Builder(SettingActivity.this)
                .setView(view)
                .setCancelable(true)
                .show();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null checks are needed because each dialog exists only after its row has been tapped.
        if (mDialogCustomerService!=null) {
            mDialogCustomerService.dismiss();
        }
        if (mDialogSharePay!=null) {
            mDialogSharePay.dismiss();

        }
    }
}
