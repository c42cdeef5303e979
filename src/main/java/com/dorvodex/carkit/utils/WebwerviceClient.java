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
		
		List<String> paramter = new ArrayList<String>();
		List<String> value = new ArrayList<String>();
		paramter.add("type_code");
		paramter.add("client_id");
		paramter.add("old_version");
		
		value.add(type_code);
		value.add(client_id);
		value.add(old_version);
		String result = new WebserviceServer().callWebservice("findVersion", paramter, value);
		return result;
		
	}
	/*
	 * 1. 摄像头型号camera_type
	 * 2. CLIENT_ID
	 * 3. OLD_VERSION
	 */
	public String findCammerVersion(String camera_type,String client_id,String old_version){
		List<String> paramter = new ArrayList<String>();
		List<String> value = new ArrayList<String>();
		paramter.add("camera_type");
		paramter.add("client_id");
		paramter.add("old_version");
		
		value.add(camera_type);
		value.add(client_id);
		value.add(old_version);
		String result = new WebserviceServer().callWebservice("findCammerVersion", paramter, value);
		return result;
		
	}
	
	/*
	 * 
	 * 1. 设备信息 device_info
	 * 2. 软件信息 soft_info
	 * 
	 * 
	 */
	
	public String downLoadSuccess(String device_info,String soft_info){
		List<String> paramter = new ArrayList<String>();
		List<String> value = new ArrayList<String>();
		paramter.add("device_info");
		paramter.add("soft_info");
		value.add(device_info);
		value.add(soft_info);
		String result = new WebserviceServer().callWebservice("downLoadSuccess", paramter, value);
		return result;
		
	}
}
