/*
 * Robolectric tests of the package-purchase screen, run against the Backend from TestSupport. They
 * cover loading packages, the notice dialog, switching packages, picking a number in
 * SelectTrumpetActivity, and choosing a usage scene in TrumpetUseActivity. Robolectric only
 * records started intents, so the tests check the intent and then build the target activity
 * themselves. Updates arrive asynchronously, so the checks wait with await before asserting.
 */
package com.calsanex.xhb;

import static com.calsanex.xhb.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.calsanex.xhb.activity.BuyPackagesActivity;
import com.calsanex.xhb.activity.HelpActivity;
import com.calsanex.xhb.activity.SelectTrumpetActivity;
import com.calsanex.xhb.activity.TrumpetUseActivity;
import com.calsanex.xhb.util.HttpUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class BuyTest {
    private Backend backend;

    @Before
    public void setUp() {
        backend = backend();
    }

    /**
     * Tests start only after the price has changed from "0", meaning the packages have been filled
     * in.
     */
    static BuyPackagesActivity buy() {
        BuyPackagesActivity buy = Robolectric.buildActivity(BuyPackagesActivity.class).setup().get();
        await(() -> !text(buy, R.id.tv_buy_packages_price).equals("0"));
        return buy;
    }

    @Test
    public void packagesWithTheSecondChosenAndTheNoticeUntilAgreed() {
        BuyPackagesActivity buy = buy();
        // The notice opens with the screen and loads the instructions page from the test base URL.
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertEquals(HttpUtils.TEST_URL + "/aiyoule_wx_fanli/xhb/instructions.html",
                shadowOf((WebView) notice.findViewById(R.id.webview)).getLastLoadedUrl());
        // Three packages load and the second is preselected, shown by its 80 price and its
        // selected background. Tapping the first switches the price to 30.
        assertEquals("80", text(buy, R.id.tv_buy_packages_price));
        RecyclerView packages = buy.findViewById(R.id.buy_packages_recyclerview);
        layout(packages);
        assertEquals(3, packages.getChildCount());
        assertEquals(R.drawable.buy_packages_selected_bg, shadowOf(packages.getChildAt(1).getBackground()).getCreatedFromResId());
        packages.getChildAt(0).performClick();
        assertEquals("30", text(buy, R.id.tv_buy_packages_price));
        // Agreeing closes the notice. After the screen is reopened, the latest alert dialog no
        // longer has the agreement button, so the agreement carries over to a new instance.
        notice.findViewById(R.id.bt_agreement).performClick();
        assertFalse(notice.isShowing());
        click(buy, R.id.iv_buy_packages_help);
        assertEquals(HelpActivity.class.getName(), nextStarted(buy).getComponent().getClassName());
        click(buy, R.id.iv_buy_packages_back);
        assertTrue(buy.isFinishing());
        buy();
        assertNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.bt_agreement));
    }

    @Test
    public void chosenNumberReachesTheBuyScreen() {
        BuyPackagesActivity buy = buy();
        click(buy, R.id.ll_selected_phone);
        assertEquals(SelectTrumpetActivity.class.getName(), nextStarted(buy).getComponent().getClassName());
        // The picker is expected to load 10 numbers first.
        SelectTrumpetActivity select = Robolectric.buildActivity(SelectTrumpetActivity.class).setup().get();
        RecyclerView numbers = select.findViewById(R.id.select_trumpet_recyclerview);
        await(() -> numbers.getAdapter() != null && numbers.getAdapter().getItemCount() == 10);
        // Searching with an empty city only shows a toast.
        click(select, R.id.tv_search);
        assertEquals("请输入你想要的城市", ShadowToast.getTextOfLatestToast());
        ((EditText) select.findViewById(R.id.et_query_city)).setText("火星");
        // A city with no numbers shows the last-page marker and hides the list.
        click(select, R.id.tv_search);
        await(() -> select.findViewById(R.id.tv_select_trumpet_last_page).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, numbers.getVisibility());
        ((EditText) select.findViewById(R.id.et_query_city)).setText("上海");
        // Refreshing with "上海" gives 2 numbers, and each row shows the number followed by its city
        // in full-width parentheses.
        click(select, R.id.dctv_select_trumpet_refresh);
        await(() -> numbers.getVisibility() == View.VISIBLE && numbers.getAdapter().getItemCount() == 2);
        // Confirming without a selection shows a toast. After a number is tapped, confirming
        // closes the picker and the buy screen then shows that number.
        click(select, R.id.tv_select_trumpet_determine);
        assertEquals("请先选择号码", ShadowToast.getTextOfLatestToast());
        layout(numbers);
        assertEquals("17100000003（上海）", text(select, R.id.tv_phone_number));
        numbers.getChildAt(0).findViewById(R.id.tv_phone_number).performClick();
        click(select, R.id.tv_select_trumpet_determine);
        assertTrue(select.isFinishing());
        await(() -> text(buy, R.id.tv_buy_packages_phone).equals("17100000003"));
    }

    @Test
    public void usageReachesTheBuyScreen() {
        BuyPackagesActivity buy = buy();
        click(buy, R.id.ll_trumpet_use);
        assertEquals(TrumpetUseActivity.class.getName(), nextStarted(buy).getComponent().getClassName());
        TrumpetUseActivity use = Robolectric.buildActivity(TrumpetUseActivity.class).setup().get();
        // Confirming with no scene, then with a scene but no text, gives two different toasts.
        // Choosing express gives it the confirm_bg background. Once text is entered, the screen
        // closes and the buy screen shows "快递".
        click(use, R.id.tv_trumpet_use_confirm);
        assertEquals("请先选择场景，再提交", ShadowToast.getTextOfLatestToast());
        click(use, R.id.tv_trumpet_use_express);
        assertEquals(R.drawable.confirm_bg, shadowOf(use.findViewById(R.id.tv_trumpet_use_express).getBackground()).getCreatedFromResId());
        click(use, R.id.tv_trumpet_use_confirm);
        assertEquals("请先填写使用场景，再提交", ShadowToast.getTextOfLatestToast());
        ((EditText) use.findViewById(R.id.et_usage_scenarios)).setText("派送通知");
        click(use, R.id.tv_trumpet_use_confirm);
        assertTrue(use.isFinishing());
        await(() -> text(buy, R.id.tv_change).equals("快递"));
    }
}
