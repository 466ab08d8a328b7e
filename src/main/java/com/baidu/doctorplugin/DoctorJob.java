/*
 * Runs the music diagnosis without a screen through one static DoctorTaskMgr shared by all
 * callers. startJob creates, configures and starts it only when none exists, and endJob destroys
 * it so a later startJob can run again.
 */
package com.baidu.doctorplugin;

import android.content.Context;
import android.util.Log;

public class DoctorJob {
	private final static String TAG = "DoctorJob";
	private static DoctorTaskMgr m_doctor_task_mgr = null;

	public static void startJob(Context context, DoctorTaskListener listener, String cache_dir, int cache_size) {
		if (m_doctor_task_mgr == null) {
			m_doctor_task_mgr = new DoctorTaskMgr(context);
			if (m_doctor_task_mgr != null) {
				Log.i(TAG, "startJob--------");
				m_doctor_task_mgr.registerTaskDataListener(listener);
				m_doctor_task_mgr.setCacheInfo(DoctorTaskMgr.DOCTOR_TASK_TYPE_MUSIC, cache_dir, cache_size);
				m_doctor_task_mgr.setCurUrl(DoctorTaskMgr.DOCTOR_TASK_TYPE_MUSIC,"http://music-api.example/v1/restserver/ting?method=billboard.billList&type=1");
				boolean is_ok = m_doctor_task_mgr.beginTask(DoctorTaskMgr.DOCTOR_TASK_TYPE_MUSIC);
				// A failed start is reported at once as an empty callback with false, but the
				// manager stays set, so further startJob calls do nothing until endJob.
				if(!is_ok){
					listener.on_doctor_task_data_callback("", DoctorTaskMgr.DOCTOR_TASK_TYPE_MUSIC, is_ok);
				}
			}
		}
	}

	public static void endJob() {
		Log.i(TAG, "endJob--------");
		if (m_doctor_task_mgr != null) {
			m_doctor_task_mgr.destroy();
			m_doctor_task_mgr = null;
		}
	}
}
