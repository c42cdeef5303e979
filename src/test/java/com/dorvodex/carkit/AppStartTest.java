/*
 * Robolectric tests of how the app starts and ends: the log file, folders and preferences being
 * set up, the camera being found on a simulated drive, the camera service connecting, the exit
 * button tearing everything down, the version string deciding the device flags, and
 * SynApplication's time and byte helpers. Each test starts with a freshly attached SimCamera
 * folder and no leftover camera manager, and the static device flags are put back after every
 * test.
 */
package com.dorvodex.carkit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.dorvodex.carkit.activity.MainActivity;
import com.dorvodex.carkit.manager.UsbDeviceMgr;
import com.dorvodex.carkit.service.MiniWindowService;
import com.dorvodex.carkit.service.StartUvcService;
import com.dorvodex.carkit.view.FloatWindowManager;
import com.dorvodex.carkit.view.FloatWindowTest;
import com.dorvodex.usbcamera.SimCamera;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * One temporary folder serves the whole class, and each plug-in makes a new subfolder inside
     * it.
     */
    @ClassRule public static TemporaryFolder drives = new TemporaryFolder();
    private final SynApplication app = (SynApplication) RuntimeEnvironment.getApplication();

    private static File mount;

    // A fresh drive is plugged in before each test's Application starts, so the app's own start finds it.
    @BeforeClass public static void plugIn() throws Exception {
        SimCamera.reset();
        mount = drives.newFolder();
        SimCamera.attach(mount, null);
        UsbDeviceMgr left = UsbDeviceMgr.getInstance();
        if (left != null) { // a leftover instance would keep the next start from probing
            left.initMscCamera();
            left.destroy();
        }
    }

    /**
     * Puts back the static device flags, which probing a different camera version changes, then
     * plugs in a fresh drive for the next test.
     */
    @After public void replug() throws Exception {
        SynApplication.is_cdv01 = true;
        SynApplication.is_wifi_device = SynApplication.is_double_road = false;
        plugIn();
    }

    @AfterClass public static void unplug() {
        // Guarded because a test may end with no manager left, as the exit test does.
        if (UsbDeviceMgr.getInstance() != null) UsbDeviceMgr.getInstance().destroy();
        SimCamera.reset();
    }

    @Test public void startSetsUpAndFindsTheCameraThenTheLauncherOpens() {
        // The app's own start has already created the log file and these folders.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Syn_Log.txt").isFile());
        assertTrue(new File(SynApplication.SDCARDPATH + "/DownLoad").isDirectory());
        assertTrue(new File(SynApplication.SDCARDPATH + "/Image").isDirectory());
        // Written through the shared preferences field and read back from the AdasSetting file, so
        // that field must point at that file.
        SynApplication.sSharedPreferences.edit().putInt("speed", 2).commit();
        assertEquals(2, app.getSharedPreferences("AdasSetting", 0).getInt("speed", 0));
        UsbDeviceMgr camera = UsbDeviceMgr.getInstance();
        assertTrue(camera.isConnected());
        assertEquals(SimCamera.folder().getPath(), camera.getUsbPath());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup runs the activity through create, start and resume. The status reads connected
        // because the app start already found the camera.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals(app.getString(R.string.main_status_connected), ((TextView) main.findViewById(R.id.id_tv_status)).getText().toString());
        // The first service started is the camera service that MainActivity starts in onCreate.
        assertEquals(StartUvcService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test public void cameraServiceConnectsThenSyncsClockAndStartsHeartbeat() throws Exception {
        // Begins with no camera attached, so the fresh manager is disconnected and the service's
        // start command has to do the connecting.
        UsbDeviceMgr.getInstance().destroy();
        SimCamera.detach();
        UsbDeviceMgr camera = UsbDeviceMgr.initInstance(app);
        assertFalse(camera.isConnected());
        ServiceController<StartUvcService> service = Robolectric.buildService(StartUvcService.class).create();
        // Attached after the service is created but before its start command runs.
        SimCamera.attach(mount, null);
        service.startCommand(0, 1);
        // Polls up to 100 times at 50 ms, about 5 seconds, until the camera has received a
        // heartbeat.
        for (int i = 0; i < 100 && SimCamera.settings().getProperty("heartbeat") == null; i++) Thread.sleep(50);
        assertTrue(camera.isConnected());
        assertEquals("1", SimCamera.settings().getProperty("heartbeat"));
        // Checks that the camera clock was set to within a minute of now.
        long synced = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(SimCamera.clock()).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - synced) < 60000);
        assertTrue(camera.isSetDevTime());
        // Destroying the service disconnects the camera.
        service.destroy();
        assertFalse(camera.isConnected());
    }

    @Test public void exitReleasesEverythingAndEndsTheProcess() throws Exception {
        FloatWindowTest.freshFloatWindow(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robolectric.buildService(MiniWindowService.class).create();
        assertTrue(FloatWindowManager.getInstance().isShowing());
        // Clears the record of started services before the exit.
        shadowOf(app).clearStartedServices();
        // The trap turns System.exit into a thrown Exit, and uninstalling it in finally keeps it
        // from reaching later tests.
        ExitTrap trap = ExitTrap.install();
        try {
            main.findViewById(R.id.id_btn_exit).performClick();
            // Reached only if the click returned instead of exiting.
            fail("exitApp returned");
        } catch (ExitTrap.Exit expected) {
        } finally {
            trap.uninstall();
        }
        assertTrue(trap.exited());
        // The exit stopped the camera service, closed the float window, dropped the manager and
        // finished the screen.
        assertEquals(StartUvcService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(FloatWindowManager.getInstance().isShowing());
        assertNull(UsbDeviceMgr.getInstance());
        assertTrue(main.isFinishing());
    }

    @Test public void probingAndVariantRules() throws Exception {
        UsbDeviceMgr.getInstance().destroy();
        // Each row holds a version string, the expected is_cdv01, is_wifi_device and
        // is_double_road flags, and the expected short version. The short version is the part
        // after the dash up to _RM, plus the date after _B in parentheses, so
        // YF_V1.1.0-SW_V1.1.0_RM0_B20221130 gives SW_V1.1.0_(20221130).
        String[][] variants = {
                {SimCamera.DEFAULT_VERSION, "true false false", "SA_V1.2.3_(20230412)"},
                {"YF_V1.1.0-SW_V1.1.0_RM0_B20221130", "true true false", "SW_V1.1.0_(20221130)"},
                {"YF_V2.0.1-MSD_V2.0.1_RM1_IM37_B20240101", "false false true", "MSD_V2.0.1_(20240101)"},
                {"YF_V2.0.0-MS_V2.0.0_RM1_B20231201", "false false false", "MS_V2.0.0_(20231201)"}};
        for (String[] variant : variants) {
            SimCamera.attach(mount, variant[0]);
            UsbDeviceMgr camera = UsbDeviceMgr.initInstance(app);
            // The folder itself is probed before its gsj.log marker, which answers too.
            assertEquals(SimCamera.folder().getPath(), camera.getUsbPath());
            assertEquals(variant[0], SynApplication.S_DEV_VERSION);
            assertEquals(variant[0], variant[1], SynApplication.is_cdv01 + " " + SynApplication.is_wifi_device + " " + SynApplication.is_double_road);
            assertEquals(variant[2], camera.getXcdvrDevVersion());
            // Destroyed each time so the next initInstance probes the newly attached version.
            camera.destroy();
        }
        SimCamera.detach();
        // With no drive attached the probe fails.
        assertFalse(UsbDeviceMgr.initInstance(app).initMscCamera());
    }

    @Test public void timeAndByteRules() {
        // secToTime clamps negatives to 00:00, shows mm:ss below an hour and hh:mm:ss from an hour
        // up, and caps at 99:59:59. For example, 3661 is 1 h 1 min 1 s, which gives 01:01:01.
        assertEquals("00:00", SynApplication.secToTime(0));
        assertEquals("00:00", SynApplication.secToTime(-5));
        assertEquals("02:05", SynApplication.secToTime(125));
        assertEquals("59:59", SynApplication.secToTime(3599));
        assertEquals("01:01:01", SynApplication.secToTime(3661));
        assertEquals("99:59:59", SynApplication.secToTime(359999));
        assertEquals("99:59:59", SynApplication.secToTime(400000));
        // byte2int reads four bytes little-endian as unsigned values: {1,2,3,4} gives 0x04030201,
        // 0xff as the first byte gives 255 rather than -1, and four 0xff bytes give -1.
        assertEquals(0x04030201, app.byte2int(new byte[]{1, 2, 3, 4}));
        assertEquals(0x00800000, app.byte2int(new byte[]{0, 0, (byte) 0x80, 0}));
        assertEquals(0x000000ff, app.byte2int(new byte[]{(byte) 0xff, 0, 0, 0}));
        assertEquals(-1, app.byte2int(new byte[]{-1, -1, -1, -1}));
    }
}
