/*
 * Robolectric tests for MainActivity, which asks the Backend for the user's numbers when it
 * starts. The answer fills four cards, updates numberCount and isAuth, and shows a notice for an
 * expired number. main builds the screen and waits for that answer. The tests then check the
 * cards, the notice across pause and resume and after an early finish, the one-time free trial,
 * and where each button leads. started reads the class of the next launched intent and is used
 * only after clicks that must open a screen.
 */
package com.calsanex.xhb;

import static com.calsanex.xhb.TestSupport.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.calsanex.xhb.activity.BuyPackagesActivity;
import com.calsanex.xhb.activity.HelpActivity;
import com.calsanex.xhb.activity.SettingActivity;
import com.calsanex.xhb.activity.UserAgreementActivity;
import com.calsanex.xhb.util.SpUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private Backend backend;

    @Before
    public void setUp() {
        backend = backend();
    }

    /** The main screen once the lobby answer has filled the first card. */
    private MainActivity main() {
        // Only create runs here, so the card text can be cleared before start and resume trigger
        // the request.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        ((TextView) controller.get().findViewById(R.id.tv_card1)).setText("");
        MainActivity main = controller.start().resume().visible().get();
        // The cleared card becomes non-empty only once the answer has been applied. Waiting on it
        // therefore separates the server's result from the layout's initial text.
        await(() -> !text(main, R.id.tv_card1).isEmpty());
        return main;
    }

    private static String started(MainActivity main) {
        return nextStarted(main).getComponent().getClassName();
    }

    @Test
    public void noNumbersShowEmptyCards() {
        // Seeded with 1 to show that an answer with no numbers rewrites it to 2.
        SpUtil.getInstance().putString("numberCount", "1");
        MainActivity main = main();
        // The main phone field shows the logged-in user, USER from TestSupport.
        assertEquals(USER, text(main, R.id.tv_main_phone));
        for (int id : new int[]{R.id.tv_card1, R.id.tv_card2, R.id.tv_card3, R.id.tv_card4}) {
            assertEquals("暂无小号", text(main, id));
        }
        assertEquals("2", SpUtil.getInstance().getString("numberCount"));
    }

    @Test
    public void ownNumbersFillTheCardsWithTheNotice() {
        for (int i = 1; i <= 4; i++) {
            // Four valid lines, 17100000001 to 17100000004, followed by one with zero days left
            // that should trigger the notice.
            paidNumber(backend, "1710000000" + i, 100, 30);
        }
        paidNumber(backend, "17100000009", 100, 0);
        backend.authenticated.add(USER);
        MainActivity main = main();
        // Cards follow the order in which the lines were added. With all four filled, numberCount
        // is expected to be 1, and isAuth follows the Backend's authenticated set.
        assertEquals("17100000004", text(main, R.id.tv_card4));
        assertEquals("17100000001", text(main, R.id.tv_card1));
        assertEquals("1", SpUtil.getInstance().getString("numberCount"));
        assertEquals("1", SpUtil.getInstance().getString("isAuth"));
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertEquals("您的小号17100000009已过期", ((TextView) notice.findViewById(R.id.tv_tips)).getText().toString());
        notice.findViewById(R.id.tv_renew).performClick();
        assertFalse(notice.isShowing());
        // With three valid lines left, a fresh screen shows the empty text in the fourth card, and
        // numberCount is expected to be 2, as with no numbers at all.
        backend.lines.remove("17100000004");
        assertEquals("暂无小号", text(main(), R.id.tv_card4));
        assertEquals("2", SpUtil.getInstance().getString("numberCount"));
    }

    @Test
    public void aNoticeShownAgainOnResumeClosesWithItsButton() {
        paidNumber(backend, "17100000009", 100, 0);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // setup already triggers the request, so the test waits for the first notice before
        // pausing.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // Pausing and resuming repeats the request and is expected to show a second notice dialog,
        // an object distinct from the first.
        controller.pause().resume();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_renew).performClick();
        // Closing that notice with its button must leave no loading spinner visible.
        assertFalse(spinnerShown());
    }

    @Test
    public void leavingBeforeTheLobbyAnswersShowsNoNotice() {
        paidNumber(backend, "17100000009", 100, 0);
        // Cleared so that the later wait can tell when the late answer has been handled.
        SpUtil.getInstance().putString("numberCount", "");
        // Holding the Backend's monitor while the screen is set up and finished keeps any Backend
        // code synchronized on that object waiting. If the Backend answers under that lock, the
        // answer arrives only after finish.
        synchronized (backend) {
            Robolectric.buildActivity(MainActivity.class).setup().get().finish();
        }
        await(() -> !SpUtil.getInstance().getString("numberCount").isEmpty());
        // A finished screen must not show the expired-number notice.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void freeTrialOnceThenServerMessage() {
        MainActivity main = main();
        click(main, R.id.ll_main_free_experience);
        // The server grants the free trial once. Its number, city, minutes, days and expiry are
        // stored, and then HomeActivity opens.
        await(() -> "1".equals(SpUtil.getInstance().getString("freeUse")));
        assertEquals("17100000001", SpUtil.getInstance().getString("freeUseMobileNum"));
        assertEquals("北京", SpUtil.getInstance().getString("freeUseCity"));
        assertEquals("5", SpUtil.getInstance().getString("freeUseDuration"));
        assertEquals("1", SpUtil.getInstance().getString("freeUseRemainDays"));
        assertFalse(SpUtil.getInstance().getString("freeUseExpireTime").isEmpty());
        assertEquals(HomeActivity.class.getName(), started(main));
        // A second request is refused with a toast and opens nothing.
        click(main, R.id.ll_main_free_experience);
        awaitToast("您已经体验过了");
        assertNull(nextStarted(main));
    }

    @Test
    public void cardsAndButtonsOpenTheirScreens() {
        paidNumber(backend, "17100000003", 100, 30);
        MainActivity main = main();
        assertEquals("17100000003", text(main, R.id.tv_card1));
        // A filled card opens HomeActivity with its number as the extra and sets freeUse to 2.
        click(main, R.id.ll_main_card1);
        Intent home = nextStarted(main);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("17100000003", home.getStringExtra("usePaySuccessTrumpet"));
        assertEquals("2", SpUtil.getInstance().getString("freeUse"));
        // An empty card leads to package purchase, as do the add and buy buttons.
        click(main, R.id.ll_main_card2);
        assertEquals(BuyPackagesActivity.class.getName(), started(main));
        click(main, R.id.iv_main_add);
        assertEquals(BuyPackagesActivity.class.getName(), started(main));
        click(main, R.id.tv_main_buy);
        assertEquals(BuyPackagesActivity.class.getName(), started(main));
        click(main, R.id.tv_main_instructions);
        assertEquals(HelpActivity.class.getName(), started(main));
        click(main, R.id.iv_main_setting);
        assertEquals(SettingActivity.class.getName(), started(main));
        // ll2 opens the statement page with flag 3.
        click(main, R.id.ll2);
        Intent statement = nextStarted(main);
        assertEquals(UserAgreementActivity.class.getName(), statement.getComponent().getClassName());
        assertEquals("3", statement.getStringExtra("userAgreementFlag"));
        click(main, R.id.tv_main_kefu);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
