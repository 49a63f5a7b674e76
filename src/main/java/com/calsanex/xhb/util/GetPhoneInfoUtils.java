/*
 * Returns the app's versionName from the package manager, or an empty string when the lookup of
 * its own package name fails.
 */
package com.calsanex.xhb.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class GetPhoneInfoUtils {

    /**
     * 获取版本名
     */
    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
