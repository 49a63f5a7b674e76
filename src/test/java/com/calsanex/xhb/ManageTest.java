/*
 * Robolectric tests for the number management, history, settings, feedback, about, agreement and
 * help screens, plus the MD5 utility's main method. opens and opensPage click a control and check
 * the single intent it started, either by class or by the agreement flag. Paid numbers are read
 * through the Backend. The tests call offline before a request that is expected to fail and online
 * before one that should reach the Backend, then check the toast and that the loading spinner is
 * hidden again.
 */
package com.calsanex.xhb;

import static com.calsanex.xhb.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;

import com.calsanex.xhb.activity.AboutUsActivity;
import com.calsanex.xhb.activity.AddTimeActivity;
import com.calsanex.xhb.activity.BuyPackagesActivity;
import com.calsanex.xhb.activity.FeedbackActivity;
import com.calsanex.xhb.activity.HelpActivity;
import com.calsanex.xhb.activity.HistoricalTrumpetActivity;
import com.calsanex.xhb.activity.LoginActivity;
import com.calsanex.xhb.activity.SettingActivity;
import com.calsanex.xhb.activity.TrumpetManageActivity;
import com.calsanex.xhb.activity.UserAgreementActivity;
import com.calsanex.xhb.util.HttpUtils;
import com.calsanex.xhb.util.MD5Util;
import com.calsanex.xhb.util.SpUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class ManageTest {
    private Backend backend;

    @Before
    public void setUp() {
        backend = backend();
    }

    /**
     * Consumes the next started intent; a click that opens nothing fails on its null intent.
     */
    private static void opens(Activity from, int button, Class<?> screen) {
        click(from, button);
        assertEquals(screen.getName(), nextStarted(from).getComponent().getClassName());
    }

    /**
     * The agreement, privacy and statement pages share UserAgreementActivity and differ only in
     * the userAgreementFlag extra.
     */
    private static void opensPage(Activity from, int button, String flag) {
        click(from, button);
        Intent page = nextStarted(from);
        assertEquals(UserAgreementActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(flag, page.getStringExtra("userAgreementFlag"));
    }

    @Test
    public void numberManagementForATrial() {
        trial(backend);
        TrumpetManageActivity manage = Robolectric.buildActivity(TrumpetManageActivity.class).setup().get();
        assertEquals("17100000001", text(manage, R.id.tv_trumpet_manage_phone));
        assertEquals("北京", text(manage, R.id.tv_trumpet_manage_city));
        // A trial's expiry comes from the stored freeUseExpireTime rather than from the server.
        assertEquals("有效期：" + SpUtil.getInstance().getString("freeUseExpireTime"), text(manage, R.id.tv_trumpet_manage_time));
        // For a trial, adding time is refused with a toast and starts nothing.
        click(manage, R.id.rl_trumpet_manage_add_time);
        assertEquals("您目前是免费体验功能，无法使用该功能", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(manage));
        opens(manage, R.id.rl_trumpet_manage_buy_packages, BuyPackagesActivity.class);
        opensPage(manage, R.id.rl_trumpet_manage_user_agreement, "1");
        opensPage(manage, R.id.rl_trumpet_manage_privacy_policy, "2");
        opens(manage, R.id.rl_trumpet_manage_about_us, AboutUsActivity.class);
        opens(manage, R.id.iv_trumpet_manage_help, HelpActivity.class);
        click(manage, R.id.iv_trumpet_manage_back);
        assertTrue(manage.isFinishing());
    }

    @Test
    public void numberManagementForAPaidNumber() {
        SpUtil.getInstance().putString("freeUse", "2");
        // freeUse 2 with a stored paid number makes the screen fetch that line; the value that
        // paidNumber returns is what gets stored.
        SpUtil.getInstance().putString("usePaySuccessTrumpet", paidNumber(backend, "17100000005", 60, 30));
        TrumpetManageActivity manage = Robolectric.buildActivity(TrumpetManageActivity.class).setup().get();
        await(() -> text(manage, R.id.tv_trumpet_manage_phone).equals("17100000005"));
        assertEquals("上海", text(manage, R.id.tv_trumpet_manage_city));
        // Expiry is shown exactly as it is stored on the Backend line.
        assertEquals("有效期：" + backend.lines.get("17100000005").expires, text(manage, R.id.tv_trumpet_manage_time));
        opens(manage, R.id.rl_trumpet_manage_add_time, AddTimeActivity.class);
    }

    @Test
    public void numberManagementWithoutTheBackendOrTheNumber() {
        SpUtil.getInstance().putString("freeUse", "2");
        SpUtil.getInstance().putString("usePaySuccessTrumpet", "17100000005");
        // First the request fails and shows the generic failure toast. Then, online, the server
        // reports that the number is not found, since it was never added to the Backend here.
        offline();
        Robolectric.buildActivity(TrumpetManageActivity.class).setup();
        awaitToast("请求失败，请稍后重试");
        // Each failure path must hide the spinner again.
        assertFalse(spinnerShown());
        online();
        Robolectric.buildActivity(TrumpetManageActivity.class).setup();
        awaitToast("未找到该小号");
        assertFalse(spinnerShown());
    }

    @Test
    public void historyListsTheNumbersOrTheServerMessage() {
        // With no numbers, the server's message is shown as a toast.
        HistoricalTrumpetActivity none = Robolectric.buildActivity(HistoricalTrumpetActivity.class).setup().get();
        awaitToast("暂无历史小号");
        trial(backend);
        // A trial line and an expired paid line both count as history, giving two items.
        paidNumber(backend, "17100000005", 60, 0);
        HistoricalTrumpetActivity history = Robolectric.buildActivity(HistoricalTrumpetActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.historical_trumpet_recycler_view);
        await(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getItemCount());
        // RecyclerView binds rows only once it is laid out, so layout is needed before the row
        // text can be read.
        layout(list);
        // The first row is expected to show the trial number.
        assertEquals("17100000001", text(history, R.id.tv_historical_trumpet));
        click(history, R.id.iv_historical_trumpet_back);
        assertTrue(history.isFinishing());
    }

    @Test
    public void settingsOpenTheirScreensAndLogOut() {
        // A stored userId lets the test show that logout clears it.
        SpUtil.getInstance().putString("userId", "1");
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("本机号码：" + USER, text(setting, R.id.tv_local_number));
        opens(setting, R.id.rl_historical_trumpet, HistoricalTrumpetActivity.class);
        opensPage(setting, R.id.rl_user_agreement, "1");
        opensPage(setting, R.id.rl_privacy_policy, "2");
        opens(setting, R.id.rl_feedback, FeedbackActivity.class);
        opens(setting, R.id.rl_about_products, AboutUsActivity.class);
        opens(setting, R.id.iv_setting_help, HelpActivity.class);
        // Customer service and recommend-to-friends open dialogs, and the share target only shows
        // a not-yet-available toast.
        click(setting, R.id.rl_customer_service);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        click(setting, R.id.rl_recommended_friends);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_weixin).performClick();
        assertEquals("攻城狮火速开发中", ShadowToast.getTextOfLatestToast());
        // A main screen opened before logout must finish too, along with settings.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        opens(setting, R.id.tv_logout, LoginActivity.class);
        assertEquals("", SpUtil.getInstance().getString("userId"));
        assertTrue(setting.isFinishing());
        assertTrue(main.isFinishing());
    }

    @Test
    public void feedbackIsRequiredThenStored() {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        click(feedback, R.id.tv_submit);
        // The empty-content toast is read at once, without awaiting.
        assertEquals("请填写您的宝贵意见", ShadowToast.getTextOfLatestToast());
        ((EditText) feedback.findViewById(R.id.et_feedback_content)).setText("很好用");
        ((EditText) feedback.findViewById(R.id.et_phone)).setText("13000000000");
        ((EditText) feedback.findViewById(R.id.et_nickname)).setText("小王");
        // A failed submit keeps the entered text in the form.
        offline();
        click(feedback, R.id.tv_submit);
        awaitToast("请求失败，请稍后重试");
        assertFalse(spinnerShown());
        assertEquals("小王", text(feedback, R.id.et_nickname));
        online();
        click(feedback, R.id.tv_submit);
        awaitToast("提交成功");
        // The Backend stores feedback as the user, then content, phone and nickname. A successful
        // submit clears the form.
        assertEquals(USER + ": 很好用-13000000000-小王", backend.feedback.get(0));
        assertEquals("", text(feedback, R.id.et_feedback_content));
        assertEquals("", text(feedback, R.id.et_nickname));
    }

    @Test
    public void aboutShowsTheVersion() {
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        assertEquals("目前版本：1.0.1", text(about, R.id.tv_about_us_version));
        click(about, R.id.iv_about_us_back);
        assertTrue(about.isFinishing());
    }

    @Test
    public void agreementPagesComeFromTheBackend() throws Exception {
        // Each row holds the flag, the expected title and the HTML file name under the base test
        // URL.
        String[][] pages = {{"1", "用户协议", "user_agreement"}, {"2", "隐私政策", "privacy_policy"}, {"3", "特别声明", "instructions"}};
        for (String[] page : pages) {
            UserAgreementActivity agreement = Robolectric.buildActivity(UserAgreementActivity.class,
                    new Intent().putExtra("userAgreementFlag", page[0])).setup().get();
            assertEquals(page[1], text(agreement, R.id.tv5));
            String url = shadowOf((WebView) agreement.findViewById(R.id.webview)).getLastLoadedUrl();
            assertEquals(HttpUtils.TEST_URL + "/aiyoule_wx_fanli/xhb/" + page[2] + ".html", url);
            // The loaded URL is also fetched, to show the page is actually served, and checked for
            // a title tag.
            try (java.io.InputStream in = new URL(url).openStream()) {
                assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<title>"));
            }
            // Page 1 is closed with the back icon and the others with the confirm button; either
            // way the activity finishes.
            click(agreement, page[0].equals("1") ? R.id.iv_user_agreement_back : R.id.tv_user_agreement_determine);
            assertTrue(agreement.isFinishing());
        }
        UserAgreementActivity agreement = Robolectric.buildActivity(UserAgreementActivity.class,
                new Intent().putExtra("userAgreementFlag", "1")).setup().get();
        WebView web = agreement.findViewById(R.id.webview);
        web.loadUrl(HttpUtils.TEST_URL + "/aiyoule_wx_fanli/xhb/privacy_policy.html");
        // Once the WebView is marked able to go back, the back key navigates inside it once
        // instead of finishing the screen.
        shadowOf(web).setCanGoBack(true);
        agreement.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(agreement.isFinishing());
    }

    @Test
    public void helpBackClosesIt() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // The help text is expected to mention real-name authentication.
        assertTrue(text(help, R.id.tv_help).contains("实名认证"));
        click(help, R.id.iv_help_back);
        assertTrue(help.isFinishing());
    }

    @Test
    public void md5MainPrintsTheDigestAndItsLength() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is redirected to capture what main prints, and restored in finally even if
        // main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            MD5Util.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // main prints the digest of asdfkj1234a and then its length, 32 hex characters for MD5.
        // Carriage returns are removed so that Windows line endings also match.
        assertEquals(MD5Util.getMD5Str("asdfkj1234a") + "\n32\n", printed.toString().replace("\r", ""));
    }
}
