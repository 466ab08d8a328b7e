/*
 * Gathers device, app and network descriptors from an Android Context and the platform Build
 * fields, and returns each one as a string. Most getters turn a missing value or a thrown
 * exception into an empty string, so a failed lookup does not stop the caller. The context is kept
 * in a static field, so every instance reads whichever context the most recent constructor stored.
 */
package com.baidu.doctor;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.baidu.android.common.util.CommonParam;
import com.baidu.android.common.util.DeviceId;

public class DoctorDeviceUtils {
	
	/**
	 * This field is shared by all instances, so building a new instance replaces the context for
	 * every existing one.
	 */
	private static Context sContext = null;
	
	public DoctorDeviceUtils(Context context) {
		sContext = context;
	}
 
	public String getDeviceId() {
		String device_id = "";
		try {
			// Any exception from the lookup is printed and swallowed, and the empty default is
			// returned.
			device_id = DeviceId.getDeviceID(sContext);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return device_id;
	}
	
	public String getAndroidId() {
		String android_id = "";
		try {
			android_id = DeviceId.getAndroidId(sContext);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return android_id;
	}
	
	public String getIMEI() {
		String imei_id = "";
		try {
			imei_id = DeviceId.getIMEI(sContext);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return imei_id;
	}
	
	public String getCUID() {
		String cuid = "";
		try {
			cuid = CommonParam.getCUID(sContext);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return cuid;
	}
	
	public String getPhoneBrand() {
		String text = Build.BRAND; 
		// Null and empty are both returned as "", so callers see a single form for a missing
		// value.
		if (text == null || text.length() == 0) {
			text = "";
		}
		return text;
	}
	public String getPhoneModel() {
		String text = Build.MODEL; 
		if (text == null || text.length() == 0) {
			text = "";
		}
		return text;
	}
	public String getSys() {
		return "Android";
	}
	
	public String getSysVersion() {
		String sys_version = Build.VERSION.RELEASE;
		if (sys_version == null || sys_version.length() == 0) {
			sys_version = "";
		}
		return sys_version;
	}
	
	public String getAppName() {
		String text = "";
		try {
			text = sContext.getPackageName();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return text;
	}
	
	public String getAppVersion() {
		String version_name = "";
		try {
			PackageManager package_manager = sContext.getPackageManager();
			// Flags of 0 ask for basic package info, which is enough to read versionName.
			PackageInfo package_info = package_manager.getPackageInfo(sContext.getPackageName(), 0);
			version_name = package_info.versionName;
			if (version_name == null) {
				version_name = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version_name;
	}
	
	public String getNetworkType() {
		String active_network_type_name = "";
		try {
			ConnectivityManager connectivity = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo active_network_info = connectivity.getActiveNetworkInfo();
			// getActiveNetworkInfo returns null when there is no active network. The resulting
			// NullPointerException is caught below, and the method returns "".
			active_network_type_name = active_network_info.getTypeName();
			if (active_network_type_name == null) {
				active_network_type_name = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return active_network_type_name;
	}

	/**
	 * Does the same lookup as getNetworkType, but returns the active network's extra info string.
	 */
	public String getNetworkExtra() {
		String active_network_extra_info = "";
		try {
			ConnectivityManager connectivity = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo active_network_info = connectivity.getActiveNetworkInfo();
			active_network_extra_info = active_network_info.getExtraInfo();
			if (active_network_extra_info == null) {
				active_network_extra_info = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return active_network_extra_info;
	}
	
}
