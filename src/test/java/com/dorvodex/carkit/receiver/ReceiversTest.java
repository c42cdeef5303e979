/*
 * Sends broadcasts through the app's manifest receivers and checks what follows. Outcomes include
 * a StartUvcService start, a camera stream halt, a set camera clock, a released manager instance
 * or an ended process. send checks that the manifest lists the receiver, delivers the intent, runs
 * the main looper and reports through ExitTrap whether the process ended. started pops one service
 * start at a time, and stream with assertHalted shows whether frames stop. Each test begins with a
 * fresh SimCamera in a temporary folder named ABCD-1234 and an initialised UsbDeviceMgr; the last
 * test checks that the DevBroadActivity trampoline starts the service.
 */
package com.dorvodex.carkit.receiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;

import com.dorvodex.carkit.ExitTrap;
import com.dorvodex.carkit.activity.DevBroadActivity;
import com.dorvodex.carkit.manager.UsbDeviceMgr;
import com.dorvodex.carkit.service.StartUvcService;
import com.dorvodex.usbcamera.SimCamera;
import com.dorvodex.usbcamera.mscCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    /**
     * Compared with the class name of each started or stopped service component.
     */
    private static final String SERVICE = StartUvcService.class.getName();
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private File mount;

    @Before public void setUp() throws Exception {
        SimCamera.reset();
        // The folder name matches the fsUuid given to the storage volume in the USB test.
        mount = tmp.newFolder("ABCD-1234");
        SimCamera.attach(mount, null);
        assertTrue(UsbDeviceMgr.initInstance(app).initMscCamera());
    }

    @After public void tearDown() {
        if (UsbDeviceMgr.getInstance() != null) UsbDeviceMgr.getInstance().destroy();
        SimCamera.reset();
    }

    /** Sends the intent through the system to the manifest's receiver; true when the process ended. */
    private boolean send(Intent intent, Class<?> receiver) {
        boolean listed = false;
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            listed |= info.activityInfo.name.equals(receiver.getName());
        }
        // Fails unless the manifest declares this receiver for the intent, before anything is
        // delivered.
        assertTrue(receiver.getSimpleName() + " for " + intent, listed);
        // An exit by the receiver surfaces as ExitTrap.Exit, caught below; the trap is uninstalled
        // in finally so it never stays in place after send.
        ExitTrap trap = ExitTrap.install();
        try {
            if (intent.getData() == null) {
                app.sendBroadcast(intent);
            } else { // Robolectric registers manifest receivers by action only: hand it to the registered one
                for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
                    if (w.broadcastReceiver.getClass() == receiver) {
                        new Handler(Looper.getMainLooper()).post(() -> w.broadcastReceiver.onReceive(w.context, intent));
                    }
                }
            }
            // Runs the broadcast and posted work on the main looper, so send returns only after
            // the receiver has run.
            shadowOf(Looper.getMainLooper()).idle();
        } catch (ExitTrap.Exit e) {
            // the receiver ended the process
        } finally {
            trap.uninstall();
        }
        return trap.exited();
    }

    private String started() {
        // Each call removes one entry from the shadow's queue of started services, so two calls in
        // a row tell one start from two.
        Intent service = shadowOf(app).getNextStartedService();
        return service == null ? null : service.getComponent().getClassName();
    }

    private static void waitFor(java.util.function.BooleanSupplier done, long millis) throws InterruptedException {
        // Polls every 20 ms and returns on timeout without failing.
        for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
    }

    private AtomicInteger stream() throws InterruptedException {
        final AtomicInteger frames = new AtomicInteger();
        // Counts frames from frameCallback only.
        assertTrue(UsbDeviceMgr.getInstance().startStream(new mscCamera.DataCallback() {
            public void frameCallback(byte[] frame, int len, int type) { frames.incrementAndGet(); }
            public void MJframeCallback(byte[] frame, int len) {}
        }, null, 0, 0, 0));
        // Waits for more than two frames so the stream is known to run before a receiver is asked
        // to stop it.
        waitFor(() -> frames.get() > 2, 2000);
        assertTrue(frames.get() > 2);
        return frames;
    }

    private static void assertHalted(AtomicInteger frames) throws InterruptedException {
        // The first pause lets frames already under way land; the count must then stay put for 250
        // ms.
        Thread.sleep(100);
        int seen = frames.get();
        Thread.sleep(250);
        assertEquals(seen, frames.get());
    }

    @Test public void accOnStartsTheServiceAccOffStopsTheCameraAndEnds() throws Exception {
        Intent nwd = new Intent(AccNwdStatusReceiver.NwdAccAction);
        // State 0x01 starts the service without ending the process; 0x05 does not end it, and the
        // later assertNull shows it starts nothing.
        assertFalse(send(new Intent(nwd).putExtra("extra_mcu_state", (byte) 0x01), AccNwdStatusReceiver.class));
        assertEquals(SERVICE, started());
        assertFalse(send(new Intent(nwd).putExtra("extra_mcu_state", (byte) 0x05), AccNwdStatusReceiver.class));
        // States 0x00, 0x02 and 0x03 each end the process and stop a stream started just before.
        for (byte state : new byte[]{0x00, 0x02, 0x03}) {
            AtomicInteger frames = stream();
            assertTrue("state " + state, send(new Intent(nwd).putExtra("extra_mcu_state", state), AccNwdStatusReceiver.class));
            assertHalted(frames);
        }
        AtomicInteger frames = stream();
        // The PW action with no extra also ends the process and halts the stream.
        assertTrue(send(new Intent(AccPwStatusReceiver.PWAccAction), AccPwStatusReceiver.class));
        assertHalted(frames);
        // No send after the first one started the service.
        assertNull(started());

        Intent ppdl = new Intent(AccPpdlStatusReceiver.ACTION_ACC_STATUS);
        String key = AccPpdlStatusReceiver.KEY_ACC_STATUS;
        // Two ACC_FIRE sends and one ACC_ON leave the process running and together start the
        // service exactly once, as the two started calls show.
        assertFalse(send(new Intent(ppdl).putExtra(key, AccPpdlStatusReceiver.ACC_FIRE), AccPpdlStatusReceiver.class));
        assertFalse(send(new Intent(ppdl).putExtra(key, AccPpdlStatusReceiver.ACC_FIRE), AccPpdlStatusReceiver.class));
        assertFalse(send(new Intent(ppdl).putExtra(key, AccPpdlStatusReceiver.ACC_ON), AccPpdlStatusReceiver.class));
        assertEquals(SERVICE, started());
        assertNull(started());
        // ACC_OFF ends the process, stops the service and leaves no manager instance.
        assertTrue(send(new Intent(ppdl).putExtra(key, AccPpdlStatusReceiver.ACC_OFF), AccPpdlStatusReceiver.class));
        assertEquals(SERVICE, shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(UsbDeviceMgr.getInstance());
    }

    @Test public void timeChangeSetsTheCameraClockAndNoiseStartsTheService() throws Exception {
        assertNull(SimCamera.clock());
        assertFalse(send(new Intent(Intent.ACTION_TIME_CHANGED), TimeChangeReceiver.class));
        // The clock is set after send returns, so it is polled, then parsed as yyyy-MM-dd HH:mm:ss
        // and required to be within 5 s of now.
        waitFor(() -> SimCamera.clock() != null, 2000);
        long set = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(SimCamera.clock()).getTime();
        assertTrue(SimCamera.clock(), Math.abs(System.currentTimeMillis() - set) < 5000);
        // A time change starts no service, while becoming noisy, caught by the same receiver,
        // does.
        assertNull(started());
        assertFalse(send(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY), TimeChangeReceiver.class));
        assertEquals(SERVICE, started());
    }

    @Test public void usbStartsTheServiceAndRemovingTheCameraReleasesItAndEnds() throws Exception {
        // Attaching a USB device starts the service at once.
        assertFalse(send(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED), UsbStatusReceiver.class));
        assertEquals(SERVICE, started());
        long sent = System.currentTimeMillis();
        assertFalse(send(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(mount)), UsbStatusReceiver.class));
        // Mounting the camera folder starts nothing right away; the start comes later, at least
        // 2900 ms after the send.
        assertNull(started());
        waitFor(() -> shadowOf(app).peekNextStartedService() != null, 5000);
        assertEquals(SERVICE, started());
        assertTrue(System.currentTimeMillis() - sent >= 2900);

        // another drive, and a path holding the camera's but without its gsj.log: nothing happens
        assertFalse(send(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(tmp.newFolder("other"))), UsbStatusReceiver.class));
        assertFalse(send(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(tmp.getRoot())), UsbStatusReceiver.class));
        // Neither eject touched the camera, so the manager still reports connected.
        assertTrue(UsbDeviceMgr.getInstance().isConnected());
        // Ejecting the camera folder ends the process and clears the manager; a bad removal ends
        // the process again even with no manager left.
        assertTrue(send(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(mount)), UsbStatusReceiver.class));
        assertNull(UsbDeviceMgr.getInstance());
        assertTrue(send(new Intent(Intent.ACTION_MEDIA_BAD_REMOVAL, Uri.fromFile(mount)), UsbStatusReceiver.class));
        assertNull(UsbDeviceMgr.getInstance());

        // A removable, mounted volume at the camera folder with fsUuid ABCD-1234 is registered
        // before the detach is sent.
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("public:8,1", mount,
                "USB", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setFsUuid("ABCD-1234").setIsRemovable(true).build());
        Intent detached = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // With gsj.log present, detaching ends the process and leaves no manager.
        assertTrue(send(detached, UsbStatusReceiver.class));
        assertNull(UsbDeviceMgr.getInstance());
        // Once gsj.log is deleted, the same detach does not end the process and a connected
        // manager exists afterwards.
        new File(SimCamera.folder(), "gsj.log").delete();
        assertFalse(send(detached, UsbStatusReceiver.class));
        assertTrue(UsbDeviceMgr.getInstance().isConnected());
    }

    @Test public void trampolineStartsTheServiceAndCloses() {
        Intent intent = new Intent().setClassName(app, DevBroadActivity.class.getName());
        // The activity must be exported; after setup it is already finishing and has started the
        // service.
        assertTrue(app.getPackageManager().resolveActivity(intent, 0).activityInfo.exported);
        DevBroadActivity activity = Robolectric.buildActivity(DevBroadActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(SERVICE, started());
    }
}
