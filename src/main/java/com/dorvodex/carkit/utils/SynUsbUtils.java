/*
 * Lists mount points by running shell commands in a new process and parsing their text output. It
 * also wraps Environment for the primary external storage path and state. getMountPathList reads
 * /proc/mounts and keeps only directories the app can both read and write, falling back to the
 * external storage directory on any exception. getUsbPathsList parses "mount" output and keeps
 * every mount point it finds, without checking access.
 */
package com.dorvodex.carkit.utils;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class SynUsbUtils {
    private static final String TAG = SynUsbUtils.class.getSimpleName();
    private static final boolean CODE_BUG = false;

    /**
     * 得到目录主要是为取得SD卡的挂载路径。
     */
    public static List<String> getMountPathList() {
        List<String> list = new ArrayList<String>();
        BufferedReader bufferedReader  = null;
        String path=null;
        Process process  = null;
        Runtime runtime = Runtime.getRuntime();
        try {
            process = runtime.exec("cat /proc/mounts");
            BufferedInputStream bufferedInputStream = new BufferedInputStream(
                    process.getInputStream());
            bufferedReader = new BufferedReader(new InputStreamReader(bufferedInputStream));
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                // A /proc/mounts line is space separated as device, mount point, type and options,
                // so index 1 is the mount point. A line with no space throws
                // ArrayIndexOutOfBoundsException and ends the loop in the catch.
                String[] arrays=TextUtils.split(line, " ");
                path = arrays[1];
                File file= new File(path);
                // For example, a read-only mount is skipped even though it is listed.
                if (file.isDirectory() && file.canRead() && file.canWrite()) {
                    list.add(path);
                }
            }
            if (process.waitFor() != 0) {
                process.exitValue();
            }
            bufferedReader.close();
            bufferedInputStream.close();

        } catch (Exception e) {
            // 没读到防止sd卡丢影，以防出现下载或播放时再没找到挂载点而产生空指针异常。
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
            list.add(path);
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return list;
    }

    /**
     * Handles two output layouts. In "device on /path type ...", column 2 is taken; in "device
     * /path ...", column 1 is taken. For example, "/dev/block/sda1 on /mnt/usb type vfat" yields
     * "/mnt/usb". Lines with fewer than two columns are skipped. On an IOException the paths
     * gathered so far are returned, possibly none.
     */
    public static ArrayList<String> getUsbPathsList(){
        ArrayList<String> pathsArray = new ArrayList<String>();
            try {
                final Process process = Runtime
                        .getRuntime().exec("mount");
                String strMount = "";
                InputStream inputStream = process
                        .getInputStream();
                InputStreamReader ir = new InputStreamReader(
                        inputStream);
                BufferedReader bReader = new BufferedReader(ir);
                while ((strMount = bReader.readLine()) != null) {
                    String[] columnStrings = strMount.split(" ");
                    if (columnStrings != null && columnStrings.length > 1) {
                        if (columnStrings[1].equals("on")) {
                            pathsArray.add(columnStrings[2]);
                        } else {
                            pathsArray.add(columnStrings[1]);
                        }
                    }
                }
                inputStream.close();
                ir.close();
                process.destroy();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        return pathsArray;
    }

    public static void getAllStorageInfo(){
    }

    public static String getExternalStoragePath() {
        String sdcardPath = Environment.getExternalStorageDirectory().getPath();
        Log.e(TAG,"bearlog getExternalStorageDirectory : " + sdcardPath);
        return sdcardPath;
    }

    public static String getExternalStorageState(){
        String state = Environment.getExternalStorageState();
        Log.e(TAG,"bearlog getExternalStorageState : " + state);
        return state;
    }
}
