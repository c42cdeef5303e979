/*
 * Manages one USB camera connection on top of the mscCamera singleton. initInstance builds the
 * only instance, and its constructor searches the storage roots from SynUsbUtils for a directory
 * that mscCamera.initFd accepts. Once that succeeds, mConnected opens the gate for nearly all
 * methods, which are synchronized pass-throughs returning a default such as false, -1, 0, an empty
 * string or null while disconnected. The class also tracks normal versus playback mode, which
 * blocks recording and snapshots in playback, and broadcasts connect and mode changes. Device
 * status events are relayed to a single static UsbCameraActionListener, and destroy releases the
 * camera and drops the singleton so the next initInstance starts over.
 */
package com.dorvodex.carkit.manager;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Surface;

import com.dorvodex.carkit.Listener.DevConnectListener;
import com.dorvodex.carkit.SynApplication;
import com.dorvodex.carkit.utils.SynUsbUtils;
import com.dorvodex.usbcamera.DebugFlag;
import com.dorvodex.usbcamera.mscCamera;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class UsbDeviceMgr {
    private static final String TAG = "UsbDeviceMgr";
    private static final boolean DEBUG = false;
    /**
     * Static, so a listener registered on an earlier instance stays in place after destroy and
     * hears the next instance's connect broadcast.
     */
    private static DevConnectListener mDevConnectListener;
    /**
     * Static because sendToAdasBroadcast needs it from the constructor path; it is set only on the
     * first initInstance call and is never replaced.
     */
    private static Context mContext;
    /**
     * Cached resolution code, -1 until a device read or a successful setRecordResolution; while
     * disconnected, getResolution and GetDevResolution return this last value.
     */
    private int resolution = -1;
    private static final String DEFAULT_USBFS = "/dev/bus/usb";
    /**
     * Full path that initFd accepted, including the suffix of whichever search pass succeeded, so
     * it may end in the log file name rather than a directory.
     */
    private String mUsbPath;
    /**
     * Cached on the first non-empty read while connected; a null or empty value triggers a fresh
     * device query on the next call.
     */
    private String devVersion = null;
    private String xcdvrDevVersion = null;

    private boolean isGetStatus;
    /**
     * Type codes passed as the type argument of getFileName and getFileNum, matching the codes
     * noted there.
     */
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_EVENT = 1;
    public static final int TYPE_NORMAL_AFTER = 2;
    public static final int TYPE_PIC = 3;
    public static final int TYPE_LAUNCH = 4;

    private mscCamera mUsbCamera;
    /**
     * Gate for almost every device call; it becomes true only when an initFd search pass succeeds
     * and false again in destroy.
     */
    private boolean mConnected;
    /**
     * Set by the two mode-switch methods even when the device mode change fails; startRecord and
     * takePhoto refuse to run while it is true.
     */
    private boolean mPlaybackMode;
    private boolean mIsSetDevTime;
    /**
     * Written from the background thread started by remoteTakeShortVideo when the timed stop
     * finishes.
     */
    private boolean mIsRecordingShortVideo;

    /**
     * Null before the first initInstance and again after a destroy that ran while connected.
     */
    private static UsbDeviceMgr ourInstance;

    /**
     * The constructor already runs initMscCamera, so a listener set on the returned instance
     * misses that first connect unless one was registered earlier. A later initMscCamera on a
     * connected manager returns early without broadcasting.
     */
    public void setDeviceConnectListener(DevConnectListener devConnectListener){
        mDevConnectListener = devConnectListener;
    }

    /**
     * Only the first call, or the first after destroy, stores the context and builds the instance.
     * Later calls ignore their argument and return the existing instance.
     */
    public static UsbDeviceMgr initInstance(Context context) {
        if (ourInstance == null) {
            // Must run before construction, because the constructor's initMscCamera can broadcast
            // through mContext when it finds the device.
            mContext = context;
            ourInstance = new UsbDeviceMgr(context);
        }

        Log.e(TAG, "bearlog initInstance(context)");
        return ourInstance;
    }

    /**
     * Returns null until initInstance has run, so callers must not reach it first.
     */
    public static UsbDeviceMgr getInstance() {
        return ourInstance;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isPlaybackMode() {
        return mPlaybackMode;
    }

    public boolean isSetDevTime() {
        return mIsSetDevTime;
    }

    public boolean isRecordingShortVideo() {
        return mIsRecordingShortVideo;
    }

    /**
     * Connection is attempted right here; if no path works, the instance stays disconnected until
     * initMscCamera is called again.
     */
    private UsbDeviceMgr(Context context) {
        mUsbCamera = mscCamera.getInstance();
        mConnected = false;
        mPlaybackMode = false;
        mIsRecordingShortVideo = false;

        Log.e(TAG, "bearlog UsbDeviceMgr contruct...new UsbDeviceMgr");
        initMscCamera();
    }

    /**
     * Returns immediately with true if already connected. Otherwise it tries every storage root
     * with one suffix before moving on to the next suffix, and stops at the first initFd success.
     * On success it records the path, broadcasts the connect, and sets the application's
     * device-type flags from the version string.
     */
    public synchronized boolean initMscCamera() {
        new DebugFlag();
        mscCamera.getInstance().initFd(0, 0, 0, "/Android/data/com.dorvodex.carkit/files");
        if (mConnected)
        {
            Log.e(TAG, "bearlog msc is alraedy Inited");
            return true;
        }

        // An empty list skips all three passes, and the method returns false.
        ArrayList<String> usbPathsList = SynUsbUtils.getUsbPathsList();
        Iterator<String> it = usbPathsList.iterator();
        String usbPath;
        boolean success = false;
        // First pass: the app's own files directory on each root.
        while (it.hasNext()) {
            usbPath =  it.next() + "/Android/data/com.dorvodex.carkit/files";
            success = mscCamera.getInstance().initFd(0, 0, 0, usbPath);
            if (success) {
                mConnected = true;
                mUsbPath = usbPath;
                sendToAdasBroadcast(mContext, true);
                // getDevVersion queries the device here because mConnected was just set to true; a
                // version containing "SW" marks a wifi device, and any other version clears that
                // flag.
                if (getDevVersion().contains("SW")){
                    SynApplication.is_wifi_device = true;
                }else {
                    SynApplication.is_wifi_device = false;
                }
                Log.e(TAG, "bearlog mscInit cmx usbPath = " + usbPath + "     is wifi device = " + SynApplication.is_wifi_device);
                // Only versions containing "MS" change these flags. For example, a version with
                // "MSD" sets is_cdv01 false and is_double_road true, while one with "MS" but not
                // "MSD" sets both false. A version without "MS" leaves both flags as they were.
                if (getDevVersion().contains("MS")) {
                    SynApplication.is_cdv01 = false;
                    SynApplication.is_double_road = getDevVersion().contains("MSD");
                }
                return true;
            }
        }
        // Second pass: the same directory plus a log file name. It is reached only when no root
        // accepted the plain directory.
        Iterator<String> it2 = usbPathsList.iterator();
        while (it2.hasNext()) {
            usbPath =  it2.next() + "/Android/data/com.dorvodex.carkit/files/gsj.log";
            success = mscCamera.getInstance().initFd(0, 0, 0, usbPath);
            if (success) {
                mConnected = true;
                mUsbPath = usbPath;
                sendToAdasBroadcast(mContext, true);
                if (getDevVersion().contains("SW")){
                    SynApplication.is_wifi_device = true;
                }else {
                    SynApplication.is_wifi_device = false;
                }
                Log.e(TAG, "bearlog mscInit gsj usbPath = " + usbPath + "     is wifi device = " + SynApplication.is_wifi_device);
                if (getDevVersion().contains("MS")) {
                    SynApplication.is_cdv01 = false;
                    SynApplication.is_double_road = getDevVersion().contains("MSD");
                }
                return true;
            }
        }
        // Third pass: a different package's files directory on each root.
        Iterator<String> it3 = usbPathsList.iterator();
        while (it3.hasNext()) {
            usbPath =  it3.next() + "/Android/data/com.teyes.carkit/files";
            success = mscCamera.getInstance().initFd(0, 0, 0, usbPath);
            if (success) {
                mConnected = true;
                mUsbPath = usbPath;
                sendToAdasBroadcast(mContext, true);
                if (getDevVersion().contains("SW")){
                    SynApplication.is_wifi_device = true;
                }else {
                    SynApplication.is_wifi_device = false;
                }
                Log.e(TAG, "bearlog mscInit tzy usbPath = " + usbPath + "     is wifi device = " + SynApplication.is_wifi_device);
                if (getDevVersion().contains("MS")) {
                    SynApplication.is_cdv01 = false;
                    SynApplication.is_double_road = getDevVersion().contains("MSD");
                }
                return true;
            }
        }
        // Reached only after all three passes fail, so this is false.
        return success;
    }

    public String getUsbPath()
    {
        return mUsbPath;
    }

    /**
     * Does nothing when disconnected, so ourInstance survives and getInstance keeps returning this
     * object. When connected, it broadcasts the disconnect before releasing the camera.
     */
    public synchronized void destroy() {
        if (mConnected) {
            Log.e(TAG, "bearlog onDestroy");
            sendToAdasBroadcast(mContext, false);
            mUsbCamera.release();
            mConnected = false;
            ourInstance = null;
        }
    }

    /**
     * Queries the device while connected and otherwise returns the cached code. Callers map 0 to
     * 1920x1080 at 25 fps and 1 to 1280x720 at 30 fps.
     */
    public synchronized int getResolution() {// 0:1080p 1:720p
        if (mConnected) {
            resolution = mUsbCamera.getResolution();
            // A negative first read gets exactly one more attempt, and that second value is kept
            // even if it is also negative.
            if (resolution < 0) {
                resolution = mUsbCamera.getResolution();
            }
        }
        return resolution;
    }

    /**
     * Also publishes the fetched value to SynApplication.S_DEV_VERSION. While disconnected it
     * returns the cached value, which is null on a fresh instance.
     */
    public synchronized String getDevVersion() {
        if (mConnected && (devVersion == null || devVersion.equals(""))) {
            SynApplication.S_DEV_VERSION = devVersion = mUsbCamera.getDevVersion();
            Log.e(TAG, "bearlog ------ ------ DevVersion  <<<<< " + devVersion + " >>>>>>>>");
        }
        return devVersion;
    }

    /**
     * Fetches the raw version separately from getDevVersion and reformats it as the text between
     * the first "-" and the last "RM", followed by the text after the last "B" in parentheses.
     */
    public synchronized String getXcdvrDevVersion() {
        if (mConnected && (xcdvrDevVersion == null || xcdvrDevVersion.equals(""))) {
            xcdvrDevVersion = mUsbCamera.getDevVersion();
            String fullVersion = xcdvrDevVersion;
            // Example: "AB-1.2RM_B07" cuts from index 3 to 6, giving "1.2", then appends "(07)"
            // for "1.2(07)". A missing "-" starts the cut at index 0, a missing "B" appends the
            // whole string, and a missing "RM" makes substring throw.
            xcdvrDevVersion = xcdvrDevVersion.substring(xcdvrDevVersion.indexOf("-") + 1, xcdvrDevVersion.lastIndexOf("RM"));
            xcdvrDevVersion = xcdvrDevVersion + "(" + fullVersion.substring(fullVersion.lastIndexOf("B") + 1, fullVersion.length()) +")";
            Log.e(TAG, "bearlog ------ ------ DevVersion  <<<<< " + xcdvrDevVersion + " >>>>>>>>");
        }
        return xcdvrDevVersion;
    }

    /**
     * The cache changes only when the device accepts the new code, so a rejected value leaves the
     * previous resolution in place.
     */
    public synchronized boolean setRecordResolution(int resoluton) {
        boolean isOK = false;
        if (mConnected) {
            isOK = mUsbCamera.setRes(resoluton);
            if (isOK)
                resolution = resoluton;
        }
        return isOK;
    }

    /**
     * 设置录像时长
     */
    public synchronized boolean setRecordDurtion(int duration) {
        if (mConnected) {
            return mUsbCamera.setRecordLength(duration);
        }
        return false;
    }

    public synchronized boolean setGsensorStatus(int gsensorStatus) {
        if (mConnected) {
            return mUsbCamera.setGsensorStatus(gsensorStatus);
        }
        return false;
    }

    public synchronized boolean setImageMirros(int status) {
        if (mConnected) {
            return mUsbCamera.setImageMirros(status);
        }
        return false;
    }

    public synchronized boolean setImageReversal(int status) {
        if (mConnected) {
            return mUsbCamera.setImageReversal(status);
        }
        return false;
    }

    public synchronized boolean setTvOut(int status) {
        if (mConnected) {
            return mUsbCamera.setTvOut(status);
        }
        return false;
    }

    public synchronized int getGsensorValueStatus() {
        if (mConnected) {
            return mUsbCamera.getGsensorValueStatus();
        }
        return -1;
    }

    public synchronized int getImageMirrorStatus() {
        if (mConnected) {
            return mUsbCamera.getImageMirrorStatus();
        }
        return -1;
    }

    public synchronized int getImageReversalStatus() {
        if (mConnected) {
            return mUsbCamera.getImageReversalStatus();
        }
        return -1;
    }

    /**
     * Returns 0 rather than -1 when disconnected, unlike the other integer getters.
     */
    public synchronized int getRemainingPlayTime() {
        if (mConnected) {
            return mUsbCamera.getLeftPlayTime();
        }
        return 0;
    }

    public synchronized int getTvOutStatus() {
        if (mConnected) {
            return mUsbCamera.getTvOutStatus();
        }
        return -1;
    }

    public synchronized boolean setFreq(int freq) {
        if (mConnected) {
            return mUsbCamera.setFreq(freq);
        }
        return false;
    }

    /**
     * The flag and the broadcast change before the device call, so listeners hear normal mode even
     * if changeMode fails. The stream switch to MJPEG runs regardless of that result, and only the
     * changeMode result is returned.
     */
    public synchronized boolean swtich2NormalMode() {
        if (mConnected) {
            mPlaybackMode = false;
            sendChangeModeBroadcast(mContext, false);
            boolean result = mUsbCamera.changeMode(mscCamera.MODE_NORMAL);
            changeCameraStream(mscCamera.Mjpeg_Stream);
            return result;
        }
        return false;
    }

    /**
     * stopStream runs before the mode change and clears both stream callbacks, so a playback
     * caller must supply new ones through setPlaybackFile or startPlayback.
     */
    public synchronized boolean switch2PlaybackMode() {
        if (mConnected) {
            mPlaybackMode = true;
            sendChangeModeBroadcast(mContext, true);
            stopStream();
            return mUsbCamera.changeMode(mscCamera.MODE_PLAYBACK);
        }
        return false;
    }

    public synchronized String getFileName(int id, int type) {// type= 0:normal 1:event; 3:pic
        if (mConnected) {
            return mUsbCamera.getFileName(id, type);
        }
        return "";
    }

    /**
     * Unlike its neighbours, this is not gated by mConnected and always calls the camera.
     */
    public synchronized int getFileNum(int type) {// type= 0:normal 1:event; 3:pic
        return mUsbCamera.getFileNum(type);
    }

    public synchronized byte[] GetFileInfo(String name, int type) {
        if (mConnected)
            return mUsbCamera.GetFileInfo(name, type);
        return null;
    }

    /**
     * Uses the same resolution-to-size mapping as startStream but leaves the callbacks untouched.
     * Any code other than 0 or 1, including -1, falls back to 1280x720 at 30 fps.
     */
    public synchronized boolean startMainStreamOnly() {
        Log.v(TAG, "bearlog startMainStreamOnly, mConnected:" + mConnected);
        if (mConnected) {
            resolution = getResolution();
            if (resolution == 0) {
                mUsbCamera.startStream(1920, 1080, 25);
            }else if (resolution == 1) {
                mUsbCamera.startStream(1280, 720, 30);
            }else {
                Log.e(TAG, "bearlog startMainStreamOnly, resolution : " + resolution);
                mUsbCamera.startStream(1280, 720, 30);
            }
            return true;
        }
        return false;
    }

    /**
     * The width, height and fps arguments are ignored; the size and rate come from the device
     * resolution. For example, a code of 0 starts 1920x1080 at 25 fps whatever the caller passed.
     */
    public synchronized boolean startStream(mscCamera.DataCallback callback, mscCamera.DataErrorCallback errorCallback, int width, int height, int fps) {
        Log.v(TAG, "bearlog startStream, mConnected:" + mConnected);
        if (mConnected) {
            resolution = getResolution();
            int destWidth, destHeight, destFps;
            if (resolution == 0) {
                destWidth = 1920;
                destHeight = 1080;
                destFps = 25;
            } else if (resolution == 1) {
                destWidth = 1280;
                destHeight = 720;
                destFps = 30;
            } else {
                destWidth = 1280;
                destHeight = 720;
                destFps = 30;
                Log.e(TAG, "bearlog startStream, resolution:" + resolution);
            }
            // A null callback keeps whichever callback was set before, so only stopStream or
            // stopPlayback clear them.
            if (callback != null) {
                mUsbCamera.setCallback(callback);
            }
            if (errorCallback != null) {
                mUsbCamera.setErrorCallback(errorCallback);
            }
            mUsbCamera.startStream(destWidth, destHeight, destFps);
            return true;
        }
        return false;
    }

    /**
     * Not gated by mConnected or synchronized; it registers the callback on the camera directly.
     */
    public void setDevUpgrade(mscCamera.DevUpgradeCallback callback) {
        mUsbCamera.setDevUpgradeCallback(callback);
    }

    /**
     * Stops stream 4 and drops both callbacks; startMainStreamOnly and switch2PlaybackMode rely on
     * this to start from a clean state.
     */
    public synchronized boolean stopStream() {
        if (mConnected) {
            mUsbCamera.stopSpecStream(4);
            mUsbCamera.setCallback(null);
            mUsbCamera.setErrorCallback(null);
            return true;
        }
        return false;
    }

    /**
     * Refused in playback mode as tracked by mPlaybackMode, not by the device's actual mode.
     */
    public synchronized boolean startRecord() {
        if (mConnected && !mPlaybackMode) {
            return mUsbCamera.startRecord();
        }
        return false;
    }

    public synchronized boolean stopRecord() {
        if (mConnected) {
            return mUsbCamera.stopRecord();
        }
        return false;
    }

    public synchronized boolean muteMic(int mute) {
        if (mConnected) {
            return mUsbCamera.audioCtrl(mute);
        }
        return false;
    }

    /**
     * Same playback-mode rule as startRecord.
     */
    public synchronized boolean takePhoto() {
        if (mConnected && !mPlaybackMode) {
            return mUsbCamera.snapshot();
        }
        return false;
    }

    /**
     * Only passes the size and rate to the camera and always reports true when connected.
     */
    public synchronized boolean initPlayback(int width, int height, int fps) {
        if (mConnected) {
            mUsbCamera.setWidHeighFps(width, height, fps);
            return true;
        }
        return false;
    }

    /**
     * The data callback is replaced even when null, but a null error callback keeps the previous
     * one. The result is whatever playFile reports.
     */
    public synchronized boolean setPlaybackFile(String name, int type, mscCamera.DataCallback callback, mscCamera.DataErrorCallback errorCallback) {
        if (mConnected) {
            mUsbCamera.setCallback(callback);
            if (errorCallback != null) {
                mUsbCamera.setErrorCallback(errorCallback);
            }
            return mUsbCamera.playFile(name, type);
        }
        return false;
    }

    /**
     * Switches the device to playback and starts the stream before attaching the callback. Unlike
     * switch2PlaybackMode, it leaves mPlaybackMode and the mode broadcast unchanged.
     */
    public synchronized boolean startPlayback(int width, int height, int fps, mscCamera.DataCallback callback, mscCamera.DataErrorCallback errorCallback) {
        if (mConnected) {
            mUsbCamera.changeMode(mscCamera.MODE_PLAYBACK);
            mUsbCamera.startStream(width, height, fps);
            mUsbCamera.setCallback(callback);
            if (errorCallback != null) {
                mUsbCamera.setErrorCallback(errorCallback);
            }
            return true;
        }
        return false;
    }

    public synchronized boolean pausePlayback() {
        if (mConnected) {
            mUsbCamera.pausePlayFile();
            return true;
        }
        return false;
    }

    public synchronized boolean resumePlayback() {
        if (mConnected) {
            mUsbCamera.resumePlayFile();
            return true;
        }
        return false;
    }

    /**
     * Reports true whenever connected, whether or not the open succeeded; OpenReadFileLength
     * returns the camera's length value instead.
     */
    public synchronized boolean OpenReadFile(String name, int type) {
        if (mConnected) {
            mUsbCamera.OpenReadFile(name, type);
            return true;
        }
        return false;
    }

    public synchronized int OpenReadFileLength(String name, int type) {
        if (mConnected) {
            return mUsbCamera.OpenReadFileLength(name, type);
        }
        return -1;
    }

    public synchronized byte[] ReadFileData(int size) {
        if (mConnected) {
            return mUsbCamera.ReadFileData(size);
        }
        return null;
    }

    public synchronized void CloseReadFile() {
        if (mConnected) {
            mUsbCamera.CloseReadFile();
        }
    }

    public synchronized boolean GetSnapShotStatus() {
        if (mConnected) {
            return mUsbCamera.GetSnapShotStatus();
        }
        return false;
    }

    public synchronized boolean getSDNeedFormat() {
        if (mConnected) {
            return mUsbCamera.getSDNeedFormat();
        }
        return false;
    }

    /**
     * 调节亮度
     */
    public synchronized boolean setTargetY(int value) {
        if (mConnected) {
            return mUsbCamera.setTargetY(value);
        }
        return false;
    }

    public synchronized int getTargetY() {
        if (mConnected) {
            return mUsbCamera.getTargetY();
        }
        return -1;
    }

    public synchronized void setLockManual() {
        if (mConnected) {
            mUsbCamera.setLockManual();
        }
    }

    /**
     * Like stopStream, it clears both callbacks after stopping, so the next playback must set them
     * again.
     */
    public synchronized boolean stopPlayback() {
        if (mConnected) {
            mUsbCamera.stopPlayFile();
            mUsbCamera.setCallback(null);
            mUsbCamera.setErrorCallback(null);
            return true;
        }
        return false;
    }

    /**
     * Formats the device's current local time as fourteen digits, yyyyMMddHHmmss, then slices
     * fixed positions: 0-4 for year, 4-6 for month (1-12), 6-8 for day, 8-10 for hour (24-hour),
     * 10-12 for minute and 12-14 for second.
     */
    public synchronized boolean synchronousTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        Date curDate = new Date(System.currentTimeMillis());
        String time = formatter.format(curDate);

        boolean ok = SynCameraTime(Integer.parseInt(time.substring(0, 4)),
                Integer.parseInt(time.substring(4, 6)),
                Integer.parseInt(time.substring(6, 8)),
                Integer.parseInt(time.substring(8, 10)),
                Integer.parseInt(time.substring(10, 12)),
                Integer.parseInt(time.substring(12, 14)));
        // The flag is only ever set to true here and never cleared. When disconnected,
        // SynCameraTime returns false, so it stays unchanged.
        if (ok) {
            mIsSetDevTime = true;
        }
        Log.e(TAG, "bearlog synchronousTime result -> " + ok);
        return  ok;
    }

    /**
     * Returns true once the format call is issued, without checking its outcome.
     */
    public synchronized boolean FormatCard() {
        if (mConnected) {
            mUsbCamera.formatCard();
            return true;
        }
        return false;
    }

    public synchronized boolean SynCameraTime(int year, int mon, int date, int hour, int min, int sec) {
        if (mConnected) {
            return mUsbCamera.setTime(year, mon, date, hour, min, sec);
        }
        return false;
    }

    public synchronized boolean GetVideoStatus() {
        if (mConnected) {
            return mUsbCamera.getVideoStatus();
        }
        return false;
    }

    public synchronized boolean GetAudioStatus() {
        if (mConnected) {
            return mUsbCamera.getAudioStatus();
        }
        return false;
    }

    public synchronized boolean GetTFCardStatus() {
        if (mConnected) {
            return mUsbCamera.getTFCardStatus();
        }
        return false;
    }

    public synchronized boolean GetGsensorStatus() {
        if (mConnected) {
            return mUsbCamera.getGsensorStatus();
        }
        return false;
    }

    /**
     * Same as getResolution but reads once, with no retry on a negative value.
     */
    public synchronized int GetDevResolution() {
        if (mConnected) {
            resolution = mUsbCamera.getResolution();
        }
        return resolution;
    }

    public synchronized int GetRecordLength() {
        if (mConnected) {
            return mUsbCamera.getRecordLength();
        }
        return -1;
    }

    public synchronized int GetFrequence() {
        if (mConnected) {
            return mUsbCamera.getFrequence();
        }
        return -1;
    }

    public synchronized boolean setSeekPlayTime(int seekTime) {
        if (mConnected) {
            return mUsbCamera.setSeekPlayingTime(seekTime);
        }
        return false;
    }

    /**
     * @return -1 when no device is connected
     * @see mscCamera#CheckForMatTFCardStatus()
     */
    public synchronized int CheckForMatTFCardStatus() {
        if (mConnected) {
            return mUsbCamera.CheckForMatTFCardStatus();
        }
        return -1;
    }

    public void setisGetStatus(boolean isGetStatus) {
        this.isGetStatus = isGetStatus;
    }

    /**
     * An interrupt only logs and ends the sleep early, so the caller's following step still runs.
     */
    private void sleepThread(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Single shared listener; setUsbCameraActionListener replaces it, and every Action method
     * below is a no-op while it is null.
     */
    public static UsbCameraActionListener mListener;

    public interface UsbCameraActionListener {
        void onTFCardStatus(boolean isInsert);

        void onGsensorStatus(boolean isExist);

        void onBootRun(boolean isOpen2s);

        void onRecordStatus(boolean isRecording);

        void onAudioStatus(boolean isOn);

        void onSnapShotStatus(boolean isFinished);
    }

    public void setUsbCameraActionListener(UsbCameraActionListener listener) {
        mListener = listener;
    }

    /**
     * Static so it can be invoked without an instance, and it forwards only when a listener is
     * registered.
     */
    public static void ActionTFCardStatus(boolean isInsert) {
        if (mListener != null) {
            mListener.onTFCardStatus(isInsert);
        }
    }

    public static void ActionGsensorStatus(boolean isInsert) {
        if (mListener != null) {
            mListener.onGsensorStatus(isInsert);
        }
    }

    public static void ActionBootRun(boolean isOpen2s) {
        if (mListener != null) {
            mListener.onBootRun(isOpen2s);
        }
    }

    public static void ActionRecordStatus(boolean run) {
        if (mListener != null) {
            mListener.onRecordStatus(run);
        }
    }

    static public void AudioStatus(boolean run) {
        if (mListener != null) {
            mListener.onAudioStatus(run);
        }
    }

    public static void ActionSnapShotStatus(boolean finished) {
        if (mListener != null) {
            mListener.onSnapShotStatus(finished);
        }
    }

    /**
     * Unlike startStream, a resolution code other than 0 or 1 refuses the request and returns
     * false. It is not synchronized, and it returns as soon as recording starts, leaving the stop
     * to a background thread.
     */
    public boolean remoteTakeShortVideo(String nwdVideoPath, final int durationSeconds) {
        resolution = getResolution();
        if (mConnected) {
            if (resolution == 0) {
                mscCamera.getInstance().nwdRecordVideoStart(nwdVideoPath, 1920, 1080, 25, durationSeconds);
            } else if (resolution == 1) {
                mscCamera.getInstance().nwdRecordVideoStart(nwdVideoPath, 1280, 720, 30, durationSeconds);
            } else {
                return false;
            }

            mIsRecordingShortVideo = true;
            // Sleeps durationSeconds * 1000 ms in int arithmetic, so durationSeconds must stay at
            // or below 2147483. It then stops the recording and clears the short-video flag.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sleepThread(durationSeconds * 1000);
                    mscCamera.getInstance().nwdRecordVideoStop();
                    mIsRecordingShortVideo = false;
                }
            }).start();

            return true;
        }

        return false;
    }

    /**
     * Returns an empty string when disconnected; otherwise it returns whatever string the camera
     * produces.
     */
    public synchronized String remoteTakePhoto() {
        if (mConnected) {
            return mscCamera.getInstance().nwdTakePhoto();
        }

        return "";
    }

    /**
     * Not gated by mConnected; swtich2NormalMode uses it to return to the MJPEG stream.
     */
    public synchronized boolean changeCameraStream(int streamType) {
        return mUsbCamera.changeCameraStream(streamType);
    }

    public synchronized String getKeyValue(){
        return mUsbCamera.getKeyValue();
    }

    public synchronized boolean setAdasUUID(String uuid) {
        return mUsbCamera.setAdasUUID(uuid);
    }
    public synchronized String getAdasUUID(){
        return mUsbCamera.getAdasUUID();
    }
    public synchronized void devPgrade(String path){
        mUsbCamera.devPgrade(path);
    }

    /**
     * Neither synchronized nor gated, so it can run while another thread holds the manager's lock.
     */
    public int setMjpegPreviewDisplay(Surface surface, int w, int h){
        return mUsbCamera.setMjpegPreviewDisplay(surface, w, h);
    }
    public synchronized void stopSpecStream(int stream)
    {
        mUsbCamera.stopSpecStream(stream);
    }

    public synchronized boolean getTFCardStatusForce(){ return mUsbCamera.getTFCardStatusForce(); }

    /**
     * Receivers read the "ChangeMode" extra, which is true when entering playback and false when
     * returning to normal mode.
     */
    public void sendChangeModeBroadcast(Context context, boolean isPlayBackMode){
        Intent intent = new Intent("com.dorvodex.usbcamera.changemode");
        intent.putExtra("ChangeMode", isPlayBackMode);
        context.sendBroadcast(intent);
    }

    /**
     * Receivers learn the link state through the "isConnected" extra: true after a successful
     * init, false on destroy; the DevConnectListener hears the same.
     */
    public void sendToAdasBroadcast(Context context, boolean connected){
        Intent intent = new Intent("com.dorvodex.usbcamera.initcamera");
        intent.putExtra("isConnected", connected);
        context.sendBroadcast(intent);
        if (mDevConnectListener != null) {
            if (connected) mDevConnectListener.onConnect(); else mDevConnectListener.onDisconnect();
        }
    }

    /**
     * Raw command pass-throughs with no connection check; the command codes are interpreted by the
     * camera.
     */
    public synchronized void setDevCMD(int Command){
        mUsbCamera.setDevCMD(Command);
    }

    public synchronized void setDevIntCMD(int Command,int value){
        mUsbCamera.setDevIntCMD(Command,value);
    }
    public synchronized int  getDevIntCMD(int Command){
        return mUsbCamera.getDevIntCMD(Command);
    }

    /**
     * The setter silently does nothing when disconnected, and the getter returns -1.
     */
    public synchronized void setParkingMonitorSwitch(int status){
        if (mConnected)
            mUsbCamera.setParkingMonitorSwitch(status);
    }

    public synchronized int getParkingMonitorSwitch(){
        if (mConnected)
            return mUsbCamera.getParkingMonitorSwitch();
        return -1;
    }

    /**
     * The file operations do nothing when disconnected and give no result either way.
     */
    public synchronized void deleteFile(int type,String FileName){
        if (mConnected) mUsbCamera.deleteFile(type,FileName);
    }

    public synchronized void unLockFile(int type,String FileName){
        if (mConnected) mUsbCamera.unLockFile(type,FileName);
    }

    public synchronized void lockFile(int type,String FileName){
        if (mConnected) mUsbCamera.lockFile(type,FileName);
    }
    /**
     * Gated by mConnected like the file operations, with no return value.
     */
    public synchronized void StreamPause(){
        if (mConnected) mUsbCamera.StreamPause();
    }
}
