/*
 * Keeps a static list of live activities, which BaseActivity adds to and removes from, so that
 * finishAllActivity can close them all in one call.
 */
package com.calsanex.xhb.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class AppManager {
    private static final List<Activity> activityList = new ArrayList<>();

    public static void addActivity(Activity activity) {
        activityList.add(activity);
    }

    public static void removeActivity(Activity activity) {
        activityList.remove(activity);
    }

    /**
     * 关闭所有打开的页面
     */
    public static void finishAllActivity() {
        // The loop runs over a copy, so removals made while finishing cannot disturb it. The list
        // is then cleared, even of activities that have not yet removed themselves.
        for (Activity activity : new ArrayList<>(activityList)) {
            activity.finish();
        }
        activityList.clear();
    }
}
