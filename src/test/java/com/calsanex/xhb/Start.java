package com.calsanex.xhb;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calsanex.xhb.util.HttpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start (not part of the test run): with the backend stand-in up (in this process, unless
 * -Dxhb.server names one already running), Robolectric creates
 * MyApplication and launches the activity the manifest declares as MAIN/LAUNCHER, resolved through the
 * package manager as Android does; then it prints the texts the launch screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        if (System.getProperty("xhb.server") == null) {
            TestSupport.server();
        }
        System.out.println("backend: " + HttpUtils.TEST_URL);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(launcher.activityInfo.name), launch).setup().get();
        System.out.println("== " + launcher.activityInfo.name);
        print(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("== dialog");
                print(dialog.getWindow().getDecorView());
            }
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            System.out.println(text.length() > 0 ? text : "[" + ((TextView) view).getHint() + "]");
        } else if (view.getContentDescription() != null) {
            System.out.println("(" + view.getContentDescription() + ")");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
