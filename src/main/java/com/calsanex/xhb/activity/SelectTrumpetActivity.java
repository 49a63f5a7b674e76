/*
 * Lets the user pick one number from a paged list fetched over HTTP, either every number or only
 * those for a typed city, and hands the pick back by broadcast. Every fetch starts in getToken,
 * which builds a sorted, MD5-signed parameter string and then calls getAllTrumpet or
 * getQueryCityTrumpet. Those send the request with OkHttp, parse the JSON on the network thread,
 * and switch to the UI thread to rebuild the adapter and close the loading dialog. The click
 * handlers and these callbacks share page, clickType and mSelectedTrumpet. Confirm only proceeds
 * after onViewClick has stored a row picked since the last load.
 */
package com.calsanex.xhb.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.calsanex.xhb.R;
import com.calsanex.xhb.adapter.SelectTrumpetAdapter;
import com.calsanex.xhb.base.BaseActivity;
import com.calsanex.xhb.bean.SelectTrumpetBean;
import com.calsanex.xhb.util.HttpUtils;
import com.calsanex.xhb.util.MD5Util;
import com.calsanex.xhb.view.DrawableCenterTextView;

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

/*
 * 选择小号的页面
 * */
public class SelectTrumpetActivity extends BaseActivity implements View.OnClickListener, SelectTrumpetAdapter.ViewClickListener{

    private ImageView mIvSelectTrumpetBack; //返回
    private ImageView mIvSelectTrumpetHelp; //帮助
    private RecyclerView mSelectTrumpetRecyclerView; //小号的列表
    private TextView mTvSelectTrumpetLastPage; // 暂无上一页
    private DrawableCenterTextView mDctvSelectTrumpetRefresh; // 刷新

    private TextView mTvSelectTrumpetDetermine; //确定
    private EditText mEtQueryCity; // 输入城市
    private TextView mTvSearch; //搜索

    /**
     * Built once in onCreate and reused: shown before every fetch and dismissed by each successful
     * load.
     */
    private AlertDialog mSelectNumberDialog; // 正在选号的弹窗

    /**
     * Page number that is both signed and sent as pageNo; starts at 1, refresh resets it to 1, and
     * a load that returns an empty list sets it to 0.
     */
    private int page;
    /**
     * Stays 0 until a city search starts, then stays 1 for the rest of the activity's life;
     * refresh reads it to choose between repeating the city search (getToken(2)) and loading all
     * numbers (getToken(1)).
     */
    private int clickType;
    private SelectTrumpetAdapter mSelectTrumpetAdapter;
    /**
     * Last parsed response; the network thread writes it before posting the UI runnable that reads
     * it.
     */
    private SelectTrumpetBean mSelectTrumpetBean;
    /**
     * Mobile number of the tapped row; each successful load sets it back to null, and confirm
     * refuses to proceed while it is empty.
     */
    private String mSelectedTrumpet; // 选中的小号
    /**
     * Intent action for the broadcast sent on confirm; receivers find the chosen number in the
     * "selectedTrumpet" extra.
     */
    public static final String action = "jason.broadcast.selectedTrumpet";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_trumpet);

        View view = View.inflate(SelectTrumpetActivity.this, R.layout.dialog, null);
        mSelectNumberDialog = new AlertDialog.Builder(SelectTrumpetActivity.this, AlertDialog.THEME_HOLO_LIGHT).setView(view).setCancelable(true).create();

        page = 1;
        // 显示正在选号的弹窗
        mSelectNumberDialog.show();

        initView();

        // Type 1 loads all numbers for page 1.
        getToken(1);

    }

    /**
     * 参数的签名 token
     * */
    private void getToken(int type) {
        // The same timestamp is signed here and passed down to be sent, so the token and the query
        // agree.
        long timeStamp = System.currentTimeMillis();   //获取系统时间戳
        Log.e("SelectTrumpetActivity", timeStamp + ""); //将时间戳打印出来
        // Holds exactly the parameters that get signed; a type other than 1 or 2 would sign only
        // timeStamp and then send no request.
        Map<String, String> map = new HashMap<>();   //初始化map集合，传入非空参数

        // 获取所有小号
        if (type == 1) {
            //传入参数
            Log.e("SelectTrumpetActivity", "参数只有timeStamp");
            map.put("pageNo", page + "");
            map.put("pageSize", "10");
        } else if (type == 2) {
            //传入参数
            map.put("pageNo", page + "");
            map.put("pageSize", "10");
            // The city is read again on the same thread in getQueryCityTrumpet, so the signed
            // value and the sent value are the same text.
            map.put("city",mEtQueryCity.getText().toString());

        }

        //将新的时间戳参数放入集合中
        map.put("timeStamp", timeStamp + "");
        //获取集合中的参数key并进行排序
        String[] keys = map.keySet().toArray(new String[0]);
        // Sorting makes the string independent of HashMap order; for type 2 the order is city,
        // pageNo, pageSize, timeStamp, since c < p < t and 'N' < 'S'.
        Arrays.sort(keys);
        //将排序后的key和value拼接成字符串
        StringBuilder builder = new StringBuilder();
        // Example for type 1, page 1, timestamp T: the builder becomes
        // "&pageNo=1&pageSize=10&timeStamp=T", keeping the leading '&'.
        for (String key : keys) {
            builder.append("&");
            builder.append(key);
            builder.append("=");
            builder.append(map.get(key));
        }
        //拼接key
        builder.append("&key=");
        // The key is appended after the sorted pairs, so it is signed but never sent as a query
        // parameter.
        builder.append("YOUR_SIGN_KEY");
        //转成MD5加密字符串作为Token拼进签名
        if (type == 1) {
            //调用获取所有小号的方法
            getAllTrumpet(MD5Util.getMD5Str(builder.toString()), timeStamp + "");
        } else if (type == 2) {
            //调用获取搜索城市的方法
            getQueryCityTrumpet(MD5Util.getMD5Str(builder.toString()), timeStamp + "");
        }


    }

    /**
     * 获取搜索的小号
     *
     * */
    private void getQueryCityTrumpet(String token, String timeStamp) {
        //初始化request
        Request.Builder builder = new Request.Builder();
        //拼接请求参数
        HttpUrl.Builder parse = HttpUrl.parse(HttpUtils.SEND_MOBILE_BY_CITY).newBuilder();
        // These parameters mirror the signed map, plus the token computed from it.
        parse.addQueryParameter("timeStamp", timeStamp);//传入timeStamp
        parse.addQueryParameter("token", token);//传入获取到的Token
        parse.addQueryParameter("pageNo", page + "");//传入的页码
        parse.addQueryParameter("pageSize", "10");//每页个数
        parse.addQueryParameter("city",mEtQueryCity.getText().toString());

        //获取Url
        Request request = builder.url(parse.build()).build();
        //初始化OkHttpClient
        OkHttpClient okHttpClient = new OkHttpClient();
        //网络请求
        Call call = okHttpClient.newCall(request);
        //开启异步
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // Network errors go to showFailure with the loading dialog.
                showFailure(REQUEST_FAILED, mSelectNumberDialog);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Runs on OkHttp's background thread; the body can be read as a string only once.
                String result = response.body().string();
                Log.e("SelectTrumpetActivity", "获取搜索城市的接口：" + result);

                //响应拿到的请求有相应失败的处理
                String codeServer = null;
                try {
                    // A body that isn't JSON or has no "code" leaves codeServer null, so it falls
                    // to the failure branch.
                    codeServer = new JSONObject(result).get("code").toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Only the exact string "88888" is parsed further; any other code, or null, goes
                // to showFailure.
                if ("88888".equals(codeServer)) {
                    //json解析成javabean
                    mSelectTrumpetBean = new Gson().fromJson(result, SelectTrumpetBean.class);
                    // View changes must happen on the UI thread, so all list updates are posted
                    // there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The old selection is cleared because the list is rebuilt and its
                            // rows may differ.
                            mSelectedTrumpet = null;
                            // msg 有数据就显示列表，没数据就不显示列表。
                            if (mSelectTrumpetBean.getMsg().size() == 0) {

                                mTvSelectTrumpetLastPage.setVisibility(View.VISIBLE);
                                mSelectTrumpetRecyclerView.setVisibility(View.GONE);
                                // An empty result shows the "no previous page" text in place of
                                // the list.
                                page = 0;
                            }else {

                                mTvSelectTrumpetLastPage.setVisibility(View.GONE);
                                mSelectTrumpetRecyclerView.setVisibility(View.VISIBLE);
                                // Each non-empty load replaces the layout manager and adapter
                                // rather than updating the existing adapter.
                                mSelectTrumpetRecyclerView.setLayoutManager(new LinearLayoutManager(SelectTrumpetActivity.this, LinearLayoutManager.VERTICAL, false));
                                mSelectTrumpetAdapter = new SelectTrumpetAdapter(SelectTrumpetActivity.this, mSelectTrumpetBean);
                                mSelectTrumpetRecyclerView.setAdapter(mSelectTrumpetAdapter);
                                // 给适配器直接持有的接口设置监听
                                mSelectTrumpetAdapter.setViewClickListener(SelectTrumpetActivity.this);
                            }
                            // 关闭刷新的弹窗
                            mSelectNumberDialog.dismiss();
                        }
                    });
                } else {
                    showFailure(REQUEST_FAILED, mSelectNumberDialog);
                }

            }
        });

    }


    /**
     * 获取所有小号
     *
     * */
    private void getAllTrumpet(String token, String timeStamp) {
        Log.e("SelectTrumpetActivity", "所有小号的token：" + token);
        Log.e("SelectTrumpetActivity", "所有小号的timeStamp：" + timeStamp);
        //初始化request
        Request.Builder builder = new Request.Builder();
        //拼接请求参数
        HttpUrl.Builder parse = HttpUrl.parse(HttpUtils.SEND_MOBILE).newBuilder();
        // Same request shape as the city search, minus the city parameter.
        parse.addQueryParameter("timeStamp", timeStamp);//传入timeStamp
        parse.addQueryParameter("token", token);//传入获取到的Token
        parse.addQueryParameter("pageNo", page + "");//传入的页码
        parse.addQueryParameter("pageSize", "10");//每页个数

        //获取Url
        Request request = builder.url(parse.build()).build();
        //初始化OkHttpClient
        OkHttpClient okHttpClient = new OkHttpClient();
        //网络请求
        Call call = okHttpClient.newCall(request);
        //开启异步
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                showFailure(REQUEST_FAILED, mSelectNumberDialog);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                Log.e("SelectTrumpetActivity", "获取所有小号的接口：" + result);

                //响应拿到的请求有相应失败的处理
                String codeServer = null;
                try {
                    codeServer = new JSONObject(result).get("code").toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Same response handling as the city search: only "88888" is parsed, and anything
                // else goes to showFailure.
                if ("88888".equals(codeServer)) {
                    //json解析成javabean
                    mSelectTrumpetBean = new Gson().fromJson(result, SelectTrumpetBean.class);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSelectedTrumpet = null;
                            if (mSelectTrumpetBean.getMsg().size() == 0) {

                                mTvSelectTrumpetLastPage.setVisibility(View.VISIBLE);
                                mSelectTrumpetRecyclerView.setVisibility(View.GONE);
                                // An empty result shows the "no previous page" text and hides the
                                // list.
                                page = 0;
                            }else {

                                mTvSelectTrumpetLastPage.setVisibility(View.GONE);
                                mSelectTrumpetRecyclerView.setVisibility(View.VISIBLE);

                                mSelectTrumpetRecyclerView.setLayoutManager(new LinearLayoutManager(SelectTrumpetActivity.this, LinearLayoutManager.VERTICAL, false));
                                mSelectTrumpetAdapter = new SelectTrumpetAdapter(SelectTrumpetActivity.this, mSelectTrumpetBean);
                                mSelectTrumpetRecyclerView.setAdapter(mSelectTrumpetAdapter);
                                // 给适配器直接持有的接口设置监听
                                mSelectTrumpetAdapter.setViewClickListener(SelectTrumpetActivity.this);
                            }
                            // 关闭刷新的弹窗
                            mSelectNumberDialog.dismiss();
                        }
                    });
                } else {
                    showFailure(REQUEST_FAILED, mSelectNumberDialog);
                }

            }
        });


    }

    /**
     * 初始化控件并设置监听器
     *
     * */
    private void initView() {
        mIvSelectTrumpetBack = findViewById(R.id.iv_select_trumpet_back);
        mIvSelectTrumpetHelp = findViewById(R.id.iv_select_trumpet_help);
        mSelectTrumpetRecyclerView = findViewById(R.id.select_trumpet_recyclerview);
        mTvSelectTrumpetLastPage = findViewById(R.id.tv_select_trumpet_last_page);
        mDctvSelectTrumpetRefresh = findViewById(R.id.dctv_select_trumpet_refresh);
        mTvSelectTrumpetDetermine = findViewById(R.id.tv_select_trumpet_determine);

        mEtQueryCity = findViewById(R.id.et_query_city);
        mTvSearch = findViewById(R.id.tv_search);

        mIvSelectTrumpetBack.setOnClickListener(this);
        mIvSelectTrumpetHelp.setOnClickListener(this);
        mDctvSelectTrumpetRefresh.setOnClickListener(this);
        mTvSelectTrumpetDetermine.setOnClickListener(this);
        mTvSearch.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_select_trumpet_back:
                finish();
                break;
            case R.id.iv_select_trumpet_help:
                startActivity(new Intent(SelectTrumpetActivity.this,HelpActivity.class));
                break;
            case R.id.dctv_select_trumpet_refresh:
                // Refresh always restarts from page 1.
                page = 1;

                mSelectNumberDialog.show();
                // After any city search, refresh repeats it with whatever text is in the box now.
                if (clickType == 1) {
                    getToken(2);
                }else {
                    getToken(1);
                }
                break;
            case R.id.tv_select_trumpet_determine:

                // Blocks confirm until a row has been tapped since the last load.
                if (TextUtils.isEmpty(mSelectedTrumpet)) {
                    Toast.makeText(SelectTrumpetActivity.this, "请先选择号码", Toast.LENGTH_SHORT).show();
                }else {
                    /**发送广播。将选中的小号装入intent 跳转到上一个页面的**/
                    Intent intent = new Intent(action);
                    intent.putExtra("selectedTrumpet", mSelectedTrumpet);
                    // The number reaches the caller through the broadcast, then this screen
                    // closes.
                    sendBroadcast(intent);
                    finish();
                }

                break;
            case R.id.tv_search:
                // An empty city is rejected with a toast before any request or dialog.
                if (TextUtils.isEmpty(mEtQueryCity.getText().toString())) {
                    Toast.makeText(SelectTrumpetActivity.this, "请输入你想要的城市", Toast.LENGTH_SHORT).show();
                }else {
                    mSelectNumberDialog.show();
                    // From here on, refresh repeats city searches.
                    clickType = 1;
                    getToken(2);
                }
                break;
        }
    }

    /**
     * 点击事件传过来的方法
     *
     * */
    @Override
    public void onViewClick(int position, SelectTrumpetBean.MsgBean dataBean) {
        // Called by the adapter on a row tap; passes the position to setDefSelect and keeps that
        // row's mobile number for confirm.
        mSelectTrumpetAdapter.setDefSelect(position);
        mSelectedTrumpet = dataBean.getMobileNumber();
        Log.e("SelectTrumpetActivity","选中的小号：" + mSelectedTrumpet);
    }
}
