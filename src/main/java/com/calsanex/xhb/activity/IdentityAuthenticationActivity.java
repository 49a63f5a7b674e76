/*
 * Real-name verification screen. The user enters a name and an ID number, and on submit the
 * activity checks both fields and shows a loading dialog that cannot be cancelled. getToken then
 * signs the parameters and passes the same map to certification, which sends them as a GET query.
 * The response callback runs off the main thread and switches back with runOnUiThread. There it
 * dismisses the shared mDialog and either records success and closes, or toasts the server's
 * message. mDialog is also dismissed on the failure path and in onDestroy.
 */
package com.calsanex.xhb.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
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

//实名认证页面
public class IdentityAuthenticationActivity extends BaseActivity implements View.OnClickListener {
    private EditText mEtRealName;
    private EditText mEtIdNumber;
    private AlertDialog mDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_identity_authentication);
        View view = View.inflate(this, R.layout.dialog, null);
        // The dialog is built once and reused. setCancelable(false) stops the back key from
        // closing it while a request is pending, so only the callbacks or onDestroy dismiss it.
        mDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setView(view).setCancelable(false).create();
        mEtRealName = findViewById(R.id.et_real_name);
        mEtIdNumber = findViewById(R.id.et_id_number);
        findViewById(R.id.iv_identity_authentication_back).setOnClickListener(this);
        findViewById(R.id.tv_identity_authentication_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_identity_authentication_back:
                finish();
                break;
            case R.id.tv_identity_authentication_submit:
                // Both fields are trimmed before the check, so input made only of spaces counts as
                // empty. The name is checked first, so one tap shows at most one toast.
                if (TextUtils.isEmpty(mEtRealName.getText().toString().trim())) {
                    Toast.makeText(this, "请输入真实姓名", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(mEtIdNumber.getText().toString().trim())) {
                    Toast.makeText(this, "请输入身份证号码", Toast.LENGTH_SHORT).show();
                } else {
                    mDialog.show();
                    getToken();
                }
                break;
        }
    }

    /**
     * The signature sorts the parameters by key, joins them as "&key=value", appends "&key=" plus
     * the signing key, and MD5-hashes the result. With these four keys the order is idNumber,
     * realName, timeStamp, userMobile, giving
     * "&idNumber=…&realName=…&timeStamp=…&userMobile=…&key=…". The leading "&" is part of the
     * signed text. Any change in key names, sorting, trimming or separators changes the token.
     */
    private void getToken() {
        long timeStamp = System.currentTimeMillis();
        Map<String, String> params = new HashMap<>();
        // SpUtil returns "" when "localPhone" was never stored, and that empty value is still sent
        // and signed.
        params.put("userMobile", SpUtil.getInstance().getString("localPhone"));
        params.put("realName", mEtRealName.getText().toString().trim());
        params.put("idNumber", mEtIdNumber.getText().toString().trim());
        params.put("timeStamp", timeStamp + "");
        // HashMap has no fixed order, so the keys are copied out and sorted to make the signed
        // string the same on every run.
        String[] keys = params.keySet().toArray(new String[0]);
        Arrays.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            sb.append("&").append(key).append("=").append(params.get(key));
        }
        sb.append("&key=").append("YOUR_SIGN_KEY");
        certification(params, MD5Util.getMD5Str(sb.toString()));
    }

    /**
     * Query parameters go out in the map's own iteration order, which need not match the sorted
     * signing order. The token is computed separately and added last as its own parameter.
     */
    private void certification(Map<String, String> params, String token) {
        HttpUrl.Builder urlBuilder = HttpUrl.parse(HttpUtils.CERTIFICATION).newBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            urlBuilder.addQueryParameter(param.getKey(), param.getValue());
        }
        urlBuilder.addQueryParameter("token", token);
        Request request = new Request.Builder().url(urlBuilder.build()).build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On a network-level failure, showFailure posts the generic REQUEST_FAILED toast
                // and the dialog dismissal to the main thread.
                e.printStackTrace();
                showFailure(REQUEST_FAILED, mDialog);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // This runs on an OkHttp worker thread, so no view is touched here. A body that is
                // not JSON, or a missing "code" or "msg" key, throws JSONException, which is
                // caught. Whatever was already read is kept: code stays null if it was never set,
                // and msg keeps REQUEST_FAILED. For example, {"code":88888} without "msg" still
                // counts as success. Numeric and string codes compare alike because both go
                // through toString.
                String result = response.body().string();
                Log.e("IdentityAuthentication", "实名认证的接口：" + result);
                String code = null;
                String msg = REQUEST_FAILED;
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    code = jsonObject.get("code").toString();
                    msg = jsonObject.get("msg").toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Only a code whose text equals "88888" counts as success. The results are copied
                // into final locals so the anonymous Runnable can read them.
                final boolean success = "88888".equals(code);
                final String finalMsg = msg;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDialog.dismiss();
                        if (success) {
                            // Stores "1" under "isAuth" in SpUtil, so the verified state persists
                            // after this screen finishes.
                            SpUtil.getInstance().putString("isAuth", "1");
                            Toast.makeText(IdentityAuthenticationActivity.this, "认证成功", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(IdentityAuthenticationActivity.this, finalMsg, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog's window from outliving the activity if it is destroyed
        // while a request is still pending.
        super.onDestroy();
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
}
