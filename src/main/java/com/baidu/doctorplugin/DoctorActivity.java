/*
 * Hosts two diagnostic tabs. The business tab's spinner and second button start the music task.
 * The command tab's first button runs a lookup for the typed domain. Both go through one
 * DoctorTaskMgr created in onCreate, with this activity registered as its listener. Progress
 * arrives in on_doctor_task_data_callback, which appends to that task's text and posts the whole
 * text to a main-looper handler that writes it into the tab's view. A callback with is_ok false
 * ends a run on screen by re-enabling that tab's controls and hiding its progress bar.
 */
package com.baidu.doctorplugin;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.baidu.music.pluginapp.PluginActivity;

public class DoctorActivity extends PluginActivity implements DoctorTaskListener {
	private final static String TAG = "DoctorActivity";
	/**
	 * The handler's message id. Each update goes out as this id plus its task type, so
	 * removeMessages drops only that task's pending, not-yet-shown updates.
	 */
	private final static int MSG_SHOW_TEXT = 88888;
	private TabHost mTabHost;
	private EditText mEditText1;
	private Button mButton1, mButton2;
	private TextView mTextView0, mTextView3;
	private ProgressBar mProgressBar1, mProgressBar2;
	private View backView;

	private DoctorTaskMgr m_doctor_task_mgr;
	/**
	 * External storage root, passed with m_is_need_local_log to setSaveLocalLog both in onCreate
	 * and each time the menu toggles local logging.
	 */
	private String m_log_path;
	/**
	 * Starts false, so local logging stays off until the menu item is chosen.
	 */
	private boolean m_is_need_local_log;
	/**
	 * Text shown for the business task. Button2 resets it to that task's first description, and
	 * each of its callbacks appends to it.
	 */
	private String m_show_text;
	/** The same for the command task (type 1), reset by button1. */
	private String m_command_text;
	
	private Spinner m_spinner;
	private ArrayAdapter<String> m_adapter;
	/**
	 * Holds a single entry, so position 0, the only case button2 acts on, is the only one that can
	 * be selected.
	 */
	private static final String[] m_business = {"百度音乐业务流程"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_doctor);
		m_show_text = "";
		m_command_text = "";
		m_doctor_task_mgr = null;
		String music_cache_path = "";
		int music_cache_size = 0;
		Intent intent = getIntent();
		if (intent != null) {
			// getStringExtra yields null when cache_path is absent, while a missing cache_size
			// falls back to 600.
			music_cache_path = intent.getStringExtra("cache_path");
			music_cache_size = intent.getIntExtra("cache_size", 600);
		}
		m_log_path = ""
				+ Environment.getExternalStorageDirectory().getAbsolutePath();
		m_is_need_local_log = false;
		// 初始化任务的管理类
		m_doctor_task_mgr = new DoctorTaskMgr(this);
		if (m_doctor_task_mgr != null) {
			Log.i(TAG, "m_doctor_task_mgr ok: " + m_log_path);
			m_doctor_task_mgr.registerTaskDataListener(this);
			m_doctor_task_mgr.setSaveLocalLog(m_log_path, m_is_need_local_log);
			// 设置cache信息
			m_doctor_task_mgr.setCacheInfo(DoctorTaskMgr.DOCTOR_TASK_TYPE_MUSIC, music_cache_path,
					music_cache_size);
		}
		// Tab setup and styling share one try block, so a failure there is only printed and the
		// rest of onCreate still wires the spinner and buttons.
		try {
			mTabHost = (TabHost) findViewById(R.id.tabhost);
			mTabHost.setup();

			mTabHost.addTab(mTabHost.newTabSpec("tab1").setContent(R.id.bar_tab1)
					.setIndicator("业务诊断"));
			mTabHost.addTab(mTabHost.newTabSpec("tab2").setContent(R.id.bar_tab2)
					.setIndicator("命令诊断"));
			
			 TabWidget tw = mTabHost.getTabWidget();
		        // Styles the title TextView of each tab indicator; an indicator without
		        // android.R.id.title would throw here and end in the catch below.
		        for (int i = 0; i < tw.getChildCount(); i++) {
		            TextView tv = (TextView) tw.getChildTabViewAt(i).findViewById(android.R.id.title);
		            tv.setGravity(Gravity.CENTER_HORIZONTAL); 
		            tv.setTextSize(22);
		            tv.setTextColor(Color.BLUE);  
		        }
		        
			mTabHost.setCurrentTab(0);
		} catch (Exception e) {
			e.printStackTrace();
		}

		m_spinner = (Spinner)findViewById(R.id.spinner2);
		m_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, m_business);
		m_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_spinner.setAdapter(m_adapter);
		m_spinner.setOnItemSelectedListener(new SpinnerSelectedListener());
        m_spinner.setVisibility(View.VISIBLE);
		
		mButton1 = (Button) findViewById(R.id.button1);
		mButton2 = (Button) findViewById(R.id.button2);
		mTextView0 = (TextView) findViewById(R.id.textView0);
		mTextView3 = (TextView) findViewById(R.id.textView3);
		mEditText1 = (EditText) findViewById(R.id.editText1);
		mEditText1.setText("music-listen.example");
		
		mProgressBar1 = (ProgressBar) findViewById(R.id.pb_circle1);
		mProgressBar2 = (ProgressBar) findViewById(R.id.pb_circle2);
		
		mTextView0.setTextColor(Color.WHITE);
		mTextView3.setTextColor(Color.WHITE);
		mButton1.setTextColor(Color.WHITE);
		mButton2.setTextColor(Color.WHITE);
		mEditText1.setTextColor(Color.WHITE);
		
		
		mButton1.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Task 1 reports into mTextView3 and mProgressBar2. m_command_text is reset here
				// before the task starts, unlike the second button.
				String text = m_doctor_task_mgr
						.getFirstDescription(DoctorTaskMgr.DOCTOR_TASK_TYPE_NSLOOKUP);
				m_command_text = text;
				mTextView3.setText(text);
				String domain_name = mEditText1.getText().toString();
				// The domain is read at click time and set before beginTask, so each run uses the
				// text in the field when the button is pressed, with a fixed server address.
				m_doctor_task_mgr.setDnsInfo(DoctorTaskMgr.DOCTOR_TASK_TYPE_NSLOOKUP,
						domain_name, "114.114.114.114");
				boolean is_ok = m_doctor_task_mgr
						.beginTask(DoctorTaskMgr.DOCTOR_TASK_TYPE_NSLOOKUP);
				// A failed start leaves the button usable, and a successful one keeps it disabled
				// until the handler sees a callback with is_ok false.
				if (!is_ok) {
					mButton1.setEnabled(true);
					mProgressBar2.setVisibility(View.GONE);
				}else{
					mButton1.setEnabled(false);
					mProgressBar2.setVisibility(View.VISIBLE);
				}
			}
		});

		mButton2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = "";
				boolean is_ok = false;

				// Any other position leaves is_ok false, so no task starts and the controls stay
				// enabled.
				if (m_spinner.getSelectedItemPosition() == 0)  
		        {  

					text = m_doctor_task_mgr.getFirstDescription(DoctorTaskMgr.DOCTOR_TASK_TYPE_MUSIC);
					m_doctor_task_mgr.setCurUrl(
							DoctorTaskMgr.DOCTOR_TASK_TYPE_MUSIC,
							"http://music-api.example/v1/restserver/ting?method=billboard.billList&type=1");
					is_ok = m_doctor_task_mgr
							.beginTask(DoctorTaskMgr.DOCTOR_TASK_TYPE_MUSIC);
		        } 
				
				
				
				// Unlike button1, the tab's text and m_show_text are replaced only after beginTask
				// reports a successful start.
				if (!is_ok) {
					m_spinner.setEnabled(true);
					mButton2.setEnabled(true);
					mProgressBar1.setVisibility(View.GONE);
				}else{
					m_show_text = text;
					mTextView0.setText(text);
					m_spinner.setEnabled(false);
					mButton2.setEnabled(false);
					mProgressBar1.setVisibility(View.VISIBLE);
				}
			}
		});
		
		backView = findViewById(R.id.title_bar);
		backView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	public void onBackPressed() {
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
	   boolean handled = true;
       // Back finishes the activity and returns true to consume the event; other keys go to the
       // superclass.
       if (keyCode == KeyEvent.KEYCODE_BACK) {  
    	   finish();
       }else{
    	   handled = super.onKeyDown(keyCode, event);
       }  
	   return handled;  
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.action_local:
			// Flips local logging and sends the new state to the manager at once; the menu
			// checkmark mirrors the flag.
			this.m_is_need_local_log = !this.m_is_need_local_log;
			m_doctor_task_mgr.setSaveLocalLog(this.m_log_path,
					this.m_is_need_local_log);
			item.setChecked(this.m_is_need_local_log);
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy--------");
		// Destroys and clears the manager, so a repeated call does nothing.
		if (m_doctor_task_mgr != null) {
			m_doctor_task_mgr.destroy();
			m_doctor_task_mgr = null;
		}
		System.gc();
		super.onDestroy();
	}

	@Override
	public void on_doctor_task_data_callback(String str_buf, int task_type,
			boolean is_ok) {
		// is_ok is packed as 1 or 0 because it travels in the int field arg2 of a Message.
		int task_status = 0;

		if (is_ok) {
			task_status = 1;
		}

		// Each callback sends the whole accumulated text of its task, not just the new chunk.
		String text;
		// Any type other than the lookup type is treated as the business task.
		if (task_type == DoctorTaskMgr.DOCTOR_TASK_TYPE_NSLOOKUP) {
			m_command_text += str_buf;
			text = m_command_text;
		} else {
			m_show_text += str_buf;
			text = m_show_text;
		}
		sendMessageToMainThread(MSG_SHOW_TEXT, text, task_type,
				task_status);
	}

	private void sendMessageToMainThread(int message, Object msgObject,
			int task_type, int task_status) {
		// Dropping a still-pending update of the same task loses nothing visible, because the next
		// message carries that task's full accumulated text.
		mainHandler.removeMessages(message + task_type);
		Message msg = Message.obtain();
		// Adding task_type keeps one pending slot per task, so an update from one task never
		// removes the other task's update.
		msg.what = message + task_type;
		msg.obj = msgObject;
		msg.arg1 = task_type;
		msg.arg2 = task_status;
		mainHandler.sendMessage(msg);
	}

	/**
	 * Bound to the main looper, so every view change made for a callback runs on the UI thread,
	 * whatever thread calls on_doctor_task_data_callback.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Subtracting arg1 undoes the offset: for task type 1, what is 88889, and 88889 - 1 =
			// 88888 matches MSG_SHOW_TEXT.
			switch (msg.what - msg.arg1) {
			case MSG_SHOW_TEXT:
				String text = (String) msg.obj;
				int task_type = msg.arg1;
				int task_status = msg.arg2;
				boolean is_ok = false;
				if (task_status == 1) {
					is_ok = true;
				}
				if (task_type == DoctorTaskMgr.DOCTOR_TASK_TYPE_NSLOOKUP) {
					mTextView3.setText(text);
					// Only a false status ends the run on screen; a true status just refreshes the
					// text while the controls stay disabled.
					if (!is_ok) {
						mButton1.setEnabled(true);
						mProgressBar2.setVisibility(View.GONE);
					}
				} else {
					mTextView0.setText(text);
					if (!is_ok) {
						m_spinner.setEnabled(true);
						mButton2.setEnabled(true);
						mProgressBar1.setVisibility(View.GONE);
					}
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Selection changes are ignored because button2 reads the spinner position itself when
	 * clicked.
	 */
	class SpinnerSelectedListener implements OnItemSelectedListener {  
        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {  
        }
        public void onNothingSelected(AdapterView<?> arg0) {  
        }        
    }
}
