/*
 * Application entry point that sets up process-wide state at start-up and keeps it in static
 * fields for the rest of the code. onCreate stores the singleton and opens a log writer. It then
 * initialises the float window manager, loads the AdasSetting preferences, creates the USB device
 * manager and builds the usbCamera folder tree on external storage. Other classes read and write
 * the public static flags directly, so these act as shared global state with no locking. It also
 * holds small helpers: a foreground check, a little-endian byte decoder, a connectivity probe, a
 * seconds-to-clock formatter, and exitApp, which tears everything down in order and then ends the
 * process.
 */
package com.dorvodex.carkit;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.dorvodex.carkit.bean.FileBean;
import com.dorvodex.carkit.manager.UsbDeviceMgr;
import com.dorvodex.carkit.service.StartUvcService;
import com.dorvodex.carkit.utils.ActivityStack;
import com.dorvodex.carkit.utils.AudioMgr;
import com.dorvodex.carkit.utils.LogWriter;
import com.dorvodex.carkit.utils.SpeedEnum;
import com.dorvodex.carkit.view.FloatWindowManager;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class SynApplication extends Application {
    private static final String TAG = SynApplication.class.getSimpleName();
    public static final boolean TOP_VERSION = true;
    public final static boolean DEBUG = false;
    public static final String DEV_CUSTOMER = "YF";

    public static String S_DEV_VERSION;//设备版本信息
    public static String APP_VERSION = "";//应用版本信息
    public static final String APKNAME = "UsbCamera2.apk";//程序名
    public static final String IMGNAME = "cardvr_uvc_img.bin";//镜像包
    public static String APK_DOWNLOAD_URL = "https://downloads.example/uploads/app.apk";//在线更新的路径
    /**
     * Resolved once when the class loads, so this path stays fixed for the whole run.
     */
    public final static String SDCARDPATH = Environment.getExternalStorageDirectory().toString() + "/usbCamera";
    public static boolean LATER_UPGRADE = false;

    public static boolean isReleaseComplete = true;
    public static boolean isFirstConnect = true;//初次播放预览视频设置
    public static int isReadyTime = 60;
    public static boolean isMainUseVideoStatus = false;//判断主摄录制状态标记
    public static SharedPreferences sSharedPreferences;//保存设置信息
    public static boolean isBackground = false;//判断应用是否退到后台
    public static boolean isShowSamllWindow;
    public static boolean isShowing = false;

    public static boolean is_wifi_device = false;//判断是否为Wi-fi设备
    public static boolean is_cdv01 = true;

    private static SynApplication instance;
    private static AudioMgr mAudioMgr;
    public static boolean is_double_road = false;
    private UsbDeviceMgr mUsbDeviceMgr = null;

    /**
     * Filled by setLockFile and held only in memory by the code here.
     */
    private List<FileBean> mFileBeans = new ArrayList<>();
    public static SpeedEnum mSpeedEnum = SpeedEnum.SPEED_UNIT_KM;

    private static LogWriter mLogWriter;

    /**
     * Null until onCreate runs, and getAudioMgrInstance depends on it being set first.
     */
    public static SynApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any other step, so code reached from the initialisers below can already call
        // getInstance.
        instance = this;
        openLogWriter();
        APP_VERSION = "YF_SA_baseV1.4.1_B20230412";
        FloatWindowManager.getInstance().initFloatWindow(getApplicationContext());
        sSharedPreferences = getSharedPreferences("AdasSetting", Context.MODE_PRIVATE);
        mUsbDeviceMgr = UsbDeviceMgr.initInstance(getApplicationContext());
        CreateUsbCameraDirectory();//创建目录
    }


    public static void openLogWriter() {
        // The log is written to the root of external storage, not inside usbCamera. If opening
        // fails, the exception is only printed and mLogWriter keeps its previous value, which is
        // null on first start.
        File logFile = new File(Environment.getExternalStorageDirectory()+File.separator+"Syn_Log.txt");
        try {
            mLogWriter = LogWriter.open(logFile.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    //创建Usb相机目录在手机内置SD卡
    private void CreateUsbCameraDirectory() {
        // The base folder must exist first, because createFilePath uses File.mkdir, which does not
        // create missing parents, so DownLoad and Image would not be made without it.
        String path = SDCARDPATH;
        if (!checkFilePathExists(path)) {
            createFilePath(path);
        }
        CheckExternalStorage();
    }

    //检测文件路径是否存在
    private Boolean checkFilePathExists(String FilePath) {
        // Only the empty string is rejected here; a null path would throw NullPointerException at
        // the equals call.
        if (FilePath.equals("") && FilePath.length() == 0) {
            return false;
        }
        return new File(FilePath).exists();
    }

    public void setLockFile(FileBean bean) {
        // Appends without checking for duplicates, so a bean added twice appears twice.
        mFileBeans.add(bean);
    }

    public List<FileBean> getLockFile() {
        // Returns the live list itself, so changes a caller makes to it show up here.
        return mFileBeans;
    }


    //创建文件路径
    private Boolean createFilePath(String FilePath) {
        if (FilePath.equals("") && FilePath.length() == 0) {
            return false;
        }
        // mkdir returns false when the folder already exists or its parent is missing, and the
        // callers ignore the result.
        return new File(FilePath).mkdir();
    }


    private void CheckExternalStorage() {
        String DownLoadPath = SDCARDPATH + "/DownLoad";
        if (!checkFilePathExists(DownLoadPath)) {
            createFilePath(DownLoadPath);
        }

        String ImagePath = SDCARDPATH + "/Image";
        if (!checkFilePathExists(ImagePath)) {
            createFilePath(ImagePath);

        }
    }


    public String getDownLoadDir() {
        // Returns the DownLoad folder made at start with a trailing separator; for example, a root
        // of /sdcard gives /sdcard/usbCamera/DownLoad/.
        return SDCARDPATH + "/DownLoad" + File.separator;

    }


    public String getImageDir() {
        return SDCARDPATH + "/Image";

    }

    /**
     * Looks for this app's own process among the running processes. It returns true only when that
     * process is found with any importance other than foreground, and false if the list is null or
     * the process is absent. It shares a name with the static isBackground field but never updates
     * it.
     */
    public static boolean isBackground(Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) {
                if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }


    //小端字节序转int
    public int byte2int(byte[] data) {
        // Assembles four bytes in little-endian order, masking each with 0xFF so sign extension
        // cannot spill into higher bits. For example, {0x01, 0x02, 0x03, 0x04} gives 0x04030201.
        // Fewer than four elements throw ArrayIndexOutOfBoundsException.
        int ret = 0;
        ret |= (data[0] & 0xFF);
        ret |= ((data[1] & 0xFF) << 8);
        ret |= ((data[2] & 0xFF) << 16);
        ret |= ((data[3] & 0xFF) << 24);
        return ret;
    }


    /**
     * Sends a GET to a public web host (or to the carkit.ping.url setting) with a 3 second connect timeout and treats only HTTP 200 as
     * online; any other status or any IO failure returns false. Because this is network IO,
     * Android does not allow it on the main thread.
     */
    public boolean ping() {
        try {
            URL url = new URL(System.getProperty("carkit.ping.url", "https://www.baidu.com"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(3000);
            int responseCode = connection.getResponseCode();
            connection.disconnect();
            return responseCode == HttpURLConnection.HTTP_OK;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Under an hour the result is MM:SS, so 125 gives 02:05. From 3600 up it is HH:MM:SS: for
     * 3661, minute is 61, hour 1, minute then 1 and second 1, giving 01:01:01. Zero or negative
     * input gives 00:00.
     */
    public static String secToTime(int time) {
        String timeStr = null;
        int hour = 0;
        int minute = 0;
        int second = 0;
        if (time <= 0)
            return "00:00";
        else {
            minute = time / 60;
            if (minute < 60) {
                second = time % 60;
                timeStr = unitFormat(minute) + ":" + unitFormat(second);
            } else {
                hour = minute / 60;
                // At 360000 seconds or more the hour count passes 99, so the text is clamped to
                // stay within two hour digits.
                if (hour > 99)
                    return "99:59:59";
                minute = minute % 60;
                second = time - hour * 3600 - minute * 60;
                timeStr = unitFormat(hour) + ":" + unitFormat(minute) + ":" + unitFormat(second);
            }
        }
        return timeStr;
    }

    /**
     * Pads 0 to 9 with a leading zero; other values, including negatives, are printed unchanged.
     */
    private static String unitFormat(int i) {
        String retStr = null;
        if (i >= 0 && i < 10)
            retStr = "0" + Integer.toString(i);
        else
            retStr = "" + i;
        return retStr;
    }

    /**
     * 退出应用
     */
    public void exitApp() {
        // Teardown runs in a fixed order: service, float window, USB manager, tracked activities,
        // then System.exit, after which nothing in the process runs. mUsbDeviceMgr must already
        // have been set by onCreate.
        stopService(new Intent(getApplicationContext(), StartUvcService.class));
        if (FloatWindowManager.getInstance().isShowing()) {
            FloatWindowManager.getInstance().releasePopupWindow();
        }
        mUsbDeviceMgr.destroy();
        ActivityStack.getInstance().finishAllActivity();
        Log.e(TAG, "bearlog EXIT exitApp");
        System.exit(0);
    }

    /**
     * Get current AudioMgr
     */
    public static synchronized AudioMgr getAudioMgrInstance() {
        // Created lazily under the class lock, so concurrent first calls share one AudioMgr. It is
        // built from getInstance(), which is null if this runs before onCreate.
        if (mAudioMgr == null) {
            mAudioMgr = new AudioMgr(getInstance());
        }
        return mAudioMgr;
    }
}
