/*
 * Declares the callbacks for diagnostic results, one per request kind. Each callback receives a
 * result buffer, its length, a message id and a status code.
 */
package com.baidu.doctor;

/**
 * DoctorManager's static callbacks call the matching method on every registered listener.
 */
public interface DataReceivedListener {
    
	public void on_get_base_info_response_callback(byte[] buf, int len, int msg_id, int status_code);

	public void on_get_cache_info_response_callback(byte[] buf, int len, int msg_id, int status_code);

	public void on_get_nslookup_response_callback(byte[] buf, int len, int msg_id, int status_code);

	public void on_send_http_request_response_callback(byte[] buf, int len, int msg_id, int status_code);

	public void on_http_get_check_response_callback(byte[] buf, int len, int msg_id, int status_code);

	public void on_http_range_check_response_callback(byte[] buf, int len, int msg_id, int status_code);

	public void on_get_p2p_lookup_response_callback(byte[] buf, int len, int msg_id, int status_code);

}
