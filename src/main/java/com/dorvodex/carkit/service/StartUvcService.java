/*
 * Retries connecting the USB camera every two seconds on a worker thread until the device manager
 * reports a connection. It then syncs the time, requests the resolution, sends the heart-beat
 * command and posts the sync result to a main-thread handler. The worker starts on the first
 * onStart. onDestroy stops it, quits the handler thread and destroys the device manager.
 */
package com.dorvodex.carkit.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import com.dorvodex.carkit.SynApplication;
import com.dorvodex.carkit.manager.UsbDeviceMgr;
import com.dorvodex.carkit.utils.ThreadSleepUtil;

/**
 * 服务开启有两个地方
 * 一个是上电开机由Usb连接状态去启动
 * 一个是由AccStatus(钥匙启动)去启动
 * 时间同步放在服务里去进行
 */
public class StartUvcService extends Service {
    private static final String TAG = StartUvcService.class.getSimpleName();
    private static final boolean DEBUG = false;
    //最小定位时间
    private static final int SEEK_MIN = 50;

    private static final int Case_InitAdas = 0x99;

    //维持HUD硬解码条件的心跳命令
    private static final int CMD_START_HEART_BEAT = 70;

    /**
     * Set when the service object is constructed, before onCreate, and read by the worker thread.
     */
    private UsbDeviceMgr mUsbDeviceMgr = UsbDeviceMgr.initInstance(SynApplication.getInstance());
    private SynTimeThread mSynTimeThread;
    private HandlerThread mHandlerThread;
    private boolean isSynchronousTime = false;

    @Override
    public void onCreate() {
        super.onCreate();
        mHandlerThread = new HandlerThread("InitAdas");
        mHandlerThread.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new MyBinder();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        // Several receivers send start requests, but only the first creates the thread. The field
        // stays set after the thread finishes, so later starts do not rerun the loop while this
        // service instance lives.
        if (mSynTimeThread == null) {
            mSynTimeThread = new SynTimeThread();
            mSynTimeThread.start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mSynTimeThread != null) {
            // Setting the flag as well lets the loop end even if the interrupted status was
            // cleared during a sleep.
            mSynTimeThread.interrupt();
            mSynTimeThread.stopSynTimeThread();
            mSynTimeThread = null;
        }
        if (mHandlerThread != null) {
            mHandlerThread.quit();
            mHandlerThread = null;
        }
        mUsbDeviceMgr.destroy();
    }


    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
                case 0:
                    boolean result = (Boolean) msg.obj;

                    break;
                default:
                    break;
            }
        }

    };

    class MyBinder extends Binder {}

    class SynTimeThread extends Thread {

        private boolean isrun;

        public SynTimeThread() {
        }

        public void stopSynTimeThread() {
            isrun = false;
        }
        @Override
        public void run() {
            super.run();
            isrun = true;
            // One connected pass ends the loop, since that branch clears isrun.
            while (isrun && !isInterrupted()) {
                if (!mUsbDeviceMgr.isConnected()) {
                    mUsbDeviceMgr.initMscCamera();
                    ThreadSleepUtil.sleep(2000L);
                } else {

                    //与CCBOX进行时间同步，确保文件录制时间正确
                    isSynchronousTime = mUsbDeviceMgr.synchronousTime();
                    //时间同步之后,请求分辨率配置
                    mUsbDeviceMgr.getResolution();

                    //开启hudSDK解码心跳
                    mUsbDeviceMgr.setDevCMD(CMD_START_HEART_BEAT);

                    // mHandler was created with the no-argument constructor on the main thread
                    // during service construction, so the result is handled on the main looper.
                    Message message = Message.obtain();
                    message.what = 0;
                    message.obj = isSynchronousTime;
                    mHandler.sendMessage(message);
                    isrun = false;
                }
            }
        }
    }
}
