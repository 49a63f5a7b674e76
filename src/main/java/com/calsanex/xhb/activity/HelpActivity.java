/*
 * Shows the help layout and closes itself when its back icon is tapped; the click listener reacts
 * to that one view id only, and finishing returns to whichever screen started it.
 */
package com.calsanex.xhb.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.calsanex.xhb.R;
import com.calsanex.xhb.base.BaseActivity;

//帮助页面
public class HelpActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        findViewById(R.id.iv_help_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_help_back:
                finish();
                break;
        }
    }
}
