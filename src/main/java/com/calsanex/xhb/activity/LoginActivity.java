/*
 * Runs a phone-number login screen: on creation it shows an agreement dialog that cannot be
 * cancelled, turns the agreement sentence into two tappable links, and marks the user as agreed in
 * SpUtil. Tapping the code button signs the phone number with a timestamp and sends an SMS
 * request, while a 60-second countdown disables the button. Tapping login signs the phone, code
 * and timestamp and sends the login request. getToken builds the MD5 signature, then routes to
 * getSendSms or verLogin, whose OkHttp callbacks post their toasts and navigation back through
 * runOnUiThread. A successful login stores the phone and a user id and opens MainActivity.
 */
package com.calsanex.xhb.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calsanex.xhb.MainActivity;
import com.calsanex.xhb.R;
import com.calsanex.xhb.base.BaseActivity;
import com.calsanex.xhb.util.AppManager;
import com.calsanex.xhb.util.HttpUtils;
import com.calsanex.xhb.util.MD5Util;
import com.calsanex.xhb.util.SpUtil;
import com.calsanex.xhb.view.AdaptionSizeTextView;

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
 * Acts as its own click listener for the three views wired in initView and dispatches on view id
 * in onClick; the agreement state lives in SpUtil under "userLoginAgree", not in a field, and is
 * shared by onCreate, the toggle icon and the login check.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private EditText mEtLoginPhone;
    private EditText mEtVerificationCode;
    private AdaptionSizeTextView mTvGetVerificationCode;
    private TextView mTvLoginConfirm;
    private AdaptionSizeTextView mTvUserAgreement;
    private ImageView mIvLoginPhoneAgree;
    /**
     * Kept so the dialog's own buttons and onDestroy can dismiss it; it is assigned from show() in
     * showUserAgree.
     */
    private AlertDialog mDialogUserAgree;
    /**
     * Holds the latest countdown thread so onDestroy can interrupt it.
     */
    private Thread mTimerThread;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        setContentView(R.layout.activity_login);
        // initView must run before ReadingProtocol, which writes into mTvUserAgreement found here.
        initView();
        showUserAgree();
        ReadingProtocol();
        // Written on every creation, so each launch starts in the agreed state "1" even after an
        // earlier toggle to "2".
        SpUtil.getInstance().putString("userLoginAgree", "1");
    }

    /**
     * Builds the agreement dialog from a custom layout; its two text links open
     * UserAgreementActivity with flag "1" or "2", the same flags the inline spans in
     * ReadingProtocol use for 用户协议 and 隐私政策.
     */
    private void showUserAgree() {
        LayoutInflater layoutInflater = (LayoutInflater)
                getSystemService(LAYOUT_INFLATER_SERVICE);
        View viewUserAgree = layoutInflater.inflate(R.layout.dialog_user_agree, null);
        TextView tv_text5 = viewUserAgree.findViewById(R.id.tv_text5);
        TextView tv1 = viewUserAgree.findViewById(R.id.tv1);
        TextView tv2 = viewUserAgree.findViewById(R.id.tv2);
        TextView bt_agreement = viewUserAgree.findViewById(R.id.bt_agreement);
        TextView tv_no_use = viewUserAgree.findViewById(R.id.tv_no_use);
        tv_text5.setText(getResources().getString(R.string.app_name)+"用户协议及隐私政策");
        tv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, UserAgreementActivity.class);
                intent.putExtra("userAgreementFlag", "1");
                startActivity(intent);
            }
        });
        tv2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, UserAgreementActivity.class);
                intent.putExtra("userAgreementFlag", "2");
                startActivity(intent);
            }
        });

        bt_agreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialogUserAgree.dismiss();
            }
        });

        // Declining dismisses the dialog and closes the login screen, so the user cannot log in
        // without accepting.
        tv_no_use.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialogUserAgree.dismiss();
                finish();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // setCancelable(false) means back presses and outside touches cannot close the dialog;
        // only the two buttons above do.
        mDialogUserAgree = builder.setView(viewUserAgree).setCancelable(false).show();
    }

    /**
     * Makes the fixed sentence clickable by character offsets: 用户协议 sits at 8..12 and 隐私政策 at
     * 13..17, where 17 is the sentence length, and the enumeration comma at 12 stays plain. Any
     * change to the sentence means recounting these offsets.
     */
    private void ReadingProtocol() {
        SpannableString spannedString = new SpannableString("登录注册代表同意用户协议、隐私政策");
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(LoginActivity.this, UserAgreementActivity.class);
                intent.putExtra("userAgreementFlag", "1");
                startActivity(intent);
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                // Overrides the default link styling so the link text is black and has no
                // underline.
                ds.setColor(ContextCompat.getColor(LoginActivity.this, R.color.color_black));
                ds.setUnderlineText(false);
            }
        };
        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(LoginActivity.this, UserAgreementActivity.class);
                intent.putExtra("userAgreementFlag", "2");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(ContextCompat.getColor(LoginActivity.this, R.color.color_black));
                ds.setUnderlineText(false);
            }
        };
        spannedString.setSpan(clickableSpan, 8,12, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannedString.setSpan(clickableSpan2, 13,17, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannedString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.color_black)),8,12, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannedString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.color_black)),13,17, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        mTvUserAgreement.setText(spannedString);
        // Without LinkMovementMethod the TextView would not pass touches to the ClickableSpans.
        mTvUserAgreement.setMovementMethod(LinkMovementMethod.getInstance());


    }

    private void initView() {
        mEtLoginPhone = findViewById(R.id.et_login_phone);
        mEtVerificationCode = findViewById(R.id.et_verification_code);
        mTvGetVerificationCode = findViewById(R.id.tv_get_verification_code);
        mTvLoginConfirm = findViewById(R.id.tv_login_confirm);
        mTvUserAgreement = findViewById(R.id.tv_user_agreement);
        mIvLoginPhoneAgree = findViewById(R.id.iv_login_phone_agree);
        mTvGetVerificationCode.setOnClickListener(this);
        mTvLoginConfirm.setOnClickListener(this);
        mIvLoginPhoneAgree.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_login_phone_agree:
                // The flag toggles between "1" (agreed, agree icon) and "2" (not agreed, agree_no
                // icon); the login branch below blocks only on "2".
                if (SpUtil.getInstance().getString("userLoginAgree").equals("1")) {
                    mIvLoginPhoneAgree.setImageDrawable(getResources().getDrawable(R.mipmap.icon_login_agree_no));
                    SpUtil.getInstance().putString("userLoginAgree", "2");
                } else {
                    mIvLoginPhoneAgree.setImageDrawable(getResources().getDrawable(R.mipmap.icon_login_agree));
                    SpUtil.getInstance().putString("userLoginAgree", "1");
                }
                break;
            case R.id.tv_get_verification_code:
                // Only an empty trimmed phone is rejected here; the number's format is not
                // checked.
                if (TextUtils.isEmpty(mEtLoginPhone.getText().toString().trim())) {
                    Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The countdown starts as soon as the request is queued, without waiting for the
                // server's answer.
                getToken(1);
                startTimer(mTvGetVerificationCode);
                break;
            case R.id.tv_login_confirm:
                if (TextUtils.isEmpty(mEtLoginPhone.getText().toString().trim())) {
                    Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
                    return;
                } else if (TextUtils.isEmpty(mEtVerificationCode.getText().toString().trim())) {
                    Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
                    return;
                } else if (SpUtil.getInstance().getString("userLoginAgree").equals("2")) {
                    Toast.makeText(this, "请同意用户协议及隐私政策", Toast.LENGTH_SHORT).show();
                } else {
                    getToken(2);
                }
                break;
        }
    }

    /**
     * tokenType 1 signs an SMS request (mobileStr, timeStamp) and 2 signs a login (mobileStr,
     * timeStamp, verificationCode); any other value signs timeStamp alone and sends nothing.
     */
    private void getToken(int tokenType) {
        Map<String, String> params = new HashMap<>();
        if (tokenType == 1) {
            params.put("mobileStr", mEtLoginPhone.getText().toString().trim());
        } else if (tokenType == 2) {
            params.put("verificationCode", mEtVerificationCode.getText().toString().trim());
            params.put("mobileStr", mEtLoginPhone.getText().toString().trim());
        }
        // The same millisecond value is signed here and passed on as the timeStamp query
        // parameter, so the server can rebuild the exact signed string.
        long timeStamp = System.currentTimeMillis();
        Log.e("LoginActivity", timeStamp + "");
        params.put("timeStamp", timeStamp + "");
        String[] keys = params.keySet().toArray(new String[]{});
        // HashMap has no stable order, so keys are sorted by String natural order; for a login
        // that gives mobileStr, timeStamp, verificationCode.
        Arrays.sort(keys);
        StringBuilder sb = new StringBuilder();

        // Signature source: sorted "&key=value" pairs followed by the signing key
        for (String key : keys) {
            sb.append("&").append(key).append("=").append(params.get(key));
        }
        // The key is appended after the sorted pairs and is never sent as a parameter; for an SMS
        // request the hashed source reads "&mobileStr=<phone>&timeStamp=<ms>&key=<key>", with a
        // leading ampersand.
        sb.append("&key=").append("YOUR_SIGN_KEY");
        if (tokenType == 1) {
            getSendSms(MD5Util.getMD5Str(sb.toString()), timeStamp + "");
        } else if (tokenType == 2) {
            verLogin(MD5Util.getMD5Str(sb.toString()), timeStamp + "");
        }
    }

    /**
     * Sends the login as a GET and reads the trimmed code and phone from the fields again, so they
     * must still match what getToken signed a moment earlier.
     */
    private void verLogin(String token, String timeStamp) {
        Log.e("LoginActivity", "登录的token："+token);
        Log.e("LoginActivity", "登录的timeStamp："+timeStamp);
        Request.Builder builder = new Request.Builder();
        HttpUrl.Builder builderUrl = HttpUrl.parse(HttpUtils.LOGIN).newBuilder();
        builderUrl.addQueryParameter("verificationCode",mEtVerificationCode.getText().toString().trim());
        builderUrl.addQueryParameter("mobileStr", mEtLoginPhone.getText().toString().trim());
        builderUrl.addQueryParameter("timeStamp", timeStamp);
        builderUrl.addQueryParameter("token", token);
        builder.url(builderUrl.build());
        Request request = builder.build();
        OkHttpClient okHttpClient = new OkHttpClient();
        // enqueue returns at once and the callbacks run on an OkHttp background thread, which is
        // why all UI work below goes through runOnUiThread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                showFailure(REQUEST_FAILED, null);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once, so it is kept in result for both logging and
                // parsing.
                String result = response.body().string();
                Log.e("LoginActivity", "登录的接口："+result);
                // If parsing fails or "code" is absent, code stays null and res keeps
                // REQUEST_FAILED, so the else branch toasts that fallback; a missing "msg" alone
                // still lets a matching code through.
                String res = REQUEST_FAILED;
                String code = null;
                try {
                    JSONObject json = new JSONObject(result);
                    code = json.get("code").toString();
                    res = json.get("msg").toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Only code "88888" leads on to MainActivity; every other code, null included,
                // shows the message instead.
                if ("88888".equals(code)) {
                    Log.e("LoginActivity", "短信验证成功");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                            // The stored phone is the raw field text, not the trimmed value sent
                            // in the request.
                            SpUtil.getInstance().putString("localPhone",mEtLoginPhone.getText().toString());
                            SpUtil.getInstance().putString("userId","1");
                            startActivity(new Intent(LoginActivity.this, MainActivity.class));
                            // Finishing the login screen means pressing back in MainActivity does
                            // not return here.
                            finish();
                        }
                    });
                } else {
                    String finalRes = res;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LoginActivity.this, finalRes, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Uses the same request pattern as verLogin without the code parameter; the phone is read from
     * the field again, so it must be unchanged since getToken signed it.
     */
    private void getSendSms(String token, String timeStamp) {
        Log.e("LoginActivity", "获取验证码的token："+token);
        Log.e("LoginActivity", "获取验证码的timeStamp："+timeStamp);
        Request.Builder builder = new Request.Builder();
        HttpUrl.Builder builderUrl = HttpUrl.parse(HttpUtils.SEND_SMS).newBuilder();
        builderUrl.addQueryParameter("mobileStr", mEtLoginPhone.getText().toString().trim());
        builderUrl.addQueryParameter("timeStamp", timeStamp);
        builderUrl.addQueryParameter("token", token);
        builder.url(builderUrl.build());
        Request request = builder.build();
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                showFailure(REQUEST_FAILED, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                Log.e("LoginActivity", "获取验证码的接口："+result);
                String res = REQUEST_FAILED;
                String code = null;
                try {
                    JSONObject json = new JSONObject(result);
                    code = json.get("code").toString();
                    res = json.get("msg").toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Both branches toast the server's msg, so the code value does not change what the
                // user sees; after a parse failure that text is REQUEST_FAILED.
                if ("10001".equals(code)) {
                    String finalRes = res;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LoginActivity.this, finalRes, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    String finalRes = res;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LoginActivity.this, finalRes, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }
        });

    }

    /*
           获取验证码倒计时
        */
    private void startTimer(TextView smsCodeTv) {
        // Disabling the button keeps a second tap from queuing another SMS request while the
        // countdown runs.
        smsCodeTv.setTextColor(Color.parseColor("#ffffff"));
        smsCodeTv.setText("60s");
        smsCodeTv.setEnabled(false);

        mTimerThread = new Thread() {
            @Override
            public void run() {
                // Each pass sleeps one second, then posts the remaining count. The first update,
                // one second in, shows 59s后可重发. The pass with i = 0, sixty seconds in, restores
                // 获取验证码 and re-enables the button.
                for (int i = 59; i >= 0; i--) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // An interrupt from onDestroy ends the loop at the next sleep, so no later
                        // updates are posted to the destroyed views.
                        return;
                    }
                    // Copied into an effectively final local because the Runnable cannot capture
                    // the changing loop variable.
                    int second = i;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (second <= 0) {
                                smsCodeTv.setTextColor(Color.parseColor("#ffffff"));
                                smsCodeTv.setText("获取验证码");
                                smsCodeTv.setEnabled(true);
                            } else {
                                smsCodeTv.setTextColor(Color.parseColor("#ffffff"));
                                smsCodeTv.setText(second + "s后可重发");
                            }
                        }
                    });
                }
            }
        };
        mTimerThread.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Back is passed to AppManager.finishAllActivity instead of the default back handling,
            // which returning true suppresses.
            AppManager.finishAllActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a still-open dialog from outliving its activity's window.
        if (mDialogUserAgree != null) {
            mDialogUserAgree.dismiss();
        }
        if (mTimerThread != null) {
            mTimerThread.interrupt();
        }
    }
}
