/*
 * Routes a launch either to the diagnostic screen or to DoctorService, then finishes itself
 * without showing anything. It reads the cache settings and a show_activity flag from the
 * plugin_bundle extra and fills in a default cache location. It then forwards cache_path and
 * cache_size as plain extras.
 */
package com.baidu.doctorplugin;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.music.pluginapp.PluginActivity;
import com.baidu.music.pluginapp.PluginApp;

public class MainActivity extends PluginActivity {
	private final static String TAG = "MainActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate--------");
		String music_cache_path = "";
		boolean is_display = false;
		int music_cache_size = 0 ;
		Intent intent = getIntent();
		// With no intent at all, is_display stays false and the service is started.
		if (intent != null) {
			Bundle param = intent.getBundleExtra("plugin_bundle");
			// Without a bundle the screen is shown, but a bundle lacking show_activity makes
			// getInt return 0, which starts the service instead.
			int show_activity = 1;
			if(param != null){
				music_cache_path = param.getString("cache_path");
				music_cache_size = param.getInt("cache_size");
				show_activity = param.getInt("show_activity");
				
			}
			if (show_activity == 1) {
				is_display = true;
			} else {
				is_display = false;
			}
		}
		// A missing or empty path replaces both values, so any cache_size that was passed is
		// dropped and 600 is used.
		if (music_cache_path == null || TextUtils.isEmpty(music_cache_path)) {
			music_cache_path = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/Baidu_Music/music/cache2";
			music_cache_size = 600;
		}
		
		Intent startIntent = new Intent();
		startIntent.putExtra("cache_path", music_cache_path);
		startIntent.putExtra("cache_size", music_cache_size);
		
		if (is_display) {
			startIntent.setClass(PluginApp.getPluginApp(), DoctorActivity.class);
			startActivity(startIntent);
		} else {
			startIntent.setClass(PluginApp.getPluginApp(), DoctorService.class);
			startService(startIntent);
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy--------");
		System.gc();
		super.onDestroy();
	}
}
