/*
 * Shows a small overlay window with the USB camera's MJPEG preview on a SurfaceView, plus snapshot
 * and quit buttons. It supports drag to move, pinch to resize, and double-tap to open
 * MainActivity. showFloatWindow builds the window parameters, wires the child views and adds the
 * inflated layout to the WindowManager. releasePopupWindow saves the position and size, removes
 * the window and stops MiniWindowService. The surface callback connects the preview to
 * UsbDeviceMgr when the surface is created and stops the stream when it is destroyed, while
 * snapshot work runs on a background thread and reports back through mHandler.
 */
package com.dorvodex.carkit.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dorvodex.carkit.R;
import com.dorvodex.carkit.SynApplication;
import com.dorvodex.carkit.activity.MainActivity;
import com.dorvodex.carkit.manager.UsbDeviceMgr;
import com.dorvodex.carkit.service.MiniWindowService;
import com.dorvodex.usbcamera.mscCamera;

public class FloatWindowView extends LinearLayout {
    private static final String TAG = FloatWindowView.class.getSimpleName();
    private static final boolean CODE_BUG = false;

    private static FloatWindowView instance;

    private Surface mSurface;
    private SurfaceView mSurfaceView;
    /**
     * This inflated layout, not this LinearLayout, is the view added to and removed from the
     * WindowManager.
     */
    private View floatWindowView;
    private WindowManager.LayoutParams floatWindowParams;
    private WindowManager windowManager;
    /**
     * The screen size, read in showFloatWindow and used as the limit for pinch resizing.
     */
    private Point point;
    private BorderTextView mBorderTextView;

    /**
     * Message codes for mHandler. TAKING_PICTURES_END carries the photo result as a Boolean in
     * obj.
     */
    private static final int HIDE_HINT_TEXT = 1;
    private static final int DELAY_HIDE_ICON = 2;
    private static final int NO_TF_CARD_HINT = 8;
    private static final int TAKING_PICTURES_START = 16;
    private static final int TAKING_PICTURES_END = 17;

    private static final int SURFACE_PREPARE = 0;

    private UsbDeviceMgr mUsbDeviceMgr = null;
    private ImageButton imgBtnSnap;
    private ImageButton imgBtnQuit;
    private RelativeLayout rlSnap;
    private ImageView iv_camera_wait;

    private SharedPreferences spf;
    private Context mContext;


    private FloatWindowView(Context context) {
        super(context);
        this.mContext = context;
        this.windowManager = (WindowManager) SynApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        this.floatWindowView = LayoutInflater.from(mContext).inflate(R.layout.view_float_window, null);
    }


    /**
     * Creates the instance on the first call and keeps the context from that call; contexts passed
     * later are ignored.
     */
    public static FloatWindowView getInstance(Context context) {
        if (instance == null) {
            instance = new FloatWindowView(context);
        }
        return instance;
    }

    public void initFloatWindowView() {
        floatWindowParams = new WindowManager.LayoutParams();

        // Above API 23, overlays use a type that needs the overlay permission:
        // TYPE_APPLICATION_OVERLAY, which exists only from API 26, and TYPE_PHONE on 24 and 25.
        // Older versions fall back to TYPE_TOAST.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            floatWindowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            floatWindowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        } else {
            floatWindowParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        }

        // The window takes no key focus, and touches outside it pass through to whatever lies
        // behind.
        floatWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        floatWindowParams.format = PixelFormat.TRANSLUCENT;
        // With CENTER gravity, x and y are offsets from the centre of the screen, so the default
        // of 0,0 places the window in the middle.
        floatWindowParams.gravity = Gravity.CENTER;

        spf = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The starting size of 360x202 is 16:9 after integer truncation (360*9/16 = 202), which is
        // the ratio pinch resizing keeps.
        floatWindowParams.height = 202;
        floatWindowParams.width = 360;
        // Restores the position saved by releasePopupWindow, while the size always starts at the
        // values above.
        floatWindowParams.x = spf.getInt("x", 0);
        floatWindowParams.y = spf.getInt("y", 0);
        floatWindowView.setFocusableInTouchMode(true);
        floatWindowView.setOnTouchListener(new OnTouchListener() {
            private int firstDownX, firstDownY;
            private int secondDownX, secondDownY;
            private int firstParamX, firstParamY, paramX, paramY;
            private int mode = 0;// 定义一个模式,1为单指,大于1为双指
            private float oldDistance, newDistance;
            // Times of the current and previous ACTION_DOWN, used to detect a double tap.
            private long lastTime, currentTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // Lifting the finger shows the buttons again; the DELAY_HIDE_ICON message
                        // hides them.
                        setWidgetVisiable(true);
                        break;
                    case MotionEvent.ACTION_DOWN:
                        mode = 1;
                        currentTime = System.currentTimeMillis();
                        // A second down within 200 ms counts as a double tap. For example, downs
                        // at 1000 ms and 1150 ms differ by 150, so MainActivity is opened and the
                        // window is released. Otherwise, the finger position and window position
                        // are stored as the start of a drag.
                        if (currentTime - lastTime > 200) {
                            firstDownX = (int) event.getRawX();
                            firstDownY = (int) event.getRawY();
                            paramX = floatWindowParams.x;
                            paramY = floatWindowParams.y;
                            if (firstParamX == 0 || firstParamY == 0) {
                                firstParamX = paramX;
                                firstParamY = paramY;
                            }
                        } else {
                            // FLAG_ACTIVITY_NEW_TASK is needed because the context here need not
                            // be an Activity.
                            mContext.startActivity(new Intent(mContext, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            releasePopupWindow();
                        }
                        // Updated on every down, so a third tap is measured against the second
                        // one.
                        lastTime = currentTime;
                        break;
                    // Because the action is not masked, this constant matches only when the second
                    // pointer (index 1) goes down.
                    case MotionEvent.ACTION_POINTER_2_DOWN:
                        mode++;
                        oldDistance = 0; // 新的缩放从本次两指距离算起
                        secondDownX = (int) event.getRawX();
                        secondDownY = (int) event.getRawY();
                        break;
                    case MotionEvent.ACTION_POINTER_2_UP:
                        mode--;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (mode == 1) {// 拖拽逻辑
                            int tempDownX = (int) event.getRawX();
                            int tempDownY = (int) event.getRawY();
                            // A drag moves the window by the raw finger movement since
                            // ACTION_DOWN. For example, a down at raw x 100 with params x 20, and
                            // the finger now at 130, gives x = 50.
                            int dX = tempDownX - firstDownX;
                            int dY = tempDownY - firstDownY;
                            floatWindowParams.x = paramX + dX;
                            floatWindowParams.y = paramY + dY;
                            windowManager.updateViewLayout(floatWindowView, floatWindowParams);
                        } else if (mode > 1) {// 双指缩放逻辑
                            // A zero from spacing, or a baseline that was just reset, only records
                            // the distance; resizing starts on the next move.
                            newDistance = spacing(event);
                            if (oldDistance == 0 || newDistance == 0) {
                                oldDistance = newDistance;
                                break;
                            }
                            float scale = newDistance / oldDistance;// 求出缩放因子
                            // Each step is clamped between 0.9 and 1.1, so one move event changes
                            // the size by at most 10%.
                            if (scale > 1.1f) {
                                scale = 1.1f;
                            } else if (scale < 0.9f) {
                                scale = 0.9f;
                            }
                            // Changes of 2 px or less are ignored. The baseline moves only after a
                            // resize, so a slow pinch builds up until it passes this threshold.
                            float ABS = 2f;
                            // 限制设置的窗口尺寸
                            if (newDistance > oldDistance + ABS) {
                                // Growing stops once the new width would go over 78% of the screen
                                // width. On a 1080 px screen, that limit is 842.4 px.
                                if (floatWindowParams.width * scale > point.x
                                        * 0.78) {
                                    break;
                                }
                                // The compound assignment truncates to int: 360 * 1.1 gives 396,
                                // and the height becomes 396 * 9 / 16 = 222. The SurfaceView is
                                // then resized to match.
                                floatWindowParams.width *= scale;
                                floatWindowParams.height = floatWindowParams.width * 9 / 16;
                                windowManager.updateViewLayout(floatWindowView, floatWindowParams);
                                changeSurfaceSize(mSurfaceView, floatWindowParams.width, floatWindowParams.height);
                                oldDistance = newDistance;
                            } else if (newDistance < oldDistance - ABS) {
                                // Shrinking stops below 20% of the screen width, which is 216 px
                                // on a 1080 px screen.
                                if (floatWindowParams.width * scale < point.x
                                        * 0.2) {
                                    break;
                                }
                                floatWindowParams.width *= scale;
                                floatWindowParams.height = floatWindowParams.width * 9 / 16;
                                windowManager.updateViewLayout(floatWindowView, floatWindowParams);
                                changeSurfaceSize(mSurfaceView, floatWindowParams.width, floatWindowParams.height);
                                oldDistance = newDistance;
                            }
                        }
                        break;
                }
                // Returns true for every action so that the view keeps receiving the rest of each
                // gesture.
                return true;
            }
        });
    }


    /**
     * Shows or hides the snapshot button, the quit button and the snapshot container together.
     * GONE also frees the space they took in the layout.
     */
    private void setWidgetVisiable(boolean visiable) {
        imgBtnSnap.setVisibility(visiable ? View.VISIBLE : View.GONE);
        imgBtnQuit.setVisibility(visiable ? View.VISIBLE : View.GONE);
        rlSnap.setVisibility(visiable ? View.VISIBLE : View.GONE);
    }

    private void initControls(final View floatWindowView) {

        mSurfaceView = floatWindowView.findViewById(R.id.id_surface);
        // Registered before addView, so the callback is already in place when the surface is first
        // created.
        mSurfaceView.getHolder().addCallback(mCallback);
        imgBtnQuit = floatWindowView.findViewById(R.id.id_quit);
        imgBtnSnap = floatWindowView.findViewById(R.id.id_snap);
        rlSnap = floatWindowView.findViewById(R.id.id_rl_snap);
        iv_camera_wait = floatWindowView.findViewById(R.id.iv_camera_wait);
        mBorderTextView = floatWindowView.findViewById(R.id.id_tv_toast_str);

        imgBtnQuit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                releasePopupWindow();
            }
        });

        imgBtnSnap.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Keeps GetTFCardStatus and takePhoto off the calling thread. The views are
                // updated only through mHandler messages.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();

                        // Without a card, no photo is attempted and only the hint is shown.
                        if (!mUsbDeviceMgr.GetTFCardStatus()) {
                            mHandler.sendEmptyMessage(NO_TF_CARD_HINT);
                            return;
                        }
                        mHandler.sendEmptyMessage(TAKING_PICTURES_START);
                        boolean isSuccess = mUsbDeviceMgr.takePhoto();

                        Message message = Message.obtain();
                        message.what = TAKING_PICTURES_END;
                        // The boolean is boxed into obj and unboxed by the cast in the handler.
                        message.obj = isSuccess;
                        mHandler.sendMessage(message);
                    }
                }.start();
            }
        });

    }

    /**
     * Created when the view is built, so it is bound to that thread's Looper. The cases below run
     * after the default dispatch in super.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);

            switch (msg.what) {
                case DELAY_HIDE_ICON:
                    setWidgetVisiable(false);
                    break;
                case HIDE_HINT_TEXT:
                    showHintText(false, 0);
                    break;
                case NO_TF_CARD_HINT:
                    showHintText(true, R.string.please_insert_tf_card);
                    break;
                case TAKING_PICTURES_END:
                    if ((Boolean) msg.obj) {
                        showHintText(true, R.string.capture_success);

                    } else {
                        showHintText(true, R.string.main_capture_failed);
                    }
                    // Restores the normal snap icon once a capture ends, whether it succeeded or
                    // not.
                    imgBtnSnap.setImageDrawable(mContext.getResources().getDrawable(R.drawable.window_menu_snap));
                    break;
            }
        }
    };

    SurfaceHolder.Callback mCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {

            mSurface = holder.getSurface();
            // The preview starts only once the surface exists, at 848x480. The SurfaceView
            // background is then cleared so that it no longer covers the preview.
            mUsbDeviceMgr.setMjpegPreviewDisplay(mSurface, 848, 480);
            mSurfaceView.setBackgroundResource(0);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            mSurface = null;
            // Detaches the surface first, then stops the MJPEG stream.
            mUsbDeviceMgr.setMjpegPreviewDisplay(null, 848, 480);
            mUsbDeviceMgr.stopSpecStream(mscCamera.Mjpeg_Stream);
        }
    };

    /**
     * 两点的距离
     */
    private float spacing(MotionEvent event) {
        // Measures the distance between pointer indices 0 and 1 in view coordinates. Fewer than
        // two pointers gives 0, which the move logic treats as a reset of the baseline.
        if (event.getPointerCount() >= 2) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        } else {
            return 0f;
        }
    }


    public void showFloatWindow() {

        // The order matters. The USB manager and screen size must exist before touches or surface
        // callbacks use them, and the parameters and controls are set up before addView. The
        // SurfaceView is sized to the window after it is attached.
        mUsbDeviceMgr = UsbDeviceMgr.initInstance(mContext);
        point = new Point();
        windowManager.getDefaultDisplay().getSize(point);
        initFloatWindowView();
        initControls(floatWindowView);
        FloatWindowManager.IS_SHOWING = true;

        windowManager.addView(floatWindowView, floatWindowParams);
        changeSurfaceSize(mSurfaceView, floatWindowParams.width, floatWindowParams.height);

    }

    public void releasePopupWindow() {
        if (this.floatWindowView != null) {
            // Clears the flag and saves x, y, width and height before the view is removed.
            // MiniWindowService is stopped in any case.
            FloatWindowManager.IS_SHOWING = false;
            if (floatWindowParams != null) {
                spf.edit().putInt("x", floatWindowParams.x).
                        putInt("y", floatWindowParams.y).
                        putInt("width", floatWindowParams.width).
                        putInt("height", floatWindowParams.height).apply();
            }
            windowManager.removeView(this.floatWindowView);
        }
        mContext.stopService(new Intent(mContext, MiniWindowService.class));

    }

    public void changeSurfaceSize(SurfaceView surface, int width, int height) {
        // The cast requires the SurfaceView's parent to be a FrameLayout. The margins are set to
        // zero so the surface starts at the window's top-left corner.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surface.getLayoutParams();
        params.leftMargin = 0;
        params.topMargin = 0;
        params.height = height;
        params.width = width;
        surface.setLayoutParams(params);
    }

    private void showHintText(boolean visible, int resId) {

        if (visible) {
            mBorderTextView.setVisibility(View.VISIBLE);
            mBorderTextView.setText(resId);
            // Each hint that is shown hides itself 500 ms later through HIDE_HINT_TEXT.
            mHandler.sendEmptyMessageDelayed(HIDE_HINT_TEXT, 500);
        } else {
            mBorderTextView.setVisibility(GONE);
        }

    }
}
