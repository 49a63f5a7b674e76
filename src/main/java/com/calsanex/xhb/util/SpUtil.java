/*
 * Singleton wrapper over a private SharedPreferences file named "xhb". init must run with a
 * Context before any get or put, because those read mSp. getString defaults to "" and getInt to 0.
 * putString uses apply, which updates memory at once and writes to disk in the background.
 */
package com.calsanex.xhb.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SpUtil {
    private static final SpUtil instance = new SpUtil();
    private SharedPreferences mSp;

    public static SpUtil getInstance() {
        return instance;
    }

    public void init(Context context) {
        mSp = context.getSharedPreferences("xhb", Context.MODE_PRIVATE);
    }

    /** 未保存过时返回"" */
    public String getString(String key) {
        return mSp.getString(key, "");
    }

    public void putString(String key, String value) {
        mSp.edit().putString(key, value).apply();
    }

    public int getInt(String key) {
        return mSp.getInt(key, 0);
    }
}
