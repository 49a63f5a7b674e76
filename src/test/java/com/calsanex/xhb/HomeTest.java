/*
 * Robolectric tests for HomeActivity, the screen for a single number. home starts it with the
 * number passed as the usePaySuccessTrumpet extra, or with none to use the free trial set up by
 * trial. Trial data is expected on screen at once, while paid data is awaited until the Backend's
 * answer fills the number field. The call button is checked against authentication, remaining
 * minutes and expiry. started reads the class name of the next intent the activity launched, so it
 * follows clicks that must open exactly one screen.
 */
package com.calsanex.xhb;

import static com.calsanex.xhb.TestSupport.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.calsanex.xhb.activity.BuyPackagesActivity;
import com.calsanex.xhb.activity.CallPhoneActivity;
import com.calsanex.xhb.activity.HelpActivity;
import com.calsanex.xhb.activity.HistoricalTrumpetActivity;
import com.calsanex.xhb.activity.IdentityAuthenticationActivity;
import com.calsanex.xhb.activity.SettingActivity;
import com.calsanex.xhb.activity.TrumpetManageActivity;
import com.calsanex.xhb.util.SpUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private Backend backend;

    @Before
    public void setUp() {
        backend = backend();
    }

    /**
     * Passing null leaves the extra null; the trial tests call it this way.
     */
    private static HomeActivity home(String number) {
        return Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("usePaySuccessTrumpet", number)).setup().get();
    }

    private static String started(HomeActivity home) {
        // Throws NullPointerException when nothing was started, so it is only used after clicks
        // that must open a screen.
        return nextStarted(home).getComponent().getClassName();
    }

    @Test
    public void trialShowsItsDataAndCallNeedsAuthentication() {
        trial(backend);
        HomeActivity home = home(null);
        // Trial values are read without waiting. The city is shown bare here but with a prefix for
        // a paid number.
        assertEquals("北京", text(home, R.id.tv_city));
        assertEquals("17100000001", text(home, R.id.tv_home_phone));
        assertEquals("5分钟", text(home, R.id.tv_remaining_time_length));
        assertEquals("剩余1天", text(home, R.id.tv_days));
        // Until isAuth is 1, the call button sends the user to identity authentication first.
        click(home, R.id.bu_call_phone);
        assertEquals(IdentityAuthenticationActivity.class.getName(), started(home));
        SpUtil.getInstance().putString("isAuth", "1");
        click(home, R.id.bu_call_phone);
        assertEquals(CallPhoneActivity.class.getName(), started(home));
    }

    @Test
    public void paidNumberIsReadFromTheServer() {
        // A paid line with 100 minutes and 30 days left.
        paidNumber(backend, "17100000005", 100, 30);
        SpUtil.getInstance().putString("isAuth", "1");
        HomeActivity home = home("17100000005");
        // The number field fills only when the server's answer arrives, so the other fields are
        // checked after it.
        await(() -> text(home, R.id.tv_home_phone).equals("17100000005"));
        assertEquals("当前城市：上海", text(home, R.id.tv_city));
        assertEquals("100分钟", text(home, R.id.tv_remaining_time_length));
        assertEquals("剩余30天", text(home, R.id.tv_days));
        click(home, R.id.bu_call_phone);
        assertEquals(CallPhoneActivity.class.getName(), started(home));
    }

    @Test
    public void noMinutesLeftRefusesTheCall() {
        // With zero minutes left, the button must show a toast and start nothing.
        paidNumber(backend, "17100000005", 0, 30);
        SpUtil.getInstance().putString("isAuth", "1");
        HomeActivity home = home("17100000005");
        await(() -> text(home, R.id.tv_home_phone).equals("17100000005"));
        click(home, R.id.bu_call_phone);
        assertEquals("您的通话时长已用完，请先延长通话时长在进行通话", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(home));
    }

    @Test
    public void expiredNumberOffersANewPackage() {
        // Zero days left marks the number expired, and the screen offers renewal in a dialog.
        paidNumber(backend, "17100000005", 100, 0);
        HomeActivity home = home("17100000005");
        // Waiting for the day count ensures the answer has been handled before the dialog is read.
        await(() -> text(home, R.id.tv_days).equals("剩余0天"));
        AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您的购买套餐已过期，请立即重新购买套餐", ((TextView) expired.findViewById(R.id.tv_tips)).getText().toString());
        // Renewing opens package purchase and finishes the home screen.
        expired.findViewById(R.id.tv_renew).performClick();
        assertEquals(BuyPackagesActivity.class.getName(), started(home));
        assertTrue(home.isFinishing());
    }

    @Test
    public void buttonsOpenTheirScreensAndDialogs() {
        trial(backend);
        HomeActivity home = home(null);
        click(home, R.id.iv_home_setting);
        assertEquals(SettingActivity.class.getName(), started(home));
        click(home, R.id.iv_home_help);
        assertEquals(HelpActivity.class.getName(), started(home));
        click(home, R.id.tv_removal_mark);
        assertEquals(BuyPackagesActivity.class.getName(), started(home));
        click(home, R.id.tv_home_historical_trumpet);
        assertEquals(HistoricalTrumpetActivity.class.getName(), started(home));
        click(home, R.id.tv_home_trumpet_management);
        assertEquals(TrumpetManageActivity.class.getName(), started(home));
        // Both share targets only show a not-yet-available toast; the first click also dismisses
        // the dialog.
        click(home, R.id.tv_home_share);
        AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
        share.findViewById(R.id.tv_weixin).performClick();
        assertEquals("攻城狮火速开发中", ShadowToast.getTextOfLatestToast());
        assertFalse(share.isShowing());
        click(home, R.id.tv_home_share);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_friends).performClick();
        assertEquals("攻城狮火速开发中", ShadowToast.getTextOfLatestToast());
        // The customer service button shows a dialog rather than starting a screen.
        click(home, R.id.tv_home_kefu);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        click(home, R.id.iv_home_back);
        assertTrue(home.isFinishing());
    }
}
