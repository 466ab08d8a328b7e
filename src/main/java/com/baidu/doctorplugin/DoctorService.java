package com.baidu.doctorplugin;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.baidu.music.pluginapp.PluginApp;

public class DoctorService extends Service implements DoctorTaskListener {
	
	private final static String TAG = "DoctorService";
	private Handler 		m_delay_handler = null;
	private DoctorService  	m_this_service = null;
	
	@Override
	public void onCreate() {
		Log.i(TAG, "DoctorService-onCreate");
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.i(TAG, "DoctorService-onStart");
		if (m_this_service == null) {
			m_this_service = this;
		}
		// m_delay_handler also acts as a started flag. The job starts only on the first onStart
		// with an intent, until the delayed runnable clears it. The Handler binds to the looper
		// of the thread calling onStart.
		if (m_delay_handler == null) {
			if (intent != null) {
				m_delay_handler = new Handler();
				String music_cache_path = intent.getStringExtra("cache_path");
				int    music_cache_size = intent.getIntExtra("cache_size",600);
				DoctorJob.startJob(PluginApp.getPluginApp(),this,music_cache_path,music_cache_size);
			}
		}
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "DoctorService-onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "DoctorService-onBind");
		return null;
	}
	
	@Override
	public void onDestroy() {
		Log.i(TAG, "DoctorService-onDestroy");
		// Stopped before the delayed end ran: end the job here, so a later start can run a new one.
		if (m_delay_handler != null) {
			m_delay_handler.removeCallbacks(runnable);
		}
		DoctorJob.endJob();
		super.onDestroy();
	}

	@SuppressWarnings("static-access")
	@Override
	public void on_doctor_task_data_callback(String str_buf,int type,boolean is_ok) {
		Log.i(TAG, "DoctorService-on_doctor_task_data_callback");
		if(!is_ok) {
			m_delay_handler.postDelayed(runnable,3000);
			Log.i(TAG, "DoctorService-post deley end job--------");
		}
	}
	
    Runnable runnable = new Runnable() {
		@Override
		public void run() {
				// Clearing the handler after stopSelf and endJob lets a later onStart start a new
				// job.
				m_delay_handler.removeCallbacks(this);
				if (m_this_service != null) {
					m_this_service.stopSelf();
					DoctorJob.endJob();
				}
				m_delay_handler = null;
		}
	};
}
