/*
 * Drives the home screen, which lists up to four purchased numbers and links to the buying,
 * settings, help, agreement and customer-service screens. Each onResume signs a request with
 * getToken(1) and fetches the user's numbers through getTrumpetData. That fetch fills the four
 * card labels, stores flags in SpUtil and may show a notice dialog that the back button cannot
 * close. Tapping the free-experience row calls getToken(2), which goes to getUserExperience; on
 * code 88888 it saves the trial details and opens HomeActivity. Network callbacks run on OkHttp
 * threads and hand UI work to runOnUiThread, and card taps read back the label text the fetch
 * wrote.
 */
package com.calsanex.xhb;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calsanex.xhb.activity.BuyPackagesActivity;
import com.calsanex.xhb.activity.HelpActivity;
import com.calsanex.xhb.activity.SettingActivity;
import com.calsanex.xhb.activity.UserAgreementActivity;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Trial details parsed from the nested msg JSON in getUserExperience. They are written on the
     * OkHttp callback thread and read later inside runOnUiThread. If parsing fails partway, they
     * keep the values from an earlier call.
     */
    private Object mCity;
    private Object mDuration;
    private Object mRemainDays;
    private Object mSMobileNum;
    private Object mExpireTime;
    private ImageView mIvMainSetting;
    /**
     * 点击添加按钮
     */
    private ImageView mIvMainAdd;
    private TextView mTvMainPhone;
    private LinearLayout mLlMainFreeExperience;
    private TextView mTvMainBuy;
    private TextView mTvMainKefu;
    private TextView mTvMainInstructions;
    private LinearLayout mLl2;
    /**
     * 尾号
     */
    private LinearLayout mLlMainCard1;
    /**
     * Each card label holds either a number or the placeholder 暂无小号. onClick compares against that
     * exact text, so the placeholder must stay identical in both places.
     */
    private TextView mTvCard1;
    /**
     * 尾号
     */
    private LinearLayout mLlMainCard2;
    private TextView mTvCard2;
    /**
     * 尾号
     */
    private LinearLayout mLlMainCard3;
    private TextView mTvCard3;
    /**
     * 尾号
     */
    private LinearLayout mLlMainCard4;
    private TextView mTvCard4;
    /**
     * Built once in onCreate from R.layout.dialog and reused by both fetch methods. Their success
     * and error branches dismiss it, and so does onDestroy.
     */
    private AlertDialog mDialog;
    private AlertDialog mDialogCustomerService;
    /**
     * Notice dialog built in getTrumpetData with setCancelable(false). Its 确定 button dismisses it,
     * and an older one is dismissed before a new one replaces it.
     */
    private AlertDialog mDialogInvalid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The view is inflated once here, so mDialog is not rebuilt for each request.
        View view = View.inflate(this, R.layout.dialog, null);
        /**
         * 设置自定义view时，如果你调用了setCancelable（false）
         * 来禁用后退按钮，你将不得不设置明确的解雇按钮，否则对话框将永远不会退出。
         */
        mDialog = new AlertDialog.Builder(
                this, AlertDialog.THEME_HOLO_LIGHT)
                .setView(view)
                .setCancelable(true)
                .create();

        initView();
        // The same SpUtil key localPhone also supplies the phone number for every signed request.
        mTvMainPhone.setText(SpUtil.getInstance().getString("localPhone"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the screen returns to the foreground, so the card list is fetched again
        // after visits to other screens.
        getToken(1);
    }

    /**
     * 获取token
     */
    private void getToken(int type) {
        // One timestamp is used both inside the signature and as the timeStamp query parameter.
        // The request must carry exactly the value that was signed.
        long timeMillis = System.currentTimeMillis();
        Log.e("MainActivity", timeMillis + "");
        Map<String, String> map = new HashMap<>();
        // type picks the phone parameter name: 1 uses mobileStr and 2 uses userMobile. Any other
        // value signs only the timestamp and then sends nothing.
        if (type == 1) {
            map.put("mobileStr", SpUtil.getInstance().getString("localPhone"));
        } else if (type == 2) {
            map.put("userMobile", SpUtil.getInstance().getString("localPhone"));
        }
        map.put("timeStamp", "" + timeMillis);
        // 按照key值进行升序排序
        String keys[] = map.keySet().toArray(new String[0]);
        // Sorting makes the signed string independent of HashMap iteration order. For type 1,
        // mobileStr sorts before timeStamp; for type 2, timeStamp sorts before userMobile.
        Arrays.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String k : keys) {
            // Every pair gets a leading &, so type 1 builds &mobileStr=P&timeStamp=T before the
            // key pair is added.
            sb.append("&").append(k).append("=").append(map.get(k));
        }
        // The key pair is appended after the sorted pairs rather than sorted with them. It is
        // never sent as a query parameter; only the MD5 of the whole string is.
        sb.append("&key=").append("YOUR_SIGN_KEY");
        if (type == 1) {
            // The MD5 result becomes the token parameter. The timestamp is passed as the same text
            // so the request repeats the signed value.
            getTrumpetData(MD5Util.getMD5Str(sb.toString()), timeMillis + "");
        } else if (type == 2) {
            getUserExperience(MD5Util.getMD5Str(sb.toString()), timeMillis + "");
        }
    }

    /**
     * 获取体验接口
     */
    private void getUserExperience(String token, String timestamp) {
        Log.e("MainActivity", token);
        Request.Builder builder = new Request.Builder();
        // The query mirrors the type 2 signature: timeStamp and userMobile, plus the token. The
        // phone is read again from SpUtil.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(HttpUtils.USER_EXPERIENCE).newBuilder();
        urlBuilder.addQueryParameter("timeStamp", timestamp);
        urlBuilder.addQueryParameter("token", token);
        urlBuilder.addQueryParameter("userMobile", SpUtil.getInstance().getString("localPhone"));
        builder.url(urlBuilder.build());

        Request request = builder.build();
        // A new OkHttpClient is made for each call. enqueue returns at once, and the callbacks run
        // on an OkHttp worker thread, not the UI thread.
        Call newCall = new OkHttpClient().newCall(request);
        newCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // I/O failures, such as no connection, end here and report REQUEST_FAILED through
                // the inherited showFailure.
                showFailure(REQUEST_FAILED, null);
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body can be read only once, so res keeps the whole text for parsing and
                // logging.
                String res = response.body().string();
                Log.e("MainActivity", "免费体验的接口：" + res);
                // code stays null and msg keeps REQUEST_FAILED unless parsing reaches those
                // fields. A body that is not JSON therefore falls to the else branch and toasts
                // REQUEST_FAILED.
                String code = null;
                String msg = REQUEST_FAILED;
                try {
                    JSONObject jsonObject = new JSONObject(res);
                    code = jsonObject.get("code").toString();
                    msg = jsonObject.get("msg").toString();
                    // msg is parsed again as a JSON object. When it is plain text this throws, but
                    // code and msg are already set, so a code other than 88888 toasts the server's
                    // text.
                    JSONObject msgObject = new JSONObject(msg);
                    mCity = msgObject.get("city");
                    mDuration = msgObject.get("duration");
                    mRemainDays = msgObject.get("remainDays");
                    mSMobileNum = msgObject.get("sMobileNum");
                    mExpireTime = msgObject.get("expireTime");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                //获取体验成功
                if ("88888".equals(code)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // freeUse is set to 1 on this path, while card taps in onClick set it
                            // to 2. The stored flag thus records which path last opened
                            // HomeActivity.
                            SpUtil.getInstance().putString("freeUse", "1");
                            SpUtil.getInstance().putString("freeUseCity", mCity + "");
                            SpUtil.getInstance().putString("freeUseDuration", mDuration + "");
                            SpUtil.getInstance().putString("freeUseRemainDays", mRemainDays + "");
                            SpUtil.getInstance().putString("freeUseMobileNum", mSMobileNum + "");
                            SpUtil.getInstance().putString("freeUseExpireTime", mExpireTime + "");
                            startActivity(new Intent(MainActivity.this, HomeActivity.class));
                            mDialog.dismiss();
                        }
                    });
                } else {
                    // msg is reassigned inside the try block, so it is copied to an effectively
                    // final local for the Runnable.
                    String finalMsg = msg;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, finalMsg, Toast.LENGTH_SHORT).show();
                            mDialog.dismiss();
                        }
                    });
                }
            }
        });
    }

    /**
     * 获取号码
     */
    private void getTrumpetData(String token, String timestamp) {
        Log.e("MainActivity", token);
        Request.Builder builder = new Request.Builder();
        HttpUrl.Builder urlBuilder = HttpUrl.parse(HttpUtils.SEND_MY_SMOBILE_LOBBY).newBuilder();
        urlBuilder.addQueryParameter("timeStamp", timestamp);
        urlBuilder.addQueryParameter("token", token);
        // The query mirrors the type 1 signature: mobileStr and timeStamp, plus the token.
        urlBuilder.addQueryParameter("mobileStr", SpUtil.getInstance().getString("localPhone"));
        builder.url(urlBuilder.build());

        Request request = builder.build();
        Call newCall = new OkHttpClient().newCall(request);
        newCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                showFailure(REQUEST_FAILED, null);
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                final String body = response.body().string();
                Log.e("MainActivity", "获取是否购买过号码的接口：" + body);
                // All parsing runs on the UI thread. The inner runOnUiThread calls below are
                // posted to the same thread's queue and run after this Runnable returns.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The body is read as a JSON array by position. Index 0's code picks
                            // the branch, index 1's code sets isAuth, index 2's msg is the notice
                            // text and index 3's msg is a comma-separated list of numbers. A
                            // missing index throws JSONException and ends in the catch below.
                            JSONArray jsonArray = new JSONArray(body);
                            if ("10008".equals(jsonArray.getJSONObject(0).getString("code"))) {
                                Log.e("MainActivity", "用户购买过号码");
                                String code1 = jsonArray.getJSONObject(1).getString("code");
                                if ("10009".equals(code1)) {
                                    Log.e("MainActivity", "用户身份认证过");
                                    // isAuth becomes 1 only when index 1 carries code 10009; any
                                    // other code stores 2.
                                    SpUtil.getInstance().putString("isAuth", "1");
                                } else {
                                    SpUtil.getInstance().putString("isAuth", "2");
                                }
                                String msg = jsonArray.getJSONObject(3).getString("msg");
                                // String.split drops trailing empty strings. An empty msg gives
                                // one empty element, handled in the length-1 case, while a lone
                                // comma gives zero elements and reaches the final else.
                                final String[] split = msg.split(",");
                                final String msg1 = jsonArray.getJSONObject(2).getString("msg");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // numberCount is 1 only when exactly four parts come back,
                                        // and 2 otherwise. For example, a,b,c,d stores 1 and a,b
                                        // stores 2.
                                        SpUtil.getInstance().putString("numberCount", split.length == 4 ? "1" : "2");
                                        // Labels fill left to right, and the remaining cards show
                                        // the placeholder. More than four parts, or zero parts,
                                        // set all four to the placeholder.
                                        if (split.length == 1) {
                                            if (TextUtils.isEmpty(split[0])) {
                                                mTvCard1.setText("暂无小号");
                                            } else {
                                                mTvCard1.setText(split[0]);
                                            }
                                            mTvCard2.setText("暂无小号");
                                            mTvCard3.setText("暂无小号");
                                            mTvCard4.setText("暂无小号");
                                        } else if (split.length == 2) {
                                            mTvCard1.setText(split[0]);
                                            mTvCard2.setText(split[1]);
                                            mTvCard3.setText("暂无小号");
                                            mTvCard4.setText("暂无小号");
                                        } else if (split.length == 3) {
                                            mTvCard1.setText(split[0]);
                                            mTvCard2.setText(split[1]);
                                            mTvCard3.setText(split[2]);
                                            mTvCard4.setText("暂无小号");
                                        } else if (split.length == 4) {
                                            mTvCard1.setText(split[0]);
                                            mTvCard2.setText(split[1]);
                                            mTvCard3.setText(split[2]);
                                            mTvCard4.setText(split[3]);
                                        } else {
                                            mTvCard1.setText("暂无小号");
                                            mTvCard2.setText("暂无小号");
                                            mTvCard3.setText("暂无小号");
                                            mTvCard4.setText("暂无小号");
                                        }
                                        // The notice appears only when index 2's msg has text and
                                        // the activity is not finishing, so no dialog is shown on
                                        // a closing screen.
                                        if (!TextUtils.isEmpty(msg1) && !isFinishing()) {
                                            LayoutInflater infalter = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                                            View inflate = infalter.inflate(R.layout.dialog_determine_change, null);
                                            TextView tv_tips = inflate.findViewById(R.id.tv_tips);
                                            TextView tv_renew = inflate.findViewById(R.id.tv_renew);
                                            tv_tips.setText(msg1);
                                            tv_renew.setText("确定");
                                            tv_renew.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // The listener reads the field when clicked, by
                                                    // which time it holds the dialog built just below.
                                                    mDialogInvalid.dismiss();
                                                }
                                            });
                                            /**
                                             * 设置自定义view时，如果你调用了setCancelable（false）
                                             * 来禁用后退按钮，你将不得不设置明确的解雇按钮，否则对话框将永远不会退出。
                                             */
                                            if (mDialogInvalid != null) {
                                                // Dismissing the earlier notice first keeps repeated
                                                // resumes from stacking several notices that the
                                                // back button cannot close.
                                                mDialogInvalid.dismiss();
                                            }
                                            mDialogInvalid = new AlertDialog.Builder(MainActivity.this)
                                                    .setView(inflate)
                                                    .setCancelable(false)
                                                    .show();
                                        }
                                        // mDialog is dismissed whether or not the notice was
                                        // shown.
                                        mDialog.dismiss();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.e("MainActivity", "用户没有购买过号码");
                                        // With no purchase, numberCount is 2 and every card shows
                                        // the placeholder, so any card tap opens
                                        // BuyPackagesActivity.
                                        SpUtil.getInstance().putString("numberCount", "2");
                                        mTvCard1.setText("暂无小号");
                                        mTvCard2.setText("暂无小号");
                                        mTvCard3.setText("暂无小号");
                                        mTvCard4.setText("暂无小号");
                                        mDialog.dismiss();
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // This already runs on the UI thread, so the toast is shown directly.
                            Toast.makeText(MainActivity.this, REQUEST_FAILED, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Must run after setContentView, because findViewById looks in the inflated layout. Every
     * bound view sends its clicks to the single onClick below.
     */
    private void initView() {
        mIvMainSetting = findViewById(R.id.iv_main_setting);
        mIvMainAdd = findViewById(R.id.iv_main_add);
        mTvMainPhone = findViewById(R.id.tv_main_phone);
        mLlMainFreeExperience = findViewById(R.id.ll_main_free_experience);
        mTvMainBuy = findViewById(R.id.tv_main_buy);
        mTvMainKefu = findViewById(R.id.tv_main_kefu);
        mTvMainInstructions = findViewById(R.id.tv_main_instructions);
        mLl2 = findViewById(R.id.ll2);
        mLlMainCard1 = findViewById(R.id.ll_main_card1);
        mTvCard1 = findViewById(R.id.tv_card1);
        mLlMainCard2 = findViewById(R.id.ll_main_card2);
        mTvCard2 = findViewById(R.id.tv_card2);
        mLlMainCard3 = findViewById(R.id.ll_main_card3);
        mTvCard3 = findViewById(R.id.tv_card3);
        mLlMainCard4 = findViewById(R.id.ll_main_card4);
        mTvCard4 = findViewById(R.id.tv_card4);

        mIvMainSetting.setOnClickListener(this);
        mIvMainAdd.setOnClickListener(this);
        mLlMainFreeExperience.setOnClickListener(this);
        mTvMainBuy.setOnClickListener(this);
        mTvMainKefu.setOnClickListener(this);
        mTvMainInstructions.setOnClickListener(this);
        mLlMainCard1.setOnClickListener(this);
        mLlMainCard2.setOnClickListener(this);
        mLlMainCard3.setOnClickListener(this);
        mLlMainCard4.setOnClickListener(this);
        mLl2.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // iv_main_add and tv_main_buy share one case and both open BuyPackagesActivity.
        switch (v.getId()) {
            // 点击设置
            case R.id.iv_main_setting:
                startActivity(new Intent(this, SettingActivity.class));
                break;
            // 免费体验
            case R.id.ll_main_free_experience:
                // Starts the trial flow; the response is handled later in getUserExperience's
                // callback.
                getToken(2);
                break;
            case R.id.iv_main_add:
            case R.id.tv_main_buy:
                //购买小号
                startActivity(new Intent(this, BuyPackagesActivity.class));
                break;
            case R.id.tv_main_kefu:
                //联系客服
                showLianxiKeFu();
                break;
            case R.id.tv_main_instructions:
                //查看说明
                startActivity(new Intent(this, HelpActivity.class));
                break;
            case R.id.ll_main_card1:
                // The label text is the only state checked. The placeholder opens
                // BuyPackagesActivity; any other text is passed to HomeActivity as
                // usePaySuccessTrumpet, with freeUse set to 2.
                if (mTvCard1.getText().toString().equals("暂无小号")) {
                    startActivity(new Intent(this, BuyPackagesActivity.class));
                } else {
                    SpUtil.getInstance().putString("freeUse", "2");
                    Intent intent = new Intent(this, HomeActivity.class);
                    intent.putExtra("usePaySuccessTrumpet", mTvCard1.getText().toString());
                    startActivity(intent);
                }
                break;
            // Same rule as card 1, applied to the second label; cards 3 and 4 follow it too.
            case R.id.ll_main_card2:
                if (mTvCard2.getText().toString().equals("暂无小号")) {
                    startActivity(new Intent(this, BuyPackagesActivity.class));
                } else {
                    SpUtil.getInstance().putString("freeUse", "2");
                    Intent intent = new Intent(this, HomeActivity.class);
                    intent.putExtra("usePaySuccessTrumpet", mTvCard2.getText().toString());
                    startActivity(intent);
                }
                break;
            case R.id.ll_main_card3:
                if (mTvCard3.getText().toString().equals("暂无小号")) {
                    startActivity(new Intent(this, BuyPackagesActivity.class));
                } else {
                    SpUtil.getInstance().putString("freeUse", "2");
                    Intent intent = new Intent(this, HomeActivity.class);
                    intent.putExtra("usePaySuccessTrumpet", mTvCard3.getText().toString());
                    startActivity(intent);
                }
                break;
            case R.id.ll_main_card4:
                if (mTvCard4.getText().toString().equals("暂无小号")) {
                    startActivity(new Intent(this, BuyPackagesActivity.class));
                } else {
                    SpUtil.getInstance().putString("freeUse", "2");
                    Intent intent = new Intent(this, HomeActivity.class);
                    intent.putExtra("usePaySuccessTrumpet", mTvCard4.getText().toString());
                    startActivity(intent);
                }
                break;
            case R.id.ll2:
                Intent intent = new Intent(this, UserAgreementActivity.class);
                intent.putExtra("userAgreementFlag", "3");
                startActivity(intent);
                break;
        }
    }

    /**
     * 弹窗  联系客服
     */
    private void showLianxiKeFu() {
        // Each tap builds a new cancelable dialog, and the field keeps only the latest one, which
        // onDestroy dismisses. No listeners are attached to the inflated layout here.
        LayoutInflater infalter = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View inflate = infalter.inflate(R.layout.dialog_customer_service, null);
        /**
         * 设置自定义view时，如果你调用了setCancelable（false）
         * 来禁用后退按钮，你将不得不设置明确的解雇按钮，否则对话框将永远不会退出。
         */
        mDialogCustomerService = new AlertDialog.Builder(this)
                .setView(inflate)
                .setCancelable(true)
                .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each dialog is null-checked because mDialogCustomerService and mDialogInvalid exist only
        // after a tap or a notice. Dismissing them keeps their windows from outliving the
        // destroyed activity.
        if (mDialog != null) {
            mDialog.dismiss();
        }
        if (mDialogCustomerService != null) {
            mDialogCustomerService.dismiss();
        }
        if (mDialogInvalid != null) {
            mDialogInvalid.dismiss();
        }
    }
}
