/*
 * Mirrors the proxy-aware activity for support-library FragmentActivity hosts. After
 * attachProxyActivity, finish, startActivity, both startActivityForResult overloads and
 * getSharedPreferences are forwarded to the proxy; without a proxy they run as normal framework
 * calls. The proxy may be attached only once, and a capability controller built from a Messenger
 * is kept for callers to fetch.
 */
package com.baidu.music.pluginapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.baidu.music.pluginapp.callback.CapabilityController;
import com.baidu.music.pluginapp.utils.InvokeUtils;

public class PluginFragmentActivity extends FragmentActivity {

    /**
     * The tag matches PluginActivity's, so log lines from both classes look the same.
     */
    private final static String TAG = "PluginActivity";

    private Activity mProxyActivity;

    private CapabilityController mCapabilityController; // 能力控制器

    /** 绑定代理Activity */
    public void attachProxyActivity(Activity proxyActivity) {
        // Attaching again throws, even with the same object, so the first proxy stays for this
        // instance's lifetime.
        if (mProxyActivity != null) {
            throw new IllegalStateException("Base proxy already set");
        }
        mProxyActivity = proxyActivity;
    }

    public Activity getProxyActivity() {
        return mProxyActivity;
    }

    /** 绑定Messenger */
    public void attachBusMessenger(Messenger messenger) {
        // Every call builds a fresh controller, replacing any earlier one.
        mCapabilityController = new CapabilityController(messenger);
    }

    public CapabilityController getCapabilityController() {
        return mCapabilityController;
    }

    public void finish() {
        Log.v(TAG, "onFinish");
        if (mProxyActivity != null) {
            // Before finishing the proxy, passes it the result code and data this instance stored,
            // read from Activity's mResultCode and mResultData through InvokeUtils, so the result
            // reaches whoever started the proxy.
            mProxyActivity.setResult(InvokeUtils.getIntFieldValue(Activity.class, this, "mResultCode"),
                    (Intent) InvokeUtils.getObjectFieldValue(Activity.class, this, "mResultData"));
            mProxyActivity.finish();
        } else {
            super.finish();
        }
    }

    public void startActivity(Intent intent) {
        if (mProxyActivity != null) {
            mProxyActivity.startActivity(intent);
        } else {
            super.startActivity(intent);
        }
    }

    public SharedPreferences getSharedPreferences(String name, int mode) {
        // A null proxy means this instance's own context supplies the preferences.
        return null == mProxyActivity ? super.getSharedPreferences(name, mode) : mProxyActivity.getSharedPreferences(
                name, mode);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        if (mProxyActivity != null) {
            mProxyActivity.startActivityForResult(intent, requestCode);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * This overload exists from API 16 on, and the annotation only informs lint.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        if (mProxyActivity != null) {
            mProxyActivity.startActivityForResult(intent, requestCode, options);
        } else {
            super.startActivityForResult(intent, requestCode, options);

        }
    }
}
