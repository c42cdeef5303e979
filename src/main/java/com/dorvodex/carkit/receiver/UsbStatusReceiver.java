/*
 * Reacts to USB device and storage-media broadcasts. Device attach starts StartUvcService at once,
 * and media mount starts it after three seconds on a worker thread. Device detach on API 24+,
 * media eject and bad removal check whether the removed storage is the one the device manager
 * records. The app exits only if it matches and the app's gsj.log is still found under it.
 */
package com.dorvodex.carkit.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;

import com.dorvodex.carkit.SynApplication;
import com.dorvodex.carkit.manager.UsbDeviceMgr;
import com.dorvodex.carkit.service.StartUvcService;

import java.io.File;
import java.util.List;

/**
 * USB插拔状态监听
 */
public class UsbStatusReceiver extends BroadcastReceiver {
    private static final String TAG = UsbStatusReceiver.class.getSimpleName();
    private UsbDeviceMgr mUsbDeviceMgr;

    private static final boolean CODE_BUG = false;

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        mUsbDeviceMgr = UsbDeviceMgr.initInstance(context);

        if (action == null)
            return;
        if (action.equalsIgnoreCase("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {

            //启动service服务
            Intent service = new Intent(context, StartUvcService.class);
            context.startService(service);

        } else if (action.equalsIgnoreCase("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
            //移除USB数据设备
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        		// This branch ignores the intent and matches storage volumes by UUID against the
        		// recorded USB path.
        		checkOutNewVersionPath();
        	}

        } else if (action.equalsIgnoreCase("android.intent.action.MEDIA_MOUNTED")) {

            //延迟启动service服务
            startService(context);

        } else if(action.equalsIgnoreCase("android.intent.action.MEDIA_EJECT")){
        	checkOutOldVersionPath(intent);
        } else if(action.equalsIgnoreCase("android.intent.action.MEDIA_BAD_REMOVAL")){
        	checkOutOldVersionPath(intent);
        }

    }

    public void startService(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The delay runs on a new thread so onReceive returns at once; an interrupt
                    // during the sleep skips the start.
                    Thread.sleep(3000);
                    Intent intent = new Intent(context, StartUvcService.class);
                    context.startService(intent);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    
    /**
     * 通过广播传递过来的挂载路径与当前usb路径进行对比，
     * 如果一致且日志文件存在，则释放资源退出程序
     * @param intent
     */
    public void checkOutOldVersionPath(Intent intent) {
    	String usbPath = mUsbDeviceMgr.getUsbPath();
    	Uri uri = intent.getData();
    	if (uri != null && !TextUtils.isEmpty(usbPath)) {
    		String path = uri.getPath();
    		if (!TextUtils.isEmpty(path) && usbPath.contains(path)) {
    			String name = "/Android/data/com.dorvodex.carkit/files/gsj.log";
    			String logPath = path + name;
    			File logFile = new File(logPath);
    			if (logFile.exists()) {
    				//日志文件存在，则认为当前usb可操作，去释放相关资源。
    				UsbDeviceMgr.getInstance().destroy();
    				SynApplication.getInstance().exitApp();
    			}
    		}
    	}
    }
    
    /**
     * 通过系统接口函数的getUuid与当前usb路径进行对比，
     * 如果一致且日志文件存在，则释放资源退出程序
     */
    private void checkOutNewVersionPath() {
    	// The check is repeated here because getStorageVolumes, getUuid and isRemovable need API
    	// 24.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    		StorageManager storageManager = (StorageManager) SynApplication.getInstance().getSystemService(Context.STORAGE_SERVICE);
    		String usbPath = mUsbDeviceMgr.getUsbPath();
    		if (storageManager != null && !TextUtils.isEmpty(usbPath)) {
    			List<StorageVolume> volumes = storageManager.getStorageVolumes();
    			int len = volumes.size();
    			for(int i=0; i<len; i++){
    				StorageVolume storageVolume = volumes.get(i);
    				String uuid = storageVolume.getUuid();
    				boolean isRemovable = storageVolume.isRemovable();
    				// A volume counts only if it is removable and its UUID appears in the recorded
    				// path. Volumes with no UUID are skipped by the empty check.
    				if (!TextUtils.isEmpty(uuid) && usbPath.contains(uuid) && isRemovable) {
    					String name = "/Android/data/com.dorvodex.carkit/files/gsj.log";
    					// Keeps the recorded path up to and including the UUID. For example,
    					// usbPath /storage/1A2B/cam with uuid 1A2B gives /storage/1A2B plus the
    					// log file name.
    					String logPath = usbPath.substring(0, usbPath.indexOf(uuid)) + uuid + name;
    					File logFile = new File(logPath);
    					if (logFile.exists()) {
    						//日志文件存在，则认为当前usb可操作，去释放相关资源。
    						UsbDeviceMgr.getInstance().destroy();
    						SynApplication.getInstance().exitApp();
    					}
    				}
    			}
			}
    	}
	}

}
