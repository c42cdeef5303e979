/*
 * Plays back a recorded file from the device reached through UsbDeviceMgr. A start thread fetches
 * the file's resolution and length, waits for the surface, then creates the decoder and AudioTrack
 * and starts device playback with a frame callback. Frames from that callback go to MediaDecoder,
 * and decoded audio returned through AudioData is queued and written to the AudioTrack by its own
 * thread. A second thread advances the seek bar once per second as the playback clock, and a
 * Handler runs the menu auto-hide and a recurring card-state check. Pause, seek and replay
 * coordinate with the audio thread through mWaitAudio and mAudioLock.
 */
package com.dorvodex.carkit.activity;

import android.app.Activity;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvodex.carkit.R;
import com.dorvodex.carkit.SynApplication;
import com.dorvodex.carkit.manager.UsbDeviceMgr;
import com.dorvodex.carkit.utils.ActivityStack;
import com.dorvodex.carkit.utils.AudioMgr;
import com.dorvodex.carkit.utils.MediaDecoder;
import com.dorvodex.carkit.utils.ThreadSleepUtil;
import com.dorvodex.carkit.utils.WaitProgressDialog;
import com.dorvodex.carkit.view.DecoderErrorInterface;
import com.dorvodex.usbcamera.mscCamera;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Receives decoded audio through AudioData and audio-focus changes through onAudioFocusChange;
 * both feed the same pause and queue state used by the UI handlers.
 */
public class BackPlayActivity extends Activity implements MediaDecoder.AudioCallBack, AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = BackPlayActivity.class.getSimpleName();

    private Button mIvBack;
    private TextView mTvName;
    private SeekBar mSeekBar;
    private TextView mTvTotalTime;
    private TextView mTvCurrentTime;
    private ImageView mPlaySwitch;
    private SurfaceView mSurfaceView;

    /**
     * Set on the UI thread once the clock passes mDuration; while set, CMD_TF_STATE skips its card
     * query, and seek and replay clear it.
     */
    private boolean isPlayEnd; //回放结束标志
    private int mScreenWidth;
    private int mScreenHeight;
    private String mAliases; //回放文件别名
    private String mFileName;
    private int mFileType;
    /**
     * Clock units, one per second of the clock thread. Starts from the intent extra and is
     * replaced by the file-info reply when that reply has at least 12 bytes; it is the seek bar
     * maximum and the end threshold.
     */
    private int mDuration;
    /**
     * Written by SurplusTimeThread and read by the UI runnables it posts.
     */
    private int mCurrentTime;
    /**
     * Stops the clock thread from advancing; toggled by the play button, set by a permanent focus
     * loss, cleared by a seek.
     */
    private boolean mIsPaused = false;
    private WaitProgressDialog mWaitProgressDialog; //收到第一帧视频回调前，为避免黑屏，显示等待对话框。

    private StartStream mStartStream;
    private MediaDecoder mediaDecoder;
    private SurplusTimeThread mSurplusTimeThread;

    /**
     * Set by the first audio buffer longer than 8 bytes; until then the audio thread only sleeps.
     */
    private boolean mStartAudioDecode = false;
    private boolean mStartVideoDecode = false;

    /**
     * Set by every frame that arrives while the surface is ready, and the clock thread waits for
     * it before counting.
     */
    private boolean mShowPreview;//实际显示画面开始
    /**
     * Gates both StartStream and frameCallback. onStop clears it before releasing the decoder so
     * later frames are dropped at the top of frameCallback.
     */
    private boolean mIsInitEnd = false; //Surfaceview初始化完毕
    private AudioMgr mAudioMgr; // 音频管理器
    private AudioTrack mAudioTrack;
    private AudioDecodeThread mAudioDecodeThread;
    private VideoDecodeThread mVideoDecodeThread;
    /**
     * Ensures CLOSE_WAIT_DIALOG closes the dialog and starts card polling only once, however many
     * copies are queued.
     */
    private boolean isCloseDialog;
    /**
     * True only when MediaDecoder.initAudioDecoder returned true.
     */
    private boolean mAudioCodec;
    /**
     * While true, the audio thread blocks on mAudioLock. Any code that clears it must hold the
     * lock and call notifyAll.
     */
    private boolean mWaitAudio;

    /**
     * Becomes true after 20 frames have been counted since the first accepted start frame; from
     * then on video goes to the decoder with -1 instead of 1000.
     */
    boolean isReady;
    private Surface mSurface;

    /**
     * Stays 1, the 1280x720 path, when the file-info reply is missing or shorter than 12 bytes.
     */
    private int resolution = 1; //分辨率标志：1080为0， 720为1

    private UsbDeviceMgr mUsbDeviceMgr = UsbDeviceMgr.getInstance();
    private ConcurrentLinkedQueue<byte[]> mAudioQueue = null; //队列：保存解码后的音频数据
    private ConcurrentLinkedQueue<byte[]> mVideoQueue = null; //队列：保存待解码的视频数据

    /**
     * Guards mWaitAudio changes together with the wait and notifyAll calls on the audio thread.
     */
    private Object mAudioLock = new Object();

    private int buf_size;
    private int frame_num; //读到SPS/PPS/I帧后计数，才送到解码器，防止花屏

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_back_play);
        ActivityStack.getInstance().addActivity(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Display defaultDisplay = getWindow().getWindowManager().getDefaultDisplay();
        mScreenWidth = defaultDisplay.getWidth();
        mScreenHeight = defaultDisplay.getHeight();

        //intent接收文件名、总时长、类型
        mFileName = getIntent().getStringExtra("name");
        mDuration = getIntent().getExtras().getInt("duration");
        mFileType = getIntent().getExtras().getInt("type");
        mAliases = getIntent().getStringExtra("aliases");
        // Views must exist before the threads start, because both post updates to mSeekBar and the
        // time labels.
        initControl();
        //初始化音频管理器
        mAudioMgr = SynApplication.getAudioMgrInstance();
        //请求音频焦点
        mAudioMgr.requestFocusForBackPlay(this);
        //线程开启
        if (mSurplusTimeThread == null) {
            // The clock thread starts idle and does nothing until mShowPreview is set.
            mSurplusTimeThread = new SurplusTimeThread();
            mSurplusTimeThread.start();
        }
        if (mStartStream == null) {
            // The StartStream constructor runs here on the UI thread, so the wait dialog is shown
            // before the stream thread runs.
            mStartStream = new StartStream();
            mStartStream.start();
        }
        // Any menu visible in the layout at start is hidden; hideMenu does nothing if the menu is
        // already gone.
        hideMenu();
        MediaDecoder.setAudioCallBack(this);
        // The queues are created after the threads and the audio callback are set up. No audio
        // thread exists yet at this point, because initMedia only runs once the surface is ready.
        mAudioQueue = new ConcurrentLinkedQueue<byte[]>();
        mVideoQueue = new ConcurrentLinkedQueue<byte[]>();
    }

    private void initControl() {
        mIvBack = findViewById(R.id.id_iv_camera_backplay_back);
        mIvBack.setOnClickListener(new BackOnClick());

        mTvName = findViewById(R.id.id_tv_camera_backplay_name);
        mTvName.setText(mFileName);
        mSurfaceView = findViewById(R.id.id_sv_camera_backplay);
        mSurfaceView.getHolder().addCallback(mCallback);
        mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mSurfaceView.setOnClickListener(new SurfaceOnClick());

        mSeekBar = findViewById(R.id.seekBar);
        mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);

        mTvTotalTime = findViewById(R.id.tv_total_time);
        mTvCurrentTime = findViewById(R.id.tv_current_time);

        mPlaySwitch = findViewById(R.id.iv_play);
        mPlaySwitch.setOnClickListener(new PlaySwitchOnClick());

        findViewById(R.id.id_rl_play_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMenu(DefaultTimeOut, true);
            }
        });

        findViewById(R.id.id_ll_bottom_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMenu(DefaultTimeOut, true);
            }
        });

        findViewById(R.id.id_ll_seek_main).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Widens the seek bar's touch area: a touch up to 50 px above or below the bar's
                // hit rect is forwarded to the bar, and anything farther out is ignored.
                Rect seekRect = new Rect();
                mSeekBar.getHitRect(seekRect);
                if (event.getY() < (seekRect.top - 50) || event.getY() > (seekRect.bottom + 50)) {
                    return false;
                }
                // The forwarded event is pinned to the bar's vertical centre, and x is made
                // relative to the bar's left edge and clamped to its width. For example, with left
                // 100 and width 400, a touch at x 550 becomes 450 and is clamped to 400.
                float y = seekRect.top + seekRect.height() / 2;
                float x = event.getX() - seekRect.left;
                if (x < 0) {
                    x = 0;
                } else if (x > seekRect.width()) {
                    x = seekRect.width();
                }
                MotionEvent seekEvent = MotionEvent.obtain(event.getDownTime(),
                        event.getEventTime(), event.getAction(), x, y, event.getMetaState());
                return mSeekBar.onTouchEvent(seekEvent);
            }
        });
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            // Only a permanent loss (AUDIOFOCUS_LOSS) pauses playback; transient losses and focus
            // gains change nothing here.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                mAudioMgr.abandonFocus(this);
                mWaitAudio = true;
                mUsbDeviceMgr.pausePlayback();
                mPlaySwitch.setBackgroundResource(R.drawable.play_btn_play_);
                // Set rather than toggled: a loss while already paused keeps playback paused.
                mIsPaused = true;

                showMenu(DefaultTimeOut, false);
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        mAudioMgr.abandonFocus(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops pending menu and card-check messages so none run after teardown.
        mHandler.removeCallbacksAndMessages(null);
        mAudioMgr.abandonFocus(this);
        // Device playback stops before the decoder and the threads are torn down.
        mUsbDeviceMgr.stopPlayback();
        mIsInitEnd = false;
        if (mediaDecoder != null) {
            delDecoder();
        }
        stopAudioThread();
        stopVideoThread();
        if (mAudioTrack != null) {
            mAudioTrack.release();
        }
        // Leaving the foreground ends the activity, so a return always starts a fresh playback.
        finish();
    }


    @Override
    protected void onDestroy() {
        mAudioMgr.abandonFocus(this);
        super.onDestroy();
        // Both threads are stopped only through their run flags, and the start thread has usually
        // already ended by clearing its own flag.
        if (mSurplusTimeThread != null) {
            mSurplusTimeThread.stopSurplusTimeThread();
            mSurplusTimeThread = null;
        }
        if (mStartStream != null) {
            mStartStream.stopStartStream();
            mStartStream = null;
        }
        ActivityStack.getInstance().removeActivity(this);
    }

    final SurfaceHolder.Callback mCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Publishing the surface lets StartStream proceed with decoder setup.
            mSurface = holder.getSurface();
            mIsInitEnd = true;
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            mIsInitEnd = false;
            mSurface = null;
        }
    };

    private static final int CLOSE_WAIT_DIALOG = 0;
    private static final int MENU_OUT = 1;
    private static final int CHECK_TF_STATE = 2;
    private static final int CMD_TF_STATE = 3;


    private static final int DefaultTimeOut = 8000;

    private Handler mHandler = new Handler() {
        public void dispatchMessage(Message msg) {
            // The switch runs after the default dispatch, so messages are handled here rather than
            // in handleMessage.
            super.dispatchMessage(msg);
            switch (msg.what) {
                case CLOSE_WAIT_DIALOG: //收到视频后,关闭等待
                    if (isCloseDialog) {
                        break; //重复的消息不再开启TF轮询
                    }
                    stopProgressDialog();
                    isCloseDialog = true;
                    // Starts the recurring card check: CHECK_TF_STATE after 2 s and, if no frame
                    // has set isTFCard yet, CMD_TF_STATE after 3 s.
                    checkTFState(); //发个状态，防止TF拔出不刷新问题
                    break;

                case CHECK_TF_STATE://循环刷TF状态，防止TF拔出
                    // Each CHECK clears isTFCard and schedules the next round. A CMD one second
                    // later still sees false only if no frame arrived in between.
                    isTFCard = false;
                    checkTFState();
                    break;

                case CMD_TF_STATE://获取TF状态
                    if (!isTFCard && !isPlayEnd) {
                        // When the forced status query returns false, both pending checks are
                        // removed and polling stops until a seek, replay or dialog close starts it
                        // again.
                        if (!mUsbDeviceMgr.getTFCardStatusForce()) {
                            mHandler.removeMessages(CHECK_TF_STATE);
                            mHandler.removeMessages(CMD_TF_STATE);
                            return;
                        }
                    }
                    break;
                case MENU_OUT:
                    hideMenu();
                    break;
            }
        }
    };

    @Override
    public void AudioData(byte[] buf) {
        // Buffers of 8 bytes or fewer are dropped; the first valid one enables the audio thread's
        // polling.
        if (buf != null && buf.length > 8) {
            mStartAudioDecode = true;
            mAudioQueue.add(buf);
        }
    }

    // 返回按钮
    class BackOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finish();
        }
    }

    private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Card polling is stopped during the seek and restarted by checkTFState at the end of
            // this method.
            mHandler.removeMessages(CHECK_TF_STATE);
            mHandler.removeMessages(CMD_TF_STATE);/////////删除TF状态刷新
            isPlayEnd = false;

            showMenu(DefaultTimeOut, true); //seek显示menu,刷新UI
            // 跳转到拖动位置
            int progress = seekBar.getProgress();
            // The clock thread reads mSeekBar's progress on each tick, so it continues counting
            // from the dragged position.
            mUsbDeviceMgr.setSeekPlayTime(progress);
            if (mAudioQueue != null) {
                // Clears audio decoded before the seek so it does not play after the jump.
                mAudioQueue.clear();
            }
            // notifyAll wakes the audio thread if it was paused.
            mIsPaused = false;
            synchronized (mAudioLock) {
                mWaitAudio = false;
                mAudioLock.notifyAll();
            }
            mPlaySwitch.setBackgroundResource(R.drawable.play_btn_pause_);
            checkTFState();
        }

    };

    class PlaySwitchOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            showMenu(DefaultTimeOut, true);
            // playAgain is set only after the clock has passed mDuration. The clock runs only
            // while not paused, so mIsPaused is already false here and is left untouched.
            if (playAgain) {
                mAudioMgr.requestFocusForBackPlay(BackPlayActivity.this);
                mPlaySwitch.setBackgroundResource(R.drawable.play_btn_pause_);
                playAgain = false;
                mHandler.removeMessages(CHECK_TF_STATE);
                mHandler.removeMessages(CMD_TF_STATE);
                isPlayEnd = false; //重播
                // Replay is a seek to 0 followed by the same queue clear and audio wake-up a user
                // seek uses.
                mUsbDeviceMgr.setSeekPlayTime(0);
                mSeekBar.setProgress(0);
                if (mAudioQueue != null) {
                    mAudioQueue.clear();
                }
                synchronized (mAudioLock) {
                    mWaitAudio = false;
                    mAudioLock.notifyAll();
                }
                checkTFState();
                return;
            }

            if (!mIsPaused) {
                // Pausing only raises the flag, without the lock; the audio thread blocks at its
                // next check.
                mWaitAudio = true;
                mUsbDeviceMgr.pausePlayback();
                mPlaySwitch.setBackgroundResource(R.drawable.play_btn_play_);
            } else {
                mAudioMgr.requestFocusForBackPlay(BackPlayActivity.this);
                mUsbDeviceMgr.resumePlayback();
                synchronized (mAudioLock) {
                    mWaitAudio = false;
                    mAudioLock.notifyAll();
                }
                mPlaySwitch.setBackgroundResource(R.drawable.play_btn_pause_);
            }
            // Toggled after either branch, so it records the state the button was just switched
            // to.
            mIsPaused = !mIsPaused;
        }
    }

    private void showMenu(int timeDelayed, boolean isRemove) {
        // When hidden, the menu fades in over 200 ms and a hide is scheduled. When visible,
        // isRemove decides whether earlier pending hides are cancelled first. With isRemove false,
        // calls at t=0 and t=3 s leave hides at 8 s and 11 s; the menu goes at 8 s and the later
        // message finds it gone.
        if (findViewById(R.id.id_ll_bottom_menu).getVisibility() == View.GONE) {
            AnimationSet animationSet = new AnimationSet(true);
            AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
            alphaAnimation.setDuration(200);
            animationSet.addAnimation(alphaAnimation);

            mPlaySwitch.setVisibility(View.VISIBLE);
            mPlaySwitch.startAnimation(animationSet);
            findViewById(R.id.id_rl_play_title).setVisibility(View.VISIBLE);
            findViewById(R.id.id_ll_bottom_menu).setVisibility(View.VISIBLE);

            findViewById(R.id.id_rl_play_title).startAnimation(animationSet);
            findViewById(R.id.id_ll_bottom_menu).startAnimation(animationSet);
            mHandler.sendEmptyMessageDelayed(MENU_OUT, timeDelayed);
        } else {
            if (isRemove) {
                mHandler.removeMessages(MENU_OUT);
            }
            mHandler.sendEmptyMessageDelayed(MENU_OUT, timeDelayed);
        }
    }

    private void hideMenu() {
        // Checking visibility makes duplicate MENU_OUT messages harmless.
        if (findViewById(R.id.id_ll_bottom_menu).getVisibility() == View.VISIBLE) {
            mHandler.removeMessages(MENU_OUT);
            findViewById(R.id.id_rl_play_title).setVisibility(View.GONE);
            findViewById(R.id.id_ll_bottom_menu).setVisibility(View.GONE);
            mPlaySwitch.setVisibility(View.GONE);
        }
    }

    class SurfaceOnClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (findViewById(R.id.id_ll_bottom_menu).getVisibility() == View.VISIBLE) {
                hideMenu();
            } else {
                showMenu(DefaultTimeOut, false);
            }
        }
    }

    class SurplusTimeThread extends Thread {

        /**
         * Cleared by onDestroy, which ends the loop after the current sleep.
         */
        private volatile boolean isrun;

        public void stopSurplusTimeThread() {
            isrun = false;
        }

        @Override
        public void run() {
            super.run();
            isrun = true;

            while (isrun) {
                // The clock holds still until video has been shown and playback is running.
                if (!mShowPreview || mIsPaused) { //未出画面或暂停时，不更新进度
                    ThreadSleepUtil.sleep(500);
                    continue;
                }
                // Reading progress each tick picks up seeks. Example: progress 59 with duration 60
                // becomes 60 and is shown; on the next tick 61 exceeds 60 and the end state is
                // entered.
                mCurrentTime = mSeekBar.getProgress();
                mCurrentTime++;
                if (mCurrentTime <= mDuration) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An in-range tick clears playAgain, so a seek back after the end
                            // turns replay off again.
                            playAgain = false;
                            mPlaySwitch.setBackgroundResource(R.drawable.play_btn_pause_);
                            mTvCurrentTime.setText(SynApplication.getInstance().secToTime(mCurrentTime));
                            mSeekBar.setProgress(mCurrentTime);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isPlayEnd = true;
                            mPlaySwitch.setBackgroundResource(R.drawable.play_btn_play_);
                            // The playAgain guard shows the menu once at the end, not on every
                            // later tick while the clock stays past the end.
                            if (!playAgain) {
                                playAgain = true;
                                showMenu(DefaultTimeOut, false);
                            }
                        }
                    });
                }
                // One tick per second, which makes progress and mDuration count seconds of this
                // loop.
                ThreadSleepUtil.sleep(1000);
            }
        }
    }

    class StartStream extends Thread {
        private volatile boolean isrun;
        StartStream(){ // 开启等待
            startProgressDialog();
        }
        public void stopStartStream() {
            isrun = false;
        }
        @Override
        public void run() {
            super.run();
            isrun = true;
            // Blocking device request, done on this thread so it stays off the UI thread.
            byte[] recv_data = mUsbDeviceMgr.GetFileInfo(mFileName, mFileType);
            //回包有效时，解析分辨率和总时长
            if (null != recv_data && recv_data.length >= 12) {
                // The reply is read as resolution in bytes 0-3 and duration in bytes 8-11; bytes
                // 4-7 are not used.
                System.arraycopy(recv_data, 0, res_buf, 0, 4);
                resolution = SynApplication.getInstance().byte2int(res_buf);
                System.arraycopy(recv_data, 8, durtion_buf, 0, 4);
                mDuration = SynApplication.getInstance().byte2int(durtion_buf);
                runOnUiThread(new Runnable() {
                    public void run() {
                        mTvTotalTime.setText(SynApplication.getInstance().secToTime(mDuration));
                        mSeekBar.setMax(mDuration);
                    }
                });
            }

            while (isrun) {
                // Polls every 50 ms until surfaceCreated has published a surface.
                if (!mIsInitEnd || mSurface == null) {
                    ThreadSleepUtil.sleep(50);
                    continue;
                }
                // The decoder is created with the surface before device playback starts, so the
                // first frames have somewhere to go.
                initMedia();
                // Resolution 0 selects 1920x1080 at 25, and any other value selects 1280x720 at
                // 30; initMedia makes the same choice for the decoder.
                if (resolution == 0) {
                    mUsbDeviceMgr.initPlayback(1920, 1080, 25);
                } else {
                    mUsbDeviceMgr.initPlayback(1280, 720, 30);
                }
                mUsbDeviceMgr.setPlaybackFile(mFileName, mFileType, dataCallback, null);
                startVideoThread(); //回放开始后才开启, 停止时不开启
                // Setup runs once, after which the thread ends.
                isrun = false;
            }
        }
    }

    /**
     * Scratch buffers reused by StartStream to pass four reply bytes to byte2int.
     */
    private byte[] res_buf = new byte[4];
    private byte[] durtion_buf = new byte[4];

    //初始化解码器
    private void initMedia() {

        // The decoder is created only once, and mAudioCodec records whether its audio side
        // initialized.
        if (mediaDecoder == null) {
            mediaDecoder = new MediaDecoder();
            if (resolution == 0) {
                mediaDecoder.initVideoDecoder(mSurface, 1920, 1080);
            } else {
                mediaDecoder.initVideoDecoder(mSurface, 1280, 720);
            }
            if (mediaDecoder.initAudioDecoder()) {
                mAudioCodec = true;
            }
        }

        //UAN设备音频采样率16k，其余8k
        int sampleRateInHz     = SynApplication.S_DEV_VERSION.contains("UAN") ? 16000 :8000 ;

        // The sample rate depends on whether S_DEV_VERSION contains "UAN". UAN devices get exactly
        // the minimum buffer size, and others get four times it.
        buf_size = AudioTrack.getMinBufferSize(sampleRateInHz, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (mAudioTrack == null) {
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, SynApplication.S_DEV_VERSION.contains("UAN")? buf_size  : buf_size * 4, AudioTrack.MODE_STREAM);
        }
        startAudioThread();
    }

    private void startAudioThread() {
        // At most one audio thread; stopAudioThread nulls the reference so a later start creates a
        // new one.
        if (mAudioDecodeThread == null) {
            mAudioDecodeThread = new AudioDecodeThread();
            mAudioDecodeThread.start();
        }
    }

    private void stopAudioThread() {
        mStartAudioDecode = false;
        if (mAudioDecodeThread != null) {
            mAudioDecodeThread.stopAudioDecodeThread();
            // Setting the flag and then interrupting breaks the thread out of mAudioLock.wait, so
            // the loop can see isrun false and exit.
            mAudioDecodeThread.interrupt();
            mAudioDecodeThread = null;
        }
    }

    private void startVideoThread() {
        if (mVideoDecodeThread == null) {
            mVideoDecodeThread = new VideoDecodeThread();
            mVideoDecodeThread.start();
        }
    }

    private void stopVideoThread() {
        mStartVideoDecode = false;
        // Resets the warm-up count used by frameCallback.
        frame_num = 0;
        if (mVideoDecodeThread != null) {
            mVideoDecodeThread.interrupt();
            mVideoDecodeThread = null;
        }
    }

    class AudioDecodeThread extends Thread {
        private volatile boolean isrun;
        private byte[] audio_buff;

        public void stopAudioDecodeThread() {
            isrun = false;
        }


        @Override
        public void run() {
            super.run();
            isrun = true;
            // play is called once; later writes stream into the same track.
            if (mAudioTrack != null)
                mAudioTrack.play();

            // When mWaitAudio is set, the thread waits on mAudioLock until a resume, seek or replay
            // clears it and calls notifyAll, both under the lock; stopAudioThread interrupts it to
            // end the wait.
            while (isrun) {
                // The unlocked check avoids taking the lock on every pass. The inner loop rechecks
                // under the lock, so a notifyAll sent before the wait starts is not lost.
                if (mWaitAudio) {
                    try {
                        synchronized (mAudioLock) {
                            while (mWaitAudio) {
                                mAudioLock.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (!mStartAudioDecode) {
                    ThreadSleepUtil.sleep(33);
                    continue;
                }
                if (mAudioQueue != null) {
                    audio_buff = mAudioQueue.poll();
                }
                // A null from an empty queue is skipped, and nothing is written.
                if (audio_buff != null && mAudioTrack != null) {
                    mAudioTrack.write(audio_buff, 0, audio_buff.length);
                }
            }
        }
    }

    class VideoDecodeThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                // Interruption from stopVideoThread ends the loop, either at this check or as an
                // InterruptedException from a sleep.
                while (!interrupted()) {
                    if (!mStartVideoDecode) {
                        Thread.sleep(33);
                        continue;
                    }
                    if (mVideoQueue != null && !mVideoQueue.isEmpty()) {
                        byte[] buff = mVideoQueue.poll();
                        Log.d(TAG, "video buf size:" + mVideoQueue.size());
                        if (mediaDecoder != null) {
                            mediaDecoder.startVideoDecode(buff, buff.length, -1);
                        }
                        // Paces queued buffers at least 25 ms apart.
                        Thread.sleep(25);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void startProgressDialog() { //显示等待对话框
        // Shown at most once; stopProgressDialog nulls the field, so a later call would create a
        // new dialog.
        if (mWaitProgressDialog == null) {
            mWaitProgressDialog = WaitProgressDialog.createDialog(this);
            mWaitProgressDialog.setMessage("");
            mWaitProgressDialog.show();
        }
    }


    private void stopProgressDialog() {
        if (mWaitProgressDialog != null) {
            mWaitProgressDialog.dismiss();
            mWaitProgressDialog = null;
        }
    }


    /**
     * 检查TF卡有没有状态
     */
    private void checkTFState() {
        // CHECK_TF_STATE always comes back after 2 s, while CMD_TF_STATE is added only when no
        // frame has been seen since the last reset.
        mHandler.sendEmptyMessageDelayed(CHECK_TF_STATE, 2 * 1000);
        if (!isTFCard) {
            mHandler.sendEmptyMessageDelayed(CMD_TF_STATE, 3 * 1000);
        }
    }

    private void delDecoder() {
        if (mediaDecoder != null) {
            // Releases both decoder halves and nulls the reference, which makes frameCallback skip
            // decoding.
            mediaDecoder.releaseVideoDecode();
            mediaDecoder.releaseAudioDecode();
            mediaDecoder = null;
        }
    }

    /**
     * Set once the first accepted start frame has arrived; after that, every frame takes the
     * counting path.
     */
    boolean i_frame_flag;
    byte[] frameHeader = new byte[5];
    /*********************************************************************
     * 功能：读到SPS／I帧后，再送解码器，防止花屏。
     **********************************************************************/
    mscCamera.DataCallback dataCallback = new mscCamera.DataCallback() {

        // Runs on the device's callback thread. Every frame, even one dropped for lack of a
        // surface, marks the card as present.
        @Override
        public void frameCallback(byte[] buf, int length, int type) {
            Log.d(TAG, "h264 buf size:" + buf.length + ",  frametype:" + type);

            isTFCard = true;
            if (!mIsInitEnd) {
                return;  //Surface未就绪时丢弃数据
            }

            mShowPreview = true;

            if (null != mediaDecoder) {
                if (!isReady) {
                    //第一帧须为SPS(7)或I帧(0x65)，否则丢弃继续等待
                    if( !i_frame_flag ) {
                        // Only the first frame after setup is tested: it must begin with a 00 00
                        // 00 01 start code followed by a NAL type of 7, or by the byte 0x65.
                        // Frames that fail are dropped until one passes.
                        System.arraycopy(buf, 0, frameHeader, 0, 5);
                        if ((buf[0] == 0x00 && buf[1] == 0x00 && buf[2] == 0x00 && buf[3] == 0x01 && (buf[4] & 0x1f) == 7) //SPS
                                || (frameHeader[0] == 0x00 && frameHeader[1] == 0x00 && frameHeader[2] == 0x00 && frameHeader[3] == 0x01 && frameHeader[4] == 0x65)) { //I frame

                            mShowPreview = true; //标记为真：允许进度条走动
                            i_frame_flag = true;
                            frame_num++;

                            // Frames with type 4 go to the audio decoder and all other types to
                            // video, in each of the three stages.
                            if (type == 4) {
                                if (mAudioCodec && null != mediaDecoder) {
                                    if( SynApplication.S_DEV_VERSION.contains("UAN") ){
                                        // 按帧头中的帧长截取音频数据丢入解码器
                                        byte[] audiobuff = extractAudioFrame(buf);
                                        if (audiobuff != null) {
                                            mediaDecoder.startAudioDecode(audiobuff); //传原始数据,去掉7个字节;
                                        }
                                    } else {
                                        mediaDecoder.startAudioDecode(buf); //其他设备传原始数据
                                    }
                                }
                            } else {
                                mediaDecoder.startVideoDecode(buf, length, 1000);
                            }
                        }

                    } else { //累计20帧后进入正常解码

                        // Counting continues from the accepted start frame, so isReady turns true
                        // on the 19th frame after it.
                        frame_num ++;
                        if( frame_num >= 20 ) {
                            isReady = true;
                        }
                        if (type == 4) {
                            if(mediaDecoder != null){
                                if( SynApplication.S_DEV_VERSION.contains("UAN") ){
                                    byte[] audiobuff = extractAudioFrame(buf);
                                    if (audiobuff != null) {
                                        mediaDecoder.startAudioDecode(audiobuff); //传原始数据,去掉7个字节;
                                    }
                                } else {
                                    mediaDecoder.startAudioDecode(buf); //其他设备传原始数据
                                }
                            }
                        } else {
                            mediaDecoder.startVideoDecode(buf, length, 1000);
                        }
                    }
                } else {
                    if (type == 4) {
                        if(mediaDecoder != null){
                            if( SynApplication.S_DEV_VERSION.contains("UAN") ){
                                byte[] audiobuff = extractAudioFrame(buf);
                                if (audiobuff != null) {
                                    mediaDecoder.startAudioDecode(audiobuff); //传原始数据,去掉7个字节;
                                }
                            } else {
                                mediaDecoder.startAudioDecode(buf); //其他设备传原始数据
                            }
                        }
                    } else {
                        // After warm-up, video is passed with -1 instead of the 1000 used during
                        // warm-up.
                        mediaDecoder.startVideoDecode(buf, length, -1);
                    }
                }

                // CLOSE_WAIT_DIALOG is posted for every frame until the handler sets
                // isCloseDialog, so several may queue; the handler acts on the first only.
                if (!isCloseDialog) { //收到数据后，关闭等待Dialog
                    mHandler.sendEmptyMessage(CLOSE_WAIT_DIALOG); //关闭加载对话框
                }
            }
        }

        @Override
        public void MJframeCallback(byte[] buf, int length) {
        }
    };

    // 按帧头中的帧长截取音频数据（去掉7字节帧头），帧长无效时返回null
    private byte[] extractAudioFrame(byte[] buf) {
        // Returns null for input shorter than the 7-byte header.
        if (buf == null || buf.length < 7) {
            return null;
        }
        byte[] header = new byte[7];
        System.arraycopy(buf, 0, header, 0, 7);
        // The header becomes 56 binary digits, and characters 30-42 form a 13-bit length that
        // covers the header plus payload.
        String audio_str = bytes2BinaryStr(header).substring(30, 43);
        // Example: if those 13 bits read 0000010000111, which is 135, then 128 payload bytes are
        // copied from offset 7.
        int payloadLength = Integer.parseInt(audio_str, 2) - 7;
        // A length smaller than the header, or larger than the data present, yields null instead
        // of a short copy.
        if (payloadLength < 0 || payloadLength > buf.length - 7) {
            return null;
        }
        byte[] audiobuff = new byte[payloadLength];
        System.arraycopy(buf, 7, audiobuff, 0, payloadLength);
        return audiobuff;
    }

    // 字节转换二进制字符串
    public String bytes2BinaryStr(byte[] bArray) {
        String outStr = "";
        int pos = 0;
        // Each byte becomes 8 digits, high nibble first; for example, 0xA5 gives "10100101".
        for (byte b : bArray) {
            //高四位
            pos = (b & 0xF0) >> 4;
            outStr += binaryArray[pos];
            //低四位
            pos = b & 0x0F;
            outStr += binaryArray[pos];
        }
        return outStr;
    }

    /**
     * Indexed by a 4-bit value from 0 to 15, giving its four-digit binary form.
     */
    private String[] binaryArray =
            {"0000","0001","0010","0011",
                    "0100","0101","0110","0111",
                    "1000","1001","1010","1011",
                    "1100","1101","1110","1111"};

    // 二进制字符串转成十进制数值
    public int BinaryToDecimal(int binary) {
        // Reads the decimal digits of the argument as binary digits, lowest first; for example,
        // 101 gives 1 + 0*2 + 1*4 = 5. A 0 argument returns 0.
        int decimal = 0;
        int p = 0;
        while (true) {
            if (binary == 0) {
                break;
            } else {
                int temp = binary % 10;
                decimal += temp * Math.pow(2, p);
                binary = binary / 10;
                p++;
            }
        }
        return decimal;
    }


    /**
     * Set when the clock passes the end, and cleared by in-range ticks and by replay; it makes the
     * play button restart from 0.
     */
    private boolean playAgain = false; //播放结束后，点击播放按钮从头重播
    private DecoderErrorInterface mDecoderErrorInterface = new DecoderErrorInterface() {
        @Override
        public void senDecoderError() {
        }
    };

    /**
     * Starts true, so the first checkTFState call schedules no CMD_TF_STATE.
     */
    private boolean isTFCard = true;
}
