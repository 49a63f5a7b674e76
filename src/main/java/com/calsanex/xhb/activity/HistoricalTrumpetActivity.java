/*
 * Fetches the history list for the locally stored phone number and shows it in a vertical
 * RecyclerView. onCreate shows the loading dialog and looks up the views. getToken then signs the
 * userMobile and timestamp pair with MD5 and passes the token to getHistoricalTrumpetData, which
 * enqueues the OkHttp request. On success, the response's msg field, a comma-separated string, is
 * split into rows, and the adapter is built on the main thread; otherwise msg is shown in a toast.
 * Each parsed response dismisses the dialog.
 */
package com.calsanex.xhb.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.calsanex.xhb.R;
import com.calsanex.xhb.adapter.HistoricalTrumpetAdapter;
import com.calsanex.xhb.base.BaseActivity;
import com.calsanex.xhb.util.HttpUtils;
import com.calsanex.xhb.util.MD5Util;
import com.calsanex.xhb.util.SpUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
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

public class HistoricalTrumpetActivity extends BaseActivity implements View.OnClickListener {
    private ImageView mIvHistoricalTrumpetBack;
    private RecyclerView mHistoricalTrumpetRecyclerView;
    private HistoricalTrumpetAdapter mHistoricalTrumpetAdapter;
    /**
     * Shown in onCreate before the request starts. It is dismissed when a response is handled and
     * in onDestroy, and it is cancelable so the user can close it early.
     */
    private AlertDialog mDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historical_trumpet);

        View inflate = View.inflate(this, R.layout.dialog, null);
        mDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setView(inflate).setCancelable(true).create();
        mDialog.show();

        // initView must run before getToken so the RecyclerView field is set by the time the
        // response handler uses it.
        initView();
        getToken();
    }

    /**
     * 得到token
     */
    private void getToken() {
        // This single reading is both signed and sent as timeStamp.
        long currentTimeMillis = System.currentTimeMillis();
        Log.e("MainActivity", currentTimeMillis + "");

        Map<String, String> parameters = new HashMap<>();
        parameters.put("userMobile", SpUtil.getInstance().getString("localPhone"));
        parameters.put("timeStamp", currentTimeMillis + "");
        Set<String> keys = parameters.keySet();
        String[] keyArray = keys.toArray(new String[0]);
        // Sorted order is timeStamp then userMobile, so the MD5 input is
        // "&timeStamp=...&userMobile=...&key=...".
        Arrays.sort(keyArray);
        StringBuilder sb = new StringBuilder();
        for (String k : keyArray) {
            sb.append("&").append(k).append("=").append(parameters.get(k));
        }
        String key = "YOUR_SIGN_KEY";
        // The key is appended after the sorted pairs, so it is always last.
        sb.append("&key=").append(key);
        String token = MD5Util.getMD5Str(sb.toString());
        getHistoricalTrumpetData(token, currentTimeMillis + "");
    }

    /**
     * 拿到历史小喇叭的数据
     *
     * @param token
     * @param timeStamp
     */
    private void getHistoricalTrumpetData(String token, String timeStamp) {
        Log.e("MainActivity", token);
        Request.Builder requestBuilder = new Request.Builder();
        // HttpUrl.parse returns null for an unparsable URL, which would make this line throw
        // before the request is made.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(HttpUtils.XH_HISTORY).newBuilder();
        //根据需求添加参数
        urlBuilder.addQueryParameter("timeStamp", timeStamp);
        urlBuilder.addQueryParameter("token", token);
        // localPhone is read from preferences again here. It matches the signed value as long as
        // the preference does not change between the two reads.
        urlBuilder.addQueryParameter("userMobile", SpUtil.getInstance().getString("localPhone"));
        requestBuilder.url(urlBuilder.build());
        Request request = requestBuilder.build();
        OkHttpClient okHttpClient = new OkHttpClient();
        Call call = okHttpClient.newCall(request);
        //执行请求，得到响应
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // Runs on an OkHttp thread; the generic failure text and the dialog go to the
                // inherited showFailure.
                showFailure(REQUEST_FAILED, mDialog);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once, so its text is kept in result.
                String result = response.body().string();
                Log.e("MainActivity", "历史小号的接口：" + result);
                String code = null;
                String msg = null;
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(result);
                    // JSONObject.get throws when a key is missing, so a body without code leaves
                    // code null and takes the toast branch.
                    code = jsonObject.get("code").toString();
                    msg = jsonObject.get("msg").toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Only a code equal to "88888" is treated as success.
                if ("88888".equals(code)) {
                    String finalMsg = msg;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            List<String> list = new ArrayList<>();
                            // msg "a,b,c" gives three rows. An empty msg gives one empty row,
                            // because split returns a single empty string. Trailing empty pieces
                            // are dropped, so "a,b," gives two rows.
                            String[] split = finalMsg.split(",");
                            for (int i = 0; i < split.length; i++) {
                                list.add(split[i]);
                            }
                            Log.e("HistoricalTrumpetActivi","list:"+list.toString());
                            // The layout manager and adapter are set here rather than in initView,
                            // so the list stays empty until data arrives.
                            mHistoricalTrumpetRecyclerView.setLayoutManager(new LinearLayoutManager(HistoricalTrumpetActivity.this, LinearLayoutManager.VERTICAL, false));
                            mHistoricalTrumpetAdapter = new HistoricalTrumpetAdapter(HistoricalTrumpetActivity.this, list);
                            mHistoricalTrumpetRecyclerView.setAdapter(mHistoricalTrumpetAdapter);
                            // The divider is added only once, because this branch runs at most
                            // once per activity: getToken is called only from onCreate.
                            mHistoricalTrumpetRecyclerView.addItemDecoration(new DividerItemDecoration(HistoricalTrumpetActivity.this, DividerItemDecoration.VERTICAL));
                            mDialog.dismiss();
                        }
                    });
                } else {
                    String finalMsg = msg;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On failure the server's msg text is shown, and the dialog is closed.
                            Toast.makeText(HistoricalTrumpetActivity.this, finalMsg, Toast.LENGTH_SHORT).show();
                            mDialog.dismiss();
                        }
                    });
                }
            }
        });
    }

    private void initView() {
        mIvHistoricalTrumpetBack = findViewById(R.id.iv_historical_trumpet_back);
        mHistoricalTrumpetRecyclerView = findViewById(R.id.historical_trumpet_recycler_view);

        mIvHistoricalTrumpetBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_historical_trumpet_back:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog window from outliving the activity when it is closed
        // before the response arrives.
        if (mDialog!=null){
            mDialog.dismiss();
        }
    }
}
