/*
 * Dialing screen with a number field fed by on-screen digit keys, a list of past calls loaded from
 * a server, and two ways to place a call. Pressing call, or tapping a record row, opens a bottom
 * sheet choosing between a direct call and a call through a stored middle number. On phones with
 * two or more call-capable accounts, a second sheet picks the card index that is passed down. The
 * middle-number path signs its parameters with an MD5 digest in getToken, asks the server to bind
 * callee, middle number and local phone, then dials the middle number and may start a timer that
 * ends the call. onResume starts the duration and record requests, which share the loading dialog,
 * and the duration response fills mMinuteNumber for the bind flow to read.
 */
package com.calsanex.xhb.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.calsanex.xhb.MainActivity;
import com.calsanex.xhb.R;
import com.calsanex.xhb.adapter.CallRecordAdapter;
import com.calsanex.xhb.base.BaseActivity;
import com.calsanex.xhb.bean.GetRecordBean;
import com.calsanex.xhb.listeren.PermissionListener;
import com.calsanex.xhb.util.HttpUtils;
import com.calsanex.xhb.util.MD5Util;
import com.calsanex.xhb.util.PhoneUtils;
import com.calsanex.xhb.util.SpUtil;
import com.calsanex.xhb.view.MyDialog;
import com.calsanex.xhb.view.XPermission;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the keypad and toolbar views and, through
 * CallRecordAdapter.ViewClickListener, for taps on record rows.
 */
public class CallPhoneActivity extends BaseActivity implements View.OnClickListener, CallRecordAdapter.ViewClickListener {
    private ImageView mIvCallPhoneBack;
    private ImageView mIvMailList;
    private EditText mEtNumber;
    //0-9
    private TextView mTv1;
    private TextView mTv2;
    private TextView mTv3;
    private TextView mTv4;
    private TextView mTv5;
    private TextView mTv6;
    private TextView mTv7;
    private TextView mTv8;
    private TextView mTv9;
    private TextView mTv0;
    private ImageView mIvCallPhoneRetract;
    private ImageView mIvCallPhone;
    private ImageView mIvCallPhoneDelete;
    private RecyclerView mCallRecordRecyclerView;
    private RelativeLayout mRlNoCallRecord;
    private LinearLayout mLl13;
    private ImageView mIvOpenCall;
    /**
     * Loading dialog shown in onResume; it is dismissed by the record or duration response, or
     * handed to showFailure when a record request fails.
     */
    private AlertDialog mDialogCallRecord;
    /**
     * Built non-cancelable, so while a bind request runs the user cannot close it; only the bind
     * outcome or the number check dismisses it.
     */
    private AlertDialog mDialogBindNumber;
    /**
     * Created on first use in SelectHostNumberOrTrumpetNumber, then reused with fresh content each
     * time.
     */
    private MyDialog mDialogSelectedHostNumberOrTrumpetNumber=null;
    /**
     * Created on first use in selectCard when more than one account exists, then reused.
     */
    private MyDialog mDialogSelectedCard=null;
    /**
     * Remaining duration from getTrumpetData. It is written on OkHttp's callback thread and read
     * on the UI thread in bindNumber, hence volatile. It stays null until that response parses,
     * and while null the paid-call timer is not started.
     */
    private volatile Object mMinuteNumber;
    /**
     * Callee taken from the tapped record row; read instead of the input field when clickSource is
     * 2.
     */
    private String mRecordNumber;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_phone);
        // Each dialog inflates its own view from the same layout because one View instance cannot
        // be attached to two windows.
        View dialogView = View.inflate(this, R.layout.dialog, null);//复用一下这个全局对话框
        mDialogCallRecord = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                .setView(dialogView)
                .setCancelable(true)
                .create();
        // Second inflation of the same layout, for the bind dialog.
        View bindNumberDialogView=View.inflate(this,R.layout.dialog,null);
        mDialogBindNumber = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                .setView(bindNumberDialogView)
                .setCancelable(false)
                .create();
        initView();
        //将editText设置为不可弹出虚拟键盘状态
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            // On API 10 and lower, TYPE_NULL keeps the soft keyboard from opening, since digits
            // come only from the on-screen keys.
            mEtNumber.setInputType(InputType.TYPE_NULL);
        } else {
            // On newer versions the window keyboard is hidden, and setShowSoftInputOnFocus(false)
            // is called by reflection so the field can hold a cursor without raising the keyboard.
            // If the lookup or call fails, the error is only printed and the screen still works.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            try {
                Class<EditText> cls = EditText.class;
                Method setSoftInputShownOnFocus;
                setSoftInputShownOnFocus = cls.getMethod("setShowSoftInputOnFocus", boolean.class);
                setSoftInputShownOnFocus.setAccessible(true);
                setSoftInputShownOnFocus.invoke(mEtNumber, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Fetches call records with the token and timestamp made by getToken(1). The query repeats
     * userMobile and sMobileById from the same SpUtil keys that were signed, so the values sent
     * match the signed ones.
     */
    private void getCallRecordData(String token, String timeStamp) {
        Log.e("CallPhoneActivity", "通话记录的token：" + token);
        Log.e("CallPhoneActivity", "通话记录的timeStamp：" + timeStamp);
        Request.Builder reqBuild = new Request.Builder();
        HttpUrl.Builder urlBuilder = HttpUrl.parse(HttpUtils.GET_CALL_RECODE).newBuilder();
        urlBuilder.addQueryParameter("timeStamp", timeStamp);
        urlBuilder.addQueryParameter("token", token);
        urlBuilder.addQueryParameter("userMobile", SpUtil.getInstance().getString("localPhone"));
        urlBuilder.addQueryParameter("sMobileById", SpUtil.getInstance().getString("usePaySuccessTrumpet"));
        reqBuild.url(urlBuilder.build());
        Request request = reqBuild.build();
        // A new client is built for every request; nothing is shared across calls.
        OkHttpClient mOkHttpClient = new OkHttpClient();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // On a network error the loading dialog goes to showFailure with REQUEST_FAILED.
                showFailure(REQUEST_FAILED, mDialogCallRecord);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on OkHttp's background thread; view work below is posted back
                // with runOnUiThread.
                String string = response.body().string();
                Log.e("CallPhoneActivity", "通话记录的接口：" + string);
                // code stays null if the body is not JSON or has no "code" key, which sends the
                // flow to the failure branch.
                String code=null;
                try {
                    JSONObject jsonObject = new JSONObject(string);
                    code = jsonObject.get("code").toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Only the code "88888" is taken as success. Comparing the toString form means a
                // numeric or a string 88888 both pass.
                if ("88888".equals(code)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Gson parses the whole body again into GetRecordBean; the JSONObject
                            // above was only used to read the code.
                            GetRecordBean getRecordBean = new Gson().fromJson(string, GetRecordBean.class);
                            List<GetRecordBean.MsgBean> data = getRecordBean.getMsg();
                            // An empty msg list shows the no-record placeholder and hides the
                            // list.
                            if(data.size()!=0) {
                                mRlNoCallRecord.setVisibility(View.GONE);
                                mCallRecordRecyclerView.setVisibility(View.VISIBLE);
                                mCallRecordRecyclerView.setLayoutManager(new LinearLayoutManager(CallPhoneActivity.this, LinearLayoutManager.VERTICAL, false));
                                // A new adapter is made on each load, and the activity registers
                                // on it so row taps reach onViewClick.
                                CallRecordAdapter adapter = new CallRecordAdapter(CallPhoneActivity.this, getRecordBean);
                                mCallRecordRecyclerView.setAdapter(adapter);
                                adapter.setViewClickListener(CallPhoneActivity.this);
                                // This runs on every onResume, so the divider is added only while
                                // none exists; otherwise dividers would pile up.
                                if (mCallRecordRecyclerView.getItemDecorationCount() == 0)
                                    mCallRecordRecyclerView.addItemDecoration(new DividerItemDecoration(CallPhoneActivity.this, DividerItemDecoration.VERTICAL));
                            }else {
                                mRlNoCallRecord.setVisibility(View.VISIBLE);
                                mCallRecordRecyclerView.setVisibility(View.GONE);
                            }
                            // The duration response also dismisses this dialog, whichever of the
                            // two requests answers later.
                            mDialogCallRecord.dismiss();
                        }
                    });
                } else {
                    showFailure(REQUEST_FAILED, mDialogCallRecord);
                }
            }
        });
    }

    /**
     * Binds every view, and routes all keypad, call and panel-toggle views to onClick.
     */
    private void initView() {
        mIvCallPhoneBack = findViewById(R.id.iv_call_phone_back);
        mIvMailList = findViewById(R.id.iv_mail_list);
        mEtNumber = findViewById(R.id.et_number);
        mTv1 = findViewById(R.id.tv_1);
        mTv2 = findViewById(R.id.tv_2);
        mTv3 = findViewById(R.id.tv_3);
        mTv4 = findViewById(R.id.tv_4);
        mTv5 = findViewById(R.id.tv_5);
        mTv6 = findViewById(R.id.tv_6);
        mTv7 = findViewById(R.id.tv_7);
        mTv8 = findViewById(R.id.tv_8);
        mTv9 = findViewById(R.id.tv_9);
        mTv0 = findViewById(R.id.tv_0);
        mIvCallPhoneRetract = findViewById(R.id.iv_call_phone_retract);
        mIvCallPhone = findViewById(R.id.iv_call_phone);
        mIvCallPhoneDelete = findViewById(R.id.iv_call_phone_delete);
        mCallRecordRecyclerView = findViewById(R.id.call_record_recycler_view);
        mRlNoCallRecord = findViewById(R.id.rl_no_call_record);
        mLl13 = findViewById(R.id.ll13);
        mIvOpenCall = findViewById(R.id.iv_open_call);

        mIvCallPhoneBack.setOnClickListener(this);
        mIvMailList.setOnClickListener(this);
        mTv1.setOnClickListener(this);
        mTv2.setOnClickListener(this);
        mTv3.setOnClickListener(this);
        mTv4.setOnClickListener(this);
        mTv5.setOnClickListener(this);
        mTv6.setOnClickListener(this);
        mTv7.setOnClickListener(this);
        mTv8.setOnClickListener(this);
        mTv9.setOnClickListener(this);
        mTv0.setOnClickListener(this);
        mIvCallPhoneRetract.setOnClickListener(this);
        mIvCallPhone.setOnClickListener(this);
        mIvOpenCall.setOnClickListener(this);
        mIvCallPhoneDelete.setOnClickListener(this);
        // Holding delete clears the field. Returning false leaves the event unconsumed, so the
        // following click sees an empty field and returns early.
        mIvCallPhoneDelete.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mEtNumber.setText("");
                return false;
            }
        });
    }

    /**
     * Reads the field text once at the start. Digit keys append at the end of the text whatever
     * the cursor position, while delete works at the cursor.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onClick(View v) {
        String number = mEtNumber.getText().toString();
        switch (v.getId()) {
            case R.id.iv_call_phone_back:
                finish();
                break;
            case R.id.iv_mail_list:
                // Opening contacts needs all three permissions; if they are refused, nothing
                // happens.
                new XPermission(this).permissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE).request(new PermissionListener() {
                    @Override
                    public void onSucceed() {
                        startActivity(new Intent(CallPhoneActivity.this, GetContactsActivity.class));
                    }

                    @Override
                    public void onFiled() {
                    }
                });
                break;
            case R.id.tv_1:
                // Example: "138" plus this key gives "1381", and the cursor moves to index 4 so
                // the next digit also lands at the end.
                number = number + "1";
                mEtNumber.setText(number);
                mEtNumber.setSelection(number.length());
                break;
            case R.id.tv_2:
                number = number + "2";
                mEtNumber.setText(number);
                mEtNumber.setSelection(number.length());
                break;
            case R.id.tv_3:
                number = number + "3";
                mEtNumber.setText(number);
                mEtNumber.setSelection(number.length());
                break;
            case R.id.tv_4:
                number = number + "4";
                mEtNumber.setText(number);
                mEtNumber.setSelection(number.length());
                break;
            case R.id.tv_5:
                number = number + "5";
                mEtNumber.setText(number);
                mEtNumber.setSelection(number.length());
                break;
            case R.id.tv_6:
                number = number + "6";
                mEtNumber.setText(number);
                mEtNumber.setSelection(number.length());
                break;
            case R.id.tv_7:
                number = number + "7";
                mEtNumber.setText(number);
                mEtNumber.setSelection(number.length());
                break;
            case R.id.tv_8:
                number = number + "8";
                mEtNumber.setText(number);
                mEtNumber.setSelection(number.length());
                break;
            case R.id.tv_9:
                number = number + "9";
                mEtNumber.setText(number);
                mEtNumber.setSelection(number.length());
                break;
            case R.id.tv_0:
                number = number + "0";
                mEtNumber.setText(number);
                mEtNumber.setSelection(number.length());
                break;
            case R.id.iv_call_phone_retract:
                // Retract hides the keypad container mLl13 and shows mIvOpenCall; iv_open_call
                // does the reverse.
                mLl13.setVisibility(View.GONE);
                mIvOpenCall.setVisibility(View.VISIBLE);
                break;
            case R.id.iv_open_call:
                mLl13.setVisibility(View.VISIBLE);
                mIvOpenCall.setVisibility(View.GONE);
                break;
            case R.id.iv_call_phone_delete:
                // An empty field makes delete do nothing. This case also ends the long-click
                // clear.
                if (TextUtils.isEmpty(number)) {
                    return;
                }
                // Removes the character before the cursor. Example: "12345" with the cursor at 3
                // becomes "12" + "45" = "1245", with the cursor at 2. With the cursor at 0 nothing
                // is removed.
                int cursorPosition = mEtNumber.getSelectionStart();
                if(cursorPosition!=0) {
                    int itemPosition = cursorPosition - 1;
                    String subString = number.substring(0, cursorPosition - 1) + number.substring(cursorPosition);
                    mEtNumber.setText(subString);
                    mEtNumber.setSelection(itemPosition);
                }
                break;
            case R.id.iv_call_phone:
                // The dial permissions are requested before the choice sheet opens; if they are
                // refused, nothing happens.
                new XPermission(this).permissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE).request(new PermissionListener() {
                    @Override
                    public void onSucceed() {
                        // The check trims first, so a field holding only spaces counts as empty
                        // and only shows the toast.
                        if (TextUtils.isEmpty(mEtNumber.getText().toString().trim())) {
                            Toast.makeText(CallPhoneActivity.this, "请先输入手机号码", Toast.LENGTH_SHORT).show();
                        } else {
                            // clickSource 1 means the number comes from the input field.
                            SelectHostNumberOrTrumpetNumber(1);
                        }
                    }

                    @Override
                    public void onFiled() {
                    }
                });
                break;
        }
    }

    /**
     * Bottom sheet for choosing the call route. The small-dialing option leads to phoneType 1
     * (bind through the middle number), host dialing to phoneType 2 (direct call), and clickSource
     * is passed through unchanged.
     */
    private void SelectHostNumberOrTrumpetNumber(int clickSource) {
        // A fresh view is inflated on every call and set as the content below, so the listeners
        // attached here belong to the view that is actually shown.
        View view = View.inflate(this, R.layout.dialog_selected_hostnumber_or_trumpetnumber, null);
        if (mDialogSelectedHostNumberOrTrumpetNumber == null)
            mDialogSelectedHostNumberOrTrumpetNumber = new MyDialog(this, 0, 0, view, R.style.Share_dialog);
        TextView minorDialing = view.findViewById(R.id.tv_small_dialing);
        TextView hostDialing = view.findViewById(R.id.tv_host_dialing);
        TextView cancle = view.findViewById(R.id.tv_cancle);
        minorDialing.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View v) {
                // Dismissal follows selectCard; a card sheet that selectCard opens is a separate
                // dialog and stays up.
                selectCard(1, clickSource);
                mDialogSelectedHostNumberOrTrumpetNumber.dismiss();
            }
        });
        hostDialing.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View v) {
                selectCard(2, clickSource);
                mDialogSelectedHostNumberOrTrumpetNumber.dismiss();
            }
        });
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialogSelectedHostNumberOrTrumpetNumber.dismiss();
            }
        });
        mDialogSelectedHostNumberOrTrumpetNumber.setContentView(view);
        Window window = mDialogSelectedHostNumberOrTrumpetNumber.getWindow();
        window.setGravity(Gravity.BOTTOM);
        DisplayMetrics d = getResources().getDisplayMetrics(); // 获取屏幕尺寸
        WindowManager.LayoutParams params = window.getAttributes();
        // Example: on a 1080-pixel-wide screen the sheet is (int)(1080 * 0.9) = 972 pixels wide.
        params.width = (int) (d.widthPixels * 0.9); // 宽度为屏幕宽度的0.9
        // With bottom gravity, y moves the sheet 37 pixels up from the bottom edge.
        params.y = 37;
        window.setAttributes(params);
        mDialogSelectedHostNumberOrTrumpetNumber.show();
    }

    /**
     * Chooses the SIM index, then runs the route. phoneType 1 shows the bind dialog and signs a
     * bind request through getToken(2, ...), and phoneType 2 dials directly. clickSource 1 reads
     * the trimmed field, 2 reads mRecordNumber. With fewer than two call-capable accounts, index 0
     * is used without asking.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void selectCard(final int phoneType, final int clickSource) {
        // Multi-SIM phones get a card sheet: the first row passes index 0 and the second row
        // passes index 1.
        if (isMultiSim(this)) {
            Log.e("CallPhoneActivity", "两张卡");
            View view = View.inflate(this, R.layout.dialog_selected_card, null);
            if (mDialogSelectedCard == null)
                mDialogSelectedCard = new MyDialog(this, 0, 0, view, R.style.Share_dialog);
            RelativeLayout cardOne = view.findViewById(R.id.rl_card_one);
            RelativeLayout cardTwo = view.findViewById(R.id.rl_card_two);
            TextView cancle = view.findViewById(R.id.tv_cancle);
            cardOne.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (phoneType == 1) {
                        // The bind dialog is shown before the request is signed and sent, and
                        // bindNumber closes it on every outcome.
                        mDialogBindNumber.show();
                        if (clickSource == 1)
                            getToken(2, mEtNumber.getText().toString().trim(), 0);
                        else if (clickSource == 2)
                            getToken(2, mRecordNumber, 0);
                    } else if (phoneType == 2) {
                        if (clickSource == 1)
                            startCallPhone(mEtNumber.getText().toString().trim(), 0);
                        else if (clickSource == 2)
                            startCallPhone(mRecordNumber, 0);
                    }
                    // The card sheet closes after the chosen action has started.
                    mDialogSelectedCard.dismiss();
                }
            });
            cardTwo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (phoneType == 1) {
                        // Same flow as the first card, with index 1 so the second call-capable
                        // account places the call.
                        mDialogBindNumber.show();
                        if (clickSource == 1)
                            getToken(2, mEtNumber.getText().toString().trim(), 1);
                        else if (clickSource == 2)
                            getToken(2, mRecordNumber, 1);
                    } else if (phoneType == 2) {
                        if (clickSource == 1)
                            startCallPhone(mEtNumber.getText().toString().trim(), 1);
                        else if (clickSource == 2)
                            startCallPhone(mRecordNumber, 1);
                    }
                    mDialogSelectedCard.dismiss();
                }
            });
            cancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialogSelectedCard.dismiss();
                }
            });
            // Like the route sheet, the content is replaced by the freshly inflated view whose
            // rows carry the current listeners.
            mDialogSelectedCard.setContentView(view);
            Window window = mDialogSelectedCard.getWindow();
            window.setGravity(Gravity.BOTTOM);
            DisplayMetrics d = getResources().getDisplayMetrics(); // 获取屏幕尺寸
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = (int) (d.widthPixels * 0.9); // 宽度为屏幕宽度的0.9
            params.y = 37;
            window.setAttributes(params);
            mDialogSelectedCard.show();
        } else {
            Log.e("CallPhoneActivity", "一张卡");
            // Single-SIM path: same branches as the card rows, with index 0.
            if (phoneType == 1) {
                mDialogBindNumber.show();
                if (clickSource == 1)
                    getToken(2, mEtNumber.getText().toString().trim(), 0);
                else if (clickSource == 2)
                    getToken(2, mRecordNumber, 0);
            } else if (phoneType == 2) {
                if (clickSource == 1)
                    startCallPhone(mEtNumber.getText().toString().trim(), 0);
                else if (clickSource == 2)
                    startCallPhone(mRecordNumber, 0);
            }
        }
    }

    /**
     * Builds the request signature, then starts the matching request. Type 1 leads to records,
     * type 2 to bind and type 3 to duration; the final else also covers 3. Spaces are removed from
     * the number and the parameters are collected with timeStamp. The keys are sorted and joined
     * as "&key=value", "&key=" plus the signing key is appended, and the whole string is hashed
     * with MD5Util.
     */
    private void getToken(int type, String phoneNumber, int cardIndex) {
        String number = phoneNumber.replaceAll(" ", "");
        long timeStamp = System.currentTimeMillis();
        Log.e("CallPhoneActivity", timeStamp + "");
        Map<String, String> params = new HashMap<String, String>();    //将需要发送的参数封装到map里
        if (type == 1) {//调用通话记录接口
            Log.e("CallPhoneActivity", "参数只有timeStamp");
            params.put("userMobile", SpUtil.getInstance().getString("localPhone"));
            params.put("sMobileById", SpUtil.getInstance().getString("usePaySuccessTrumpet"));
        } else if (type == 2) {//调用绑定号码接口
            // The signed bindNumberA also has hyphens removed, on top of the space removal above.
            params.put("bindNumberA", number.replace("-", ""));
            // middleNumber is picked by the same freeUse rule bindNumber uses for its query: the
            // free-trial number when freeUse is "1", otherwise the paid one.
            params.put("middleNumber", SpUtil.getInstance().getString(SpUtil.getInstance().getString("freeUse").equals("1") ? "freeUseMobileNum" : "usePaySuccessTrumpet"));
            params.put("bindNumberB", SpUtil.getInstance().getString("localPhone"));
        } else {//调用通话时长接口
            params.put("userMobile", SpUtil.getInstance().getString("localPhone"));
            params.put("sMobileById", SpUtil.getInstance().getString("usePaySuccessTrumpet"));
        }
        // Milliseconds since epoch. The same value goes to the request, so the server sees the
        // timestamp that was signed.
        params.put("timeStamp", timeStamp + "");
        int size = params.size();
        String[] arr = params.keySet().toArray(new String[size]);//将map中的key转化为一个String型数组
        // Natural String order. Example for type 3: the keys sort to sMobileById, timeStamp,
        // userMobile, giving "&sMobileById=…&timeStamp=…&userMobile=…&key=…".
        Arrays.sort(arr);//按照TreeMap默认的排序规则排序
        StringBuilder content = new StringBuilder();
        for (String key : arr) {
            content.append("&").append(key).append("=").append(params.get(key));
        }
        content.append("&key=").append("YOUR_SIGN_KEY");
        //生成sig
        if (type == 1) {//调用通话记录接口
            // Only types 1, 2 and 3 send a request; any other type builds the string and stops.
            // Only type 2 passes cardIndex on.
            getCallRecordData(MD5Util.getMD5Str(content.toString()), "" + timeStamp);
        } else if (type == 2) {//调用绑定号码接口
            bindNumber(MD5Util.getMD5Str(content.toString()), "" + timeStamp, number, cardIndex);
        } else if (type == 3) {//调用小号接口
            getTrumpetData(MD5Util.getMD5Str(content.toString()), "" + timeStamp);
        }
    }

    /**
     * Queries the remaining call duration. The "msg" field holds a nested JSON object whose
     * "duration" value is stored in mMinuteNumber.
     */
    private void getTrumpetData(String token, String timestamp) {
        Log.e("CallPhoneActivity", token);
        Request.Builder reqBuild = new Request.Builder();
        HttpUrl.Builder urlBuilder = HttpUrl.parse(HttpUtils.SEND_MY_SMOBILE_BY_ID).newBuilder();
        urlBuilder.addQueryParameter("timeStamp", timestamp);
        urlBuilder.addQueryParameter("token", token);
        urlBuilder.addQueryParameter("userMobile", SpUtil.getInstance().getString("localPhone"));
        urlBuilder.addQueryParameter("sMobileById", SpUtil.getInstance().getString("usePaySuccessTrumpet"));
        reqBuild.url(urlBuilder.build());
        Request request = reqBuild.build();
        OkHttpClient mOkHttpClient = new OkHttpClient();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure is only printed; mMinuteNumber keeps its previous value.
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String string = response.body().string();
                Log.e("CallPhoneActivity", "获取号码查询的接口：" + string);
                try {
                    JSONObject jsonObject = new JSONObject(string);
                    String msg = jsonObject.get("msg").toString();
                    // msg is parsed a second time because the value is itself JSON text.
                    JSONObject msgObject = new JSONObject(msg);
                    mMinuteNumber = msgObject.get("duration");
                    // The string form is compared, so a numeric 0 or a string "0" both trigger the
                    // out-of-minutes toast.
                    if (("" + mMinuteNumber).equals("0")) {
                        // Toast 必须在主线程显示
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(CallPhoneActivity.this, "您的通话时长已用完", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    mDialogCallRecord.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * True only for eleven-digit strings: a three-digit prefix from the listed groups followed by
     * exactly eight digits. Example: "13812345678" has prefix 138, which matches 13[0-9], then
     * eight digits, so it returns true. The pattern is compiled on each call.
     */
    public static boolean isChinaPhoneLegal(String str) throws PatternSyntaxException {
        String regExp = "^((13[0-9])|(14[5,7,9])|(15[0-3,5-9])|(166)|(17[3,5,6,7,8])|(18[0-9])|(19[8,9]))\\d{8}$";
        Pattern p = Pattern.compile(regExp);
        Matcher m = p.matcher(str);
        return m.matches();
    }

    /**
     * Validates the callee, sends the bind request, and on success dials the middle number through
     * the chosen SIM. Eleven-character numbers must pass isChinaPhoneLegal; other lengths only
     * have hyphens removed, for example "0755-12345678" becomes "075512345678". Called on the UI
     * thread, so the toast here can be shown directly.
     */
    private void bindNumber(String token, String timeStamp, String bindNumberA, final int cardIndex) {
        Log.e("CallPhoneActivity", "绑定号码的token：" + token);
        Log.e("CallPhoneActivity", "绑定号码的timeStamp：" + timeStamp);
        Log.e("CallPhoneActivity", "被拨打号码：" + bindNumberA);
        Log.e("CallPhoneActivity", "小号号码：" + SpUtil.getInstance().getString("usePaySuccessTrumpet"));
        Log.e("CallPhoneActivity", "免费体验小号号码：" + SpUtil.getInstance().getString("freeUseMobileNum"));
        Log.e("CallPhoneActivity", "主机号码：" + SpUtil.getInstance().getString("localPhone"));
        if (bindNumberA.length() != 11) {//去除有可能含有的”-“
            if (bindNumberA.contains("-")) {
                bindNumberA = bindNumberA.replace("-", "");
            }
        } else {//检测是否是正确的手机号码
            // A failed check shows a toast, closes the bind dialog and returns before any request
            // is sent.
            if (!isChinaPhoneLegal(bindNumberA)) {
                Toast.makeText(CallPhoneActivity.this, "手机号码不合法，请验证后重新输入", Toast.LENGTH_SHORT).show();
                mDialogBindNumber.dismiss();
                return;
            }
        }
        Log.e("CallPhoneActivity", "最终传给后台的号码：" + bindNumberA);
        Request.Builder reqBuild = new Request.Builder();
        HttpUrl.Builder urlBuilder = HttpUrl.parse(HttpUtils.BIND_AXB).newBuilder();
        urlBuilder.addQueryParameter("timeStamp", timeStamp);
        urlBuilder.addQueryParameter("token", token);
        urlBuilder.addQueryParameter("bindNumberA", bindNumberA);
        // Same freeUse rule as in getToken, so the middleNumber sent equals the signed one.
        if (SpUtil.getInstance().getString("freeUse").equals("1")) {
            urlBuilder.addQueryParameter("middleNumber", SpUtil.getInstance().getString("freeUseMobileNum"));
        } else {
            urlBuilder.addQueryParameter("middleNumber", SpUtil.getInstance().getString("usePaySuccessTrumpet"));
        }
        urlBuilder.addQueryParameter("bindNumberB", SpUtil.getInstance().getString("localPhone"));
        reqBuild.url(urlBuilder.build());
        Request request = reqBuild.build();
        OkHttpClient mOkHttpClient = new OkHttpClient();
        final String phone = bindNumberA;//绑定成功后最后传给后台的被拨打号码
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                showFailure(REQUEST_FAILED, mDialogBindNumber);
            }

            @SuppressLint("MissingPermission")
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Marked final so the UI-thread runnables can read it.
                final String string = response.body().string();
                Log.e("CallPhoneActivity", "绑定号码的接口：" + string);
                // Both stay null if parsing fails; a null code leads to the else branch, which
                // toasts msg.
                String code=null,msg=null;
                try {
                    JSONObject jsonObject = new JSONObject(string);
                    code = jsonObject.get("code").toString();
                    msg = jsonObject.get("msg").toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if ("88888".equals(code)) {
                    runOnUiThread(new Runnable() {
                        @RequiresApi(api = Build.VERSION_CODES.M)
                        @Override
                        public void run() {
                            Log.e("CallPhoneActivity", "绑定号码成功");
                            // Dials the middle number (free-trial or paid, by freeUse) through the
                            // account at cardIndex, and saves the callee under "callPhoneNumber".
                            TelecomManager telecomManager = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
                            if (telecomManager != null) {
                                List<PhoneAccountHandle> callCapablePhoneAccounts = telecomManager.getCallCapablePhoneAccounts();
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_CALL);
                                String trumpetNumber = SpUtil.getInstance().getString("usePaySuccessTrumpet");
                                // The tel: target is the middle number, not the callee.
                                intent.setData(Uri.parse("tel:" + (SpUtil.getInstance().getString("freeUse").equals("1") ? SpUtil.getInstance().getString("freeUseMobileNum") : trumpetNumber)));
                                intent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, callCapablePhoneAccounts.get(cardIndex));
                                startActivity(intent);
                                SpUtil.getInstance().putString("callPhoneNumber", phone);
                            }
                            if (SpUtil.getInstance().getString("freeUse").equals("1")) {
                                Log.e("CallPhoneActivity", "免费体验");
                                //这里需要先设置一个倒计时的时间，然后在倒计时停止时跳转，
                                new CountDownTimer(Integer.parseInt(SpUtil.getInstance().getString("freeUseDuration")) * 60 * 1000, 1000) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {

                                    }

                                    @Override
                                    public void onFinish() {
                                        PhoneUtils.endPhone(CallPhoneActivity.this, (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
                                        startActivity(new Intent(CallPhoneActivity.this, MainActivity.class));
                                        finish();
                                    }
                                }.start();
                            } else if (mMinuteNumber != null) {
                                // Paid use: the duration from getTrumpetData in minutes; for
                                // example 5 gives 300,000 ms, after which the call is ended.
                                // Skipped when no duration has arrived yet.
                                new CountDownTimer(Integer.parseInt("" + mMinuteNumber) * 60 * 1000, 1000) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {

                                    }

                                    @Override
                                    public void onFinish() {
                                        //拨打电话结束
                                        PhoneUtils.endPhone(CallPhoneActivity.this, (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
                                    }
                                }.start();
                            }
                            // Runs after the call is started and, when set up, after the timer
                            // starts: clears the field and closes the bind dialog.
                            mEtNumber.setText("");
                            mDialogBindNumber.dismiss();
                        }
                    });
                } else {
                    // Copied to a final local so the runnable can show the server's message.
                    final String finalMsg = msg;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(CallPhoneActivity.this, finalMsg, Toast.LENGTH_SHORT).show();
                            mDialogBindNumber.dismiss();
                        }
                    });
                }
            }
        });
    }

    /**
     * Direct call to the number through the account at cardIndex using ACTION_CALL. The field is
     * cleared even when no TelecomManager is available.
     */
    @SuppressLint("MissingPermission")
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void startCallPhone(String number, int cardIndex) {
        //1.获取TelecomManager
        TelecomManager telecomManager = (TelecomManager) this.getSystemService(Context.TELECOM_SERVICE);
        if (telecomManager != null) {
            //2.获取所有可拨打的电话卡（SIM卡）列表
            List<PhoneAccountHandle> callCapablePhoneAccounts = telecomManager.getCallCapablePhoneAccounts();
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + number));
            //0默认为卡一，1默认为卡二
            intent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, callCapablePhoneAccounts.get(cardIndex));
            startActivity(intent);
        }
        mEtNumber.setText("");
    }

    /**
     * 判断是否为双卡
     *
     * @param context
     * @return true: 双卡手机
     */
    @TargetApi(Build.VERSION_CODES.M)
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static boolean isMultiSim(Context context) {
        // Counts call-capable phone accounts; two or more means dual SIM, and a missing service
        // gives false.
        TelecomManager systemService = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        if (systemService != null) {
            return systemService.getCallCapablePhoneAccounts().size() >= 2;
        }
        return false;
    }

    /**
     * Runs on every resume, so the records refresh after returning from a call. In free-trial mode
     * nothing loads. Otherwise the loading dialog shows and the duration (type 3) and record (type
     * 1) requests start together, and their responses can arrive in any order. The 2 card index
     * has no effect for these types.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (SpUtil.getInstance().getString("freeUse").equals("1")) {
            Log.e("CallPhoneActivity", "免费体验");
        } else {
            mDialogCallRecord.show();
            getToken(3, "", 2);
            getToken(1, "", 2);
        }
    }

    /**
     * Dismisses each dialog that exists so none stays attached to a destroyed activity window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDialogCallRecord != null) {
            mDialogCallRecord.dismiss();
        }
        if (mDialogBindNumber != null) {
            mDialogBindNumber.dismiss();
        }
        if(mDialogSelectedCard!=null){
            mDialogSelectedCard.dismiss();
        }
        if(mDialogSelectedHostNumberOrTrumpetNumber!=null){
            mDialogSelectedHostNumberOrTrumpetNumber.dismiss();
        }
    }

    /**
     * Record-row tap: stores the row's callee, asks for the call permissions, then opens the route
     * sheet with clickSource 2 so later steps read mRecordNumber.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onViewClick(int position, GetRecordBean.MsgBean dataBean) {
        Log.e("CallPhoneActivity", "dataBean.getCalleeNumber():" + dataBean.getCalleeNumber());
        // Concatenation gives a String whatever type getCalleeNumber returns, and trim removes
        // stray spaces before dialing or binding.
        mRecordNumber = dataBean.getCalleeNumber() + "";
        mRecordNumber = mRecordNumber.trim();
        new XPermission(CallPhoneActivity.this).permissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE)
                .request(new PermissionListener() {
                    @Override
                    public void onSucceed() {
                        SelectHostNumberOrTrumpetNumber(2);
                    }

                    @Override
                    public void onFiled() {

                    }
                });
    }
}
