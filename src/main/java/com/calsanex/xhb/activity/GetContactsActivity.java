/*
 * Lists every phone number from the device contacts in sorted order, with a letter bar for jumping
 * through the list. Tapping a contact places a call after a signed binding request succeeds.
 * setData reads the contacts provider into mList and hands it to MyAdapter; onTouchAssortListener
 * and onItemClick both index into that same list. A tap on a contact row first calls isMultiSim.
 * With two or more call-capable accounts, a bottom sheet picks account 0 or 1; otherwise account 0
 * is used. bindNumber then sends the request and, on success, starts the call on the chosen
 * account. mDialogCall is shown while bindNumber's request is pending and is dismissed by its
 * callbacks.
 */
package com.calsanex.xhb.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.telecom.TelecomManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calsanex.xhb.R;
import com.calsanex.xhb.base.BaseActivity;
import com.calsanex.xhb.bean.ContactsDataBean;
import com.calsanex.xhb.util.HttpUtils;
import com.calsanex.xhb.util.ListUtil;
import com.calsanex.xhb.util.MD5Util;
import com.calsanex.xhb.util.SlideBar;
import com.calsanex.xhb.util.SpUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GetContactsActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, SlideBar.OnTouchAssortListener {

    private ListView mListView;
    private SlideBar mSlideBar;
    /**
     * Filled by setData with one ContactsDataBean per phone row. The adapter, the letter-bar
     * lookup and item clicks all index into it, so it must be filled before any of them run.
     */
    private List<ContactsDataBean> mList;
    private int mLastTalkTime;
    /**
     * Not cancelable, so the user cannot close it while a binding request runs. Only bindNumber's
     * callbacks and onDestroy dismiss it.
     */
    private AlertDialog mDialogCall;
    /**
     * Rebuilt on every contact tap when two accounts exist. The field keeps the latest instance so
     * its card and cancel listeners and onDestroy can dismiss it.
     */
    private Dialog mDialogSelectedCard;
    private View inflate;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_contacts);

        //加载自定义dialog布局
        View inflate = View.inflate(this, R.layout.dialog, null);
        mDialogCall = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setView(inflate).setCancelable(false).create();

        mLastTalkTime = SpUtil.getInstance().getInt("lastTalkTime");

        // initView must run before setData because setData sets the adapter on mListView.
        initView();
        setData();
    }

    private void initView() {
        //返回键
        ImageView imageView = findViewById(R.id.iv_call_phone_back);
        //字母条
        mSlideBar = findViewById(R.id.slidebar);
        //列表
        mListView = findViewById(R.id.listview);
        mListView.setOnItemClickListener(this);
        mSlideBar.setOnTouchAssortListener(this);

        imageView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_call_phone_back:
                finish();
                break;
        }
    }


    /**
     * 获取联系人姓名和电话的方法
     */
    private void setData() {
        //存放姓名和电话的集合
        final List<String> nameList = new ArrayList<>();
        List<String> numberList = new ArrayList<>();

        //得到contentprovider内容提供者的对象
        ContentResolver resolver = getContentResolver();
        //得到需要查询的资料的uri
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

        Cursor cursor = null;
        try {
            //得到查询之后的结果集
            cursor = resolver.query(uri, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    //查询获取联系人姓名
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    // 联系人电话号码
                    String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                    // Names and numbers are added in pairs, so both lists always have the same
                    // length; the loop below relies on this when it reads index i from each.
                    nameList.add(name);
                    numberList.add(number);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closed in finally so the cursor is released even when the loop throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        //实例化得到mList(名字和电话存放的地方)
        mList = new ArrayList<>();
        //向mList(名字和电话的集合)中放值
        for (int i = 0; i < nameList.size(); i++) {
            // Every entry gets item type 1, the contact-row type that onItemClick acts on and that
            // MyAdapter draws with both name and phone.
            ContactsDataBean contactsDataBean = new ContactsDataBean(nameList.get(i), numberList.get(i), 1);
            mList.add(contactsDataBean);
        }

        //对联系人姓名列表进行排序
        ListUtil.sortList(mList);
        //把拿到的联系人名字和电话显示到ListView上
        mListView.setAdapter(new MyAdapter(this, mList));
    }

    @Override
    public void onTouchAssortListener(String str) {
        //根据选中的字母进行滚动到指定的位置
        int index = getSelectIndex(str);
        // -1 means no entry matched, and the list stays where it is.
        if (index != -1) {
            mListView.setSelection(index);
        }
    }

    /**
     * 根据str确定当前进行滚动的位置
     */
    private int getSelectIndex(String str) {
        // Linear scan that returns the first index whose name equals str exactly,
        // case-sensitively. For str "B", only an entry named exactly "B" matches; with no match
        // the result is -1.
        for (int i = 0; i < mList.size(); i++) {
            if (mList.get(i).getName().equals(str)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 判断手机是否是双卡手机
     *
     * @param context
     * @return
     */
    @TargetApi(Build.VERSION_CODES.M)
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static boolean isMultiSim(Context context) {
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        // Two or more call-capable phone accounts are treated as a dual-SIM phone. A missing
        // TelecomManager counts as single.
        return telecomManager != null && telecomManager.getCallCapablePhoneAccounts().size() >= 2;
    }

    /**
     * 拨打好友电话事件
     *
     * @param parent   parent
     * @param view     view
     * @param position position
     * @param id       id
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //获取点击的item
        final ContactsDataBean bean = (ContactsDataBean) parent.getItemAtPosition(position);
        //判断是是否是不是header view部分，item_type为1的是联系人名字和电话号码的view
        if (bean.getItem_type() == 1) {
            //判断如果是双卡，弹出一个选择框选择要拨打的卡
            if (isMultiSim(this)) {
                Log.e("GetContactsActivity", "两张卡");
                // A new dialog and layout are built on each tap, so the listeners below capture
                // the bean of this tap's row.
                mDialogSelectedCard = new Dialog(this, R.style.ActionSheetDialogStyle);
                //填充对话框的布局
                inflate = LayoutInflater.from(this).inflate(R.layout.dialog_selected_card, null);
                //一卡
                RelativeLayout mRlCardOne = inflate.findViewById(R.id.rl_card_one);
                //二卡
                RelativeLayout mRlCardTwo = inflate.findViewById(R.id.rl_card_two);
                //取消
                TextView mTvCancle = inflate.findViewById(R.id.tv_cancle);

                //一卡
                mRlCardOne.setOnClickListener(new View.OnClickListener() {
                    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void onClick(View v) {
                        // Spaces are stripped before the number is signed and sent, so "138 0013
                        // 8000" becomes "13800138000"; other separators such as "-" are kept. The
                        // first card maps to account index 0.
                        bindNumber(bean.getPhone().replaceAll(" ", ""), 0);
                        mDialogSelectedCard.dismiss();
                        // The picker closes and the wait dialog opens right after the request is
                        // enqueued; bindNumber's callbacks dismiss mDialogCall.
                        mDialogCall.show();
                    }
                });
                //二卡
                mRlCardTwo.setOnClickListener(new View.OnClickListener() {
                    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void onClick(View v) {
                        // The second card maps to account index 1 of getCallCapablePhoneAccounts.
                        bindNumber(bean.getPhone().replaceAll(" ", ""), 1);
                        mDialogSelectedCard.dismiss();
                        mDialogCall.show();
                    }
                });
                //取消
                mTvCancle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialogSelectedCard.dismiss();
                    }
                });

                mDialogSelectedCard.setContentView(inflate);
                Window dialogWindow = mDialogSelectedCard.getWindow();
                // With bottom gravity, lp.y below is an offset up from the bottom edge, so the
                // sheet sits 20 pixels above it at full display width.
                dialogWindow.setGravity(Gravity.BOTTOM);
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();  //获取对话框当前的参数值
                lp.width = getWindowManager().getDefaultDisplay().getWidth();
                lp.y = 20;  //设置Y偏移量
                dialogWindow.setAttributes(lp);
                mDialogSelectedCard.show();//显示对话框
            } else {
                Log.e("GetContactsActivity", "一张卡");
                // With a single account, the call always uses account index 0.
                bindNumber(bean.getPhone().replaceAll(" ", ""), 0);
                mDialogCall.show();
            }
        }
    }


    /**
     * 一键卡拔号
     *
     * @param phoneNumber
     * @param cardIndex
     */
    private void bindNumber(String phoneNumber, final int cardIndex) {
        // The middle number is freeUseMobileNum when the freeUse preference is exactly "1",
        // otherwise usePaySuccessTrumpet. The same value is signed, sent and later dialed.
        String middleNumber = SpUtil.getInstance().getString("freeUse").equals("1")
                ? SpUtil.getInstance().getString("freeUseMobileNum") : SpUtil.getInstance().getString("usePaySuccessTrumpet");
        long timeStamp = System.currentTimeMillis();
        Map<String, String> params = new HashMap<>();
        params.put("bindNumberA", phoneNumber);
        params.put("middleNumber", middleNumber);
        params.put("bindNumberB", SpUtil.getInstance().getString("localPhone"));
        params.put("timeStamp", timeStamp + "");
        String[] keys = params.keySet().toArray(new String[0]);
        // Sorted order is bindNumberA, bindNumberB, middleNumber, timeStamp, so the MD5 input is
        // "&bindNumberA=...&bindNumberB=...&middleNumber=...&timeStamp=...&key=...".
        Arrays.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            sb.append("&").append(key).append("=").append(params.get(key));
        }
        sb.append("&key=").append("YOUR_SIGN_KEY");
        HttpUrl.Builder urlBuilder = HttpUrl.parse(HttpUtils.BIND_AXB).newBuilder();
        // The same sorted keys and raw values become query parameters, which OkHttp
        // percent-encodes, so the signed and sent values match. The token is added after them.
        for (String key : keys) {
            urlBuilder.addQueryParameter(key, params.get(key));
        }
        urlBuilder.addQueryParameter("token", MD5Util.getMD5Str(sb.toString()));
        new OkHttpClient().newCall(new Request.Builder().url(urlBuilder.build()).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure, the wait dialog is closed on the main thread without any
                // message.
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDialogCall.dismiss();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once.
                String result = response.body().string();
                Log.e("GetContactsActivity", "绑定号码的接口：" + result);
                String code = null, msg = null;
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    code = jsonObject.get("code").toString();
                    msg = jsonObject.get("msg").toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Only "88888" counts as success. The result and msg are copied to final locals so
                // the Runnable can capture them.
                final boolean success = "88888".equals(code);
                final String finalMsg = msg;
                runOnUiThread(new Runnable() {
                    @SuppressLint("MissingPermission")
                    @Override
                    public void run() {
                        // The dialog is closed on both outcomes before anything else runs.
                        mDialogCall.dismiss();
                        if (!success) {
                            Toast.makeText(GetContactsActivity.this, finalMsg, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        TelecomManager telecomManager = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
                        // The call dials the middle number taken from preferences, not the
                        // contact's number. The contact's number reaches the server only as
                        // bindNumberA.
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + middleNumber));
                        // cardIndex picks an account in getCallCapablePhoneAccounts order. Index 1
                        // is only chosen from the picker shown when isMultiSim saw at least two
                        // accounts.
                        intent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, telecomManager.getCallCapablePhoneAccounts().get(cardIndex));
                        startActivity(intent);
                        // The contact's number is stored only after the call intent has been
                        // started.
                        SpUtil.getInstance().putString("callPhoneNumber", phoneNumber);
                    }
                });
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both dialogs are dismissed so neither window outlives the activity. mDialogSelectedCard
        // stays null until the first dual-SIM tap.
        if (mDialogCall!=null){
            mDialogCall.dismiss();
        }
        if (mDialogSelectedCard!=null){
            mDialogSelectedCard.dismiss();
        }
    }

    /**
     * 用来显示好友的适配器
     */
    private class MyAdapter extends BaseAdapter {
        private Context mContext;
        private List<ContactsDataBean> mData;

        /**
         * Holds the list passed in, which is mList after sorting in setData.
         */
        public MyAdapter(Context context, List<ContactsDataBean> data) {
            this.mContext = context;
            this.mData = data;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is reused as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Type 0 uses the letter layout with the name as its heading; any other type uses the
            // contact layout with name and phone. Each call inflates a new view.
            int item_type = mData.get(position).getItem_type();
            String name = mData.get(position).getName();
            String phone = mData.get(position).getPhone();

            View view = null;
            if (item_type == 0) {
                view = View.inflate(mContext, R.layout.item_list_character, null);
                TextView tvCharacter = view.findViewById(R.id.tv_item_character);
                tvCharacter.setText(name);
            } else {
                view = View.inflate(mContext, R.layout.item_list_people, null);
                TextView tvName = view.findViewById(R.id.tv_item_people_name);
                tvName.setText(name);
                TextView tvPhone = view.findViewById(R.id.tv_item_people_phone);
                tvPhone.setText(phone);
            }
            return view;
        }
    }
}
