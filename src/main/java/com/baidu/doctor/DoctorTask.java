/*
 * Runs an ordered list of diagnostic steps through a DoctorManager, one request per call. Steps
 * are queued with addOperate and their inputs set through the setters. beginTask then gets a new
 * task id and starts the first step, and each later doNext starts the next one. m_cur_index is -1
 * before the start, then the step last attempted, and reaches the step count once the task is
 * finished.
 */
package com.baidu.doctor;

import java.util.ArrayList;

public class DoctorTask {
	private static final String TAG = "DoctorTask";
	
	/**
	 * One queued step: its request kind and the text returned by the description getters.
	 */
	private static class OperateUnit {
		public int type = RESPONSE_TYPE_BASEINFO; // one of the RESPONSE_TYPE_* values
		public String description = "";

		public OperateUnit() {}
	}
	
	public static final int RESPONSE_TYPE_BASEINFO = 1;
	public static final int RESPONSE_TYPE_CACHEINFO = 2;
	public static final int RESPONSE_TYPE_NSLOOKUP = 3;
	public static final int RESPONSE_TYPE_HTTPREQUEST = 4;
	public static final int RESPONSE_TYPE_GETCHECK = 5;
	public static final int RESPONSE_TYPE_RANGECHECK = 6;
	public static final int RESPONSE_TYPE_P2PLOOKUP = 7;
	
	private DoctorManager m_doctor;
	private String m_task_id;
	private int m_request_id;
	private int m_cur_index;
	private ArrayList<OperateUnit> m_deal_steps = null;
	private String m_cache_dir;
	private int m_cache_size;
	private String m_domain_name;
	private String m_dns_server_ip;
	private String m_cur_http_url;
	private String m_cur_hash;
	
	public DoctorTask(DoctorManager dr) {
		m_doctor = dr;
		m_task_id = "";
		m_request_id = -1;
		m_cur_index = -1;
		// 50 is only the starting capacity; more steps can be added.
		m_deal_steps = new ArrayList<OperateUnit>(50);
		m_cache_dir = "";
		m_cache_size = 0;
		m_domain_name = "";
		m_dns_server_ip = "";
		m_cur_http_url = "";
		m_cur_hash = "";
	}
	
	public void setCacheInfo(String path, int size) {
		 m_cache_dir = path;
		 m_cache_size = size;
	}
	
	public void setDnsInfo(String name, String ip) {
		 m_domain_name = name;
		 m_dns_server_ip = ip;
	}
	
	public void setCurUrl(String url) {
		 m_cur_http_url = url;
	}
	
	public void setCurHash(String hash) {
		 m_cur_hash = hash;
	}
	
	/**
	 * The type is not checked here. An unknown value makes doNext return false when that step is
	 * reached.
	 */
	public void addOperate(int type, String description) {
		OperateUnit unit = new OperateUnit();
		unit.type = type;
		unit.description = description;
		m_deal_steps.add(unit);
	}
	
	public String getFirstDescription() {
		if (m_deal_steps.size() > 0) {
			return m_deal_steps.get(0).description;
		}
		
		return "";
	}
	
	public String getNextDescription() {
		int next_index = m_cur_index + 1;
		// With three steps and m_cur_index at 1, this returns the text of step 2. At index 2, or
		// after setEndFlag, it returns "".
		if (next_index < 0 || next_index >= m_deal_steps.size()) {
			return "";
		}
		
		return m_deal_steps.get(next_index).description;
	}
	
	public String getTaskId() {
		return m_task_id;
	}
	
	public int getRequestId() {
		return m_request_id;
	}
	
	public int getCurIndex() {
		return m_cur_index;
	}
	
	public void setEndFlag() {
		// Because doNext increments before it checks, index size+1 also fails that check.
		m_cur_index = m_deal_steps.size();
	}
	
	public boolean beginTask(int task_type) {
		m_task_id = m_doctor.newTaskId(task_type);
		// Resetting lets the same queued steps run again under a new task id.
		m_request_id = -1;
		m_cur_index = -1;
		
		return doNext();
	}
	
	public boolean doNext() {
		// The index moves before any check, so a step that fails its precondition still counts as
		// attempted. Example: with steps [BASEINFO, CACHEINFO] and no cache dir, beginTask runs
		// BASEINFO at index 0, and doNext then moves to index 1 and returns false with no request.
		++m_cur_index;
		if (m_cur_index < 0 || m_cur_index >= m_deal_steps.size()) {
			return false;
		}
		
		OperateUnit cur_unit = m_deal_steps.get(m_cur_index);
		switch (cur_unit.type) {
		case RESPONSE_TYPE_BASEINFO:
			m_request_id = m_doctor.getBaseInfo(m_task_id);
			break;

		case RESPONSE_TYPE_CACHEINFO:
			// The setters accept null, but these isEmpty checks then throw NullPointerException.
			if (m_cache_dir.isEmpty() || m_cache_size <= 0) {
				return false;
			}
			
			m_request_id = m_doctor.getCacheInfo(m_task_id, m_cache_dir, m_cache_size);
			break;
			
		case RESPONSE_TYPE_NSLOOKUP:
			if (m_domain_name.isEmpty()) {
				return false;
			}
			
			if (m_dns_server_ip.isEmpty()) {
				// The default is written back into the field, so later lookup steps in the same
				// task reuse it.
				m_dns_server_ip = "114.114.114.114";
			}
			m_request_id = m_doctor.getNSLookup(m_task_id, m_domain_name, m_dns_server_ip);
			break;
			
		case RESPONSE_TYPE_HTTPREQUEST:
			if (m_cur_http_url.isEmpty()) {
				return false;
			}
			
			// The request is always sent with is_get set to true.
			m_request_id = m_doctor.sendHttpRequest(m_task_id, m_cur_http_url, true);
			break;

		case RESPONSE_TYPE_GETCHECK:
			if (m_cur_http_url.isEmpty()) {
				return false;
			}
			
			m_request_id = m_doctor.httpGetCheck(m_task_id, m_cur_http_url);
			break;

		case RESPONSE_TYPE_RANGECHECK:
			if (m_cur_http_url.isEmpty()) {
				return false;
			}
			
			m_request_id = m_doctor.httpRangeCheck(m_task_id, m_cur_http_url);
			break;
			
		case RESPONSE_TYPE_P2PLOOKUP:
			if (m_cur_hash.isEmpty()) {
				return false;
			}
			
			m_request_id = m_doctor.getP2PLookup(m_task_id, m_cur_hash);
			break;
			
		default:
			return false;
		}
		
		return true;
	}
}
