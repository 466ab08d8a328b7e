/*
 * Stand-in for the device id part of an outside common library that no registry serves.
 * Own code: each value is read or derived from the running device.
 */
package com.baidu.android.common.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.security.MessageDigest;

public class DeviceId {

    /** Upper-case MD5 of the IMEI and the Android id together. */
    public static String getDeviceID(Context context) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5")
                .digest((getIMEI(context) + getAndroidId(context)).getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }

    public static String getAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** Empty when the device has no telephony or the caller may not read it. */
    public static String getIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            return "";
        }
    }
}
