/*
 * Wraps a native USB camera library behind one lazily created shared instance. The static
 * initializer loads the library, and most public methods forward to a private static native call,
 * many of them under the instance lock. Two flags, one for the main stream and one for the MJPEG
 * stream, track streaming state on the Java side. startStream, changeCameraStream, stopStream and
 * stopSpecStream keep those flags in step with their native calls. Native code calls into the
 * static frameCallback, frameCallback_MJ, upgradeCallback and frameErrorCallback methods, which
 * pass data to whichever listener was last stored in the static callback fields. initFd records
 * whether the device connected, and release tears everything down in order before dropping the
 * shared instance.
 */
package com.dorvodex.usbcamera;

import android.util.Log;
import android.view.Surface;

import com.dorvodex.carkit.utils.IFilenameAction;

public class mscCamera {
    /**
     * The single shared instance. getInstance creates it on first use, and release sets it back to
     * null so the next getInstance builds a fresh one.
     */
    private static mscCamera mUsbCamera;
    private static final String TAG = "mscCamera";
    private static final boolean DEBUG = false;
    /**
     * Set only by initFd and read by hasPermission; init does not change it.
     */
    private boolean bConnected = false;
    /**
     * Holds the name passed to nwdRecordVideoStart until nwdRecordVideoStop reports it and resets
     * it to empty.
     */
    private String videoFilename = "";
    private String photoFilename = "";
    /**
     * True while the main stream started by startStream is running; it blocks a second start and
     * any format change mid-stream.
     */
    private boolean isStartStream = false;
    /**
     * True once changeCameraStream has switched to the MJPEG stream, so repeated switches skip the
     * native call.
     */
    private boolean isStartMjStream = false;
    /**
     * Static so the static methods called from native code can reach them; the instance setters
     * replace the one shared listener.
     */
    static DataCallback callback;
    static DataErrorCallback dataErroeCallback;
    static DevUpgradeCallback mDevUpgradeCallback;
    static {
        // Runs when the class is first initialized; without the library loaded, every native
        // method here would fail with UnsatisfiedLinkError.
        System.loadLibrary("jni_msccamera");
    }

    public static mscCamera getInstance() {
        if(mUsbCamera == null){
            mUsbCamera = new mscCamera();
        }
        return mUsbCamera;
    }

    public synchronized void release() {
        if (mUsbCamera != null) {
            // The steps run in order. stopSpecStream(4) clears both stream flags and stops
            // natively, then the listener is cleared so no more frames are forwarded, then native
            // state is torn down, and last the shared instance is dropped.
            mUsbCamera.stopSpecStream(4);
            mUsbCamera.setCallback(null);
            mUsbCamera.deInit();
            mUsbCamera = null;
        }
    }
    
    public synchronized String getKeyValue() {
        // Returns an empty String if no valid key is read.
        byte[] info = GMGetKeyValue();
        
        // Keys shorter than 16 bytes are treated as not read; a 16-byte key becomes 32 hex
        // characters through byte2String.
        if(info.length < 16){
        	return "";
        } else {
        	return byte2String(info);
        }
    }
    
    public synchronized boolean setAdasUUID(String adasUUID) {
    
        return GMSetAdasUUID(adasUUID);
    }
    
    public synchronized String getAdasUUID() {
    	
    	String info = GMGetAdasUUID();
    	// Both a null and an empty native result map to null, so callers test only one case.
    	if (info == null || info.isEmpty()) {
            return null;
    	}
    	
    	return info;
    }
    
 
    public synchronized void devPgrade(String path) {
        
        GMUpgrade(path);
    }
    
    
    private native static int GMInit(int vid, int pid);
    private native static int GMInitFd(int vid, int pid, int fd, String usbfs);
    private native static void GMDeinit();
    private native static void GMSetShareMemFd(int fd);
    private native static boolean GMChangeMode(int mode);
    private native static int GMGetFramerate();
    private native static int GMGetFileNum(int filetype);
    private native static String GMGetFileName(int idx, int filetype);
    private native static int GMGetFileLength(int idx);
    private native static boolean GMPlayFile(String filename, int mode);
    private native static boolean GMPausePlayFile();
    private native static boolean GMStopPlayFile();
    private native static int GMGetLeftPlayTime();
    private native static boolean GMResumePlayFile();
    private native static boolean GMSetRes(int id);
    private native static boolean GMSetRecordLength(int length);
    private native static boolean GMSetFreq(int freq);

    private native static boolean GMSnapshot();
    private native static boolean GMStartRecord();
    private native static boolean GMStopRecord();
    private native static boolean GMAudioCtrl(int audio);

    private native static int hostRecordStart(String filename, int width, int height, int fps);
    private native static int hostRecordStop();

    private native static int GMSetFormat(int w, int h, int fps);
    private native static int GMStartStream(int w, int h, int fps);
    private native static int GMChangeStream(int streamType);
    private native static void GMStopStream();
    private native static void GMStopSpecStream(int streamType);

    private native static void GMUpgrade(String path);
    
    
    private native static String GMGetHostCapture();
    private native static boolean GMFormatCard();
    private native static boolean GMSetTime(int year, int mon, int day,int hour, int min, int sec);
    private native static boolean GMSetGsensorStatus(int level);
    private native static boolean GMSetImageMirror(int on);
    private native static boolean GMSetImageReversal(int on);
    private native static boolean GMSetTvOut(int on);
    private native static int GMGetGsensorValueStatus();
    private native static int GMGetImageMirrorStatus();
    private native static int GMGetImageReversalStatus();
    private native static int GMGetTvOutStatus();

    private native static int GMGetRecordLength();
    private native static int GMGetFrequence();
    private native static boolean GMGetVideoStatus();
    private native static boolean GMGetAudioStatus();
    private native static boolean GMGetTFCardStatus();
    private native static boolean GMGetSDNeedFormat();

    private native static boolean GMGetGsensorStatus();
    private native static int GMGetDevResolution();
    private native static boolean GMSeekPlayTime(int second);
    private native static boolean GMOpenReadFile(String filename, int mode);

    private native static int GMGetReadFileLength(String filename, int mode);
    private native static byte[] GMGetReadFileData(int size);
    private native static void GMCloseReadFile();
    private native static boolean GMGetSnapShotStatus();
    private native static boolean GMSetTargetY(int value);
    private native static int GMGetTargetY();
    private native static void GMSetLockManual();
    private native static int GMGetFormatProgress();
    private static native int GMSetPreviewDisplay(Surface surface, int width, int height, int orientation);
    private static native byte[] GMGetFileInfo(String filename, int mode);
    private static native String GMGetDevVersion();
    private static native byte[] GMGetKeyValue();
    private static native boolean GMGetTFCardStatusForce();
    
    private static native void GMCmdSet(int iCmd);
    private static native void GMCmdSetInt(int iCmd, int iVal);
    private static native int GMCmdGetInt(int iCmd);
    private static native void GMCmdDeleteFile(int iType, String aFileName);
    private static native void GMCmdUnLockFile(int iType, String aFileName);
    private static native void GMCmdLockFile(int iType, String aFileName);
    private static native boolean GMSetAdasUUID(String adasUUID);
    private static native String GMGetAdasUUID();
    
    private static native void GMCmdStreamStart();
    private static native void GMCmdStreamPause();
    public static final int CMD_HEART_BEAT      = 70;
    public static final int CMD_ADAS_CAR        = 62;
    public static final int CMD_ADAS_LANE       = 63;
    public static final int CMD_ADAS_STOPGO     = 64;
    public static final int CMD_SET_ADAS_DEV_VOICE = 65;
    public static final int CMD_GET_ADAS_DEV_VOICE = 66;
    public static final int CMD_CAMERA_SWITCH     = 170;
    
    public static final int Main_Camera_Stream = 0;
    public static final int Mjpeg_Stream = 1;
    /**
     * Stream type values used by changeCameraStream and stopSpecStream; stopSpecStream also
     * accepts 4, which no constant names.
     */
    public static final int PlayBack_Stream = 2;
    public static final int Back_Camera_Stream = 3;
    
    public static final int MODE_NORMAL = 1;
    public static final int MODE_PLAYBACK = 2;
    /**
     * Counts frames from frameCallback only to pace its log line.
     */
    static int callbackFrameNO = 0;
    static int isIframeNo = 0;


    // called from jni
    public static void frameCallback(byte[] frame, int len, int type) {
        // The counter is pre-incremented, so only frames 150, 300, 450 and so on are logged.
        if((++callbackFrameNO)%150 == 0)
            Log.v("xiaofan", "bearlog jniframecallback H264 frame callback, len = " + len + "   streamType : " + type );
        // Copies the shared listener into a local, so a setCallback(null) on another thread
        // between the check and the call cannot leave a null to be invoked.
        DataCallback callback = mscCamera.callback;
        // Frames whose array is 5 bytes or shorter are dropped, and type 10 frames return before
        // reaching the listener.
        if (callback != null && frame != null && frame.length > 5) {
            if (type == 10) 
                return;
            callback.frameCallback(frame, len, type);
        }      
    }
    // called from jni
    public static void upgradeCallback(int len, int completeLen){
    	// Passes native upgrade progress on unchanged; nothing happens if no listener is set.
    	if(mDevUpgradeCallback != null){
    		mDevUpgradeCallback.UpgradeCallback(len, completeLen);
    	}
    }
    
    public static void frameCallback_MJ(byte[] frame, int len, int type) {
        DataCallback callback = mscCamera.callback;
        // Unlike frameCallback, this checks the reported len rather than the array length, and the
        // type argument is not passed on.
        if (callback != null && frame != null && len > 5) {
            callback.MJframeCallback(frame, len);
        }
    }
    
    // called from jni
    public static void frameErrorCallback(int data) {
        // Passes the native error code on only if setErrorCallback stored a listener.
        if(dataErroeCallback != null){
            dataErroeCallback.frameErrorCallback(data);
        }
    }

    public synchronized String nwdTakePhoto() {
        String photo = GMGetHostCapture();
        // The native capture name goes to IFilenameAction before it is returned.
        IFilenameAction.snapFilenameCallback(photo);
        return photo;
    }

    public synchronized void nwdRecordVideoStart(String filename, int width, final int height, int fps, final int duration) {
        // Kept so nwdRecordVideoStop can report which file was recorded.
        videoFilename = filename;
        hostRecordStart(filename, width, height, fps);
    }

    public synchronized int nwdRecordVideoStop() {
    	int result = hostRecordStop();
    	// Only a zero result reports the stored name; any other result reports an empty name, and
    	// the stored name is cleared either way.
    	if (result == 0) {
            IFilenameAction.videoFilenameCallback(videoFilename);
    	}else {
    		IFilenameAction.videoFilenameCallback("");
    	}
    	videoFilename = "";

        return result;
    }



    public synchronized boolean hasPermission() {
        return bConnected;
    }
    public synchronized int setWidHeighFps(int w, int h, int fps) {
        // Format changes are refused with -1 while the main stream flag is set; stopStream or
        // stopSpecStream(Main_Camera_Stream) clears it.
        if(isStartStream) {
            return -1;
        }
        return GMSetFormat(w, h, fps);
    }
    public synchronized int startStream(int w, int h, int fps) {
        int ret = -1;

        // Returns -1 if the stream is already started or the native call returned -1. Any other
        // native result is normalized to 0 and marks the stream started, so for example a native 3
        // gives 0.
        if(!isStartStream) {
        	ret = GMStartStream(w, h, fps);
        	if (ret != -1) {
        		isStartStream = true;
        		ret = 0;
        	}
        }
        return ret;
    }
    public synchronized boolean changeCameraStream(int mode) {
	// An MJPEG switch that already happened returns true without a native call. Only MJPEG sets a
	// flag, so other modes always reach native code.
	if (mode == Mjpeg_Stream && isStartMjStream) {
		return true;
	}
        // A native result of 0 counts as success.
        if (GMChangeStream(mode) == 0) {
		if (mode == Mjpeg_Stream){
			isStartMjStream = true;
		}
		return true;
	}else {
		return false;
	}
    }
    public synchronized void stopStream() {
        // Clears only the main stream flag; the MJPEG flag stays set until
        // stopSpecStream(Mjpeg_Stream) or stopSpecStream(4).
        GMStopStream();
        isStartStream = false;
    }
    public synchronized void stopSpecStream(int streamType) {
        // Flags are cleared before the native stop. The value 4, which release uses, clears both
        // flags, and any other value changes no flag but still reaches native code.
        if(streamType == Main_Camera_Stream){
            isStartStream = false;
        }else if(streamType == Mjpeg_Stream){
            isStartMjStream = false;
        }else if (streamType == 4) {
		isStartStream = false;
		isStartMjStream = false;
	}
        GMStopSpecStream(streamType);
    }

    public synchronized int init(int vid, int pid) {
        // Does not update the connection flag that hasPermission reads; only initFd does.
        return GMInit(vid, pid);
    }

    public synchronized boolean initFd(int vid, int pid, int fd, String usbfs) {
        int ret = GMInitFd(vid, pid, fd, usbfs);
        // Native results 0 and -2 both count as connected; anything else clears the flag, and the
        // flag is returned.
        if(ret == 0 || ret == -2){
            bConnected = true;
        } else {
            bConnected = false;
        }
        return bConnected;
    }


    public synchronized void deInit() {
        GMDeinit();
    }

    public synchronized void setParcelFileDescriptor(int parcelFileDescriptorFd) {
        GMSetShareMemFd(parcelFileDescriptorFd);
    }
    public synchronized boolean changeMode(int mode) {
        return GMChangeMode(mode);
    }
    public synchronized int getFramerate() {
        return GMGetFramerate();
    }

    public synchronized int getFileNum(int mode) {
        return GMGetFileNum(mode);
    }

    public synchronized String getFileName(int idx, int mode) {
        return GMGetFileName(idx, mode);
    }

    public synchronized int getFileDuration(int idx) {
        return GMGetFileLength(idx);
    }

    public synchronized boolean playFile(String filename, int mode) {
        return GMPlayFile(filename, mode);
    }

    public synchronized boolean pausePlayFile() {
        return GMPausePlayFile();
    }

    public synchronized boolean stopPlayFile() {
        return GMStopPlayFile();
    }
    public synchronized int getLeftPlayTime() {
        return GMGetLeftPlayTime();
    }

    public synchronized boolean resumePlayFile() {
        return GMResumePlayFile();
    }
    public synchronized byte[] GetFileInfo(String filename, int mode){
        return GMGetFileInfo(filename, mode);
    }


    public synchronized boolean setRes(int res) {
        return GMSetRes(res);
    }

    public synchronized boolean setRecordLength(int length) {
        return GMSetRecordLength(length);
    }

    public synchronized boolean setFreq(int freq) {
        return GMSetFreq(freq);
    }

    public synchronized boolean snapshot() {
        return GMSnapshot();
    }

    public synchronized boolean startRecord(){
        return GMStartRecord();
    }

    public synchronized boolean stopRecord() {
        return GMStopRecord();
    }

    public synchronized boolean audioCtrl(int audio) {
        return GMAudioCtrl(audio);
    }
    /**
     * Most methods from here on are not synchronized, unlike those above, so they can run alongside
     * a locked call; setDevCMD through lockFile further down are synchronized.
     */
    public boolean formatCard(){

        return GMFormatCard();
    }
    public boolean setTime(int year, int mon, int day,int hour, int min, int sec){

        return GMSetTime(year, mon, day, hour, min, sec);
    }
    public boolean setGsensorStatus(int level){
        return GMSetGsensorStatus(level);
    }
    public boolean setImageMirros(int on){
        return GMSetImageMirror(on);
    }
    public boolean setImageReversal(int on){
        return GMSetImageReversal(on);
    }
    public boolean setTvOut(int on){
        return GMSetTvOut(on);
    }

    public int getGsensorValueStatus(){
        return GMGetGsensorValueStatus();
    }

    public int getImageMirrorStatus(){
        return GMGetImageMirrorStatus();
    }
    public int getImageReversalStatus(){
        return GMGetImageReversalStatus();
    }
    public int getTvOutStatus(){
        return GMGetTvOutStatus();
    }

    public boolean getVideoStatus(){
        return GMGetVideoStatus();
    }
    public boolean getAudioStatus(){
        return GMGetAudioStatus();
    }
    public boolean getTFCardStatus(){
        return GMGetTFCardStatus();
    }

    public boolean getGsensorStatus(){
        return GMGetGsensorStatus();
    }
    public int getResolution(){
        return GMGetDevResolution();
    }
    public int getRecordLength(){
        return GMGetRecordLength();
    }
    public int getFrequence(){
        return GMGetFrequence();
    }
    public boolean setSeekPlayingTime(int second) {
        return GMSeekPlayTime(second);
    }
    public boolean OpenReadFile(String filename, int type) {
        // Passes the filename and type straight to native code; the Java side keeps no open-file
        // state.
        return GMOpenReadFile(filename, type);
    }
    public int OpenReadFileLength(String filename, int type) {
        return GMGetReadFileLength(filename, type);
    }
    public byte[] ReadFileData(int len) {
        return GMGetReadFileData(len);
    }
    public void CloseReadFile() {
        GMCloseReadFile();
    }
    public boolean GetSnapShotStatus() {
        return GMGetSnapShotStatus();
    }
    public boolean getSDNeedFormat() {
        return GMGetSDNeedFormat();
    }
    public boolean setTargetY(int value) {
        return GMSetTargetY(value);
    }

    public int getTargetY() {
        return GMGetTargetY();
    }
    public void setLockManual() {
        GMSetLockManual();
    }
    public int CheckForMatTFCardStatus() {
        // Reads GMGetFormatProgress, not a card status call.
        return GMGetFormatProgress();
    }
    public int setMjpegPreviewDisplay(Surface surface, int width, int height){
        // The orientation argument is always 0.
        return GMSetPreviewDisplay(surface, width, height, 0);
    }
    // --------------------------------------
    // CallBack
    public interface DataCallback {
        void frameCallback(byte[] frame, int len, int type);
        void MJframeCallback(byte[] frame, int len);
    }
    public interface DataErrorCallback {
        void frameErrorCallback(int data);
    }
    public void setCallback(DataCallback datacallback) {
        // Replaces the static listener shared by frameCallback and frameCallback_MJ; release
        // passes null here.
        callback = datacallback;
    }
    
    public interface DevUpgradeCallback {
        void UpgradeCallback(int len, int completeLen);
    }
    
    public void setDevUpgradeCallback(DevUpgradeCallback callback){
    	// Stored statically, so upgradeCallback reaches it no matter which instance set it.
    	mDevUpgradeCallback = callback;
    }
    public String getDevVersion(){
        return GMGetDevVersion();
    }
    public void setErrorCallback(DataErrorCallback errorcallback){
        // Stored statically for frameErrorCallback, replacing any earlier listener.
        dataErroeCallback = errorcallback;
    }
    
    public String byte2String(byte[] b){
    	// Each byte is masked with 0xff so negative values print as two hex digits, and single
    	// digits get a leading zero. For example, {0x0A, (byte)0xFF} gives "0a" then "ff", so
    	// "0aff".
    	StringBuffer sBuffer = new StringBuffer();
    	for(int i = 0; i< b.length; i++){
    		String temp = Integer.toHexString(b[i] & 0xff);
    		if(temp.length() == 1){
    			sBuffer.append("0" + temp);
    		}else{
    			sBuffer.append(temp);
    		}
    	}
    	return sBuffer.toString();
    }
    
    public byte[] String2byte(String s){
    	// Reads two hex characters per byte: "0aff" gives {10, (byte)255}, that is {10, -1}. An
    	// odd-length string throws StringIndexOutOfBoundsException on the last pair, and a non-hex
    	// pair throws NumberFormatException.
    	byte[] ret = new byte[s.length()/2];
    	int k = 0;
    	for(int i = 0; i < s.length();){
    		ret[k++] = (byte) Integer.parseInt(s.substring(i, i+2), 16);
    		i += 2;
    	}
    	return ret;
    }
    public boolean getTFCardStatusForce(){
        return GMGetTFCardStatusForce();
    }

    public synchronized void setDevCMD(int iCmd) {
    	
    	GMCmdSet(iCmd);           
    }
    
    public synchronized void setDevIntCMD(int iCmd, int iVal) {
    	GMCmdSetInt(iCmd, iVal);
    }

    public synchronized int getDevIntCMD(int iCmd) {
    	return GMCmdGetInt(iCmd);
    }
    
    public synchronized void deleteFile(int iType, String aFileName) {
    	GMCmdDeleteFile(iType, aFileName);
    }

    public synchronized void unLockFile(int iType, String aFileName) {
    	GMCmdUnLockFile(iType, aFileName);
    }
    
    public synchronized void lockFile(int iType, String aFileName) {
    	GMCmdLockFile(iType, aFileName);
    }
    /**
     * enable/disable parking monitor
     * @param status switch status
     */
    public void setParkingMonitorSwitch(int status){
    	// Calls GMCmdSetInt directly, without the instance lock that setDevIntCMD takes.
    	GMCmdSetInt(68, status);
    }

    /**
     * @return parking monitor switch status
     */
    public int getParkingMonitorSwitch(){
    	// Reads through GMCmdGetInt directly, bypassing getDevIntCMD and its lock.
    	return GMCmdGetInt(69);
    }
    
    public void StreamPause(){
    	GMCmdStreamPause();
    }
    
    public void StreamStart(){
    	GMCmdStreamStart();
    }
}
