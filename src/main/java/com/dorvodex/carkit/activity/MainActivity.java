/*
 * Launcher screen: live preview of the camera's main stream, the camera's status reports, and
 * buttons for snapshot, record, microphone, file browser, settings, small window and exit.
 */
package com.dorvodex.carkit.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvodex.carkit.Listener.DevConnectListener;
import com.dorvodex.carkit.R;
import com.dorvodex.carkit.SynApplication;
import com.dorvodex.carkit.manager.UsbDeviceMgr;
import com.dorvodex.carkit.service.MiniWindowService;
import com.dorvodex.carkit.service.StartUvcService;
import com.dorvodex.carkit.utils.ActivityStack;
import com.dorvodex.carkit.utils.MediaDecoder;
import com.dorvodex.usbcamera.mscCamera;

/**
 * Preview runs only while a surface exists and the camera is connected: whichever of
 * surfaceCreated or onConnect comes second starts it, and surfaceDestroyed or onDisconnect stops
 * it. Button clicks and the camera's status reports arrive through the other interfaces.
 */
public class MainActivity extends Activity implements View.OnClickListener, SurfaceHolder.Callback,
        UsbDeviceMgr.UsbCameraActionListener, DevConnectListener {
    private static final String TAG = MainActivity.class.getSimpleName();
    private UsbDeviceMgr mUsbDeviceMgr;
    private SurfaceView mSurfaceView;
    private TextView mTvStatus;
    /**
     * Volatile because frameCallback reads it on whatever thread the camera delivers frames on,
     * while startPreview and stopPreview set and clear it on the UI thread.
     */
    private volatile MediaDecoder mMediaDecoder;
    /**
     * Null while no surface exists, and startPreview will not start without it.
     */
    private SurfaceHolder mHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Registered so exitApp can finish this screen along with the others; onDestroy removes it
        // again.
        ActivityStack.getInstance().addActivity(this);
        startService(new Intent(this, StartUvcService.class));
        mUsbDeviceMgr = UsbDeviceMgr.initInstance(SynApplication.getInstance());
        mUsbDeviceMgr.setUsbCameraActionListener(this);
        mUsbDeviceMgr.setDeviceConnectListener(this);

        mTvStatus = findViewById(R.id.id_tv_status);
        // This shows only the state at creation; later changes arrive through onConnect and
        // onDisconnect.
        mTvStatus.setText(mUsbDeviceMgr.isConnected() ? R.string.main_status_connected : R.string.main_status_disconnected);
        mSurfaceView = findViewById(R.id.id_sv_preview);
        // The preview is started from surfaceCreated, not here, because the decoder needs the
        // surface.
        mSurfaceView.getHolder().addCallback(this);
        int[] buttons = {R.id.id_btn_snap, R.id.id_btn_record, R.id.id_btn_mic, R.id.id_btn_files,
                R.id.id_btn_set, R.id.id_btn_mini, R.id.id_btn_exit};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_btn_snap:
                takePhoto();
                break;
            case R.id.id_btn_record:
                // Toggles on the camera's own report: if it is recording, recording stops, and
                // otherwise it starts.
                if (mUsbDeviceMgr.GetVideoStatus()) {
                    mUsbDeviceMgr.stopRecord();
                } else {
                    mUsbDeviceMgr.startRecord();
                }
                break;
            case R.id.id_btn_mic:
                // Passes 0 when the camera reports audio on and 1 when it reports audio off.
                mUsbDeviceMgr.muteMic(mUsbDeviceMgr.GetAudioStatus() ? 0 : 1);
                break;
            case R.id.id_btn_files:
                // Cameras flagged is_double_road get FileList2Activity, and every other camera
                // gets FileListActivity.
                startActivity(new Intent(this, SynApplication.is_double_road ? FileList2Activity.class : FileListActivity.class));
                break;
            case R.id.id_btn_set:
                startActivity(new Intent(this, xcdvrSetActivity.class));
                break;
            case R.id.id_btn_mini:
                // The service shows the float window when it is created, and moving the whole task
                // back leaves only that window in view.
                startService(new Intent(this, MiniWindowService.class));
                moveTaskToBack(true);
                break;
            case R.id.id_btn_exit:
                // AppStartTest shows this stops the camera service, hides the float window, drops
                // the camera manager, finishes the screens and ends the process.
                SynApplication.getInstance().exitApp();
                break;
        }
    }

    // As the float window does it: the TF card is checked off the UI thread, then the photo taken.
    private void takePhoto() {
        new Thread() {
            @Override
            public void run() {
                if (!mUsbDeviceMgr.GetTFCardStatus()) {
                    showNotice(R.string.please_insert_tf_card);
                    return;
                }
                showNotice(mUsbDeviceMgr.takePhoto() ? R.string.capture_success : R.string.main_capture_failed);
            }
        }.start();
    }

    /**
     * Posts the toast to the UI thread because takePhoto calls this from its worker thread.
     */
    private void showNotice(final int resId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showStatus(final int resId, final boolean value) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The resource is a format string whose argument is the yes or no string, so each
                // report rewrites the one status line and only the latest report stays.
                mTvStatus.setText(getString(resId, getString(value ? R.string.main_yes : R.string.main_no)));
            }
        });
    }

    private mscCamera.DataCallback mDataCallback = new mscCamera.DataCallback() {
        @Override
        public void frameCallback(byte[] frame, int len, int type) {
            // Read once into a local, so stopPreview clearing the field between the check and the
            // call cannot leave a null decoder here.
            MediaDecoder decoder = mMediaDecoder;
            // Type 4 is audio (see BackPlayActivity); only video goes to the decoder.
            if (decoder != null && type != 4) {
                decoder.startVideoDecode(frame, len, -1);
            }
        }

        @Override
        public void MJframeCallback(byte[] frame, int len) {
        }
    };

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        startPreview();
    }

    private void startPreview() {
        // Both surfaceCreated and onConnect call this, and the decoder check keeps a second call
        // from opening a second stream.
        if (mHolder == null || !mUsbDeviceMgr.isConnected() || mMediaDecoder != null) {
            return;
        }
        // Coming back from the file browser the camera is still in playback mode.
        if (mUsbDeviceMgr.isPlaybackMode()) {
            mUsbDeviceMgr.swtich2NormalMode();
        }
        // Resolution code 0 gives 1920x1080 at 25 fps; any other code gives 1280x720 at 30 fps.
        boolean is1080 = mUsbDeviceMgr.getResolution() == 0;
        int width = is1080 ? 1920 : 1280;
        int height = is1080 ? 1080 : 720;
        Log.e(TAG, "bearlog start preview " + width + "x" + height);
        MediaDecoder decoder = new MediaDecoder();
        decoder.setLive(true);
        decoder.initVideoDecoder(mHolder.getSurface(), width, height);
        // Published before startStream so the first frames already find a decoder.
        mMediaDecoder = decoder;
        mUsbDeviceMgr.startStream(mDataCallback, null, width, height, is1080 ? 25 : 30);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared first so that an onConnect arriving later cannot start a preview without a
        // surface.
        mHolder = null;
        stopPreview();
    }

    private void stopPreview() {
        // Stops the stream before releasing the decoder, and runs even when no decoder exists.
        mUsbDeviceMgr.stopStream();
        if (mMediaDecoder != null) {
            mMediaDecoder.releaseVideoDecode();
            mMediaDecoder = null;
        }
    }

    // Posted, not run at once: a new UsbDeviceMgr reports its connect before initInstance returns it.
    @Override
    public void onConnect() {
        mTvStatus.post(new Runnable() {
            @Override
            public void run() {
                // Fetches the manager again so the field holds the instance that reported the
                // connect.
                mUsbDeviceMgr = UsbDeviceMgr.initInstance(SynApplication.getInstance());
                mTvStatus.setText(R.string.main_status_connected);
                startPreview();
            }
        });
    }

    @Override
    public void onDisconnect() {
        mTvStatus.post(new Runnable() {
            @Override
            public void run() {
                mTvStatus.setText(R.string.main_status_disconnected);
                // Runs on the UI thread like onConnect, so starts and stops never interleave.
                stopPreview();
            }
        });
    }

    @Override
    public void onTFCardStatus(boolean isInsert) {
        showStatus(R.string.main_status_tf_card, isInsert);
    }

    @Override
    public void onGsensorStatus(boolean isExist) {
        showStatus(R.string.main_status_gsensor, isExist);
    }

    @Override
    public void onBootRun(boolean isOpen2s) {
        showStatus(R.string.main_status_boot_run, isOpen2s);
    }

    @Override
    public void onRecordStatus(boolean isRecording) {
        showStatus(R.string.main_status_record, isRecording);
    }

    @Override
    public void onAudioStatus(boolean isOn) {
        showStatus(R.string.main_status_audio, isOn);
    }

    @Override
    public void onSnapShotStatus(boolean isFinished) {
        showStatus(R.string.main_status_snapshot, isFinished);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The action listener is cleared only if it still points at this screen, so a listener
        // registered later by another screen stays. The connect listener is cleared
        // unconditionally.
        if (UsbDeviceMgr.mListener == this) {
            mUsbDeviceMgr.setUsbCameraActionListener(null);
        }
        mUsbDeviceMgr.setDeviceConnectListener(null);
        ActivityStack.getInstance().removeActivity(this);
    }
}
