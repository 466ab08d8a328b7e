/*
 * Calls into the host program and routes each reply back to the callback that made the request.
 * invokeHostMethod tags each request with a random UUID, records it with its callback in a pending
 * list, and starts a service in the context's own package with the type, name, UUID and parameters
 * as extras. Replies come back as a broadcast carrying the same UUID; the receiver finds the
 * matching pending entry, removes it, and invokes its callback. initHostCallBack must register the
 * receiver before any reply can be delivered, and releaseHostCallBack unregisters it. A request
 * that never gets a reply stays in the list.
 */
package com.baidu.music.pluginapp.callback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;

import java.util.LinkedList;
import java.util.UUID;

/**
 * 主程序回调信息处理类
 */
public class HostCallBackController {
    /**
     * Created on the first request and null until then; it holds one entry per outstanding UUID.
     */
    private LinkedList<RemoteHostMethod> mHostMethods;

    private Context mContext;

    /** 主程序方法返回消息接收器 */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The action is compared without regard to case; other broadcasts are ignored.
            if ("com.ixderex.mp3.android.plugin_callback".equalsIgnoreCase(action)) {
                String uuid = intent.getStringExtra("uuid");
                String what = intent.getStringExtra("what");
                Parcelable result = intent.getParcelableExtra("result");
                handleResult(uuid, what, result);
            }
        }
    };

    public HostCallBackController(Context context) {
        mContext = context;
    }

    /** 注册回调广播 */
    public void initHostCallBack(Context context) {
        IntentFilter filter = new IntentFilter("com.ixderex.mp3.android.plugin_callback");
        // The receiver is registered on the context passed in here, which may differ from the one
        // kept in mContext for starting the service.
        context.registerReceiver(mBroadcastReceiver, filter);
    }

    /** 取消注册回调广播 */
    public void releaseHostCallBack(Context context) {
        context.unregisterReceiver(mBroadcastReceiver);
    }

    /** 处理返回结果 */
    private void handleResult(String uuid, String what, Parcelable result) {
        RemoteHostMethod hostMethod = getHostMethodByUuid(uuid);
        if (null != hostMethod) {
            // The entry is removed before its callback runs, so a later broadcast with the same
            // UUID finds nothing and is dropped.
            mHostMethods.remove(hostMethod);
            hostMethod.callBack.onHostCallBack(what, result);
        }
    }

    /**
     * 请求主程序方法
     * @param type 方法类型
     * @param what 方法名称
     * @param params 方法参数
     * @param callBack 方法返回信息处理
     * @return 请求的uuid，没有Context时为null
     */
    public String invokeHostMethod(String type, String what, Parcelable params, HostCallBack callBack) {
        // Without a context, nothing is recorded or sent and the caller gets null instead of a
        // UUID.
        if (null == mContext) {
            return null;
        }

        String serviceAction = "com.baidu.music.plugin.host_service";
        Intent intent = new Intent(serviceAction);
        // 插件运行在主程序进程中，Context的包名即主程序包名；服务Intent须显式
        intent.setPackage(mContext.getPackageName());

        String uuid = UUID.randomUUID().toString();
        intent.putExtra("support_type", type);
        intent.putExtra("uuid", uuid);
        intent.putExtra("what", what);
        intent.putExtra("params", params);

        RemoteHostMethod hostMethod = new RemoteHostMethod(uuid, callBack);
        // The entry is recorded before the service starts, so it already exists when the host
        // answers.
        pushRemoteHostMethod(hostMethod);
        mContext.startService(intent);

        return uuid;
    }

    private void pushRemoteHostMethod(RemoteHostMethod hostMethod) {
        if (null == mHostMethods) {
            mHostMethods = new LinkedList<RemoteHostMethod>();
        }
        mHostMethods.add(hostMethod);
    }

    private RemoteHostMethod getHostMethodByUuid(String uuid) {
        if (null != mHostMethods) {
            for (RemoteHostMethod reHostMethod : mHostMethods) {
                // Linear scan over the pending entries that returns the first one whose UUID
                // matches.
                if (uuid.equals(reHostMethod.uuid)) {
                    return reHostMethod;
                }
            }
        }

        return null;
    }

    /** 请求类 */
    private class RemoteHostMethod {
        public String uuid;
        public HostCallBack callBack;

        public RemoteHostMethod(String uuid, HostCallBack callBack) {
            this.uuid = uuid;
            this.callBack = callBack;
        }
    }
}
