/*
 * Receives the result name and Parcelable payload of a host method request.
 */
package com.baidu.music.pluginapp.callback;

import android.os.Parcelable;

public interface HostCallBack {
    /**
     * 收到消息返回
     */
    public void onHostCallBack(String what, Parcelable result);
}
