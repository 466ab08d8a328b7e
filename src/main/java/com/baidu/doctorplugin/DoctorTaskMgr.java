/*
 * Runs diagnostic task sequences for a name lookup, the m_music_task flow and the m_lebo_task flow
 * over one shared DoctorManager, and turns each JSON result that the manager reports back into
 * readable text. The constructor builds each DoctorTask with an ordered list of operation types
 * and progress descriptions. Callers then pick a task by its type constant, configure it with the
 * setters and call beginTask. Each manager callback decodes its bytes and passes them to
 * handleMessage. handleMessage formats the fields for that response type and may set the next URL
 * on a task from the parsed content. It then advances the task whose request id matches msg_id and
 * hands the text to every registered listener. The extra download URLs, their cursor and the set
 * of already-reported range-check keys are state carried between successive responses.
 */
package com.baidu.doctorplugin;

import android.content.Context;
import android.util.Log;

import com.baidu.doctor.DataReceivedListener;
import com.baidu.doctor.DoctorManager;
import com.baidu.doctor.DoctorTask;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives every result from the DoctorManager through the DataReceivedListener callbacks, because
 * the constructor registers this object with the manager.
 */
public class DoctorTaskMgr implements DataReceivedListener 
{
	/**
	 * Task selectors accepted by every public per-task method. Any other value is ignored by the
	 * setters, gives an empty string from getFirstDescription and false from beginTask. The same
	 * value is passed on to DoctorTask.beginTask and reported back to listeners as the task type.
	 */
	public static final int DOCTOR_TASK_TYPE_NSLOOKUP = 1;
	public static final int DOCTOR_TASK_TYPE_MUSIC = 100;
	public static final int DOCTOR_TASK_TYPE_LEBO = 101;
	
	private static final String TAG = "DoctorTaskMgr";
	
	/**
	 * One manager shared by all three tasks and by setSaveLocalLog. destroy frees it and sets it
	 * to null.
	 */
	private DoctorManager m_doctor;
	
	/**
	 * Each task is built on the same manager. handleMessage tells them apart only by comparing a
	 * response's msg_id with each task's getRequestId.
	 */
	private DoctorTask m_music_task;
	private DoctorTask m_lebo_task;
	private DoctorTask m_nslookup_task;
	
	
	/**
	 * After a successful music link-selection step this holds six download URLs, in the order
	 * lyrics, huge, big, small, premium, radio. That order matches the range-check operations
	 * registered for m_music_task after the song download.
	 */
	private ArrayList<String> mExtraUrls = null; //额外域名请求
	/**
	 * Position in mExtraUrls of the next URL to give m_music_task. It is reset to 0 whenever the
	 * list is refilled and advanced once per range-check response that finds an entry left.
	 */
	private int mExtraIndex = 0; //额外域名请求下标
	/**
	 * Keys built from the address and path of a range-check response. A later range-check response
	 * with the same key is dropped. The list is cleared together with the refill of mExtraUrls.
	 */
	private ArrayList<String> mLastRequestUrls = null; //已经请求过的域名路径
	
	/**
	 * Sets up the manager, the listener list and all three task sequences. The operations are
	 * added in the order they are meant to run, so the order of addOperate calls defines each
	 * task's steps.
	 */
	public DoctorTaskMgr(Context context) {
		this.m_doctor = new DoctorManager(context);
		
		if(null != m_doctor) {
			Log.i(TAG,"m_doctor ok!!!");
			// From here on the manager delivers its results to the on_*_callback methods of this
			// object, and those methods feed handleMessage.
			m_doctor.registerRecvDataListener(this);
		}
		
		// The list is static, so this replaces the single list shared by every DoctorTaskMgr
		// instance with a new empty one.
		m_task_data_listeners = new ArrayList<DoctorTaskListener>();
		
		//*********************music*****************************//
		m_music_task = new DoctorTask(m_doctor);
		
		// Twelve music operations in total: base info, cache info, two GET checks (chart list,
		// then link selection), seven range checks (song download, lyrics and five album image
		// sizes) and one P2P lookup. The description strings are the progress texts returned by
		// getFirstDescription and getNextDescription.
		m_music_task.addOperate(DoctorTask.RESPONSE_TYPE_BASEINFO,"百度音乐开始获取基本信息......");
		m_music_task.addOperate(DoctorTask.RESPONSE_TYPE_CACHEINFO,"百度音乐开始获取缓存信息......");
		m_music_task.addOperate(DoctorTask.RESPONSE_TYPE_GETCHECK,"百度音乐开始进行榜单获取检查......");
		m_music_task.addOperate(DoctorTask.RESPONSE_TYPE_GETCHECK,"百度音乐开始进行选链检查......");
		m_music_task.addOperate(DoctorTask.RESPONSE_TYPE_RANGECHECK,"百度音乐开始进行歌曲http下载检查......");
		m_music_task.addOperate(DoctorTask.RESPONSE_TYPE_RANGECHECK,"百度音乐开始进行歌词下载检查......");
		m_music_task.addOperate(DoctorTask.RESPONSE_TYPE_RANGECHECK,"百度音乐开始进行huge专辑图下载检查......");
		m_music_task.addOperate(DoctorTask.RESPONSE_TYPE_RANGECHECK,"百度音乐开始进行big专辑图下载检查......");
		m_music_task.addOperate(DoctorTask.RESPONSE_TYPE_RANGECHECK,"百度音乐开始进行small专辑图下载检查......");
		m_music_task.addOperate(DoctorTask.RESPONSE_TYPE_RANGECHECK,"百度音乐开始进行premium专辑图下载检查......");
		m_music_task.addOperate(DoctorTask.RESPONSE_TYPE_RANGECHECK,"百度音乐开始进行radio专辑图下载检查......");
		m_music_task.addOperate(DoctorTask.RESPONSE_TYPE_P2PLOOKUP,"百度音乐开始进行歌曲P2P下载检查......");
		
		// Capacity 10 is only a starting size. handleMessage puts six entries into mExtraUrls and
		// adds one key per new range-check response to mLastRequestUrls.
		mExtraUrls = new ArrayList<String>(10);
		mLastRequestUrls = new ArrayList<String>(10);
		
		//*********************lebo*****************************//
		m_lebo_task = new DoctorTask(m_doctor);
		
		// Six lebo operations: base info, cache info, three GET checks (chart list, program
		// detail, link selection) and one range check. handleMessage fills in the URLs for the GET
		// checks at indexes 2 to 4 from earlier responses.
		m_lebo_task.addOperate(DoctorTask.RESPONSE_TYPE_BASEINFO,"百度乐播开始获取基本信息......");
		m_lebo_task.addOperate(DoctorTask.RESPONSE_TYPE_CACHEINFO,"百度乐播开始获取缓存信息......");
		m_lebo_task.addOperate(DoctorTask.RESPONSE_TYPE_GETCHECK,"百度乐播开始进行榜单获取检查......");
		m_lebo_task.addOperate(DoctorTask.RESPONSE_TYPE_GETCHECK,"百度乐播开始进行节目获取检查......");
		m_lebo_task.addOperate(DoctorTask.RESPONSE_TYPE_GETCHECK,"百度乐播开始进行选链检查......");
		m_lebo_task.addOperate(DoctorTask.RESPONSE_TYPE_RANGECHECK,"百度乐播开始进行http下载检查......");
		
		
		//*****************nslookup****************************//
		m_nslookup_task = new DoctorTask(m_doctor);
		
		// The lookup task has one operation, so its whole run is a single response.
		m_nslookup_task.addOperate(DoctorTask.RESPONSE_TYPE_NSLOOKUP,"开始进行域名获取检查......");
	}
	
	
	/**
	 * 注册task监听器
	 * @param listener
	 */
	public void registerTaskDataListener(DoctorTaskListener listener) {
		// Listeners are called in the order they were added, at the end of each handleMessage. No
		// duplicate check is made, so a listener added twice receives each message twice.
		m_task_data_listeners.add(listener);
	}
	
	/**
	 * 解注册task监听器
	 */
	public void unregisterTaskDataListener(DoctorTaskListener listener) { 
		// List.remove(Object) drops only the first matching entry, so a listener added twice stays
		// registered once.
		m_task_data_listeners.remove(listener);
	}
	
	/**
	 * 初始化task，获取task第一条描述
	 * @param task_type
	 * @return
	 */
	public String getFirstDescription(int task_type) {
		
		// An unknown task type returns this empty string unchanged.
		String ret = "";
		
		switch(task_type) {
		case DOCTOR_TASK_TYPE_NSLOOKUP:
			ret = m_nslookup_task.getFirstDescription();
			break;
		case DOCTOR_TASK_TYPE_MUSIC:
			ret = m_music_task.getFirstDescription();
			break;
		case DOCTOR_TASK_TYPE_LEBO:
			ret = m_lebo_task.getFirstDescription();
			break;
		}
		
		return ret;
	}
	
	/**
	 * 配置DNS
	 * @param task_type
	 * @param domain_name
	 * @param dns_server_ip
	 */
	public void setDnsInfo(int task_type,String domain_name,String dns_server_ip) {
		// Sends the domain and DNS server to the selected task only. An unknown type is ignored
		// without error.
		switch(task_type) {
			case DOCTOR_TASK_TYPE_NSLOOKUP:
				m_nslookup_task.setDnsInfo(domain_name,dns_server_ip);
				break;
			case DOCTOR_TASK_TYPE_MUSIC:
				m_music_task.setDnsInfo(domain_name,dns_server_ip);
				break;
			case DOCTOR_TASK_TYPE_LEBO:
				m_lebo_task.setDnsInfo(domain_name,dns_server_ip);
				break;
		}
	}
	
	/**
	 * 设置当前请求url
	 * @param task_type
	 * @param cur_http_url
	 */
	public void setCurUrl(int task_type,String cur_http_url) {
		// Sets the starting URL. For m_music_task and m_lebo_task, handleMessage later overwrites
		// it with URLs taken from earlier responses, so this value matters mainly for the first
		// request that needs one.
		switch(task_type) {
			case DOCTOR_TASK_TYPE_NSLOOKUP:
				m_nslookup_task.setCurUrl(cur_http_url);
				break;
			case DOCTOR_TASK_TYPE_MUSIC:
				m_music_task.setCurUrl(cur_http_url);
				break;
			case DOCTOR_TASK_TYPE_LEBO:
				m_lebo_task.setCurUrl(cur_http_url);
				break;
		}
	}
	
	
	/**
	 * 开始执行task请求
	 * @param task_type
	 */
	public boolean beginTask(int task_type) {
		
		// The switch always assigns ret, so this initial true is never returned as is.
		boolean ret = true;
		
		switch(task_type) {
			case DOCTOR_TASK_TYPE_NSLOOKUP:
				// The type constant is passed on to the task as well as being used to choose it.
				ret = m_nslookup_task.beginTask(task_type);
				break;
			case DOCTOR_TASK_TYPE_MUSIC:
				ret = m_music_task.beginTask(task_type);
				break;
			case DOCTOR_TASK_TYPE_LEBO:
				ret = m_lebo_task.beginTask(task_type);
				break;
			default:
				// An unknown type starts nothing and reports false.
				ret = false;
				break;
		}
		
		return ret;
	}
	
	/**
	 * 设置cache
	 * @param task_type
	 * @param cache_dir
	 * @param cache_size
	 */
	public void setCacheInfo(int task_type,String cache_dir,int cache_size) {
		// Sends the cache directory and size limit to the selected task. An unknown type is
		// ignored without error.
		switch(task_type) {
			case DOCTOR_TASK_TYPE_NSLOOKUP:
				m_nslookup_task.setCacheInfo(cache_dir,cache_size);
				break;
			case DOCTOR_TASK_TYPE_MUSIC:
				m_music_task.setCacheInfo(cache_dir,cache_size);
				break;
			case DOCTOR_TASK_TYPE_LEBO:
				m_lebo_task.setCacheInfo(cache_dir,cache_size);
				break;
		}

	}
	
	public void setSaveLocalLog(String path,boolean is_need) {
		  // After destroy, m_doctor is null, so this call does nothing.
		  if(m_doctor != null)
	        {
	            m_doctor.setSaveLocalLog(path,is_need);
	        }
	}
	
	/**
	 * 销毁操作
	 */
	public void destroy() {
		Log.i(TAG,"m_doctor destory!!!");
	     // Setting the field to null after free makes a second destroy call a no-op.
	     if(m_doctor != null)
	     {
	         m_doctor.free(); 
	         m_doctor = null;
	     }
	}


	/**
	 * Being static, this one list is shared by every instance, and each constructor call replaces
	 * it.
	 */
	private static List<DoctorTaskListener> m_task_data_listeners = null;
	
	
	    /**
	     * All seven callbacks follow the same pattern. They ignore len and status_code, decode the
	     * whole buffer and append CRLF. Each passes its own fixed response type, which chooses the
	     * parsing branch in handleMessage, while msg_id chooses the task to advance.
	     */
	    @Override
	    public void on_get_base_info_response_callback(byte[] buf, int len, int msg_id, int status_code) {
	    	// When getJsonString returns null, Java string concatenation turns it into the text
	    	// "null". JSONObject then fails to parse it, so an empty buffer ends in the
	    	// parse-failure path.
	    	String str_buf = getJsonString(buf);
	    	
	    	str_buf += "\r\n";
	    	
	    	handleMessage(str_buf,msg_id,DoctorTask.RESPONSE_TYPE_BASEINFO);

	    }
	    
	    @Override
	    public void on_get_cache_info_response_callback(byte[] buf, int len, int msg_id, int status_code) {
	    	String str_buf = getJsonString(buf);
	    	
	    	str_buf += "\r\n";
	    	
	    	handleMessage(str_buf,msg_id,DoctorTask.RESPONSE_TYPE_CACHEINFO);
	    	
	    }
	    
	    @Override
	    public void on_get_nslookup_response_callback(byte[] buf, int len, int msg_id, int status_code) {
	    	String str_buf = getJsonString(buf);
	    	
	    	str_buf += "\r\n";
	    	
	    	handleMessage(str_buf,msg_id,DoctorTask.RESPONSE_TYPE_NSLOOKUP);
	    	
	    }
	    
	    @Override
	    public void on_send_http_request_response_callback(byte[] buf, int len, int msg_id, int status_code) {
	    	String str_buf = getJsonString(buf);

	    	str_buf += "\r\n";
	    	
	    	// RESPONSE_TYPE_HTTPREQUEST has no case in handleMessage, so this response adds no
	    	// text, but the matching task is still advanced and the listeners are still notified.
	    	handleMessage(str_buf,msg_id,DoctorTask.RESPONSE_TYPE_HTTPREQUEST);
	    }
	    
	    @Override
	    public void on_http_get_check_response_callback(byte[] buf, int len, int msg_id, int status_code) {
	    	String str_buf = getJsonString(buf);

	    	str_buf += "\r\n";
	    	
	    	handleMessage(str_buf,msg_id,DoctorTask.RESPONSE_TYPE_GETCHECK);
	    }
	    
	    @Override
	    public void on_http_range_check_response_callback(byte[] buf, int len, int msg_id, int status_code) {
	    	String str_buf = getJsonString(buf);

	    	str_buf += "\r\n";
	    	
	    	handleMessage(str_buf,msg_id,DoctorTask.RESPONSE_TYPE_RANGECHECK);
	    }
	    
	    @Override
	    public void on_get_p2p_lookup_response_callback(byte[] buf, int len, int msg_id, int status_code) {
	    	String str_buf = getJsonString(buf);
	    	
	    	str_buf += "\r\n";
	    	
	    	handleMessage(str_buf,msg_id,DoctorTask.RESPONSE_TYPE_P2PLOOKUP);
	    }
	    
	    /**
	     * Decodes the whole array as UTF-8 and returns null instead of an empty string. UTF-8 is a
	     * charset every Java platform must support, so the catch branch is not expected to run.
	     */
	    private String getJsonString(byte[] buf) {
	    
	    	String buf_json = null;
	    	
	    	try {
				buf_json = new String(buf,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}	
			if(buf_json == null || buf_json.isEmpty()) {
				Log.e(TAG, "getJsonString error~!");
				buf_json = null;
			} 
			
			return buf_json;
	    }

	    /**
	     * Builds display text for one response, then advances the task whose request id equals
	     * msg_id and notifies every listener. type picks the formatter. Any JSONException clears
	     * is_parse_ok, and that makes the task's end flag be set before it is advanced. Fields are
	     * optional: each label is appended only when its key is present.
	     */
	    public void handleMessage(String str_buf,int msg_id,int type) {
	    	
	    	String text = "";
	    	// Stays true unless a parse or lookup step fails. Its only effect is the setEndFlag
	    	// call on the matching task near the end.
	    	boolean is_parse_ok = true;
	    	switch(type) {
	    	case DoctorTask.RESPONSE_TYPE_BASEINFO:
				JSONObject obj;
				try {
					obj = new JSONObject(str_buf);
					// The fields are appended in a fixed display order. If a nested value such as
					// terminal is not an object, getJSONObject throws, and the text gathered so
					// far is kept with the failure marker added.
					if(obj.has("OS")) {
						String str_tmp = obj.getString("OS");
						text = text + "\r\n操作系统：" + str_tmp;
					}
					if(obj.has("terminal")) {
						JSONObject obj_terminal = obj.getJSONObject("terminal");
						if(obj_terminal.has("device_id")) {
							String str_tmp = obj_terminal.getString("device_id");
							text = text + "\r\ndevice_id：" + str_tmp;
						}
						if(obj_terminal.has("sys_id")) {
							String str_tmp = obj_terminal.getString("sys_id");
							text = text + "\r\nAndroid_id：" + str_tmp;
						}
						if(obj_terminal.has("imei")) {
							String str_tmp = obj_terminal.getString("imei");
							text = text + "\r\nimei：" + str_tmp;
						}
						if(obj_terminal.has("cuid")) {
							String str_tmp = obj_terminal.getString("cuid");
							text = text + "\r\ncuid：" + str_tmp;
						}
						if(obj_terminal.has("brand")) {
							String str_tmp = obj_terminal.getString("brand");
							text = text + "\r\n手机厂商：" + str_tmp;
						}
						if(obj_terminal.has("model")) {
							String str_tmp = obj_terminal.getString("model");
							text = text + "\r\n手机型号：" + str_tmp;
						}
						// Both keys must be present. The version is appended straight after the
						// name with no separator, so sys_name "Android" and sys_version "9"
						// display as "Android9".
						if(obj_terminal.has("sys_name") && obj_terminal.has("sys_version")) {
							String str_tmp = obj_terminal.getString("sys_name");
							text = text + "\r\n终端系统：" + str_tmp;
							str_tmp = obj_terminal.getString("sys_version");
							text = text + str_tmp;
						}
					}
					if(obj.has("app")) {
						JSONObject obj_app = obj.getJSONObject("app");
						if(obj_app.has("app_name") && obj_app.has("app_version")) {
							String str_tmp = obj_app.getString("app_name");
							text = text + "\r\n应用程序：" + str_tmp;
							str_tmp = obj_app.getString("app_version");
							text = text + str_tmp;
						}
					}
					if(obj.has("network")) {
						JSONObject obj_network = obj.getJSONObject("network");
						// Unlike the system pair, these two values are joined with a single space.
						if(obj_network.has("network_type") && obj_network.has("extra_info")) {
							String str_tmp = obj_network.getString("network_type");
							text = text + "\r\n网络类型：" + str_tmp;
							str_tmp = obj_network.getString("extra_info");
							text = text + " " + str_tmp;
						}
					}
					if(obj.has("sdk_version")) {
						String str_tmp = obj.getString("sdk_version");
						text = text + "\r\nSDK版本：" + str_tmp;
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					
					// The text from fields read before the failure is kept and the failure marker
					// is appended after it.
					text = text + "\r\n解析失败";
					is_parse_ok = false;
				}
	    		break;
	    	case DoctorTask.RESPONSE_TYPE_CACHEINFO:
				JSONObject obj_cache;
				
				try {
					obj_cache = new JSONObject(str_buf);
					if(obj_cache.has("cache_dir")) {
						String str_tmp = obj_cache.getString("cache_dir");
						text = text + "\r\n缓存路径：" + str_tmp;
					}
					if(obj_cache.has("allow_cache_size")) {
						// Android's org.json getString returns numeric values as text too, so size
						// fields display whether they arrive as numbers or as strings.
						String str_tmp = obj_cache.getString("allow_cache_size");
						text = text + "\r\n允许缓存大小：" + str_tmp;
					}
					if(obj_cache.has("attribute")) {
						String str_tmp = obj_cache.getString("attribute");
						text = text + "\r\n文件夹属性：" + str_tmp;
					}
					if(obj_cache.has("err_no")) {
						String str_tmp = obj_cache.getString("err_no");
						text = text + "\r\n文件夹属性错误码：" + str_tmp;
					}
					if(obj_cache.has("used_size")) {
						String str_tmp = obj_cache.getString("used_size");
						text = text + "\r\n已用缓存大小：" + str_tmp;
					}
					if(obj_cache.has("disk_free_size")) {
						String str_tmp = obj_cache.getString("disk_free_size");
						text = text + "\r\n剩余磁盘空间：" + str_tmp;
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					
					text = text + "\r\n解析失败";
					is_parse_ok = false;
				}
				
	    		break;
	    	// Lookup results show the checked domain, then names, addresses and aliases. Next come
	    	// the time spent, then the same three kinds of lists from the verification lookup and
	    	// its time.
	    	case DoctorTask.RESPONSE_TYPE_NSLOOKUP:
				JSONObject obj_nslookup;
				
				try {
					obj_nslookup = new JSONObject(str_buf);
					if(obj_nslookup.has("domain_name")) {
						String str_tmp = obj_nslookup.getString("domain_name");
						text += "\r\n检查的域名：" + str_tmp;
					}
					
					if(obj_nslookup.has("names")) {
						// The first entry goes on the label's line and later entries each go on a
						// new tab-indented line. The test uses the array index, so if entry 0
						// lacks the "name" key, entry 1 starts on a new line instead. For example,
						// [{"name":"a"},{"name":"b"}] gives "a" then "\r\n\tb".
						text += "\r\n名称：";
						JSONArray ja = obj_nslookup.getJSONArray("names");
		                for(int i=0;i<ja.length();i++){
		                    JSONObject jo = (JSONObject)ja.get(i);
		                    if(jo.has("name")) {
		                        String str_tmp = jo.getString("name");
		                        if(i==0)
		                            text += str_tmp;
		                        else
		                            text += ("\r\n\t"+str_tmp);
		                    }
		                }
					}
					
					if(obj_nslookup.has("addresses")) {
						text += "\r\nAddresses：";
						JSONArray ja = obj_nslookup.getJSONArray("addresses");
		                for(int i=0;i<ja.length();i++){
		                    JSONObject jo = (JSONObject)ja.get(i);
		                    if(jo.has("address")) {
		                        String str_tmp = jo.getString("address");
		                        if(i==0)
		                            text += str_tmp;
		                        else
		                            text += ("\r\n\t"+str_tmp);
		                    }
		                }
					}
					
					if(obj_nslookup.has("aliases")) {
						text += "\r\nAliases：";
						JSONArray ja = obj_nslookup.getJSONArray("aliases");
		                for(int i=0;i<ja.length();i++){
		                    JSONObject jo = (JSONObject)ja.get(i);
		                    if(jo.has("alias")) {
		                        String str_tmp = jo.getString("alias");
		                        if(i==0)
		                            text += str_tmp;
		                        else
		                            text += ("\r\n\t"+str_tmp);
		                    }
		                }
					}
					if(obj_nslookup.has("spent_time")) {
						// getInt throws when the value is not numeric, which sends the whole
						// response into the failure branch.
						Integer i_tmp = obj_nslookup.getInt("spent_time");
						text += ("\r\n检查花费时间：" + i_tmp.toString() + "ms");
					}
					
					if(obj_nslookup.has("verify_names")) {
						text += "\r\n参考名称：";
						JSONArray ja = obj_nslookup.getJSONArray("verify_names");
		                for(int i=0;i<ja.length();i++){
		                    JSONObject jo = (JSONObject)ja.get(i);
		                    if(jo.has("verify_name")) {
		                        String str_tmp = jo.getString("verify_name");
		                        if(i==0)
		                            text += str_tmp;
		                        else
		                            text += ("\r\n\t"+str_tmp);
		                    }
		                }
					}
					
					if(obj_nslookup.has("verify_addresses")) {
						text += "\r\n参考Addresses：";
						JSONArray ja = obj_nslookup.getJSONArray("verify_addresses");
		                for(int i=0;i<ja.length();i++){
		                    JSONObject jo = (JSONObject)ja.get(i);
		                    if(jo.has("verify_address")) {
		                        String str_tmp = jo.getString("verify_address");
		                        if(i==0)
		                            text += str_tmp;
		                        else
		                            text += ("\r\n\t"+str_tmp);
		                    }
		                }
					}
					
					if(obj_nslookup.has("verify_spent_time")) {
						Integer i_tmp = obj_nslookup.getInt("verify_spent_time");
						text += "\r\n参考花费时间：" + i_tmp.toString() + "ms";
					}
		       
				} catch (JSONException e) {
					e.printStackTrace();
					
					text = text + "\r\n解析失败";
					is_parse_ok = false;
				}

	    		break;
	    	// GET checks share the proxy, DNS, redirect, connect, response, header and Rt sections
	    	// with the range checks. Only GET checks read http_content, which both fills the
	    	// display and supplies the URL for the next music or lebo step.
	    	case DoctorTask.RESPONSE_TYPE_GETCHECK:
	    		JSONObject obj_http_get;
				
				try {
					obj_http_get = new JSONObject(str_buf);
					
					if(obj_http_get.has("proxy")) {
		                JSONObject jo = obj_http_get.getJSONObject("proxy");
		                if(jo.has("proxy_address")) {
		                    String str_tmp = jo.getString("proxy_address");
		                    text += ("\r\n代理地址：" + str_tmp);
		                }
		                if(jo.has("proxy_port")) {
		                    String str_tmp = jo.getString("proxy_port");
		                    text += ("\r\n代理端口：" + str_tmp);
		                }
		            }
		            
		            // Each DNS entry's fields are listed as tab-indented lines directly under one
		            // heading, with no separator between entries.
		            if(obj_http_get.has("dns_parse_infos")) {
		                text += "\r\n域名解析：";
		                JSONArray ja = obj_http_get.getJSONArray("dns_parse_infos");
		                for(int i=0;i<ja.length();i++){
		                    JSONObject jo = (JSONObject)ja.get(i);
		                    if(jo.has("address")) {
		                        String str_tmp = jo.getString("address");
		                        text += ("\r\n\taddress："+str_tmp);
		                    }
		                    if(jo.has("ip")) {
		                        String str_tmp = jo.getString("ip");
		                        text += ("\r\n\tip："+str_tmp);
		                    }
		                    if(jo.has("port")) {
		                        String str_tmp = jo.getString("port");
		                        text += ("\r\n\tport："+str_tmp);
		                    }
		                    if(jo.has("path")) {
		                        String str_tmp = jo.getString("path");
		                        text += ("\r\n\tpath："+str_tmp);
		                    }
		                    if(jo.has("dns_parse_time")) {
		                        Integer i_tmp = jo.getInt("dns_parse_time");
		                        text += ("\r\n\t解析花费时间："+i_tmp.toString()+"ms");
		                    }
		                }
		            }
		            
		            if(obj_http_get.has("locations")) {
		                JSONArray ja = obj_http_get.getJSONArray("locations");
		                // The redirect heading is added only when the array has entries, while the
		                // loop below still runs over whatever is there.
		                if(ja.length()>0)
		                    text += "\r\n重定向：";
		                for(int i=0;i<ja.length();i++){
		                    JSONObject jo = (JSONObject)ja.get(i);
		                    if(jo.has("location")) {
		                        String str_tmp = jo.getString("location");
		                        text += ("\r\n\tlocation："+str_tmp);
		                    }
		                    if(jo.has("response_code")) {
		                        String str_tmp = jo.getString("response_code");
		                        text += ("\r\n\t响应状态码："+str_tmp);
		                    }
		                    if(jo.has("response_reason")) {
		                        String str_tmp = jo.getString("response_reason");
		                        text += ("\r\n\t原因："+str_tmp);
		                    }
		                }
		            }
		            
		            if(obj_http_get.has("connect")) {
		                JSONObject jo = obj_http_get.getJSONObject("connect");
		               
		                if(jo.has("connect_time")) {
		                    Integer i_tmp = jo.getInt("connect_time");
		                    text += ("\r\n建立连接时间："+i_tmp.toString()+"ms");
		                }
		                if(jo.has("is_ok")) {
		                    String str_tmp = jo.getString("is_ok");
		                    text += ("\r\n连接状态："+str_tmp);
		                }
		            }
		            
		            if(obj_http_get.has("response")) {
		                JSONObject jo = obj_http_get.getJSONObject("response");
		               
		                if(jo.has("response_time")) {
		                    Integer i_tmp = jo.getInt("response_time");
		                    text += ("\r\nhttp响应时间："+i_tmp.toString()+"ms");
		                }
		                if(jo.has("response_status")) {
		                    String str_tmp = jo.getString("response_status");
		                    text += ("\r\n响应状态："+str_tmp);
		                }
		            }
		            
		            if(obj_http_get.has("http_header")) {
		                String str_tmp = obj_http_get.getString("http_header");
		                
		                // Keeps only the first header line. For "HTTP/1.1 200 OK\r\nServer: x"
		                // this shows "HTTP/1.1 200 OK". A header with no CRLF, or one starting
		                // with CRLF (index 0), shows the error text instead. That error text
		                // leaves is_parse_ok unchanged, so the task continues.
		                if(str_tmp.indexOf("\r\n")>0) {
		                    str_tmp = str_tmp.substring(0, str_tmp.indexOf("\r\n"));
		                    text += ("\r\n"+str_tmp);
		                    
		                    
		                } else {
		                    text += "\r\nError：http请求失败";
		                }
		            }
		            
		            if(obj_http_get.has("Rt")) {
		                String str_tmp = obj_http_get.getString("Rt");
		                text += ("\r\nRt："+str_tmp);
		            }
		            
		            // The content is read only when msg_id belongs to m_music_task (indexes 2 and
		            // 3) or m_lebo_task (indexes 2, 3 and 4). Other tasks and indexes ignore it.
		            // The content string is JSON itself and is parsed a second time. A failure
		            // there lands in the outer catch, which ends the step without adding the
		            // failure text.
		            if(obj_http_get.has("http_content")) {
		                String str_tmp = obj_http_get.getString("http_content");
		                if(msg_id == m_music_task.getRequestId()) {
			                // At index 2 the song list response is scanned for a song id. The URL
			                // for the following step is built from it.
			                if(m_music_task.getCurIndex() == 2) {
			                		//获取song id
			                		JSONObject obj_content = new JSONObject(str_tmp);
			                		
			                		String song_id = "";
									String title = "";
									String artist_name = "";
									String author = "";
									String album_id = "";
									String album_title = "";
			                		
			                		if(obj_content.has("song_list")) {
				                		JSONArray ja = obj_content.getJSONArray("song_list");
				                		
				                		// Fields are overwritten entry by entry and the loop stops
				                		// at the first non-empty song_id. Values missing from that
				                		// entry therefore stay as they were from earlier entries.
				                		// For example, if entry 0 has title "A" and an empty
				                		// song_id and entry 1 has song_id "5" and no title, the
				                		// display shows song id 5 with title A.
				                		for(int i=0;i<ja.length();i++){
				                			JSONObject jo = (JSONObject)ja.get(i);
				                			if(jo.has("title")) {
				                				title = jo.getString("title");
					                		}
				                			if(jo.has("artist_name")) {
				                				artist_name = jo.getString("artist_name");
					                		}
				                			if(jo.has("author")) {
				                				author = jo.getString("author");
					                		}
				                			if(jo.has("album_id")) {
				                				album_id = jo.getString("album_id");
					                		}
				                			if(jo.has("album_title")) {
				                				album_title = jo.getString("album_title");
					                		}
					                		if(jo.has("song_id")) {
					                			song_id = jo.getString("song_id");
					                			if(song_id.length() > 0)
					                				break;
					                		}
				                		}
			                		}
			                		// The song id is appended to a fixed query URL that becomes
			                		// m_music_task's next request. With no song id, is_parse_ok is
			                		// cleared, so the task's end flag is set below.
			                		if(song_id.length() > 0) {
			                			text  += "\r\n响应结果：";
			                			text += ("\r\n\tsong id：" + song_id);
			                			text += ("\r\n\t标题：" + title);
			                			text += ("\r\n\t歌手：" + artist_name);
			                			text += ("\r\n\tauthor：" + author);
			                			text += ("\r\n\talbum id：" + album_id);
			                			text += ("\r\n\talbum title：" + album_title);
			                			
			                			//下一步请求选链地址
			                			m_music_task.setCurUrl("http://tingapiting.qianqian.com/v1/restserver/ting?method=baidu.ting.song.getSongLink&songid=" + song_id);
			                			
			                		} else {
			                			text += "\r\nError：获取song id失败";
			                			is_parse_ok = false;
			                		}
			                		
			                } else if(m_music_task.getCurIndex() == 3) {
				                		//获取选链
				                		JSONObject obj_content = new JSONObject(str_tmp);
				                		
				                		String file_link = "";
										String file_hash = "";
										String file_bitrate = "";
										String file_size = "";
										String lrcLink = "";
										String picBig = "";
										String picSmall = "";
										String picPremium = "";
										String picHuge = "";
										String picRadio = "";

				                		if(obj_content.has("result")) {
					                		JSONObject obj_result= obj_content.getJSONObject("result");
					                		
					                		if(obj_result.has("songinfo")) {
					                			JSONObject objSonginfo = obj_result.getJSONObject("songinfo");

					                			if(objSonginfo.has("lrclink")) {
					                				lrcLink = objSonginfo.getString("lrclink");
					                			}
					                			if(objSonginfo.has("pic_big")) {
					                				picBig = objSonginfo.getString("pic_big");
					                			}
					                			if(objSonginfo.has("pic_small")) {
					                				picSmall = objSonginfo.getString("pic_small");
					                			}
					                			if(objSonginfo.has("pic_premium")) {
					                				picPremium = objSonginfo.getString("pic_premium");
					                			}
					                			if(objSonginfo.has("pic_huge")) {
					                				picHuge = objSonginfo.getString("pic_huge");
					                			}
					                			if(objSonginfo.has("pic_radio")) {
					                				picRadio = objSonginfo.getString("pic_radio");
					                			}
					                		}
					                		
					                		if(obj_result.has("bitrate")) {
						                		JSONArray ja = obj_result.getJSONArray("bitrate");
						                		
						                		// The same first-non-empty rule as the song list
						                		// applies: the loop stops at the first entry with a
						                		// non-empty file_link. getInt is used for bitrate
						                		// and size, so a non-numeric value fails the whole
						                		// step through the outer catch.
						                		for(int i=0;i<ja.length();i++){
						                			JSONObject jo = (JSONObject)ja.get(i);
						                			if(jo.has("hash")) {
						                				file_hash = jo.getString("hash");
							                		}
						                			if(jo.has("file_bitrate")) {
						                				file_bitrate = String.valueOf(jo.getInt("file_bitrate"));
							                		}
						                			if(jo.has("file_size")) {
						                				file_size = String.valueOf(jo.getInt("file_size"));
							                		}
						                			if(jo.has("file_link")) {
						                				file_link = jo.getString("file_link");
							                		
						                				if(file_link.length() > 0)
						                					break;
						                			}
						                		}
					                		}
				                		}
				                		if(file_link.length() > 0) {
				                			text  += "\r\n选链结果：";
				                			text += ("\r\n\t选链：" + file_link);
				                			text += ("\r\n\t选链hash：" + file_hash);
				                			text += ("\r\n\t文件大小：" + file_size);
				                			text += ("\r\n\t码率：" + file_bitrate);
				                			text += ("\r\n\t歌词：" + lrcLink);
				                			text += ("\r\n\t专辑图big：" + picBig);
				                			text += ("\r\n\t专辑图small：" + picSmall);
				                			text += ("\r\n\t专辑图premium：" + picPremium);
				                			text += ("\r\n\t专辑图huge：" + picHuge);
				                			text += ("\r\n\t专辑图radio：" + picRadio);

				                			// The list is refilled in range-check order and the
				                			// cursor and seen keys are reset. Each new link
				                			// selection therefore starts a fresh download
				                			// sequence, and a repeat of a key seen in an earlier
				                			// run is not dropped.
				                			mExtraUrls.clear();
				                			mExtraUrls.add(lrcLink);
				                			mExtraUrls.add(picHuge);
				                			mExtraUrls.add(picBig);
				                			mExtraUrls.add(picSmall);
				                			mExtraUrls.add(picPremium);
				                			mExtraUrls.add(picRadio);
				                			mExtraIndex = 0;
				                			mLastRequestUrls.clear();
				                			
				                			// The song file link and its hash become the target of
				                			// the next music step, the song download range check.
				                			// The six extra URLs are handed out one by one after
				                			// that.
				                			m_music_task.setCurUrl(file_link);
				                			m_music_task.setCurHash(file_hash);
				                			
				                		} else {
				                			text += "\r\n获取选链失败";
				                			is_parse_ok = false;
				                		}
				                		
			                }
		                } else if(msg_id == m_lebo_task.getRequestId()) {
		                	// At index 2 the lebo list response is scanned for an album id. The
		                	// loop stops at the first non-empty one, keeping earlier values for
		                	// fields that entry lacks.
		                	if(m_lebo_task.getCurIndex() == 2) {
	                			//获取album id
	                			JSONObject obj_content = new JSONObject(str_tmp);
	                			
	                			String album_id = "";
								String album_title = "";
								String album_info = "";
								String artist_name = "";
	                			
	                			if(obj_content.has("data")) {
	                				JSONArray ja = obj_content.getJSONArray("data");
	                				
	                				for(int i=0;i<ja.length();i++){
	                					JSONObject jo = (JSONObject)ja.get(i);
	                					if(jo.has("album_title")) {
	                						album_title = jo.getString("album_title");
	    		                		}
	                					if(jo.has("album_info")) {
	                						album_info = jo.getString("album_info");
	    		                		}
	                					if(jo.has("artist_name")) {
	                						artist_name = jo.getString("artist_name");
	    		                		}
	                					if(jo.has("album_id")) {
	                						album_id = jo.getString("album_id");
	    		                		
	                						if(album_id.length() > 0)
	                							break;
	                					}
	                				}
	                			}
	                			// The album id is appended to a fixed query URL for the
	                			// program-detail step. Without an id the task is marked to end.
	                			if(album_id.length() > 0) {
	                				text  += "\r\n响应结果：";
	                				text += ("\r\n\talbum id：" + album_id);
	                				text += ("\r\n\t标题：" + album_title);
	                				text += ("\r\n\t描述：" + album_info);
	                				text += ("\r\n\tartist：" + artist_name);
		                			
		                			//下一步请求节目详情地址
	                				m_lebo_task.setCurUrl("http://leboapi.qianqian.com/leboapi/album?type=getAlbumDetail&args=*,songlist.song.pic&album_id=" + album_id);
		                			
		                		} else {
		                			text += "\r\nError：获取album id失败";
		                			is_parse_ok = false;
		                		}
		                		
		                } else if(m_lebo_task.getCurIndex() == 3) {
		                		//获取节目详情
		                		JSONObject obj_content = new JSONObject(str_tmp);
		                		
		                		String song_id = "";
								String song_title = "";
								String artist_name = "";
								String album_id = "";
								String album_name = "";
		                		
		                		if(obj_content.has("data")) {
		                			JSONObject obj_data = obj_content.getJSONObject("data");
		                			if(obj_data.has("song_list")) {
		                				JSONArray ja = obj_data.getJSONArray("song_list");
			                			
			                			for(int i=0;i<ja.length();i++){
			                				JSONObject jo = (JSONObject)ja.get(i);
			                				if(jo.has("song_title")) {
			                					song_title = jo.getString("song_title");
				                			}
			                				if(jo.has("artist_name")) {
			                					artist_name = jo.getString("artist_name");
				                			}
			                				if(jo.has("album_id")) {
			                					album_id = jo.getString("album_id");
				                			}
			                				if(jo.has("album_name")) {
			                					album_name = jo.getString("album_name");
				                			}
			                				if(jo.has("song_id")) {
			                					song_id = jo.getString("song_id");
				                			
			                					if(song_id.length() > 0)
			                						break;
			                				}
			                			}
		                			}
		                		}
		                		// The song id is appended to a fixed query URL for the lebo
		                		// link-selection step.
		                		if(song_id.length() > 0) {
		                			text  += "\r\n响应结果：";
		                			text += ("\r\n\tsong id：" + song_id);
		                			text += ("\r\n\t标题：" + song_title);
		                			text += ("\r\n\tartist：" + artist_name);
		                			text += ("\r\n\talbum id：" + album_id);
		                			text += ("\r\n\talbum name：" + album_name);
		                			
		                			//下一步请求选链地址
		                			m_lebo_task.setCurUrl("http://leboapi.qianqian.com/leboapi/song?type=getSongFileLink&linktype=2&song_id=" + song_id);
		                			
		                		} else {
		                			text += "\r\nError：获取节目详情失败";
		                			is_parse_ok = false;
		                		}
		                		
		                } else if(m_lebo_task.getCurIndex() == 4) {
		                		//获取选链
		                		JSONObject obj_content = new JSONObject(str_tmp);
		                		
		                		String songfile_link = "";
								String songfile_bitrate = "";
								String songfile_size = "";
		                		
		                		if(obj_content.has("data")) {
		                			JSONObject obj_data = obj_content.getJSONObject("data");
		                			if(obj_data.has("songfile")) {
		                				JSONArray ja = obj_data.getJSONArray("songfile");
			                			
			                			for(int i=0;i<ja.length();i++){
			                				JSONObject jo = (JSONObject)ja.get(i);
			                				if(jo.has("songfile_bitrate")) {
			                					songfile_bitrate = jo.getString("songfile_bitrate");
				                			}
			                				if(jo.has("songfile_size")) {
			                					songfile_size = jo.getString("songfile_size");
				                			}
			                				if(jo.has("songfile_link")) {
			                					songfile_link = jo.getString("songfile_link");
				        		                		
			                					if(songfile_link.length() > 0)
			                						break;
			                				}
			                			}
		                			}
		                		}
		                		if(songfile_link.length() > 0) {
		                			text  += "\r\n选链结果：";
		                			text += ("\r\n\t选链：" + songfile_link);
		                			text += ("\r\n\t文件大小：" + songfile_size);
		                			text += ("\r\n\t码率：" + songfile_bitrate);
		                			
		                			// Only the link is passed on. Unlike the music path, no hash
		                			// is set and no extra URLs are queued.
		                			m_lebo_task.setCurUrl(songfile_link);
		                			
		                		} else {
		                			text += "\r\n获取选链失败";
		                			is_parse_ok = false;
		                		}
		                		
		                }
		            }
		       }
		   } catch (JSONException e) {
			   	// Unlike the other branches, this catch appends no failure text. The listener sees
			   	// only the lines built before the exception.
			   	e.printStackTrace();
		   		
		   		is_parse_ok = false;
		   }
                
	    
	    		break;
	    	// Range checks first drop repeated reports, then format the response, and finally give
	    	// m_music_task its next extra URL if one is left.
	    	case DoctorTask.RESPONSE_TYPE_RANGECHECK:
	    		JSONObject obj_http_range;
				
				try {
					obj_http_range = new JSONObject(str_buf);
						
					boolean isRepeat = false;
					String tmpUrl = "";
					// 拼接域名和路径，用于判断是否重复请求
					if(obj_http_range.has("dns_parse_infos")) {
		                JSONArray ja = obj_http_range.getJSONArray("dns_parse_infos");
		                for(int i=0;i<ja.length();i++){
		                    JSONObject jo = (JSONObject)ja.get(i);
		                    if(jo.has("address")) {
		                        String strTmp = jo.getString("address");
		                        tmpUrl += strTmp;
		                    }
		                    if(jo.has("path")) {
		                        String strTmp = jo.getString("path");
		                        tmpUrl += strTmp;
		                    }
		                }
		            }
					
					for(int i = 0; i < mLastRequestUrls.size(); i++) {
						if(!tmpUrl.isEmpty() && mLastRequestUrls.get(i).equals(tmpUrl)) {
							isRepeat = true;
							break;
						}
					}
					if(isRepeat) {
						// The early return skips everything after it: no text, no task advance, no
						// listener call, and the extra-URL cursor does not move.
						return;
					} else {
						if(!tmpUrl.isEmpty()) {
							mLastRequestUrls.add(tmpUrl);
						}
					}
					
					if(obj_http_range.has("proxy")) {
		                JSONObject jo = obj_http_range.getJSONObject("proxy");
		                if(jo.has("proxy_address")) {
		                    String str_tmp = jo.getString("proxy_address");
		                    text += ("\r\n代理地址：" + str_tmp);
		                }
		                if(jo.has("proxy_port")) {
		                    String str_tmp = jo.getString("proxy_port");
		                    text += ("\r\n代理端口：" + str_tmp);
		                }
		            }
		            
					if(obj_http_range.has("dns_parse_infos")) {
		                text += "\r\n域名解析：";
		                JSONArray ja = obj_http_range.getJSONArray("dns_parse_infos");
		                for(int i=0;i<ja.length();i++){
		                    JSONObject jo = (JSONObject)ja.get(i);
		                    if(jo.has("address")) {
		                        String str_tmp = jo.getString("address");
		                        text += ("\r\n\taddress："+str_tmp);
		                    }
		                    if(jo.has("ip")) {
		                        String str_tmp = jo.getString("ip");
		                        text += ("\r\n\tip："+str_tmp);
		                    }
		                    if(jo.has("port")) {
		                        String str_tmp = jo.getString("port");
		                        text += ("\r\n\tport："+str_tmp);
		                    }
		                    if(jo.has("path")) {
		                        String str_tmp = jo.getString("path");
		                        text += ("\r\n\tpath："+str_tmp);
		                    }
		                    if(jo.has("dns_parse_time")) {
		                        Integer i_tmp = jo.getInt("dns_parse_time");
		                        text += ("\r\n\t解析花费时间："+i_tmp.toString()+"ms");
		                    }
		                }
		            }
		            
		            if(obj_http_range.has("locations")) {
		                JSONArray ja = obj_http_range.getJSONArray("locations");
		                if(ja.length()>0)
		                    text += "\r\n重定向：";
		                for(int i=0;i<ja.length();i++){
		                    JSONObject jo = (JSONObject)ja.get(i);
		                    if(jo.has("location")) {
		                        String str_tmp = jo.getString("location");
		                        text += ("\r\n\tlocation："+str_tmp);
		                    }
		                    if(jo.has("response_code")) {
		                        String str_tmp = jo.getString("response_code");
		                        text += ("\r\n\t响应状态码："+str_tmp);
		                    }
		                    if(jo.has("response_reason")) {
		                        String str_tmp = jo.getString("response_reason");
		                        text += ("\r\n\t原因："+str_tmp);
		                    }
		                }
		            }
		            
		            if(obj_http_range.has("connect")) {
		                JSONObject jo = obj_http_range.getJSONObject("connect");
		               
		                if(jo.has("connect_time")) {
		                    Integer i_tmp = jo.getInt("connect_time");
		                    text += ("\r\n建立连接时间："+i_tmp.toString()+"ms");
		                }
		                if(jo.has("is_ok")) {
		                    String str_tmp = jo.getString("is_ok");
		                    text += ("\r\n连接状态："+str_tmp);
		                }
		            }
		            
		            if(obj_http_range.has("response")) {
		                JSONObject jo = obj_http_range.getJSONObject("response");
		               
		                if(jo.has("response_time")) {
		                    Integer i_tmp = jo.getInt("response_time");
		                    text += ("\r\nhttp响应时间："+i_tmp.toString()+"ms");
		                }
		                if(jo.has("response_status")) {
		                    String str_tmp = jo.getString("response_status");
		                    text += ("\r\n响应状态："+str_tmp);
		                }
		            }
		            
		            if(obj_http_range.has("http_header")) {
		                String str_tmp = obj_http_range.getString("http_header");
		                
		                // Same first-line rule as for GET checks. A missing CRLF only adds the
		                // error text and does not end the task.
		                if(str_tmp.indexOf("\r\n")>0) {
		                    str_tmp = str_tmp.substring(0, str_tmp.indexOf("\r\n"));
		                    text += ("\r\n"+str_tmp);
		                    
		                    
		                } else {
		                    text += "\r\nError：http下载失败";
		                }
		            }
		            // Body and file sizes are read with getString, so numeric values are shown as
		            // text.
		            if(obj_http_range.has("size")) {
		                JSONObject jo = obj_http_range.getJSONObject("size");
		               
		                text += "\r\n请求数据包：";
		                if(jo.has("body_size")) {
		                    String str_tmp = jo.getString("body_size");
		                    text += ("\r\n\t包数据大小："+str_tmp);
		                }
		                if(jo.has("file_size")) {
		                    String str_tmp = jo.getString("file_size");
		                    text += ("\r\n\t文件大小："+str_tmp);
		                }

		            }
		  	   } catch (JSONException e) {
		  		  e.printStackTrace();
               
		  		  is_parse_ok = false;
		  	   }
					
					// This runs after the JSON try block, so it also runs after a parse failure.
					// It does not check msg_id, so a range check from any task moves the music
					// cursor. Trace: after link selection there are six entries and the cursor is
					// 0. The song download response sets the lyrics URL (cursor 1), and each later
					// response sets the next one. After the radio URL the cursor is 6, so the
					// seventh range check sets nothing.
					int extraSize = mExtraUrls.size();
					
					if(extraSize > mExtraIndex && mExtraIndex >= 0) {
						String extraUrl = mExtraUrls.get(mExtraIndex);
						
	        			if(extraUrl.isEmpty()) {
	        				// An empty link is replaced with a fixed non-empty string, so
	        				// setCurUrl never receives an empty string from this step and the
	        				// sequence of range checks keeps its length.
	        				extraUrl = "xfy";
	        			}
	        			m_music_task.setCurUrl(extraUrl);
	        			
	        			mExtraIndex++;
					}
		      
	    		break;
	    	// The P2P report has three optional sections: DNS lookup of the server, registration
	    	// and peer-list query. Their numeric fields are read with getInt, so a non-numeric
	    	// value fails the whole step.
	    	case DoctorTask.RESPONSE_TYPE_P2PLOOKUP:
	    		JSONObject obj_p2p;
				
				try {
					obj_p2p = new JSONObject(str_buf);
					
					if(obj_p2p.has("dnsparse")) {
		                JSONObject jo = obj_p2p.getJSONObject("dnsparse");
		                
		                text += "\r\nP2P服务器DNS解析：";
		                if(jo.has("status")) {
		                    Integer i_tmp = jo.getInt("status");
		                    text += ("\r\n\t状态："+i_tmp.toString());
		                }
		                if(jo.has("ip")) {
		                    String str_tmp = jo.getString("ip");
		                    text += ("\r\n\tIP："+str_tmp);
		                }
		                if(jo.has("port")) {
		                    Integer i_tmp = jo.getInt("port");
		                    text += ("\r\n\t端口："+i_tmp.toString());
		                }
		                if(jo.has("spenttm")) {
		                    Integer i_tmp = jo.getInt("spenttm");
		                    text += ("\r\n\t解析时间："+i_tmp.toString()+"ms");
		                }
		            }
		            if(obj_p2p.has("register")) {
		                JSONObject jo = obj_p2p.getJSONObject("register");
		                text += "\r\n注册：";
		                if(jo.has("status")) {
		                    Integer i_tmp = jo.getInt("status");
		                    text += ("\r\n\t状态："+i_tmp.toString());
		                }
		                if(jo.has("retrycount")) {
		                    Integer i_tmp = jo.getInt("retrycount");
		                    text += ("\r\n\t重试次数："+i_tmp.toString());
		                }
		                if(jo.has("spenttm")) {
		                    Integer i_tmp = jo.getInt("spenttm");
		                    text += ("\r\n\t花费时间："+i_tmp.toString()+"ms");
		                }
		                if(jo.has("nat_ip")) {
		                    String str_tmp = jo.getString("nat_ip");
		                    text += ("\r\n\t运营商IP："+str_tmp);
		                }
		            }
		            if(obj_p2p.has("getpeerlist")) {
		                JSONObject jo = obj_p2p.getJSONObject("getpeerlist");
		                text +="\r\n查询peerlist：";
		                if(jo.has("status")) {
		                    Integer i_tmp = jo.getInt("status");
		                    text += ("\r\n\t状态："+i_tmp.toString());
		                }
		                if(jo.has("spenttm")) {
		                    Integer i_tmp = jo.getInt("spenttm");
		                    text += ("\r\n\t花费时间："+i_tmp.toString()+"ms");
		                }

		                if(jo.has("peers")) {
		                    JSONArray ja = jo.getJSONArray("peers");
		                    // The total count is shown only when peers exist. Each peer is
		                    // numbered from 1 on its local IP line, so a peer without peerip has
		                    // no number and its other fields follow the previous peer's lines.
		                    if(ja.length() > 0) {
		                    	Integer i_tmp = ja.length();
		                    	text += ("\r\n\t获取到的peers：共 "+i_tmp.toString()+" 个");
		                    }
		                    	
		                    for(int i = 0; i < ja.length(); i++){
		                        JSONObject ji = (JSONObject)ja.get(i);
		                        if(ji.has("peerip")) {
		                            String str_tmp = ji.getString("peerip");
		                            Integer i_tmp = i+1;
		                            text += ("\r\n\t"+i_tmp.toString()+"：peer本地IP："+str_tmp);
		                        }
		                        if(ji.has("peerport")) {
		                            Integer i_tmp = ji.getInt("peerport");
		                            text += ("\r\n\t\t\tpeer本地端口："+i_tmp.toString());
		                        }
		                        if(ji.has("exterip")) {
		                            String str_tmp = ji.getString("exterip");
		                            text += ("\r\n\t\t\tpeer外网IP："+str_tmp);
		                        }
		                        if(ji.has("exterport")) {
		                            Integer i_tmp = ji.getInt("exterport");
		                            text += ("\r\n\t\t\tpeer外网端口："+i_tmp.toString());
		                        }
		                        if(ji.has("serverip")) {
		                            String str_tmp = ji.getString("serverip");
		                            text += ("\r\n\t\t\tpeer服务IP："+str_tmp);
		                        }
		                        if(ji.has("serverport")) {
		                            Integer i_tmp = ji.getInt("serverport");
		                            text += ("\r\n\t\t\tpeer服务端口："+i_tmp.toString());
		                        }

		                    }
		                }
		            }

		  	   } catch (JSONException e) {
		  		  e.printStackTrace();
                
		  		  is_parse_ok = false;
		  	   }
					
		      
	    		break;
	    	}
	    	
	    	//返回结果
	    	String ret_str_buf = text;
	    	// 0 is not one of the type constants. It stays 0, and is_ok stays false, when msg_id
	    	// matches no task, yet the text is still sent to listeners.
	    	int ret_task_type = 0;
	    	boolean is_ok = false;
	    	
	    	// A blank line separates this step's results from the description of the next step,
	    	// which is appended below.
	    	ret_str_buf += "\r\n\r\n";
	    	
	    	// The tasks are checked by request id in order: lookup, music, lebo. The end flag is
	    	// set before the next description is read and doNext is called, so a failed parse is
	    	// recorded on the task before it is asked to continue. doNext's result becomes is_ok
	    	// for the listeners.
	    	if(msg_id == m_nslookup_task.getRequestId()) {
	    		if(!is_parse_ok) {
	    			m_nslookup_task.setEndFlag();
	    		}
	    		
	    		ret_str_buf += m_nslookup_task.getNextDescription();
	    		ret_task_type = DOCTOR_TASK_TYPE_NSLOOKUP;
	    		
	    		is_ok = m_nslookup_task.doNext();
	    	} else if(msg_id == m_music_task.getRequestId()) {
	    		if(!is_parse_ok) {
	    			m_music_task.setEndFlag();
	    		}
	    		
	    		ret_str_buf += m_music_task.getNextDescription();
	    		ret_task_type = DOCTOR_TASK_TYPE_MUSIC;
	    		
	    		is_ok = m_music_task.doNext();
	    	} else if(msg_id == m_lebo_task.getRequestId()) {
	    		if(!is_parse_ok) {
	    			m_lebo_task.setEndFlag();
	    		}
	    		
	    		ret_str_buf += m_lebo_task.getNextDescription();
	    		ret_task_type = DOCTOR_TASK_TYPE_LEBO;
	    		
	    		is_ok = m_lebo_task.doNext();
	    	}

	    	
	    	// Every listener in the shared static list gets the same text, task type and is_ok, in
	    	// registration order.
	    	for(int i = 0; i < m_task_data_listeners.size(); i++) {
	    		m_task_data_listeners.get(i).on_doctor_task_data_callback(ret_str_buf,ret_task_type,is_ok);
	    	}
	    
	    }
}
