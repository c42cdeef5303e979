/*
 * Each method sends one named request through a new WebserviceServer, pairing fixed parameter
 * names with the caller's values by index. It returns the first response property as a string, or
 * null when the call or reply fails.
 */
package com.dorvodex.carkit.utils;

import java.util.ArrayList;
import java.util.List;

public class WebwerviceClient {
	private final String TAG = "WebwerviceClient";
	/*
	 * 1. 设备型号type_code
	 * 2. CLIENT_ID
	 * 3. OLD_VERSION
	 */
	public String findVersion(String type_code,String client_id,String old_version){
		
		List<String> params = new ArrayList<String>();
		List<String> value = new ArrayList<String>();
		params.add("type_code");
		params.add("client_id");
		params.add("old_version");
		
		value.add(type_code);
		value.add(client_id);
		value.add(old_version);
		return new WebserviceServer().callWebservice("findVersion", params, value);
		
	}
	/*
	 * 1. 摄像头型号camera_type
	 * 2. CLIENT_ID
	 * 3. OLD_VERSION
	 */
	public String findCammerVersion(String camera_type,String client_id,String old_version){
		List<String> params = new ArrayList<String>();
		List<String> value = new ArrayList<String>();
		params.add("camera_type");
		params.add("client_id");
		params.add("old_version");
		
		value.add(camera_type);
		value.add(client_id);
		value.add(old_version);
		return new WebserviceServer().callWebservice("findCammerVersion", params, value);
		
	}
	
	/*
	 * 
	 * 1. 设备信息 device_info
	 * 2. 软件信息 soft_info
	 * 
	 * 
	 */
	
	public String downLoadSuccess(String device_info,String soft_info){
		List<String> params = new ArrayList<String>();
		List<String> value = new ArrayList<String>();
		params.add("device_info");
		params.add("soft_info");
		value.add(device_info);
		value.add(soft_info);
		return new WebserviceServer().callWebservice("downLoadSuccess", params, value);
		
	}
}
