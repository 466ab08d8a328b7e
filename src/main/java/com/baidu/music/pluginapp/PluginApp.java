/*
 * Keeps the most recently constructed application instance in a static field.
 */
package com.baidu.music.pluginapp;

import android.app.Application;

public class PluginApp extends Application {

    private static PluginApp mPluginApp;

    public PluginApp() {
        mPluginApp = this;
    }

    public static PluginApp getPluginApp() {
        return mPluginApp;
    }
}
