package com.dorvodex.carkit.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dorvodex.carkit.R;
import com.dorvodex.carkit.manager.UsbDeviceMgr;
import com.dorvodex.carkit.service.MiniWindowService;
import com.dorvodex.usbcamera.SimCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest {
    @Rule public TemporaryFolder drive = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void setUp() throws Exception {
        SimCamera.reset();
        SimCamera.attach(drive.getRoot(), null);
        UsbDeviceMgr.initInstance(app).initMscCamera();
        freshFloatWindow(app);
    }

    // As in a new process: Robolectric renews the window manager for each test, the app's window singleton stays.
    public static void freshFloatWindow(Context app) throws Exception {
        Field instance = FloatWindowView.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        FloatWindowManager.getInstance().initFloatWindow(app);
    }

    @After public void tearDown() {
        if (UsbDeviceMgr.getInstance() != null) UsbDeviceMgr.getInstance().destroy();
        SimCamera.reset();
    }

    @Test public void smallWindowSnapsMovesQuitsAndKeepsItsPlace() throws Exception {
        Robolectric.buildService(MiniWindowService.class).create();
        assertTrue(FloatWindowManager.getInstance().isShowing());
        View window = shownWindow();
        window.findViewById(R.id.id_snap).performClick();
        TextView hint = (TextView) window.findViewById(R.id.id_tv_toast_str);
        for (int i = 0; i < 100 && (hint.getVisibility() != View.VISIBLE || SimCamera.files(3).length == 0); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(app.getString(R.string.capture_success), hint.getText().toString());
        assertEquals(1, SimCamera.files(3).length);
        UsbDeviceMgr.getInstance().switch2PlaybackMode(); // no snapshot while the camera plays back
        window.findViewById(R.id.id_snap).performClick();
        String failed = app.getString(R.string.main_capture_failed);
        for (int i = 0; i < 100 && !failed.equals(hint.getText().toString()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(failed, hint.getText().toString());
        UsbDeviceMgr.getInstance().swtich2NormalMode();

        WindowManager.LayoutParams at = (WindowManager.LayoutParams) window.getLayoutParams();
        int x = at.x + 60, y = at.y + 40;
        touch(window, MotionEvent.ACTION_DOWN, 100, 100);
        touch(window, MotionEvent.ACTION_MOVE, 160, 140);
        touch(window, MotionEvent.ACTION_UP, 160, 140);
        window.findViewById(R.id.id_quit).performClick();
        assertFalse(FloatWindowManager.getInstance().isShowing());
        assertNull(shownWindow());

        Robolectric.buildService(MiniWindowService.class).create();
        at = (WindowManager.LayoutParams) shownWindow().getLayoutParams();
        assertEquals(x + "," + y, at.x + "," + at.y);
        FloatWindowManager.getInstance().releasePopupWindow();
    }

    @Test public void smallWindowOnApi25UsesAnOverlayTypeThatExistsThere() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            Robolectric.buildService(MiniWindowService.class).create();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // TYPE_APPLICATION_OVERLAY came with API 26
        assertEquals(WindowManager.LayoutParams.TYPE_PHONE, ((WindowManager.LayoutParams) shownWindow().getLayoutParams()).type);
        FloatWindowManager.getInstance().releasePopupWindow();
    }

    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private View shownWindow() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            if (view.findViewById(R.id.id_quit) != null) return view;
        }
        return null;
    }
}
