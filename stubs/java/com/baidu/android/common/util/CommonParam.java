/*
 * Stand-in for the CUID part of an outside common library that no registry serves.
 * Own code: the CUID is the device id joined with the reversed IMEI ("0" without one).
 */
package com.baidu.android.common.util;

import android.content.Context;

public class CommonParam {

    public static String getCUID(Context context) throws Exception {
        String imei = DeviceId.getIMEI(context);
        String tail = imei.isEmpty() ? "0" : new StringBuilder(imei).reverse().toString();
        return DeviceId.getDeviceID(context) + "|" + tail;
    }
}
