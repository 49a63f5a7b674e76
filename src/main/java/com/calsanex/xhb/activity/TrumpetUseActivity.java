/*
 * Lets the user pick one of four trumpet usage types, type a scenario description and a company
 * name, and hands these back through a broadcast. Tapping a type button stores its number in
 * trumpetUseType and restyles all four buttons so only the chosen one is highlighted. The confirm
 * button validates the input, maps the number to a text label, and sends a broadcast carrying the
 * action constant. It then closes the screen. Any receiver registered for that action gets the
 * three string extras.
 */
package com.calsanex.xhb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calsanex.xhb.R;
import com.calsanex.xhb.base.BaseActivity;

//我的—喇叭管理–设置喇叭使用场景
public class TrumpetUseActivity extends BaseActivity implements View.OnClickListener {

    private ImageView mIvTrumpetUseBack;
    private TextView mTvTrumpetUseLogistics;
    private TextView mTvTrumpetUseExpress;
    private TextView mTvTrumpetUseTrip;
    private TextView mTvTrumpetUseTakeoutFood;
    private EditText mEtUsageScenarios;
    private EditText mEtCorporateName;
    private TextView mTvTrumpetUseConfirm;
    /**
     * 0 means no type has been chosen yet. The buttons set 1 for logistics, 2 for express, 3 for
     * trip and 4 for takeout, and confirm rejects 0.
     */
    private int trumpetUseType = 0;
    /**
     * Public so a receiver elsewhere can register for the same action string. The sender and the
     * receiver filter must match for the extras to arrive.
     */
    public static final String action = "jason.broadcast.selectedResult";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trumpet_use);
        initView();
    }

    private void initView() {
        mIvTrumpetUseBack = findViewById(R.id.iv_trumpet_use_back);
        mTvTrumpetUseLogistics = findViewById(R.id.tv_trumpet_use_logistics);
        mTvTrumpetUseExpress = findViewById(R.id.tv_trumpet_use_express);
        mTvTrumpetUseTrip = findViewById(R.id.tv_trumpet_use_trip);
        mTvTrumpetUseTakeoutFood = findViewById(R.id.tv_trumpet_use_takeout_food);
        mEtUsageScenarios = findViewById(R.id.et_usage_scenarios);
        mEtCorporateName = findViewById(R.id.et_corporate_name);
        mTvTrumpetUseConfirm = findViewById(R.id.tv_trumpet_use_confirm);
        // Only the back button, the four type buttons and confirm get listeners. The two text
        // fields are just read when confirm is tapped.
        mIvTrumpetUseBack.setOnClickListener(this);
        mTvTrumpetUseLogistics.setOnClickListener(this);
        mTvTrumpetUseExpress.setOnClickListener(this);
        mTvTrumpetUseTrip.setOnClickListener(this);
        mTvTrumpetUseTakeoutFood.setOnClickListener(this);
        mTvTrumpetUseConfirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_trumpet_use_back:  //返回
                finish();
                break;
            case R.id.tv_trumpet_use_logistics: //物流
                // Each type case writes trumpetUseType and then sets all four buttons: the chosen
                // one gets confirm_bg with white text and the others get login_confirm_bg with
                // black. This always clears any earlier highlight, so a fifth button would have to
                // be added to every case.
                trumpetUseType = 1;
                mTvTrumpetUseLogistics.setBackgroundResource(R.drawable.confirm_bg);
                mTvTrumpetUseExpress.setBackgroundResource(R.drawable.login_confirm_bg);
                mTvTrumpetUseTrip.setBackgroundResource(R.drawable.login_confirm_bg);
                mTvTrumpetUseTakeoutFood.setBackgroundResource(R.drawable.login_confirm_bg);
                mTvTrumpetUseLogistics.setTextColor(getResources().getColor(R.color.color_white));
                mTvTrumpetUseExpress.setTextColor(getResources().getColor(R.color.color_black));
                mTvTrumpetUseTrip.setTextColor(getResources().getColor(R.color.color_black));
                mTvTrumpetUseTakeoutFood.setTextColor(getResources().getColor(R.color.color_black));
                break;
            case R.id.tv_trumpet_use_express: //快递
                trumpetUseType = 2;
                mTvTrumpetUseLogistics.setBackgroundResource(R.drawable.login_confirm_bg);
                mTvTrumpetUseExpress.setBackgroundResource(R.drawable.confirm_bg);
                mTvTrumpetUseTrip.setBackgroundResource(R.drawable.login_confirm_bg);
                mTvTrumpetUseTakeoutFood.setBackgroundResource(R.drawable.login_confirm_bg);
                mTvTrumpetUseLogistics.setTextColor(getResources().getColor(R.color.color_black));
                mTvTrumpetUseExpress.setTextColor(getResources().getColor(R.color.color_white));
                mTvTrumpetUseTrip.setTextColor(getResources().getColor(R.color.color_black));
                mTvTrumpetUseTakeoutFood.setTextColor(getResources().getColor(R.color.color_black));
                break;
            case R.id.tv_trumpet_use_trip: //出行
                trumpetUseType = 3;
                mTvTrumpetUseLogistics.setBackgroundResource(R.drawable.login_confirm_bg);
                mTvTrumpetUseExpress.setBackgroundResource(R.drawable.login_confirm_bg);
                mTvTrumpetUseTrip.setBackgroundResource(R.drawable.confirm_bg);
                mTvTrumpetUseTakeoutFood.setBackgroundResource(R.drawable.login_confirm_bg);
                mTvTrumpetUseLogistics.setTextColor(getResources().getColor(R.color.color_black));
                mTvTrumpetUseExpress.setTextColor(getResources().getColor(R.color.color_black));
                mTvTrumpetUseTrip.setTextColor(getResources().getColor(R.color.color_white));
                mTvTrumpetUseTakeoutFood.setTextColor(getResources().getColor(R.color.color_black));
                break;
            case R.id.tv_trumpet_use_takeout_food: //外卖
                trumpetUseType = 4;
                mTvTrumpetUseLogistics.setBackgroundResource(R.drawable.login_confirm_bg);
                mTvTrumpetUseExpress.setBackgroundResource(R.drawable.login_confirm_bg);
                mTvTrumpetUseTrip.setBackgroundResource(R.drawable.login_confirm_bg);
                mTvTrumpetUseTakeoutFood.setBackgroundResource(R.drawable.confirm_bg);
                mTvTrumpetUseLogistics.setTextColor(getResources().getColor(R.color.color_black));
                mTvTrumpetUseExpress.setTextColor(getResources().getColor(R.color.color_black));
                mTvTrumpetUseTrip.setTextColor(getResources().getColor(R.color.color_black));
                mTvTrumpetUseTakeoutFood.setTextColor(getResources().getColor(R.color.color_white));
                break;
            case R.id.tv_trumpet_use_confirm:  //确定--应该提交信息给后台 ---现在是广播
                if (trumpetUseType == 0) {
                    Toast.makeText(this, "请先选择场景，再提交", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Only the scenario text is required, and the company name is sent as typed, even
                // if empty. Whitespace-only text passes, because TextUtils.isEmpty checks only for
                // null or zero length.
                if (TextUtils.isEmpty(mEtUsageScenarios.getText().toString())) {
                    Toast.makeText(this, "请先填写使用场景，再提交", Toast.LENGTH_SHORT).show();
                    return;
                }
                //给喇叭管理页面传值（也就是刚刚选择的场景，类型：物流、快递、出行、外卖）
                Intent intent = new Intent(action);
                if (trumpetUseType == 1) {
                    intent.putExtra("trumpetUseType", "物流");
                } else if (trumpetUseType == 2) {
                    intent.putExtra("trumpetUseType", "快递");
                } else if (trumpetUseType == 3) {
                    intent.putExtra("trumpetUseType", "出行");
                } else if (trumpetUseType == 4) {
                    intent.putExtra("trumpetUseType", "外卖");
                }
                intent.putExtra("useScenarios", mEtUsageScenarios.getText().toString());
                intent.putExtra("corporateName", mEtCorporateName.getText().toString());
                // This implicit broadcast reaches any receiver registered for the action. The
                // screen then finishes without waiting for any reply.
                this.sendBroadcast(intent);
                //提交之后退出该页面
                finish();
                break;
        }
    }
}
