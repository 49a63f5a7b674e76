/*
 * Builder for runtime permission requests: call permissions, then request. The listener is kept in
 * a static field because the answer arrives at the activity and reaches onRequestPermissionsResult
 * through BaseActivity. Only one request can be pending; a second request made before the answer
 * replaces the stored listener.
 */
package com.calsanex.xhb.view;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import com.calsanex.xhb.listeren.PermissionListener;
import com.calsanex.xhb.util.PermissionUtils;

import java.util.List;

/**
 * 申请运行时权限：全部已授予时直接onSucceed，否则申请未授予的权限，
 * 结果由BaseActivity.onRequestPermissionsResult交回这里
 */
public class XPermission {
    private static final int REQUEST_CODE = 1001;
    private static PermissionListener sListener;
    private final Activity mActivity;
    private String[] mPermissions;

    public XPermission(Activity activity) {
        mActivity = activity;
    }

    public XPermission permissions(String... permissions) {
        mPermissions = permissions;
        return this;
    }

    /**
     * permissions must have been set first. On releases below M, or when nothing is denied,
     * onSucceed runs at once and no listener is stored. Otherwise only the denied permissions are
     * requested.
     */
    public void request(PermissionListener listener) {
        List<String> deniedList = PermissionUtils.getDeniedList(mActivity, mPermissions);
        if (!PermissionUtils.isVersionCodeM() || deniedList.isEmpty()) {
            listener.onSucceed();
            return;
        }
        sListener = listener;
        ActivityCompat.requestPermissions(mActivity, deniedList.toArray(new String[0]), REQUEST_CODE);
    }

    public static void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode != REQUEST_CODE || sListener == null) {
            return;
        }
        // The listener is cleared before it is called, so a repeated result cannot fire it twice
        // and a callback may start a new request. For example, [GRANTED, DENIED, GRANTED] gives
        // onFiled.
        PermissionListener listener = sListener;
        sListener = null;
        // 结果为空表示申请被中断，按拒绝处理
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            listener.onSucceed();
        } else {
            listener.onFiled();
        }
    }
}
