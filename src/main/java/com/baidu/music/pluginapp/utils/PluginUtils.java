/*
 * Broadcasts a quit action carrying the caller's process id, so receivers can tell which process
 * is exiting.
 */
package com.baidu.music.pluginapp.utils;

import android.content.Context;
import android.content.Intent;

public class PluginUtils {

    /**
     * 发送广播，通知插件该进程退出
     */
    public static void notifyPluginExit(Context context) {
        Intent intent = new Intent("com.baidu.music.plugin.quit.broadcast");
        intent.putExtra("pid", android.os.Process.myPid());
        context.sendBroadcast(intent);
    }
}
