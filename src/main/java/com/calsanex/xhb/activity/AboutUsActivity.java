/*
 * Shows the About screen with the app's version. onCreate sets the layout and calls initView,
 * which binds the back image and the version text and makes the activity their click listener. The
 * version label then gets a fixed prefix plus the value of GetPhoneInfoUtils.getVersion. Tapping
 * back finishes the activity.
 */
package com.calsanex.xhb.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsanex.xhb.R;
import com.calsanex.xhb.base.BaseActivity;
import com.calsanex.xhb.util.GetPhoneInfoUtils;

//关于我们类
public class AboutUsActivity extends BaseActivity implements View.OnClickListener {
    private ImageView mIvAboutUsBack;
    private TextView  mTvAboutUsVersion;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        // initView must run before the setText below, because it is what assigns
        // mTvAboutUsVersion.
        initView();
        //设置版本号
        mTvAboutUsVersion.setText("目前版本：" + GetPhoneInfoUtils.getVersion(AboutUsActivity.this));
    }

    private void initView() {
        mIvAboutUsBack = findViewById(R.id.iv_about_us_back);
        mTvAboutUsVersion = findViewById(R.id.tv_about_us_version);

        mIvAboutUsBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_about_us_back:
                finish();
                break;
            default:
                break;
        }
    }
}
