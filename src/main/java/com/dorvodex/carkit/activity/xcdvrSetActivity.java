/*
 * Settings screen for a USB dash camera that reads the device's settings, lets the user change
 * them, formats its card and downloads app or device-image upgrades. On each resume a worker
 * thread loads the device settings into CameraConfig once per connection, then builds the list on
 * the UI thread. Tapping a row opens a dialog that writes the choice to the device and stores it
 * in CameraConfig only when the write succeeds, then redraws that row. For upgrades, a check
 * thread calls AppUpgrade or ImgUpgrade, their callbacks start a download thread, and that thread
 * reports through mHandler, which closes the shared progress dialog and removes the cached files.
 * The wait dialog and pBar are shared between threads, and are only created or closed on the UI
 * thread.
 */
package com.dorvodex.carkit.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AlertDialog.Builder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.dorvodex.carkit.R;
import com.dorvodex.carkit.SynApplication;
import com.dorvodex.carkit.adapter.xcdvrAdapter;
import com.dorvodex.carkit.customer.ClientVersion;
import com.dorvodex.carkit.manager.UsbDeviceMgr;
import com.dorvodex.carkit.utils.ActivityStack;
import com.dorvodex.carkit.utils.AppUpgrade;
import com.dorvodex.carkit.utils.CameraConfig;
import com.dorvodex.carkit.utils.ImgUpgrade;
import com.dorvodex.carkit.utils.ThreadSleepUtil;
import com.dorvodex.carkit.utils.ToastTool;
import com.dorvodex.carkit.utils.WaitProgressDialog;
import com.dorvodex.usbcamera.mscCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Implements both upgrade listeners so that AppUpgrade and ImgUpgrade, which are given this
 * activity when a check starts, can report a newer version or the newest-version case back here.
 */
public class xcdvrSetActivity extends AppCompatActivity implements AppUpgrade.OnUpdateCheckListener,
        ImgUpgrade.OnImgUpdateCheckListener
{
    private static final String TAG = xcdvrSetActivity.class.getSimpleName();
    private ListView mListView;
    /**
     * Shared device manager: every read and write of a camera setting, the format and the device
     * upgrade go through it, often from worker threads.
     */
    private UsbDeviceMgr mUsbDeviceMgr = UsbDeviceMgr.getInstance();
    /**
     * Horizontal progress dialog shared by the file download and the later device upgrade.
     * downFile creates it only when it is null, and whichever handler message closes it also sets
     * it to null, so the next download builds a fresh one.
     */
    private ProgressDialog pBar;
    /**
     * Message codes for mHandler. The download thread and the device upgrade callback send them,
     * so that closing dialogs, showing toasts and deleting files happen on the handler's thread.
     */
    private static final int DOWNLOAD_SUCCESS = 0x01;
    private static final int DOWNLOAD_FAILURE = 0x02;
    private static final int EXIT_DOWNLOAD = 0x03;
    private static final int IMG_DOWNLOAD_SUCCESS = 0x04;
    private static final int DEV_UPGRADE_SUCCESS = 0x05;

    private boolean mIsDownloading;
    private CameraConfig mCameraConfig;
    /**
     * Non-null while a format is running. FormatCard uses it to refuse a second start, and the
     * thread clears it on the UI thread when the format ends.
     */
    private ForMatTFCardThread mForMatTFCardThread;
    private xcdvrAdapter mXcdvrAdapter;
    /**
     * Indeterminate wait dialog shared by the config, resolution, check and format threads.
     * Starting it does nothing when one is already showing, so overlapping tasks share one dialog
     * and the first task to finish closes it.
     */
    private WaitProgressDialog mWaitProgressDialog;
    /**
     * Built as a field while the activity is created on the main thread, so its messages are
     * handled there. The default dispatch runs first, then the switch below.
     */
    private Handler mHandler = new Handler()
    {
        public void dispatchMessage(Message msg)
        {
            super.dispatchMessage(msg);
            switch (msg.what)
            {
                // App package finished: close the bar, then open the installer through update().
                // The APK is not deleted here because the installer still has to read it.
                case DOWNLOAD_SUCCESS:// 下载完成
                    mIsDownloading = false;
                    if (pBar != null)
                    {
                        pBar.cancel();
                        pBar = null;
                    }
                    update();
                    ToastTool.getToastTool().ToastShow(xcdvrSetActivity.this, null,
                            xcdvrSetActivity.this.getString(R.string.download_completed));
                    break;
                // The failing download could be either file, so both cached names are removed.
                case DOWNLOAD_FAILURE: // 下载失败
                    mIsDownloading = false;
                    if (pBar != null)
                    {
                        pBar.cancel();
                        pBar = null;
                    }
                    ToastTool.getToastTool().ToastShow(xcdvrSetActivity.this, null,
                            xcdvrSetActivity.this.getString(R.string.download_failed));
                    delete(new File(SynApplication.getInstance().getDownLoadDir(), SynApplication.APKNAME));
                    delete(new File(SynApplication.getInstance().getDownLoadDir(), SynApplication.IMGNAME));
                    break;
                // The image file must stay until devPgrade has read it. It is removed only when
                // DEV_UPGRADE_SUCCESS falls through to the cleanup below.
                case IMG_DOWNLOAD_SUCCESS: // 镜像下载完成, 进度框留给设备升级
                    mIsDownloading = false;
                    ToastTool.getToastTool().ToastShow(xcdvrSetActivity.this, null,
                            xcdvrSetActivity.this.getString(R.string.download_completed));
                    break;
                case DEV_UPGRADE_SUCCESS: // 设备升级完成, 随后同退出下载一样收起进度框
                    ToastTool.getToastTool().ToastShow(xcdvrSetActivity.this, null,
                            xcdvrSetActivity.this.getString(R.string.dev_upgrade_completed));
                // Also reached through fall-through from DEV_UPGRADE_SUCCESS, so after a device
                // upgrade the bar is closed and the flashed image file is deleted.
                case EXIT_DOWNLOAD:
                    if (pBar != null)
                    {
                        pBar.cancel();
                        pBar = null;
                    }
                    mIsDownloading = false;
                    delete(new File(SynApplication.getInstance().getDownLoadDir(), SynApplication.APKNAME));
                    delete(new File(SynApplication.getInstance().getDownLoadDir(), SynApplication.IMGNAME));
                    break;
            }
        }
    };

    /**
     * Offset added to the tapped position before it is compared with the two about rows. With 0,
     * positions map directly onto the row constants.
     */
    private int mCountryKey = 0;

    /**
     * Asked for together, with request code 999, when write permission is missing at the moment a
     * version check is tapped.
     */
    private static String[] PERMISSIONS_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission
            .WRITE_EXTERNAL_STORAGE};

    private AppUpgrade mAppUpgrade;
    private ImgUpgrade mImgUpgrade;
    private String[] img_describe_array = null;
    @Override
    protected void
    onCreate(@Nullable Bundle
                     savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xcdvr_set);
        ActivityStack.getInstance().addActivity(this);
        // Must exist before onResume starts GetDevConfigThread, which writes into it.
        mCameraConfig = new CameraConfig(this);
        //清除缓存文件
        delete(new File(SynApplication.getInstance().getDownLoadDir(), SynApplication.APKNAME));
        delete(new File(SynApplication.getInstance().getDownLoadDir(), SynApplication.IMGNAME));
        // Both checkers receive this activity. AppUpgrade is also used after an APK download to
        // submit user data.
        mAppUpgrade = new AppUpgrade(this);
        mImgUpgrade = new ImgUpgrade(this);
    }

    private void
    initControl()
    {
        // Runs on the UI thread after GetDevConfigThread finishes, so it runs again on every
        // resume and a new adapter replaces the old one each time.
        mListView = findViewById(R.id.id_lv_xcdvr_set);
        // 获取设备的停车监控开关
        int status = mUsbDeviceMgr.getParkingMonitorSwitch();
        // Unlike the other settings, the parking switch is read on the UI thread, and on every
        // call rather than only on first connect.
        mCameraConfig.setParkingMonitorSwitch(status);
        mXcdvrAdapter = new xcdvrAdapter(xcdvrSetActivity.this);
        mListView.setAdapter(mXcdvrAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void
            onItemClick(AdapterView<?> parent, View view, int position,
                        long id)
            {
                // The row's view is passed along because its tag holds the ViewHolder that
                // showSetValue writes into.
                onSettingItemClick(position, view);
            }
        });
    }

    private void
    startProgressDialog()
    {
        // Each worker's constructor calls this, and every worker is constructed on the UI thread,
        // so the dialog is created there before the worker starts.
        if (mWaitProgressDialog == null)
        {
            mWaitProgressDialog = WaitProgressDialog.createDialog(this);
            mWaitProgressDialog.setMessage("");
            mWaitProgressDialog.show();
        }
    }

    private void
    stopProgressDialog()
    {
        if (mWaitProgressDialog != null)
        {
            mWaitProgressDialog.dismiss();
            mWaitProgressDialog = null;
        }
    }

    /**
     * Its constructor shows the wait dialog on the constructing UI thread, and run() closes it
     * when the load is done.
     */
    class GetDevConfigThread extends Thread
    {

        GetDevConfigThread()
        {
            startProgressDialog();
        }

        public void
        run()
        {
            super.run();
            // The device is queried only on the first pass after a connection. Later resumes reuse
            // the values already in CameraConfig, because the flag is cleared only after every
            // read has finished.
            if (SynApplication.isFirstConnect)
            {
                int resolution = mUsbDeviceMgr.GetDevResolution();
                mCameraConfig.setCameraResolution(resolution);

                int durtion = mUsbDeviceMgr.GetRecordLength();
                mCameraConfig.setCameraDurtion(durtion);

                //设备的频率值
                int freq = mUsbDeviceMgr.GetFrequence();
                mCameraConfig.setCameraFrequency(freq);
                //设备的重力感应值
                int gravity_status = mUsbDeviceMgr.getGsensorValueStatus();
                mCameraConfig.setCameraGsensor(gravity_status);
                //设备的翻转状态
                int img_reversal_status = mUsbDeviceMgr.getImageReversalStatus();
                mCameraConfig.setCameraOverturn(img_reversal_status);
                //镜像状态
                int img_mirror_status = mUsbDeviceMgr.getImageMirrorStatus();
                mCameraConfig.setCameraMirror(img_mirror_status);

                int tvOut_status = mUsbDeviceMgr.getTvOutStatus();
                // Only the value 1 turns TV-out on. Any other value, such as 0 or an error code,
                // stores false.
                if (tvOut_status == 1)
                {
                    mCameraConfig.setCameraTvOut(true);
                }
                else
                {
                    mCameraConfig.setCameraTvOut(false);
                }
                SynApplication.isFirstConnect = false;
            }
            // Runs whether or not the device was queried. The dialog is closed and the list is
            // built on the UI thread, because views cannot be touched from this worker.
            runOnUiThread(new Runnable()
            {
                public
                void
                run()
                {
                    stopProgressDialog();
                    initControl();
                }
            });
        }
    }

    @Override
    protected void
    onResume()
    {
        super.onResume();
        // A new thread on each resume, so the list is rebuilt every time the screen returns.
        new GetDevConfigThread().start();
    }

    @Override
    protected void
    onPause()
    {
        super.onPause();
    }

    @Override
    protected void
    onDestroy()
    {
        super.onDestroy();
        ActivityStack.getInstance().removeActivity(this);
    }

    public boolean
    onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back closes this screen directly instead of using the default handling.
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void
    showSetValue(int item, View itemView)
    {
        String msg = "";
        // The row view's tag must be the adapter's ViewHolder, or the cast fails.
        xcdvrAdapter.ViewHolder holder = (xcdvrAdapter.ViewHolder) itemView.getTag();
        if (item == xcdvrAdapter.IMAGE_RESOLUTION)
        {
            if (mCameraConfig.getCameraResolution() == 0)
            {
                msg = this.getString(R.string.set_resolution_hd1080p);
            }
            else
            {
                msg = this.getString(R.string.set_resolution_1080p);
            }
        }
        else if (item == xcdvrAdapter.CAMERA_OVERTURN)
        {
        }
        else if (item == xcdvrAdapter.CAMERA_IMAGE_MIRROR)
        {
        }
        else if (item == xcdvrAdapter.IMAGE_DURTION)
        {
            int durtion = mCameraConfig.getCameraDurtion();
            if (durtion == 1)
            {
                msg = this.getString(R.string.set_video_duration_1m);
            }
            else if (durtion == 3)
            {
                msg = this.getString(R.string.set_video_duration_3m);
            }
            else
            {
                msg = this.getString(R.string.set_video_duration_5m);
            }
        }
        else if (item == xcdvrAdapter.CAMERA_FREQUENCY)
        {
            if (mCameraConfig.getCameraFrequency() == 0)
            {
                msg = this.getString(R.string.set_frequency_50hz);
            }
            else
            {
                msg = this.getString(R.string.set_frequency_60hz);
            }
        }
        else if (item == xcdvrAdapter.CAMERA_GSENSOR)
        {
            int status = mCameraConfig.getCameraGsensor();
            if (status == 0)
            {
                msg = this.getString(R.string.set_gravity_sensor_off);
            }
            else if (status == 1)
            {
                msg = this.getString(R.string.set_gravity_sensor_low);
            }
            else if (status == 2)
            {
                msg = this.getString(R.string.set_gravity_sensor_mid);
            }
            else if (status == 3)
            {
                msg = this.getString(R.string.set_gravity_sensor_high);
            }
        }
        holder.id_xcdvr_item_value.setText(msg);
    }

    /**
     * Writes the resolution off the UI thread. Its constructor shows the wait dialog, and the
     * choice dialog stays open until the write returns.
     */
    class setResolutionThread extends Thread
    {
        private int which;
        private View argView;
        private DialogInterface dialog;

        public setResolutionThread(int which, View view, DialogInterface dialog)
        {
            startProgressDialog();
            this.which = which;
            this.argView = view;
            this.dialog = dialog;
        }

        public void
        run()
        {
            super.run();
            // CameraConfig changes only if the device accepted the value, so after a failed write
            // the row shows the old value again.
            boolean ret = mUsbDeviceMgr.setRecordResolution(which);
            if (ret)
            {
                mCameraConfig.setCameraResolution(which);
            }
            // The row text, the wait dialog and the choice dialog are all UI objects, so they are
            // closed from the UI thread.
            runOnUiThread(new Runnable()
            {
                @Override
                public void
                run()
                {
                    showSetValue(xcdvrAdapter.IMAGE_RESOLUTION, argView);
                    stopProgressDialog();
                    dialog.dismiss();
                }
            });
        }
    }

    private void
    onSettingItemClick(int position, final View itemView)
    {
        // Tapped positions are compared with the adapter's row constants. The two about rows also
        // add mCountryKey.
        if (position == xcdvrAdapter.IMAGE_RESOLUTION)
        {
            //RM1 的镜头值不能设置
            if(mUsbDeviceMgr.getDevVersion().indexOf("RM1")!=-1){
                return;
            }
            AlertDialog.Builder builder = new Builder(this);
            builder.setTitle(this.getString(R.string.set_resolution));
            // The stored resolution is used directly as the checked index, so each resolution
            // value equals its position in the Resolution array, and the tapped index is sent to
            // the device as the value.
            builder.setSingleChoiceItems(R.array.Resolution, mCameraConfig.getCameraResolution(), new
                    DialogInterface.OnClickListener()
                    {
                        public void
                        onClick(DialogInterface dialog, int which)
                        {
                            // Resolution is the only setting written on a worker thread. The other
                            // dialogs below call the device synchronously on the UI thread.
                            new setResolutionThread(which, itemView, dialog).start();
                        }
                    });
            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
        else if (position == xcdvrAdapter.CAMERA_OVERTURN)
        {

        }
        else if (position == xcdvrAdapter.CAMERA_IMAGE_MIRROR)
        {

        }
        else if (position == xcdvrAdapter.IMAGE_DURTION)
        {
            AlertDialog.Builder builder = new Builder(this);
            builder.setTitle(this.getString(R.string.set_video_duration));
            // Maps minutes to a dialog index: 1 to 0, 3 to 1, anything else to 2. The click
            // handler reverses this, so a stored 3 preselects item 1, and tapping item 2 sends 5.
            int index = 2;
            if (mCameraConfig.getCameraDurtion() == 1)
            {
                index = 0;
            }
            else if (mCameraConfig.getCameraDurtion() == 3)
            {
                index = 1;
            }
            builder.setSingleChoiceItems(R.array.Durtion, index, new DialogInterface.OnClickListener()
            {
                public void
                onClick(DialogInterface dialog, int which)
                {
                    //选项序号转换为录像时长(分钟)
                    int durtion = 0;
                    if (which == 0)
                    {
                        durtion = 1;
                    }
                    else if (which == 1)
                    {
                        durtion = 3;
                    }
                    else
                    {
                        durtion = 5;
                    }

                    // Synchronous device write on the UI thread. The stored value is updated only
                    // when the write succeeds.
                    boolean ret = mUsbDeviceMgr.setRecordDurtion(durtion);
                    if (ret)
                    {
                        mCameraConfig.setCameraDurtion(durtion);
                    }
                    showSetValue(xcdvrAdapter.IMAGE_DURTION, itemView);
                    dialog.dismiss();
                }
            });
            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
        else if (position == xcdvrAdapter.CAMERA_FREQUENCY)
        {
            AlertDialog.Builder builder = new Builder(this);
            builder.setTitle(this.getString(R.string.set_frequency));
            // The frequency value doubles as the index, with 0 meaning 50 Hz as in showSetValue.
            builder.setSingleChoiceItems(R.array.Frequency, mCameraConfig.getCameraFrequency(), new DialogInterface
                    .OnClickListener()
            {
                public void
                onClick(DialogInterface dialog, int which)
                {
                    boolean ret = mUsbDeviceMgr.setFreq(which);
                    if (ret)
                    {
                        mCameraConfig.setCameraFrequency(which);
                    }
                    showSetValue(xcdvrAdapter.CAMERA_FREQUENCY, itemView);
                    dialog.dismiss();
                }
            });
            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
        else if (position == xcdvrAdapter.CAMERA_GSENSOR)
        {
            AlertDialog.Builder builder = new Builder(this);
            builder.setTitle(this.getString(R.string.set_gravity_sensor));
            // G-sensor levels 0 to 3 are used directly as the indexes into the Gsensor array.
            builder.setSingleChoiceItems(R.array.Gsensor, mCameraConfig.getCameraGsensor(), new DialogInterface
                    .OnClickListener()
            {
                public void
                onClick(DialogInterface dialog, int which)
                {
                    boolean ret = mUsbDeviceMgr.setGsensorStatus(which);
                    if (ret)
                    {
                        mCameraConfig.setCameraGsensor(which);
                    }
                    showSetValue(xcdvrAdapter.CAMERA_GSENSOR, itemView);
                    dialog.dismiss();
                }
            });
            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
        else if (position == xcdvrAdapter.CAMERA_FORMATTING)
        {
            // Formatting needs confirmation. Cancel only closes the dialog, and OK goes through
            // FormatCard, which refuses to start a second format.
            AlertDialog.Builder builder = new Builder(this);
            builder.setTitle(this.getString(R.string.dialog_format_title_prompt));
            builder.setMessage(this.getString(R.string.dialog_format_msg_content));
            builder.setPositiveButton(this.getString(R.string.dialog_btn_ok), new DialogInterface.OnClickListener()
            {
                public void
                onClick(DialogInterface dialog, int whichButton)
                {
                    FormatCard();
                }
            });
            builder.setNegativeButton(this.getString(R.string.dialog_btn_cancel), new DialogInterface.OnClickListener
                    ()
            {
                public void
                onClick(DialogInterface dialog, int whichButton)
                {

                }
            });
            builder.show();
        }
        else if ((position + mCountryKey) == xcdvrAdapter.CAMERA_ABOUT_APP)
        {
            AlertDialog.Builder builder = new Builder(this);
            builder.setTitle(this.getString(R.string.dialog_format_title_prompt));
            builder.setMessage(this.getString(R.string.app_version) + SynApplication.APP_VERSION);
            // false selects the app check. The device row below passes true, which selects the
            // device-image check.
            builder.setPositiveButton(this.getString(R.string.check_new_version), checkNewVersion(false));
            builder.show();
        }
        else if ((position + mCountryKey) == xcdvrAdapter.CAMERA_ABOUT)
        {
            AlertDialog.Builder builder = new Builder(this);
            builder.setTitle(this.getString(R.string.dialog_format_title_prompt));
            builder.setMessage(this.getString(R.string.dev_version) + mUsbDeviceMgr.getXcdvrDevVersion());
            builder.setPositiveButton(this.getString(R.string.check_new_version), checkNewVersion(true));
            builder.show();
        }
    }

    // "检查新版本": img为true时检查设备镜像, 否则检查应用
    private DialogInterface.OnClickListener
    checkNewVersion(final boolean img)
    {
        // The permission is checked at click time. If it is missing, only the request is made and
        // no check starts from this click.
        return new DialogInterface.OnClickListener()
        {
            public void
            onClick(DialogInterface dialog, int whichButton)
            {
                int permission = ContextCompat.checkSelfPermission(xcdvrSetActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permission != PackageManager.PERMISSION_GRANTED)
                {
                    ActivityCompat.requestPermissions(xcdvrSetActivity.this, PERMISSIONS_STORAGE, 999);
                }
                else
                {
                    // The wait dialog is shown by this constructor on the UI thread, before the
                    // worker begins its network check.
                    new CheckAppUpgradeThread(img).start();
                }
            }
        };
    }

    @Override
    public void
    getVersionInfo(ClientVersion version)
    {
        // Called with the newer app version found by the check. Its URL is saved under the APK
        // name that update() later installs.
        downFileOnUiThread(version.getVersionUrl(), SynApplication.APKNAME);
    }

    @Override
    public void
    getImgVersionInfo(ClientVersion version)
    {
        // Same route for the device image. The IMGNAME file name is what downFile uses afterwards
        // to choose the device-upgrade branch.
        downFileOnUiThread(version.getVersionUrl(), SynApplication.IMGNAME);
    }

    // 检查的回调在检查线程里: 下载从UI线程开始, downFile的进度框才会在下载线程用到它之前建好
    private void
    downFileOnUiThread(final String urlStr, final String name)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void
            run()
            {
                downFile(urlStr, name);
            }
        });
    }

    @Override
    public void
    isNewestVerison()
    {
        // The toast is posted to the UI thread because this callback is not assumed to arrive on
        // it.
        runOnUiThread(new Runnable()
        {
            @Override
            public void
            run()
            {
                ToastTool.getToastTool().ToastShow(xcdvrSetActivity.this, null,
                        xcdvrSetActivity.this.getString(R.string.already_newest_version));
            }
        });
    }

    // 设备升级进度显示在下载的进度框里
    private mscCamera.DevUpgradeCallback mDevUpgradeCallback = new mscCamera.DevUpgradeCallback()
    {
        @Override
        public void
        UpgradeCallback(int len, int completeLen)
        {
            // Copied to a local because the handler can set pBar to null on the UI thread between
            // the check and the calls.
            ProgressDialog bar = pBar;
            if (bar != null)
            {
                bar.setMax(len);
                bar.setProgress(completeLen);
            }
            // Completion is reached when the completed count reaches the total. For example, len
            // 4096 with completeLen 4096 sends DEV_UPGRADE_SUCCESS, which closes the bar and
            // deletes the image.
            if (completeLen >= len)
            {
                mHandler.sendEmptyMessage(DEV_UPGRADE_SUCCESS);
            }
        }
    };

    private void
    downFile(final String urlStr, final String name)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void
            run()
            {
                if (pBar == null)
                {
                    pBar = new ProgressDialog(xcdvrSetActivity.this);
                    pBar.setCanceledOnTouchOutside(false);
                    pBar.setOnKeyListener(new DialogInterface.OnKeyListener()
                    {

                        @Override
                        public boolean
                        onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                        {
                            // Returning false leaves every key to the dialog's own default
                            // handling.
                            return false;
                        }

                    });
                    pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    pBar.setTitle(xcdvrSetActivity.this.getString(R.string.upgrade_downloading));
                    pBar.setMessage(xcdvrSetActivity.this.getString(R.string.upgrade_please_wait));
                    pBar.setProgress(0);
                    pBar.show();
                }
            }
        });
        new Thread()
        {
            public void
            run()
            {
                try
                {
                    URL url = new URL(urlStr);
                    HttpURLConnection conn = (HttpURLConnection) url
                            .openConnection();
                    InputStream inStream = conn.getInputStream();
                    File file = new File(SynApplication.getInstance().getDownLoadDir(), name);
                    // Any earlier copy is removed so that the new download starts from an empty
                    // file.
                    if (file.exists())
                    {
                        delete(file);
                    }
                    Log.d(TAG, "file:" + file);
                    FileOutputStream fs = new FileOutputStream(file);
                    byte[] buffer = new byte[1024];
                    int len;
                    // Progress is counted in bytes. The maximum is the length the server reported,
                    // and each read adds its byte count, for example 1024 for a full buffer.
                    int total = conn.getContentLength();
                    int current = 0;
                    pBar.setMax(total);
                    while ((len = inStream.read(buffer)) != -1)
                    {
                        fs.write(buffer, 0, len);
                        current += len;
                        pBar.setProgress(current);
                    }
                    fs.flush();
                    fs.close();
                    // The file name decides what happens next. The APK goes to the installer
                    // through DOWNLOAD_SUCCESS and user data is submitted. Any other name is
                    // treated as a device image and flashed.
                    if (SynApplication.APKNAME.equals(name))
                    {
                        mHandler.sendEmptyMessage(DOWNLOAD_SUCCESS);
                        mAppUpgrade.submitAppUpdataUserdata();
                    }
                    else
                    {
                        mHandler.sendEmptyMessage(IMG_DOWNLOAD_SUCCESS);
                        // The callback is registered before devPgrade starts, so that progress
                        // from the device reaches the still-open pBar.
                        mUsbDeviceMgr.setDevUpgrade(mDevUpgradeCallback);
                        mUsbDeviceMgr.devPgrade(file.getPath());
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    // Any exception, from the connection, a read or the device calls, sends
                    // DOWNLOAD_FAILURE, which closes the bar and deletes both cached files.
                    mHandler.sendEmptyMessage(DOWNLOAD_FAILURE);
                }
            }
        }.start();
    }

    /**
     * Runs one version check on a worker thread. Its constructor shows the wait dialog on the UI
     * thread, and the ping decides whether a check runs at all.
     */
    class CheckAppUpgradeThread extends Thread
    {
        private boolean img;

        CheckAppUpgradeThread(boolean img)
        {
            startProgressDialog();
            this.img = img;
        }

        @Override
        public void
        run()
        {
            super.run();
            // 判断是否能ping通网络
            if (SynApplication.getInstance().ping())
            {
                // The check runs on this thread. Its listener callbacks post their UI work back to
                // the UI thread.
                if (img)
                {
                    mImgUpgrade.ImgVersionUpdateTask(xcdvrSetActivity.this);
                }
                else
                {
                    mAppUpgrade.VersionUpdateTask(xcdvrSetActivity.this);
                }
            }
            else
            {
                xcdvrSetActivity.this.runOnUiThread(new Runnable()
                {

                    @Override
                    public void
                    run()
                    {
                        Toast.makeText(xcdvrSetActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            // The wait dialog is closed on both paths, after the check call returns or after the
            // no-network toast.
            xcdvrSetActivity.this.runOnUiThread(new Runnable()
            {

                @Override
                public void
                run()
                {
                    stopProgressDialog();
                }
            });
        }
    }

    void
    update()
    {
        File file = new File(SynApplication.getInstance().getDownLoadDir() + "/" + SynApplication.APKNAME);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        /**
         * 在Android N(7.0)以上版本，根据标准Uri方式去访问文件，
         * 会抛出FileUriExposedException，通过FileProvider封装成 Content Uri 给第三方应用
         */
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From Android 7.0 on, the file is shared through a FileProvider content URI with read
        // permission granted. The authority string must match a provider declared for the app, or
        // getUriForFile throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(this, "com.dorvodex.carkit.fileProvider", file);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        }
        else
        {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        startActivity(intent);
    }

    void
    delete(File file)
    {
        if (file != null && file.exists())
        {
            file.delete();
        }
    }

    private synchronized void
    FormatCard()
    {
        if (mForMatTFCardThread == null)
        {
            mForMatTFCardThread = new ForMatTFCardThread();
            mForMatTFCardThread.start();
        }
    }

    /**
     * Starts the format and polls the card status every 500 ms until it leaves the in-progress
     * state. It then reports the result and clears mForMatTFCardThread on the UI thread.
     */
    class ForMatTFCardThread extends Thread
    {
        private boolean isrun;

        ForMatTFCardThread()
        {
            startProgressDialog();
        }

        public void
        stopForMatTFCardThread()
        {
            isrun = false;
        }

        public void
        run()
        {
            super.run();
            // Stops a stream on the device before sending the format command.
            mUsbDeviceMgr.stopSpecStream(4);
            mUsbDeviceMgr.FormatCard();
            isrun = true;
            while (isrun)
            {
                // 160: 格式化进行中, 161: 格式化成功, 163: 未插入TF卡
                final int status = mUsbDeviceMgr.CheckForMatTFCardStatus();
                // Any status other than in-progress ends the loop. 161 and 163 get their own
                // toasts, and every other code is reported as a failed format.
                if (status != 160)
                {
                    isrun = false;
                    xcdvrSetActivity.this.runOnUiThread(new Runnable()
                    {
                        public void
                        run()
                        {
                            if (status == 161)
                            {
                                ToastTool.getToastTool().ToastShow(xcdvrSetActivity.this, null,
                                        xcdvrSetActivity.this.getString(R.string.format_successfully));
                            }
                            else if (status == 163)
                            {
                                ToastTool.getToastTool().ToastShow(xcdvrSetActivity.this, null,
                                        xcdvrSetActivity.this.getString(R.string.please_insert_tf_card));
                            }
                            else
                            {
                                ToastTool.getToastTool().ToastShow(xcdvrSetActivity.this, null,
                                        xcdvrSetActivity.this.getString(R.string.format_failed));
                            }
                            stopProgressDialog();
                            mForMatTFCardThread = null; // 格式化结束, 可再次格式化
                        }
                    });
                    // Leaves at once, so there is no extra 500 ms sleep after the result.
                    break;
                }
                ThreadSleepUtil.sleep(500);
            }
        }
    }
}
