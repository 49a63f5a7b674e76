/*
 * Helpers for runtime permissions: isVersionCodeM tells whether the device runs API 23 or later,
 * and getDeniedList checks each named permission with ContextCompat.
 */
package com.calsanex.xhb.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    /**
     * 是否6.0及以上版本
     */
    public static boolean isVersionCodeM(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * 获取未被授予的权限的列表
     */
    public static List<String> getDeniedList(Context context, String... permissions) {
        // Returns a new list of the denied permissions in argument order; duplicates in the input
        // are kept, and passing no permissions gives an empty list.
        List<String> result = new ArrayList<String>();
        if (permissions.length == 0)
            return result;
        for (String permission : permissions) {
            int PermissionValue = ContextCompat.checkSelfPermission(context, permission);
            if (PermissionValue == PackageManager.PERMISSION_DENIED)
                result.add(permission);
        }
        return result;
    }

}
