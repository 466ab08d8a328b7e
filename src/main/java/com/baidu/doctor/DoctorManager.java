/*
 * Acts as the Java front end to a native diagnostics library. It loads the library, passes device,
 * app and network details to native code at construction, and forwards requests such as cache,
 * DNS, HTTP and P2P checks to native methods that return a request id. The static callback methods
 * log each result and pass it to every registered DataReceivedListener. The listener list is
 * static and each constructor recreates it, so callbacks reach only listeners registered after the
 * latest construction. free releases the native state; finalize only logs.
 */
package com.baidu.doctor;

import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DoctorManager {

	private static final String TAG = "DoctorManager";
	/**
	 * The list is static because the callbacks are static. Each new DoctorManager replaces it,
	 * which drops earlier registrations.
	 */
	private static List<DataReceivedListener> m_recv_data_listeners = null;
	static {
		Log.i(TAG, "system load library doctor core--------");
		// Runs once, when the class is first initialized. Every native method below needs this
		// load to succeed, and a missing library makes class initialization fail.
		System.loadLibrary("doctorcore");
	}

	public DoctorManager(Context context) {
		// Native code gets a weak reference, so it can refer to this manager without keeping it
		// alive. This call happens before the listener list is created.
		native_Init(new WeakReference<DoctorManager>(this));
		m_recv_data_listeners = new ArrayList<DataReceivedListener>();

		// Constructing this also replaces the static context that every DoctorDeviceUtils instance
		// uses.
		DoctorDeviceUtils device_utils = new DoctorDeviceUtils(context);
		String device_id = device_utils.getDeviceId();
		String android_id = device_utils.getAndroidId();
		String imei_id = device_utils.getIMEI();
		String cuid = device_utils.getCUID();
		String phone_brand = device_utils.getPhoneBrand();
		String phone_model = device_utils.getPhoneModel();
		String sys = device_utils.getSys();
		String sys_version = device_utils.getSysVersion();

		String app_name = device_utils.getAppName();
		String app_version = device_utils.getAppVersion();

		String network_type = device_utils.getNetworkType();
		String network_extra_info = device_utils.getNetworkExtra();
		Log.i(TAG, "DoctorManager device_id: " + device_id + ", sys_id: " + android_id
				+ ", imei: " + imei_id + ", cuid: " + cuid + ", brand: " + phone_brand
				+ ", model: " + phone_model + ", sys_name: " + sys + ", sys_version: "
				+ sys_version + ", app_name: " + app_name + ", app_version: " + app_version
				+ ", network_type: " + network_type + ", network_extra: " + network_extra_info);

		// These values are sent once per construction, and nothing here refreshes them. A network
		// change after construction is therefore not passed on.
		native_SetTerminalInfo(device_id, android_id, imei_id, cuid, phone_brand, phone_model, sys, sys_version);
		native_SetAppInfo(app_name, app_version);
		native_SetNetworkInfo(network_type, network_extra_info);
	}

	/**
	 * Releases the state that native_Init set up. The listener list is left as it is, and finalize
	 * does not call this method.
	 */
	public void free() {
		native_Uninit();
		Log.i(TAG, "native_Uninit free--------");
	}

	/**
	 * ArrayList keeps duplicates, so a listener registered twice gets each callback twice. A null
	 * listener makes the next callback throw NullPointerException.
	 */
	public void registerRecvDataListener(DataReceivedListener recv_data_listener) {
		m_recv_data_listeners.add(recv_data_listener);
	}

	/**
	 * Removes only the first entry that is equal to the argument. A listener that was never
	 * registered is ignored.
	 */
	public void unregisterRecvDataListener(DataReceivedListener recv_data_listener) {
		m_recv_data_listeners.remove(recv_data_listener);
	}

	/**
	 * The returned string is the task_id that DoctorTask passes to the request methods below.
	 */
	public String newTaskId(int task_type) {
		Log.i(TAG, "native_NewTaskId: " + task_type);
		return native_NewTaskId(task_type);
	}

	public void setSaveLocalLog(String path,
			boolean is_need) {
		// A null path is folded into the empty case, so neither null nor "" reaches native code;
		// the two cases differ only in their warning.
		if (path == null) {
			Log.w(TAG, "native_SetSaveLocalLog path is null");
			path = "";
		}
		if (path.isEmpty()) {
			Log.w(TAG, "native_SetSaveLocalLog path is empty");
		} else {
			Log.i(TAG, "native_SetSaveLocalLog path: " + path);
			native_SetSaveLocalLog(path, is_need);
		}
	}

	public void setProxy(int type, String proxy_ip, int proxy_port, String user_name, String passwd) {
		// Without an IP, nothing is sent to native code and the method just returns.
		if (proxy_ip == null) {
			Log.e(TAG, "native_SetProxy proxy ip is null");
		} else {
			// Missing credentials are sent as empty strings. The password is left out of the log
			// line below.
			if (user_name == null) {
				Log.w(TAG, "native_SetProxy user name is null");
				user_name = "";
			}

			if (passwd == null) {
				Log.w(TAG, "native_SetProxy password is null");
				passwd = "";
			}
			Log.i(TAG, "native_SetProxy type: " + type + " proxy_ip: " + proxy_ip + " proxy_port: " + proxy_port + " user name: " + user_name);
			native_SetProxy(type, proxy_ip, proxy_port, user_name, passwd);
		}
	}

	/**
	 * No arguments are checked here; task_id goes to native code as given.
	 */
	public int getBaseInfo(String task_id) {
		int request_id;
		Log.i(TAG, "native_GetBaseInfo task id" + task_id);
		request_id = native_GetBaseInfo(task_id);
		return request_id;
	}

	public int getCacheInfo(String task_id, String cache_dir, int cache_size) {
		int request_id;
		// A null directory returns -1 without calling native code.
		if (cache_dir == null) {
			Log.e(TAG, "native_GetCacheInfo cache dir is null");
			request_id = -1;
		} else {
			// Negative sizes are clamped, so -5 is sent as 0; zero and positive sizes pass through
			// unchanged.
			if (cache_size < 0) {
				Log.w(TAG, "native_GetCacheInfo cache size is less zero");
				cache_size = 0;
			}

			Log.i(TAG, "native_GetCacheInfo task id" + task_id
					+ " cache_dir: " + cache_dir
					+ " cache_size: " + cache_size);
			request_id = native_GetCacheInfo(task_id, cache_dir, cache_size);
		}
		return request_id;
	}

	public int getNSLookup(String task_id, String domain_name, String dns_server_ip) {
		int request_id;
		if (domain_name == null) {
			Log.e(TAG, "native_GetNSLookup domain name is null");
			request_id = -1;
		} else {
			// Null and empty both become "", so native code always receives a non-null string.
			if (dns_server_ip == null || dns_server_ip.length() <= 0) {
				Log.w(TAG, "native_GetNSLookup dns server ip is null");
				dns_server_ip = "";
			}

			Log.i(TAG, "native_GetNSLookup task id" + task_id + " domain_name: " + domain_name + " dns_server_ip: " + dns_server_ip);
			request_id = native_GetNSLookup(task_id, domain_name, dns_server_ip);
		}
		return request_id;
	}

	public int sendHttpRequest(String task_id, String url, boolean is_get) {
		int request_id;
		// A null URL returns 0 here, while getCacheInfo and getNSLookup return -1 for their
		// missing arguments. Callers must test for the value that matches the method they called.
		if (url == null) {
			Log.e(TAG, "native_SendHttpRequest url is null");
			request_id = 0;
		} else {
			Log.i(TAG, "native_SendHttpRequest task id" + task_id + " url: " + url);
			request_id = native_SendHttpRequest(task_id, url, is_get);
		}
		return request_id;
	}

	public int httpGetCheck(String task_id, String url) {
		int request_id;
		// Handles null the same way as sendHttpRequest: it returns 0 and makes no native call.
		if (url == null) {
			Log.e(TAG, "native_HttpGetCheck url is null");
			request_id = 0;
		} else {
			Log.i(TAG, "native_HttpGetCheck task id" + task_id + " url: " + url);
			request_id = native_HttpGetCheck(task_id, url);
		}
		return request_id;
	}

	public int httpRangeCheck(String task_id, String url) {
		int request_id;
		if (url == null) {
			Log.e(TAG, "native_HttpRangeCheck url is null");
			request_id = 0;
		} else {
			Log.i(TAG, "native_HttpRangeCheck task id" + task_id + " url: " + url);
			request_id = native_HttpRangeCheck(task_id, url);
		}
		return request_id;
	}

	public int getP2PLookup(String task_id, String hash) {
		int request_id;
		// A null hash only logs a warning, but the native call is still skipped and 0 is returned.
		if (hash == null) {
			Log.w(TAG, "native_GetP2PLookup hash is null");
			request_id = 0;
		} else {
			Log.i(TAG, "native_GetP2PLookup task id" + task_id + " hash: " + hash);
			request_id = native_GetP2PLookup(task_id, hash);
		}
		return request_id;
	}
	
	// 获取基本信息接口回调
	static void on_get_base_info_response_callback(byte[] buf, int len, int msg_id, int status_code) {
    	// new String(buf) decodes the whole array with the platform default charset and ignores
    	// len. The decoded string is used only for logging; listeners get the raw bytes and len.
    	String str_buf = new String(buf);
		Log.i(TAG, "on_get_base_info_response_callback msg_id: " + msg_id + "  buf: " + str_buf + "  len:" + len + "  status_code: " + status_code);
		// Listeners are called by index, in registration order. If a callback adds or removes a
		// listener, the indices shift during this loop.
		for (int i = 0; i < m_recv_data_listeners.size(); ++i) {
			m_recv_data_listeners.get(i).on_get_base_info_response_callback(buf, len, msg_id, status_code);
		}
	}

	// 获取缓存信息接口回调
	static void on_get_cache_info_response_callback(byte[] buf, int len, int msg_id, int status_code) {
    	// Follows the base info callback: logs a decoded copy, then passes the unchanged arguments
    	// to each listener.
    	String str_buf = new String(buf);
    	Log.i(TAG, "on_get_cache_info_response_callback msg_id: " + msg_id + "  buf: " + str_buf + "  len:" + len + "  status_code: " + status_code);
		for (int i = 0; i < m_recv_data_listeners.size(); ++i) {
			m_recv_data_listeners.get(i).on_get_cache_info_response_callback(buf, len, msg_id, status_code);
		}
	}

	// 域名解析接口回调
	static void on_get_nslookup_response_callback(byte[] buf, int len, int msg_id, int status_code) {
    	String str_buf = new String(buf);
    	Log.i(TAG, "on_get_nslookup_response_callback msg_id: " + msg_id + "  buf: " + str_buf + "  len:" + len + "  status_code: " + status_code);
    	for (int i = 0; i < m_recv_data_listeners.size(); ++i) {
    		m_recv_data_listeners.get(i).on_get_nslookup_response_callback(buf, len, msg_id, status_code);
    	}
	}

	// http请求接口回调
	static void on_send_http_request_response_callback(byte[] buf, int len, int msg_id, int status_code) {
    	// The static list means this result reaches only listeners registered since the latest
    	// construction.
    	String str_buf = new String(buf);
    	Log.i(TAG, "on_send_http_request_response_callback msg_id: " + msg_id + "  buf: " + str_buf + "  len:" + len + "  status_code: " + status_code);
    	for (int i = 0; i < m_recv_data_listeners.size(); ++i) {
    		m_recv_data_listeners.get(i).on_send_http_request_response_callback(buf, len, msg_id, status_code);
    	}
	}


	// http get流程检查的回调
	static void on_http_get_check_response_callback(byte[] buf, int len, int msg_id, int status_code) {
    	String str_buf = new String(buf);
    	Log.i(TAG, "on_http_get_check_response_callback msg_id: " + msg_id + "  buf: " + str_buf + "  len:" + len + "  status_code: " + status_code);
    	for (int i = 0; i < m_recv_data_listeners.size(); ++i) {
    		m_recv_data_listeners.get(i).on_http_get_check_response_callback(buf, len, msg_id, status_code);
    	}
	}

	// http range流程检查的回调
	static void on_http_range_check_response_callback(byte[] buf, int len, int msg_id, int status_code) {
    	String str_buf = new String(buf);
    	Log.i(TAG, "on_http_range_check_response_callback msg_id: " + msg_id + "  buf: " + str_buf + "  len:" + len + "  status_code: " + status_code);
    	for (int i = 0; i < m_recv_data_listeners.size(); ++i) {
    		m_recv_data_listeners.get(i).on_http_range_check_response_callback(buf, len, msg_id, status_code);
    	}
	}

	// P2P查询接口回调
	static void on_get_p2p_lookup_response_callback(byte[] buf, int len, int msg_id, int status_code) {
    	String str_buf = new String(buf);
    	Log.i(TAG, "on_get_p2p_lookup_response_callback msg_id: " + msg_id + "  buf: " + str_buf + "  len:" + len + "  status_code: " + status_code);
		for (int i = 0; i < m_recv_data_listeners.size(); ++i) {
			m_recv_data_listeners.get(i).on_get_p2p_lookup_response_callback(buf, len, msg_id, status_code);
		}
	}

    @Override
    @SuppressWarnings("deprecation")
    protected void finalize() {
        // Releases no native resources, so free must be called explicitly.
        Log.i(TAG, "finalize--------");
    }

    /**
     * Takes an Object rather than a DoctorManager; the constructor passes a WeakReference here and
     * ignores the int result.
     */
    private final native int native_Init(Object weak_this);
    private final native void native_Uninit();
    private final native void native_SetTerminalInfo(String device_id,
                                                      String sys_id,
                                                      String imei,
                                                      String cuid,
                                                      String brand,
                                                      String model,
                                                      String sys_name,
                                                      String sys_version);
    private final native void native_SetAppInfo(String app_name, String app_version); 
    private final native void native_SetNetworkInfo(String network_type, String network_extra_info);
    /**
     * The request methods above pass the int results of the natives below straight back as request
     * ids.
     */
    private final native String native_NewTaskId(int task_type); 
    private final native void native_SetSaveLocalLog(String path, boolean is_need); 
    private final native void native_SetProxy(int http_type, String proxy_ip, int proxy_port, String user_name, String passwd); 
    private final native int native_GetBaseInfo(String task_id); 
    private final native int native_GetCacheInfo(String task_id, String cache_dir, int cache_size); 
    private final native int native_GetNSLookup(String task_id, String domain_name, String dns_server_ip);
    private final native int native_SendHttpRequest(String task_id, String url, boolean is_get); 
    private final native int native_HttpGetCheck(String task_id, String url); 
    private final native int native_HttpRangeCheck(String task_id, String url); 
    private final native int native_GetP2PLookup(String task_id, String hash); 

}
