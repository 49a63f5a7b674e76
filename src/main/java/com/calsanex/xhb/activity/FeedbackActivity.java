/*
 * Collects a feedback text plus an optional contact phone and nickname, signs them and sends them
 * to the feedback endpoint as query parameters. A tap on submit checks that the text is not empty
 * and shows the loading dialog. getToken then builds an MD5 token from the sorted parameters and
 * hands it to submitUserSuggest, which enqueues the OkHttp request. The response is parsed on
 * OkHttp's worker thread, and the view work is posted back with runOnUiThread. The input fields
 * and mDialog are shared across these steps.
 */
package com.calsanex.xhb.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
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
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
    private ImageView mIvFeedbackBack;
    private EditText mEtFeedbackContent;
    private TextView mTvSubmit;
    private EditText mEtPhone;
    private EditText mEtNickname;
    /**
     * Loading dialog created once in onCreate. It is shown before each submit and dismissed by the
     * response handler and in onDestroy.
     */
    private AlertDialog mDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        // The layout is inflated without a parent because AlertDialog.Builder.setView attaches it
        // to the dialog.
        View inflate = View.inflate(this, R.layout.dialog, null);
        // Cancelable, so the user can back out of the wait. The request keeps running, and its
        // callback still dismisses the dialog.
        mDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setView(inflate).setCancelable(true).create();

        // Views can only be looked up after setContentView, so initView runs last.
        initView();
    }

    /**
     * 初始化控件并设置点击事件
     */
    private void initView() {
        mIvFeedbackBack = findViewById(R.id.iv_feedback_back);
        mEtFeedbackContent = findViewById(R.id.et_feedback_content);
        mTvSubmit = findViewById(R.id.tv_submit);
        mEtPhone = findViewById(R.id.et_phone);
        mEtNickname = findViewById(R.id.et_nickname);

        // Both clickable views route to this activity's onClick, which dispatches on the view id.
        mIvFeedbackBack.setOnClickListener(this);
        mTvSubmit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_feedback_back:
                finish();
                break;
            case R.id.tv_submit:
                // Only the main text is required; phone and nickname may be empty. Text made only
                // of spaces counts as not empty for TextUtils.isEmpty and is sent.
                if (TextUtils.isEmpty(mEtFeedbackContent.getText().toString())) {
                    Toast.makeText(this, "请填写您的宝贵意见", Toast.LENGTH_SHORT).show();
                } else {
                    // The dialog is shown before the asynchronous call starts so it covers the
                    // whole request; both onResponse branches dismiss it.
                    mDialog.show();
                    getToken();
                }
                break;
        }
    }

    /**
     * 拿到token的方法
     */
    private void getToken() {
        // This single reading is both signed and sent as timeStamp, so the two always agree.
        long currentTimeMillis = System.currentTimeMillis();
        Log.e("FeedbackActivity", String.valueOf(currentTimeMillis));

        Map<String, String> parameters = new HashMap<>();
        parameters.put("userMobile", SpUtil.getInstance().getString("localPhone"));
        // The three inputs are joined with "-". For example, text "slow", phone "138" and an empty
        // nickname give "slow-138-". submitUserSuggest rebuilds this string for the URL, and the
        // two must stay identical or the token will not match what is sent.
        parameters.put("feedback", mEtFeedbackContent.getText().toString() + "-" + mEtPhone.getText().toString() + "-" + mEtNickname.getText().toString());
        parameters.put("timeStamp", String.valueOf(currentTimeMillis));
        Set<String> keys = parameters.keySet();
        String[] keyArray = keys.toArray(new String[0]);
        // Sorting fixes the order regardless of HashMap iteration: feedback, timeStamp,
        // userMobile.
        Arrays.sort(keyArray);
        StringBuilder sb = new StringBuilder();
        for (String k : keyArray) {
            // Each pair gets a leading "&", so the signed string starts
            // "&feedback=...&timeStamp=...&userMobile=..." and holds the raw, unencoded values.
            sb.append("&").append(k).append("=").append(parameters.get(k));
        }
        String key = "YOUR_SIGN_KEY";
        // The key is appended after the sorted pairs rather than sorted with them, so it is always
        // the last pair.
        sb.append("&key=").append(key);
        // The MD5 of the whole string becomes the token, passed on together with the same
        // timestamp that was signed.
        String token = MD5Util.getMD5Str(sb.toString());
        submitUserSuggest(token, currentTimeMillis + "");
    }

    /**
     * 反馈意见的接口
     *
     * @param token
     * @param timeStamp
     */
    private void submitUserSuggest(String token, String timeStamp) {
        Log.e("HomeActivity", token);
        Request.Builder requestBuilder = new Request.Builder();
        // HttpUrl.parse returns null for an unparsable URL, which would make this line throw
        // before any request is made.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(HttpUtils.SAVE_XHB_FEEDBACK).newBuilder();
        //根据需求添加参数
        urlBuilder.addQueryParameter("timeStamp", timeStamp);
        urlBuilder.addQueryParameter("token", token);
        urlBuilder.addQueryParameter("userMobile", SpUtil.getInstance().getString("localPhone"));
        // addQueryParameter percent-encodes these values, while the token was computed over the
        // raw text.
        urlBuilder.addQueryParameter("feedback", mEtFeedbackContent.getText().toString() + "-" + mEtPhone.getText().toString() + "-" + mEtNickname.getText().toString());
        requestBuilder.url(urlBuilder.build());
        Request request = requestBuilder.build();
        OkHttpClient okHttpClient = new OkHttpClient();
        Call call = okHttpClient.newCall(request);
        //执行请求，得到响应
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                showFailure(REQUEST_FAILED, mDialog);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A response body can be read only once, so its text is kept in result.
                String result = response.body().string();
                Log.e("HomeActivity", "反馈意见的接口：" + result);
                String code = null;
                // msg starts as the generic failure text, so a body that is not JSON, or that
                // lacks code or msg, shows that text in the error toast.
                String msg = REQUEST_FAILED;
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(result);
                    // JSONObject.get throws when the key is missing, which leaves code null and so
                    // sends the flow to the failure branch.
                    code = jsonObject.get("code").toString();
                    msg = jsonObject.get("msg").toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Only a code equal to "88888" takes the success branch; any other value,
                // including null, shows msg.
                if ("88888".equals(code)) {
                    // Views and toasts must be touched on the main thread, so each branch posts a
                    // Runnable.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing the inputs after success means a second tap on submit is
                            // stopped by the empty-text check instead of resending the same
                            // feedback.
                            mEtFeedbackContent.setText("");
                            mEtPhone.setText("");
                            mEtNickname.setText("");
                            Toast.makeText(FeedbackActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
                            mDialog.dismiss();
                        }
                    });

                } else {
                    // Copied into a local because the anonymous Runnable may capture only
                    // effectively final variables, and msg is reassigned above.
                    String finalMsg = msg;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FeedbackActivity.this, finalMsg, Toast.LENGTH_SHORT).show();
                            mDialog.dismiss();
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog window from outliving the activity when it is closed
        // while a request is still pending.
        if (mDialog!=null){
            mDialog.dismiss();
        }
    }
}
