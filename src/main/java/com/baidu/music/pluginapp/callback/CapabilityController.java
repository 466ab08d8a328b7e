/*
 * Keeps the Messenger handed to its constructor in a private field, set once at construction.
 */
package com.baidu.music.pluginapp.callback;

import android.os.Messenger;

/**
 * 能力控制器：持有主程序交给插件的Messenger
 */
public class CapabilityController {
    private Messenger mMessenger;

    public CapabilityController(Messenger messenger) {
        mMessenger = messenger;
    }
}
