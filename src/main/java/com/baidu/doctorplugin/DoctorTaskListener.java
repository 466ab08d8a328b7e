/*
 * Callback for task results; DoctorService schedules its own stop three seconds after any call
 * with is_ok false.
 */
package com.baidu.doctorplugin;

public interface DoctorTaskListener {
	public void on_doctor_task_data_callback(String str_buf,int type,boolean is_ok);
}
