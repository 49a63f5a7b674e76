/*
 * Robolectric tests for the login screen. setUp builds LoginActivity and keeps the dialog it shows
 * on start, the agreement dialog, so each test begins with it open. The tests cover the agreement
 * links, refusing the agreement, requesting an SMS code that the Backend records per phone,
 * logging in with a wrong code and then the recorded one, the agreement tick, and the back key.
 * agreementFlag consumes the next started intent, so it must follow exactly one click that opens a
 * page.
 */
package com.calsanex.xhb;

import static com.calsanex.xhb.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsanex.xhb.activity.LoginActivity;
import com.calsanex.xhb.activity.UserAgreementActivity;
import com.calsanex.xhb.util.SpUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private Backend backend;
    private LoginActivity login;
    private Dialog agreement;

    @Before
    public void setUp() {
        backend = backend();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Taken right after setup, so it is the dialog the login screen opened itself.
        agreement = ShadowAlertDialog.getLatestDialog();
    }

    private void type(int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    private String agreementFlag() {
        // Returns the flag of the next started intent, which tells the agreement page which text
        // to show.
        return nextStarted(login).getStringExtra("userAgreementFlag");
    }

    @Test
    public void agreementDialogOpensPagesAndAgrees() {
        assertTrue(agreement.isShowing());
        agreement.findViewById(R.id.tv1).performClick();
        assertEquals("1", agreementFlag());
        agreement.findViewById(R.id.tv2).performClick();
        assertEquals("2", agreementFlag());
        // The agreement text holds clickable spans: the first opens the page with flag 1, the
        // second with flag 2.
        Spanned span = (Spanned) ((TextView) login.findViewById(R.id.tv_user_agreement)).getText();
        ClickableSpan[] links = span.getSpans(0, span.length(), ClickableSpan.class);
        // The spans are invoked directly with a null widget, and the test expects them to start
        // the page all the same.
        links[0].onClick(null);
        Intent page = nextStarted(login);
        assertEquals(UserAgreementActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("1", page.getStringExtra("userAgreementFlag"));
        links[1].onClick(null);
        assertEquals("2", agreementFlag());
        // Agreeing only closes the dialog; the login screen stays open.
        agreement.findViewById(R.id.bt_agreement).performClick();
        assertFalse(agreement.isShowing());
        assertFalse(login.isFinishing());
    }

    @Test
    public void refusingTheAgreementClosesTheApp() {
        // Refusing closes the dialog and finishes the login screen.
        agreement.findViewById(R.id.tv_no_use).performClick();
        assertFalse(agreement.isShowing());
        assertTrue(login.isFinishing());
    }

    @Test
    public void smsCodeNeedsAPhoneAndCountsDown() {
        // Without a phone number, the code request is refused with a toast.
        click(login, R.id.tv_get_verification_code);
        awaitToast("请输入手机号");
        type(R.id.et_login_phone, "13700000001");
        click(login, R.id.tv_get_verification_code);
        // The button turns into a 60-second countdown and is disabled at once, before the send is
        // confirmed by toast.
        assertEquals("60s", text(login, R.id.tv_get_verification_code));
        assertFalse(login.findViewById(R.id.tv_get_verification_code).isEnabled());
        awaitToast("验证码已发送");
        assertTrue(backend.smsCodes.containsKey("13700000001"));
    }

    @Test
    public void rightCodeLogsInWrongCodeShowsServerMessage() {
        click(login, R.id.tv_login_confirm);
        awaitToast("请输入手机号");
        type(R.id.et_login_phone, "13700000001");
        click(login, R.id.tv_login_confirm);
        awaitToast("请输入验证码");
        click(login, R.id.tv_get_verification_code);
        await(() -> backend.smsCodes.containsKey("13700000001"));
        // Picks a code guaranteed to differ from the one the Backend generated: 111111 if the real
        // code is 000000, otherwise 000000.
        type(R.id.et_verification_code, "000000".equals(backend.smsCodes.get("13700000001")) ? "111111" : "000000");
        click(login, R.id.tv_login_confirm);
        awaitToast("验证码错误");
        // The real code logs in, saves the phone as localPhone, opens the main screen and finishes
        // login.
        type(R.id.et_verification_code, backend.smsCodes.get("13700000001"));
        click(login, R.id.tv_login_confirm);
        awaitToast("登录成功");
        assertEquals("13700000001", SpUtil.getInstance().getString("localPhone"));
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void agreementTickTogglesIconAndLoginCheck() {
        ImageView tick = login.findViewById(R.id.iv_login_phone_agree);
        // The tick starts checked, and each click swaps its icon between the agreed and not-agreed
        // images.
        assertEquals(R.mipmap.icon_login_agree, shadowOf(tick.getDrawable()).getCreatedFromResId());
        tick.performClick();
        assertEquals(R.mipmap.icon_login_agree_no, shadowOf(tick.getDrawable()).getCreatedFromResId());
        type(R.id.et_login_phone, "13700000001");
        type(R.id.et_verification_code, "123456");
        // With the tick off, login is refused with a toast even though phone and code are filled
        // in.
        click(login, R.id.tv_login_confirm);
        awaitToast("请同意用户协议及隐私政策");
        tick.performClick();
        assertEquals(R.mipmap.icon_login_agree, shadowOf(tick.getDrawable()).getCreatedFromResId());
        // Ticking again stores userLoginAgree as 1.
        assertEquals("1", SpUtil.getInstance().getString("userLoginAgree"));
    }

    @Test
    public void backKeyClosesEveryActivity() {
        // A main screen is created first so the test can show that back on login also finishes
        // other open activities.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(login.isFinishing());
        assertTrue(main.isFinishing());
    }
}
