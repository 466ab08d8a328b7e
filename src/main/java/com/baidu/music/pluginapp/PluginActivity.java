/*
 * Lets an activity run on its own or inside a proxy activity. Once a proxy is attached, finishing,
 * starting activities and preference lookups go to the proxy; before that, each call falls back to
 * the framework's own behavior. The proxy can be set only once. A capability controller built from
 * a Messenger is kept for callers to fetch.
 */
package com.baidu.music.pluginapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;

import com.baidu.music.pluginapp.callback.CapabilityController;
import com.baidu.music.pluginapp.utils.InvokeUtils;

public class PluginActivity extends Activity {

	private final static String TAG = "PluginActivity";

	private Activity mProxyActivity;

	private CapabilityController mCapabilityController; // 能力控制器

	/** 绑定代理Activity */
	public void attachProxyActivity(Activity proxyActivity) {
		// A second attach throws even if it passes the same proxy, so the proxy cannot be swapped
		// after setup.
		if (mProxyActivity != null) {
			throw new IllegalStateException("Base proxy already set");
		}
		mProxyActivity = proxyActivity;
	}

	/** 绑定Messenger */
	public void attachBusMessenger(Messenger messenger) {
		// Each call replaces the previous controller with a new one wrapping the given Messenger.
		mCapabilityController = new CapabilityController(messenger);
	}

	public CapabilityController getCapabilityController() {
		return mCapabilityController;
	}

	public Activity getProxyActivity() {
		return mProxyActivity;
	}

	public void finish() {
		Log.v(TAG, "onFinish");
		if (this.mProxyActivity != null) {
			// Copies the result code and data stored on this instance, read through InvokeUtils
			// from Activity's mResultCode and mResultData fields, onto the proxy before finishing
			// it, so the proxy's caller receives what setResult set here.
			this.mProxyActivity.setResult(InvokeUtils.getIntFieldValue(Activity.class, this,
					"mResultCode"), (Intent) InvokeUtils.getObjectFieldValue(
					Activity.class, this, "mResultData"));
			this.mProxyActivity.finish();
		} else {
			super.finish();
		}
	}

	/**
	 * With a proxy, preference files are opened through the proxy's context instead of this
	 * instance's.
	 */
	public SharedPreferences getSharedPreferences(String name, int mode) {
		return this.mProxyActivity == null ? super.getSharedPreferences(name,
				mode) : this.mProxyActivity.getSharedPreferences(name, mode);
	}

	public void startActivity(Intent intent) {
		if (this.mProxyActivity != null) {
			this.mProxyActivity.startActivity(intent);
		} else {
			super.startActivity(intent);
		}
	}

	public void startActivityForResult(Intent intent, int requestCode) {
		if (this.mProxyActivity != null) {
			this.mProxyActivity.startActivityForResult(intent, requestCode);
		} else {
			super.startActivityForResult(intent, requestCode);
		}
	}

	/**
	 * The options overload exists only from API 16, and the annotation only tells lint that this
	 * method targets that level.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void startActivityForResult(Intent intent, int requestCode,
			Bundle options) {
		if (this.mProxyActivity != null) {
			this.mProxyActivity.startActivityForResult(intent, requestCode,
					options);
		} else {
			super.startActivityForResult(intent, requestCode, options);

		}
	}
}
