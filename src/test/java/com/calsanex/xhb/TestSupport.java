package com.calsanex.xhb;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.calsanex.xhb.util.SpUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.function.BooleanSupplier;

import standin.Backend;

/** Starts the backend stand-in once, points the app at it, and waits for the app's answers. */
public final class TestSupport {
    public static final String USER = "13912345678";
    private static Backend backend;
    private static int port;
    private static boolean down;

    private TestSupport() {
    }

    /** The stand-in, started once on this machine, with the app pointed at it. */
    public static synchronized Backend server() {
        try {
            if (backend == null) {
                backend = new Backend(Paths.get("stubs/server"));
                port = backend.start(0);
                System.setProperty("xhb.server", "http://127.0.0.1:" + port);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return backend;
    }

    /** The stand-in, emptied, and the app logged in as USER. */
    public static synchronized Backend backend() {
        server();
        online();
        backend.smsCodes.clear();
        backend.lines.clear();
        backend.authenticated.clear();
        backend.trialUsers.clear();
        backend.orders.clear();
        backend.bindings.clear();
        backend.records.clear();
        backend.feedback.clear();
        SpUtil.getInstance().putString("localPhone", USER);
        return backend;
    }

    /** Stops the stand-in, as a lost network does: the app's requests fail until online(). */
    public static synchronized void offline() {
        backend.stop();
        down = true;
    }

    public static synchronized void online() {
        try {
            if (down) {
                backend.start(port);
                down = false;
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether a dialog (a loading spinner among them) still shows. */
    public static boolean spinnerShown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** A number USER has paid for (set up here, in the tests: the stand-in never marks a payment). */
    public static String paidNumber(Backend backend, String number, int minutes, int days) {
        backend.lines.put(number, new Backend.Line(number, USER, "上海", minutes, LocalDate.now().plusDays(days), false));
        return number;
    }

    /** USER's free trial of 17100000001 (5 minutes, 1 day), as the trial answer leaves it in the app and the stand-in. */
    public static String trial(Backend backend) {
        backend.lines.put("17100000001", new Backend.Line("17100000001", USER, "北京", 5, LocalDate.now().plusDays(1), true));
        SpUtil sp = SpUtil.getInstance();
        sp.putString("freeUse", "1");
        sp.putString("freeUseCity", "北京");
        sp.putString("freeUseMobileNum", "17100000001");
        sp.putString("freeUseDuration", "5");
        sp.putString("freeUseRemainDays", "1");
        sp.putString("freeUseExpireTime", LocalDate.now().plusDays(1).toString());
        return "17100000001";
    }

    /** Lays a view out on a phone-sized screen (lists create their rows in layout). */
    public static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** Runs the main looper until the condition holds (the app's requests answer on okhttp's threads). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out waiting");
    }

    public static void awaitToast(String text) {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Registers n SIM cards able to call, as the device does. */
    public static void sims(int n) {
        TelecomManager telecom = (TelecomManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELECOM_SERVICE);
        for (int i = 0; i < n; i++) {
            PhoneAccountHandle handle = new PhoneAccountHandle(new ComponentName("com.android.phone", "Telephony"), "sim" + i);
            telecom.registerPhoneAccount(PhoneAccount.builder(handle, "SIM" + i)
                    .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER | PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION)
                    .setIsEnabled(true).build());
        }
    }
}
