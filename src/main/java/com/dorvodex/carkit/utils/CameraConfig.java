/*
 * Persists camera settings in the app's default SharedPreferences, with one getter and setter per
 * key. Getters fall back to a fixed default when a key was never written. Every setter writes
 * through a single editor and calls commit(), so the value is stored when the setter returns.
 * Integer settings are codes whose meanings the getters' comments list, and nothing here checks
 * that a stored code is in range.
 */
package com.dorvodex.carkit.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class CameraConfig {
	/**
	 * Shared by all setters; since each setter commits right after its put, no change stays
	 * pending between calls.
	 */
	private SharedPreferences mPreference;
	private SharedPreferences.Editor mEditor;

	/**
	 * These strings are the stored keys; changing one leaves values saved under the old name
	 * unread, and the getter returns its default instead.
	 */
	private String PARKING_MONITOR_SWITCH = "parking_monitor_switch";
	private String CAMERA_RESOLUTION = "camera_resolution";
	private String CAMERA_BRIGHTNESS = "camera_brightness";
	private String CAMERA_DURTION = "camera_durtion";
	private String CAMERA_OSD = "camera_osd";
	private String CAMERA_VOICE = "camera_voice";
	private String CAMERA_FREQUENCY = "camera_frequency";
	private String CAMERA_VERSION = "camera_version";
	private String CAMERA_GSENSOR = "camera_gsensor";
	private String CAMERA_VOICE_EFFECT = "camera_voice_effect";
	private String CAMERA_BOOT_RUN = "camera_boot_run";
	private String CAMERA_OVERTURN = "camera_overturn";
	private String CAMERA_MIRROR = "camera_mirror";
	private String CAMERA_TV_OUT = "camera_tv_out";
	private String CAMERA_GPS_STATE = "camera_gps_state";
	/**
	 * The stored key text differs from the field name; keep it as it is so saved values still
	 * match.
	 */
	private String CAMERA_TIME_SHOW = "camera_time_shoe";
	private String CAMERA_ADAS_SHOW = "camera_adas_show";
	private String CAMERA_EDOG_SHOW = "camera_edog_show";
	/**
	 * Unlike the other keys, this one is stored in upper case.
	 */
	private String CAMERA_GPS_SWITCH_SHOW = "CAMERA_GPS_SWITCH_SHOW";

	public CameraConfig(Context context) {
		mPreference = PreferenceManager.getDefaultSharedPreferences(context);
		mEditor = mPreference.edit();
	}

	/**
	 * 获取分辨率
	 * 
	 * @return 0 1080P 1 WQVGA 2 VGA
	 */
	public int getCameraResolution() {
		// With no stored value this returns 0, the first code in the list above.
		return mPreference.getInt(CAMERA_RESOLUTION, 0);
	}

	/**
	 * 
	 * @param value
	 *            0 1080P 1 WQVGA 2 VGA
	 */
	public void setCameraResolution(int value) {
		mEditor.putInt(CAMERA_RESOLUTION, value);
		// commit() writes to storage before returning, on the calling thread.
		mEditor.commit();
	}

	/**
	 * 获取亮度
	 */
	public int getCameraBrightness() {
		return mPreference.getInt(CAMERA_BRIGHTNESS, 0);
	}

	public void setCameraBrightness(int value) {
		mEditor.putInt(CAMERA_BRIGHTNESS, value);
		mEditor.commit();
	}

	/**
	 * 获取录像类型
	 * 
	 * 
	 * @return 0 1分钟循环
	 * 
	 *               1 3分钟循环
	 */
	public int getCameraDurtion() {
		return mPreference.getInt(CAMERA_DURTION, 0);
	}

	public void setCameraDurtion(int value) {
		mEditor.putInt(CAMERA_DURTION, value);
		mEditor.commit();
	}

	/**
	 * 获取OSD状态
	 * 
	 * @return true 时间戳显示
	 */
	public boolean getCameraOSD() {
		// Defaults to true, so a fresh install reports the OSD as on.
		return mPreference.getBoolean(CAMERA_OSD, true);
	}

	public void setCameraOSD(boolean value) {
		mEditor.putBoolean(CAMERA_OSD, value);
		mEditor.commit();
	}

	/**
	 * 获取显示时间戳
	 * 
	 * @return true 显示
	 */
	public boolean getCameraTimeShow() {
		// Defaults to false, unlike getCameraOSD, although both comments mention the time stamp;
		// the two use separate keys.
		return mPreference.getBoolean(CAMERA_TIME_SHOW, false);
	}

//	显示
	public void setCameraTimeShow(boolean value) {
		mEditor.putBoolean(CAMERA_TIME_SHOW, value);
		mEditor.commit();
	}

	// 显示GPS开关
	public boolean getCameraGPS() {
		// Uses CAMERA_GPS_STATE; getGPSSwitch reads a different key, so the two values are set
		// independently.
		return mPreference.getBoolean(CAMERA_GPS_STATE, false);
	}

//	显示
	public void setCameraGPS(boolean value) {
		mEditor.putBoolean(CAMERA_GPS_STATE, value);
		mEditor.commit();
	}

	/**
	 * 获取录像声音
	 * 
	 * @return true 开启
	 */
	public boolean getCameraVoice() {
		return mPreference.getBoolean(CAMERA_VOICE, true);
	}

	public void setCameraVoice(boolean value) {
		mEditor.putBoolean(CAMERA_VOICE, value);
		mEditor.commit();
	}

	/**
	 * 
	 * @param value
	 *            0 50HZ 1 60HZ
	 */
	public void setCameraFrequency(int value) {
		mEditor.putInt(CAMERA_FREQUENCY, value);
		mEditor.commit();
	}

	/**
	 * 获取录像频率
	 * 
	 * @return 0 50HZ 1 60HZ
	 */
	public int getCameraFrequency() {
		return mPreference.getInt(CAMERA_FREQUENCY, 0);
	}

	/**
	 * 获取gsensor
	 * 
	 * @return 0 high 1 normal 2 like 3 close
	 */

	public int getCameraGsensor() {
		// Defaults to 3, the last code in the list above, rather than 0.
		return mPreference.getInt(CAMERA_GSENSOR, 3);
	}

	public void setCameraGsensor(int value) {
		mEditor.putInt(CAMERA_GSENSOR, value);
		mEditor.commit();
	}

	/**
	 * 获取录像操作音效状态
	 * 
	 * @return true 开启
	 */
	public boolean getCameraVoiceEffect() {
		return mPreference.getBoolean(CAMERA_VOICE_EFFECT, true);
	}

	public void setCameraVoiceEffect(boolean value) {
		mEditor.putBoolean(CAMERA_VOICE_EFFECT, value);
		mEditor.commit();
	}

	/**
	 * 获取开机启动录像
	 * 
	 * @return true 开启
	 */
	public boolean getCameraBootRunState() {
		return mPreference.getBoolean(CAMERA_BOOT_RUN, true);
	}

	public void setCameraBootRunState(boolean value) {
		mEditor.putBoolean(CAMERA_BOOT_RUN, value);
		mEditor.commit();
	}

	/*
	 * camera version
	 */
	public String getCameraVersion() {
		// When no version has been saved this returns a fixed built-in string rather than null.
		return mPreference.getString(CAMERA_VERSION, "TEST1.5.2-B20170304");
	}

	public void setCameraVersion(String cameraVersion) {
		mEditor.putString(CAMERA_VERSION, cameraVersion);
		mEditor.commit();
	}

	/**
	 * 获取翻转
	 * 
	 * @return 0 无 1 180度
	 */
	public int getCameraOverturn() {
		return mPreference.getInt(CAMERA_OVERTURN, 0);
	}

	public void setCameraOverturn(int value) {
		mEditor.putInt(CAMERA_OVERTURN, value);
		mEditor.commit();
	}

	/**
	 * 获取镜像
	 * 
	 * @return 0 无 1 镜像
	 */
	public int getCameraMirror() {
		return mPreference.getInt(CAMERA_MIRROR, 0);
	}

	public void setCameraMirror(int value) {
		mEditor.putInt(CAMERA_MIRROR, value);
		mEditor.commit();
	}

	/**
	 * 获取TV输出
	 * 
	 * @return true 开启
	 */
	public boolean getCameraTvOut() {
		return mPreference.getBoolean(CAMERA_TV_OUT, false);
	}

	public void setCameraTvOut(boolean value) {
		mEditor.putBoolean(CAMERA_TV_OUT, value);
		mEditor.commit();
	}

	/**
	 * 获取停车监控开关
	 * 
	 * @return 0 关闭时停车监控关闭 1 bmp 2 video
	 */
	public int getParkingMonitorSwitch() {
		// 0 is returned when unset, meaning parking monitoring is off.
		return mPreference.getInt(PARKING_MONITOR_SWITCH, 0);
	}

	public void setParkingMonitorSwitch(int monitor_switch) {
		mEditor.putInt(PARKING_MONITOR_SWITCH, monitor_switch);
		mEditor.commit();
	}

	public void setAdasShow(boolean value) {
		mEditor.putBoolean(CAMERA_ADAS_SHOW, value);
		mEditor.commit();
	}

	public boolean getAdasShow() {
		// ADAS and EDog flags default to true when never written.
		return mPreference.getBoolean(CAMERA_ADAS_SHOW, true);
	}
	public void setEDogShow(boolean value) {
		mEditor.putBoolean(CAMERA_EDOG_SHOW, value);
		mEditor.commit();
	}

	public boolean getEDogShow() {
		return mPreference.getBoolean(CAMERA_EDOG_SHOW, true);
	}

	public void setGPSSwitch(boolean value) {
		mEditor.putBoolean(CAMERA_GPS_SWITCH_SHOW, value);
		mEditor.commit();
	}

	public boolean getGPSSwitch() {
		// Defaults to false; see getCameraGPS for the separate GPS state key.
		return mPreference.getBoolean(CAMERA_GPS_SWITCH_SHOW, false);
	}
	
}
