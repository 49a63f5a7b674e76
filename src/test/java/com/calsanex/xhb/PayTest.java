package com.calsanex.xhb;

import static com.calsanex.xhb.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.calsanex.xhb.activity.AddTimeActivity;
import com.calsanex.xhb.activity.BuyPackagesActivity;
import com.calsanex.xhb.util.PayUtils;
import com.calsanex.xhb.util.SpUtil;
import com.calsanex.xhb.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    private Backend backend;

    @Before
    public void setUp() {
        backend = backend();
        SpUtil.getInstance().putString("isOpenNotice", "2");
    }

    /** A buy screen with its package list, the number and the usage chosen (as their screens broadcast them). */
    private static BuyPackagesActivity readyToPay() {
        BuyPackagesActivity buy = BuyTest.buy();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("jason.broadcast.selectedTrumpet").putExtra("selectedTrumpet", "17100000006"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("jason.broadcast.selectedResult")
                .putExtra("trumpetUseType", "外卖").putExtra("useScenarios", "订单联系").putExtra("corporateName", "某某餐饮"));
        await(() -> text(buy, R.id.tv_change).equals("外卖"));
        return buy;
    }

    /** WeChat opening the app's entry activity with its pay result, as it does after paying. */
    private static void weixinAnswers(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        String content = "weixin://sendresp";
        Intent intent = new Intent().putExtras(bundle)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", 0)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, 0, "com.tencent.mm"))
                .putExtra("_wxapi_command_type", ConstantsAPI.COMMAND_PAY_BY_WX);
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup().get().isFinishing());
    }

    /** Alipay's synchronous result string reaching PayUtils, as PayTask hands it over. */
    private static void alipayAnswers(String status) throws Exception {
        Field field = PayUtils.class.getDeclaredField("mHandler");
        field.setAccessible(true);
        Handler handler = (Handler) field.get(null);
        handler.sendMessage(handler.obtainMessage(1001, "resultStatus={" + status + "};memo={};result={}"));
        shadowOf(handler.getLooper()).idle();
    }

    @Test
    public void checksComeInOrder() {
        BuyPackagesActivity buy;
        synchronized (backend) {
            buy = Robolectric.buildActivity(BuyPackagesActivity.class).setup().get();
            buy.findViewById(R.id.tv_buy_packages_confirm).performClick();
            assertEquals("请先选择套餐，再进行支付", ShadowToast.getTextOfLatestToast());
        }
        BuyPackagesActivity loaded = buy;
        await(() -> !text(loaded, R.id.tv_buy_packages_price).equals("0"));
        click(buy, R.id.tv_buy_packages_confirm);
        assertEquals("请先选择号码，再进行支付", ShadowToast.getTextOfLatestToast());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("jason.broadcast.selectedTrumpet").putExtra("selectedTrumpet", "17100000006"));
        await(() -> text(loaded, R.id.tv_buy_packages_phone).equals("17100000006"));
        click(buy, R.id.tv_buy_packages_confirm);
        assertEquals("请先选择小号用途，再进行支付", ShadowToast.getTextOfLatestToast());
        buy = readyToPay();
        SpUtil.getInstance().putString("numberCount", "1");
        click(buy, R.id.tv_buy_packages_confirm);
        assertEquals("您所购买的号码数量达到上限", ShadowToast.getTextOfLatestToast());
        assertTrue(backend.orders.isEmpty());
    }

    @Test
    public void alipayOrderGoesToTheRealSdkWhichAnswersUnpaid() {
        BuyPackagesActivity buy = readyToPay();
        click(buy, R.id.tv_buy_packages_confirm);
        awaitToast("支付失败");
        assertFalse(spinnerShown());
        Backend.Order order = backend.orders.get(0);
        assertEquals("17100000006", order.number);
        assertEquals(2, order.meal.id);
        assertEquals("1", order.payType);
        assertEquals("订单联系", order.purpose);
        assertEquals("某某餐饮", order.detail);
        assertFalse(backend.lines.containsKey("17100000006"));
    }

    @Test
    public void weixinOrderWithoutWeixinEndsAsAnError() {
        BuyPackagesActivity buy = readyToPay();
        click(buy, R.id.rl_buy_packages_weixin);
        assertEquals(R.mipmap.icon_selected, shadowOf(((ImageView) buy.findViewById(R.id.iv_buy_packages_weixin)).getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.icon_unselect, shadowOf(((ImageView) buy.findViewById(R.id.iv_buy_packages_zhifubao)).getDrawable()).getCreatedFromResId());
        click(buy, R.id.tv_buy_packages_confirm);
        awaitToast("支付失败");
        assertFalse(spinnerShown());
        assertEquals(1, backend.orders.size());
    }

    @Test
    public void weixinResultsReachTheBuyScreen() {
        BuyPackagesActivity buy = readyToPay();
        weixinAnswers(-2);
        assertEquals("取消支付", ShadowToast.getTextOfLatestToast());
        weixinAnswers(-1);
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertFalse(buy.isFinishing());
        weixinAnswers(0);
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertTrue(buy.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted(buy).getComponent().getClassName());
    }

    @Test
    public void alipayResultsReachTheBuyScreen() throws Exception {
        BuyPackagesActivity buy = readyToPay();
        PayUtils.getInstance(buy);
        alipayAnswers("6001");
        assertEquals("取消支付", ShadowToast.getTextOfLatestToast());
        alipayAnswers("4000");
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        alipayAnswers("9000");
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertTrue(buy.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted(buy).getComponent().getClassName());
    }

    @Test
    public void withoutTheBackendThePackageAndOrderSpinnersClose() {
        BuyPackagesActivity buy = readyToPay();
        offline();
        click(buy, R.id.tv_buy_packages_confirm);
        await(() -> !spinnerShown());
        assertEquals("请求失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        Robolectric.buildActivity(BuyPackagesActivity.class).setup();
        await(() -> !spinnerShown());
        Robolectric.buildActivity(AddTimeActivity.class).setup();
        await(() -> !spinnerShown());
    }

    @Test
    public void addTalkTimeForAPaidNumber() {
        SpUtil.getInstance().putString("usePaySuccessTrumpet", paidNumber(backend, "17100000005", 10, 30));
        AddTimeActivity add = Robolectric.buildActivity(AddTimeActivity.class).setup().get();
        RecyclerView packages = add.findViewById(R.id.add_time_recyclerview);
        await(() -> packages.getAdapter() != null);
        click(add, R.id.tv_add_time_confirm);
        assertEquals("请先选择套餐，再进行支付", ShadowToast.getTextOfLatestToast());
        layout(packages);
        assertEquals(2, packages.getChildCount());
        packages.getChildAt(1).performClick();
        assertEquals("25", text(add, R.id.tv_add_time_price));
        click(add, R.id.tv_add_time_confirm);
        awaitToast("支付失败");
        Backend.Order order = backend.orders.get(0);
        assertEquals("2", order.payType);
        assertEquals(12, order.meal.id);
        assertEquals("17100000005", order.number);
        click(add, R.id.rl_add_time_weixin);
        assertEquals(R.mipmap.icon_selected, shadowOf(((ImageView) add.findViewById(R.id.iv_add_time_weixin)).getDrawable()).getCreatedFromResId());
        weixinAnswers(0);
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
    }
}
