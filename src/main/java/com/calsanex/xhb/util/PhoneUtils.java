/*
 * Ends the current call through the system TelecomManager. The lint warnings for the permission
 * check and the API level are suppressed, so callers must hold the permission and run on a release
 * that has this call.
 */
package com.calsanex.xhb.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

public class PhoneUtils {

    /**
     * 挂断当前通话（Android 9起由TelecomManager挂断，需要ANSWER_PHONE_CALLS权限）
     */
    @SuppressLint({"MissingPermission", "NewApi"})
    public static void endPhone(Context context, TelephonyManager telephonyManager) {
        ((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).endCall();
    }
}
