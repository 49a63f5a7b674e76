/*
 * Common base for the app's activities. Each instance registers with AppManager in onCreate and
 * unregisters in onDestroy, so AppManager.finishAllActivity can close every registered screen.
 * Runtime-permission results are forwarded to XPermission's static handler, so a subclass can use
 * XPermission without overriding onRequestPermissionsResult. showFailure lets background callbacks
 * report an error and close a loading dialog on the main thread.
 */
package com.calsanex.xhb.base;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.calsanex.xhb.util.AppManager;
import com.calsanex.xhb.view.XPermission;

public class BaseActivity extends AppCompatActivity {
    /** 请求失败、或服务器没有给出说明时的提示 */
    protected static final String REQUEST_FAILED = "请求失败，请稍后重试";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.addActivity(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        XPermission.onRequestPermissionsResult(requestCode, grantResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.removeActivity(this);
    }

    /**
     * 在主线程提示msg，并关闭加载框（没有加载框时传null）
     */
    protected void showFailure(final String msg, final Dialog dialog) {
        // Toasts and dialogs must be handled on the main thread, so the work is always posted with
        // runOnUiThread, even when the caller is already on it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, msg, Toast.LENGTH_SHORT).show();
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }
}
