/*
 * Mostly static helpers for the app: hex-encoding bytes, checking and force-stopping processes
 * through ActivityManager, deleting and writing files, checking the network state and the locale,
 * reading the device ID, and showing or hiding the recording feature based on the app version
 * string. The methods share no state, so they can be called in any order. isNetworkConnect is the
 * only instance method. getIMEI reaches system services through the SynApplication instance rather
 * than a Context argument.
 */
package com.dorvodex.carkit.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dorvodex.carkit.SynApplication;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

public class utils {

    /** Debug */
    private static final boolean DEBUG = false;
    /** TAG */
    private static final String TAG = "utils";

    /**
     * byte数组转换成16进制string，无空格
     *
     * @param src
     * @return
     */
    public static String bytes2HexString(byte[] src) {
        // An empty array returns an empty string.
        String ret = "";
        for (int i = 0; i < src.length; i++) {
            // Masking with 0xFF keeps negative bytes from being sign-extended, so each byte maps
            // to a value from 0 to 255. For example, {0x0A, (byte)0xFF} becomes "0AFF".
            String hex = Integer.toHexString(src[i] & 0xFF);
            if (hex.length() == 1) {
                // Single-digit values are padded so that every byte always takes exactly two
                // characters.
                hex = '0' + hex;
            }
            ret += hex.toUpperCase();
        }
        return ret;
    }

    /**
     * 根据服务名称，检测后台服务是否运行
     *
     * @param context
     * @param serviceName
     * @return
     */
    public static boolean checkServiceStatus(Context context, String serviceName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Integer.MAX_VALUE asks for every running service the system will report. Matching uses
        // the exact, fully qualified class name of each service component.
        List<ActivityManager.RunningServiceInfo> runningService = activityManager
                .getRunningServices(Integer.MAX_VALUE);
        for (int i = 0; i < runningService.size(); i++) {
            if (serviceName.equals(runningService.get(i).service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up forceStopPackage on the ActivityManager class by reflection and calls it with the
     * package name. Any exception from the lookup or the call is caught and printed, so the caller
     * gets no signal of failure.
     */
    public static void killProcess(Context context, String packageName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        Method forceStopPackage = null;
        try {
            forceStopPackage = activityManager.getClass().getDeclaredMethod("forceStopPackage", String.class);
            // This allows the call to go ahead even when the method is not public.
            forceStopPackage.setAccessible(true);
            forceStopPackage.invoke(activityManager, packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 退出应用
     */
    public static void exitApp() {
        // Ends the process at once with status 0.
        System.exit(0);
    }

    /**
     * 删除文件
     *
     * @param filePath the absolute path of file
     */
    public static void deleteFile(String filePath) {
        File fileToDel = new File(filePath);
        // A missing path is skipped, and the result of delete() is ignored, so a failed delete
        // makes no noise.
        if (fileToDel.exists()) {
            fileToDel.delete();
        }
    }

    /**
     * 保存文件
     *
     * @param filePath
     * @param fileName
     * @param rgbYuv420p
     * @throws Exception
     */
    public static void saveFile(String filePath, String fileName, byte[] rgbYuv420p) throws Exception {
        // Null data writes nothing and creates no file.
        if (rgbYuv420p != null) {
            BufferedOutputStream bos = null;
            String path = filePath + '/' + fileName;
            File video = new File(path);

            // A new file is created and written in full. An existing file is opened in append
            // mode, so repeated calls with the same name join the byte arrays one after another.
            if (!video.exists()) {
                video.createNewFile();
                FileOutputStream fos = new FileOutputStream(video);
                try {
                    fos.write(rgbYuv420p, 0, rgbYuv420p.length);
                    fos.flush();
                } finally {
                    fos.close();
                }
            } else {
                try {
                    bos = new BufferedOutputStream(new FileOutputStream(video, true));
                    bos.write(rgbYuv420p);
                    bos.flush();
                } finally {
                    // 关闭流
                    if (bos != null) {
                        // Errors on close are printed rather than thrown, while write errors in
                        // either branch reach the caller.
                        try {
                            bos.close();
                        } catch (IOException ie) {
                            ie.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * @param context
     * @return 网络连接状态
     */
    public boolean isNetworkConnect(Context context) {
        // Returns true only when an active network exists, reports itself as available and is
        // CONNECTED. A missing ConnectivityManager or no active network gives false.
        ConnectivityManager connectivity =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null && info.isAvailable() && info.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            } else {
                return false;
            }
        }
        return false;

    }

    /**
     * 录音功能的显示隐藏由app版本号末8位决定
     */
    public static boolean checkRecoderSoundVisible() {
        String tempstr = SynApplication.APP_VERSION;
        // Parses the last eight characters of APP_VERSION as a decimal integer. A version string
        // shorter than eight characters, or one with non-digits there, throws instead of returning
        // false.
        int versioncode = Integer.valueOf(tempstr.substring(tempstr.length() - 8, tempstr.length()));

        // For example, a suffix of 20180101 is at least 20171020 and gives true.
        boolean recoder_visible = (versioncode >= 20171020);
        return recoder_visible;

    }

    /**
     * 获取手机IMEI号
     */
    public static String getIMEI() {
        TelephonyManager tm = (TelephonyManager) SynApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        String id = tm.getDeviceId();
        // A null or empty device ID is reported as "-1", so callers always get a non-empty string.
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        return "-1";
    }

    public static boolean isZh(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        String country = locale.getCountry();
        // True only for the zh language with country CN, ignoring case. For example, zh_TW, or zh
        // with no country, gives false.
        return language.equalsIgnoreCase("zh") && country.equalsIgnoreCase("CN");
    }

}
