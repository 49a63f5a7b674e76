package com.calsanex.xhb;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    @SuppressWarnings("unchecked")
    public void everyDeclaredActivityOpens() throws Exception {
        TestSupport.backend();
        ActivityInfo[] activities = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo("com.calsanex.xhb", PackageManager.GET_ACTIVITIES).activities;
        assertEquals(18, activities.length);
        for (ActivityInfo info : activities) {
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(info.name);
            Activity activity = Robolectric.buildActivity(screen, new Intent().putExtra("userAgreementFlag", "1")).setup().get();
            ViewGroup content = activity.findViewById(android.R.id.content);
            assertTrue(info.name, activity.isFinishing() || content.getChildCount() == 1);
        }
    }
}
