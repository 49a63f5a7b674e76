/*
 * Robolectric tests of CallPhoneActivity against the Backend from TestSupport. They cover keypad
 * editing, trial and paid calls through a middle number, direct host dialing, SIM choice, offline
 * behaviour, permission requests, call-end accounting and the call-record list. Tests set up state
 * through TestSupport helpers or SpUtil keys before building the activity. They then assert the
 * started intents, the toasts and the bindings, line minutes and records kept by Backend.
 */
package com.calsanex.xhb;

import static com.calsanex.xhb.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import com.calsanex.xhb.activity.CallPhoneActivity;
import com.calsanex.xhb.activity.GetContactsActivity;
import com.calsanex.xhb.util.SpUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private Backend backend;

    @Before
    public void setUp() {
        backend = backend();
        // These are granted up front so dialing reaches the call path without a permission prompt.
        // The permission tests deny them again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
    }

    private static CallPhoneActivity dialPad() {
        return Robolectric.buildActivity(CallPhoneActivity.class).setup().get();
    }

    private static String number(CallPhoneActivity call) {
        return ((EditText) call.findViewById(R.id.et_number)).getText().toString();
    }

    /** Taps the call button and picks trumpet (small number) or host dialing in the dialog. */
    private static void dial(CallPhoneActivity call, String callee, int choice) {
        ((EditText) call.findViewById(R.id.et_number)).setText(callee);
        click(call, R.id.iv_call_phone);
        // Taps the given button in the most recent dialog, R.id.tv_small_dialing or
        // R.id.tv_host_dialing.
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
    }

    private static Intent awaitCall(CallPhoneActivity call) {
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda keep the intent it found. That intent must carry
        // ACTION_CALL.
        await(() -> (started[0] = nextStarted(call)) != null);
        assertEquals(Intent.ACTION_CALL, started[0].getAction());
        return started[0];
    }

    /**
     * Returns the id of the phone account attached to the call. The tests expect "sim0" for the
     * first card and "sim1" for the second.
     */
    private static String sim(Intent call) {
        return ((PhoneAccountHandle) call.getParcelableExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE)).getId();
    }

    @Test
    public void dialPadEditsTheNumber() {
        trial(backend);
        CallPhoneActivity call = dialPad();
        // Keys append in order, so 1, 3, 8, 0 give "1380". With the cursor at 2, delete removes
        // the "3" before it, leaving "180" with the cursor at 1. A long press clears the field.
        for (int id : new int[]{R.id.tv_1, R.id.tv_3, R.id.tv_8, R.id.tv_0}) {
            click(call, id);
        }
        assertEquals("1380", number(call));
        ((EditText) call.findViewById(R.id.et_number)).setSelection(2);
        click(call, R.id.iv_call_phone_delete);
        assertEquals("180", number(call));
        assertEquals(1, ((EditText) call.findViewById(R.id.et_number)).getSelectionStart());
        call.findViewById(R.id.iv_call_phone_delete).performLongClick();
        assertEquals("", number(call));
        // Retract hides the keypad row ll13 and shows iv_open_call; tapping iv_open_call reverses
        // both.
        click(call, R.id.iv_call_phone_retract);
        assertEquals(View.GONE, call.findViewById(R.id.ll13).getVisibility());
        assertEquals(View.VISIBLE, call.findViewById(R.id.iv_open_call).getVisibility());
        click(call, R.id.iv_open_call);
        assertEquals(View.VISIBLE, call.findViewById(R.id.ll13).getVisibility());
        assertEquals(View.GONE, call.findViewById(R.id.iv_open_call).getVisibility());
    }

    @Test
    public void trialCallGoesThroughTheMiddleNumberUntilItsMinutesRunOut() {
        trial(backend);
        sims(1);
        CallPhoneActivity call = dialPad();
        click(call, R.id.iv_call_phone);
        // An empty number only shows a toast. "12345678901" fails validation, so a toast appears
        // and the binding dialog is not showing.
        assertEquals("请先输入手机号码", ShadowToast.getTextOfLatestToast());
        dial(call, "12345678901", R.id.tv_small_dialing);
        assertEquals("手机号码不合法，请验证后重新输入", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // A valid number dials middle number 17100000001 on sim0 and stores the real callee under
        // "callPhoneNumber". Backend binds the middle number to that callee.
        dial(call, "13800138000", R.id.tv_small_dialing);
        Intent dialed = awaitCall(call);
        assertEquals("tel:17100000001", dialed.getDataString());
        assertEquals("sim0", sim(dialed));
        assertEquals("13800138000", SpUtil.getInstance().getString("callPhoneNumber"));
        assertEquals("13800138000", backend.bindings.get("17100000001").a);
        // After the main looper advances five simulated minutes, the screen is expected to open
        // MainActivity and finish as the trial runs out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(MainActivity.class.getName(), nextStarted(call).getComponent().getClassName());
        assertTrue(call.isFinishing());
    }

    @Test
    public void hostDialingAndTheSecondSim() {
        trial(backend);
        // With two SIMs, each way of dialing first asks for a card. Host dialing through card two
        // calls the callee directly on sim1 and creates no binding. Small-number dialing through
        // the same card calls the middle number on sim1.
        sims(2);
        CallPhoneActivity call = dialPad();
        dial(call, "13800138000", R.id.tv_host_dialing);
        Dialog cards = ShadowDialog.getLatestDialog();
        cards.findViewById(R.id.rl_card_two).performClick();
        Intent dialed = awaitCall(call);
        assertEquals("tel:13800138000", dialed.getDataString());
        assertEquals("sim1", sim(dialed));
        assertTrue(backend.bindings.isEmpty());
        dial(call, "13800138000", R.id.tv_small_dialing);
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_card_two).performClick();
        dialed = awaitCall(call);
        assertEquals("tel:17100000001", dialed.getDataString());
        assertEquals("sim1", sim(dialed));
    }

    @Test
    public void withoutTheBackendTheSpinnersCloseAndALaterCallStillGoesThrough() {
        SpUtil.getInstance().putString("freeUse", "2");
        SpUtil.getInstance().putString("usePaySuccessTrumpet", paidNumber(backend, "17100000005", 60, 30));
        sims(1);
        // While offline, opening the screen shows the REQUEST_FAILED toast and the binding dialog
        // closes after the failed request. Once back online, the next call through the paid number
        // goes through.
        offline();
        CallPhoneActivity call = dialPad();
        awaitToast("请求失败，请稍后重试");
        dial(call, "13800138000", R.id.tv_small_dialing);
        Dialog binding = ShadowAlertDialog.getLatestAlertDialog();
        await(() -> !binding.isShowing());
        online();
        dial(call, "13800138000", R.id.tv_small_dialing);
        assertEquals("tel:17100000005", awaitCall(call).getDataString());
    }

    @Test
    public void android6AsksForTheCallPermissions() {
        trial(backend);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        CallPhoneActivity call = dialPad();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to M so the runtime-permission branch runs. It is restored in finally
        // so later tests see the real level even if the click throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            click(call, R.id.iv_call_phone);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Robolectric reports the permission prompt as a started intent with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted(call).getAction());
    }

    @Test
    public void refusedBindingShowsTheServerMessage() {
        trial(backend);
        // With lines cleared, Backend refuses the binding. The test expects the server's message
        // as a toast, no started call, and "callPhoneNumber" still at SpUtil's default "".
        backend.lines.clear();
        sims(1);
        CallPhoneActivity call = dialPad();
        dial(call, "13800138000", R.id.tv_small_dialing);
        awaitToast("该小号不属于您");
        assertNull(nextStarted(call));
        assertEquals("", SpUtil.getInstance().getString("callPhoneNumber"));
    }

    @Test
    public void endOfTheCallUnbindsAndUsesMinutes() {
        trial(backend);
        sims(1);
        CallPhoneActivity call = dialPad();
        dial(call, "13800138000", R.id.tv_small_dialing);
        awaitCall(call);
        // Moving the start back by 90 000 ms makes the call look 90 s long, and the IDLE
        // phone-state broadcast ends it. Afterwards the saved callee is cleared, the binding is
        // removed, the line shows 3 minutes, and the record lasts at least 90 s.
        backend.bindings.get("17100000001").startMillis -= 90_000;
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        await(() -> SpUtil.getInstance().getString("callPhoneNumber").isEmpty());
        assertTrue(backend.bindings.isEmpty());
        assertEquals(3, backend.lines.get("17100000001").minutes);
        assertTrue(backend.records.get(0).seconds >= 90);
    }

    @Test
    public void paidNumberWithoutRecordsOrMinutes() {
        SpUtil.getInstance().putString("freeUse", "2");
        // With 0 as the first count, opening the screen toasts that the call time is used up. The
        // empty-record placeholder replaces the list.
        SpUtil.getInstance().putString("usePaySuccessTrumpet", paidNumber(backend, "17100000005", 0, 30));
        CallPhoneActivity call = dialPad();
        awaitToast("您的通话时长已用完");
        await(() -> call.findViewById(R.id.rl_no_call_record).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, call.findViewById(R.id.call_record_recycler_view).getVisibility());
    }

    @Test
    public void tappingACallRecordDialsItThroughTheMiddleNumber() {
        SpUtil.getInstance().putString("freeUse", "2");
        SpUtil.getInstance().putString("usePaySuccessTrumpet", paidNumber(backend, "17100000005", 60, 30));
        // This record's callee appears in the row. Tapping the row and choosing small dialing
        // calls the middle number and saves 13900139000 as the callee.
        backend.records.add(new Backend.CallRecord(USER, "17100000005", "13900139000"));
        sims(1);
        CallPhoneActivity call = dialPad();
        RecyclerView records = call.findViewById(R.id.call_record_recycler_view);
        await(() -> records.getAdapter() != null);
        layout(records);
        assertEquals("13900139000", text(call, R.id.tv_dial_number));
        records.getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_small_dialing).performClick();
        assertEquals("tel:17100000005", awaitCall(call).getDataString());
        assertEquals("13900139000", SpUtil.getInstance().getString("callPhoneNumber"));
    }

    @Test
    public void contactsIconAsksForContactsAndCallsThenOpensThem() {
        trial(backend);
        // The contacts icon requests all three permissions in this order. A result with one denial
        // starts nothing. Once all three are granted, the icon opens GetContactsActivity directly.
        String[] asked = {Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE};
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(asked);
        CallPhoneActivity call = dialPad();
        click(call, R.id.iv_mail_list);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted(call).getAction());
        assertArrayEquals(asked, shadowOf(call).getLastRequestedPermission().requestedPermissions);
        // The result is fed back through the activity with the request code that Robolectric
        // recorded.
        call.onRequestPermissionsResult(shadowOf(call).getLastRequestedPermission().requestCode,
                asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertNull(nextStarted(call));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        click(call, R.id.iv_mail_list);
        assertEquals(GetContactsActivity.class.getName(), nextStarted(call).getComponent().getClassName());
    }
}
