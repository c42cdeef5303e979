/*
 * Drives MainActivity under Robolectric against a simulated USB camera whose storage is a
 * temporary folder. setUp attaches the camera with one channel-0 recording, starts the manager's
 * MSC camera and then builds the activity. tearDown destroys the manager and resets the simulator
 * and the SynApplication flags, so each test starts alike. Tests act through clicks, hand-driven
 * surface callbacks and a broadcast, then poll the status line, the latest toast, the simulated
 * card files or a counting H.264 decoder until the expected state appears, sleeping and draining
 * the main looper in turn.
 */
package com.dorvodex.carkit.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.dorvodex.carkit.R;
import com.dorvodex.carkit.SynApplication;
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
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Gives each test a fresh root for the simulated camera, deleted after the test.
     */
    @Rule public TemporaryFolder drive = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    /**
     * Order matters: the simulator is reset before attach so nothing leaks from an earlier test,
     * and the manager is set up before the activity is built, so the activity starts with a camera
     * present.
     */
    @Before public void setUp() throws Exception {
        SimCamera.reset();
        SimCamera.attach(drive.getRoot(), null);
        // The last argument, 2, matches the two seconds between the start and end times in the
        // name.
        SimCamera.addRecording(0, "ch0_20240101080000_20240101080002.mp4", 2);
        UsbDeviceMgr.initInstance(app).initMscCamera();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After public void tearDown() {
        if (UsbDeviceMgr.getInstance() != null) UsbDeviceMgr.getInstance().destroy();
        SimCamera.reset();
        // Puts the static flags back to their defaults (is_cdv01 true, the other two false),
        // because they outlive a single test.
        SynApplication.is_cdv01 = true;
        SynApplication.is_wifi_device = SynApplication.is_double_road = false;
    }

    /** Counts the units the preview's decoder is given. */
    private static AtomicInteger decodedUnits() {
        AtomicInteger units = new AtomicInteger();
        // Registers a fake "video/avc" decoder with 64 KiB (1 << 16 = 65536) input and output
        // buffers. Each input buffer it processes runs the lambda once, which bumps the counter
        // and copies the bytes to the output.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> {
            units.incrementAndGet();
            out.put(in);
        }));
        return units;
    }

    /** Gives the preview a surface (Robolectric calls no surface callback itself) or takes it away. */
    private void surface(boolean created) {
        // Texture name 0 is only needed to build a real Surface object for the holder to hand out.
        Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override public Surface getSurface() {
                return surface;
            }
        };
        SurfaceView preview = (SurfaceView) main.findViewById(R.id.id_sv_preview);
        // created picks surfaceCreated or surfaceDestroyed, and every callback the preview
        // registered on its shadow holder receives the same fake holder.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            if (created) callback.surfaceCreated(holder); else callback.surfaceDestroyed(holder);
        }
    }

    /**
     * Sleeps first and drains the main looper so work already queued can finish, then takes the
     * count. An unchanged count after 200 ms more means no unit reached the decoder in that
     * window.
     */
    private static void assertStill(AtomicInteger units) throws InterruptedException {
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        int stopped = units.get();
        Thread.sleep(200);
        assertEquals(stopped, units.get());
    }

    /**
     * At least 10 units must arrive while the surface exists, and none once it is destroyed.
     */
    @Test public void previewFramesReachTheDecoderWhileTheSurfaceLives() throws Exception {
        AtomicInteger units = decodedUnits();
        surface(true);
        assertSoon(true, () -> units.get() >= 10);
        surface(false);
        assertStill(units);
    }

    @Test public void statusAndPreviewFollowTheCameraGoingAndComing() throws Exception {
        AtomicInteger units = decodedUnits();
        // Destroying the manager stands in for unplugging the camera; with no camera, a new
        // surface must not start decoding.
        UsbDeviceMgr.getInstance().destroy();
        assertSoon(app.getString(R.string.main_status_disconnected), this::statusLine);
        surface(true);
        assertStill(units);
        // plugged in again: the system's attach broadcast reaches UsbStatusReceiver, which finds the camera
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        assertSoon(app.getString(R.string.main_status_connected), this::statusLine);
        assertSoon(true, () -> units.get() >= 10);
        // A second unplug must again stop the flow that the re-attach started.
        UsbDeviceMgr.getInstance().destroy();
        assertSoon(app.getString(R.string.main_status_disconnected), this::statusLine);
        assertStill(units);
    }

    /**
     * SimCamera.files(3) lists card folder 3, where the snapshot is expected. After the card is
     * removed, a second click may only toast, so after reinsertion the folder still holds exactly
     * one file.
     */
    @Test public void snapshotChecksTheCardFirst() throws Exception {
        click(R.id.id_btn_snap);
        assertSoon(app.getString(R.string.capture_success), ShadowToast::getTextOfLatestToast);
        assertSoon(status(R.string.main_status_snapshot, true), this::statusLine);
        assertEquals(1, SimCamera.files(3).length);
        SimCamera.removeCard();
        assertSoon(status(R.string.main_status_tf_card, false), this::statusLine);
        click(R.id.id_btn_snap);
        assertSoon(app.getString(R.string.please_insert_tf_card), ShadowToast::getTextOfLatestToast);
        SimCamera.insertCard();
        assertEquals(1, SimCamera.files(3).length);
    }

    @Test public void recordAndMicrophoneToggleWithTheCameraReportsShown() throws Exception {
        // Recording is on at start: the first click reports it off and the second reports it on
        // again.
        click(R.id.id_btn_record);
        assertSoon(status(R.string.main_status_record, false), this::statusLine);
        click(R.id.id_btn_record);
        assertSoon(status(R.string.main_status_record, true), this::statusLine);
        click(R.id.id_btn_mic);
        assertSoon(status(R.string.main_status_audio, false), this::statusLine);
        // Turning the microphone off must reach the camera's settings as audio=0, not just the
        // status line.
        assertEquals("0", SimCamera.settings().getProperty("audio"));
        click(R.id.id_btn_mic);
        assertSoon(status(R.string.main_status_audio, true), this::statusLine);
    }

    @Test public void buttonsOpenTheirScreensAndService() throws Exception {
        click(R.id.id_btn_files);
        assertEquals(FileListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        click(R.id.id_btn_set);
        assertEquals(xcdvrSetActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Drops services started during setup, so getNextStartedService returns the one the
        // mini-window button starts.
        shadowOf(app).clearStartedServices();
        click(R.id.id_btn_mini);
        assertEquals(MiniWindowService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        UsbDeviceMgr.getInstance().destroy();
        // With this version string, the same files button must open FileList2Activity instead of
        // FileListActivity.
        SimCamera.attach(drive.getRoot(), "YF_V2.0.1-MSD_V2.0.1_RM1_IM37_B20240101");
        UsbDeviceMgr.initInstance(app);
        click(R.id.id_btn_files);
        assertEquals(FileList2Activity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private void click(int id) {
        main.findViewById(id).performClick();
    }

    /**
     * Fills the status format with the localised yes or no word; for example,
     * status(R.string.main_status_record, true) passes main_yes as its argument.
     */
    private String status(int resId, boolean value) {
        return app.getString(resId, app.getString(value ? R.string.main_yes : R.string.main_no));
    }

    private String statusLine() {
        return ((TextView) main.findViewById(R.id.id_tv_status)).getText().toString();
    }

    /**
     * Polls up to 100 times, 50 ms apart (about 5 s), draining the main looper after each pause so
     * posted UI updates run. The final assertEquals reports the last value seen on timeout.
     * expected must be non-null, because its equals is called.
     */
    private static void assertSoon(Object expected, Callable<Object> actual) throws Exception {
        for (int i = 0; i < 100 && !expected.equals(actual.call()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, actual.call());
    }
}
