/*
 * Drives UsbDeviceMgr against SimCamera, a simulated camera attached to a temporary folder. It
 * checks that photo and short-clip paths reach the static IFilenameAction listener and that
 * upgrade progress reaches the setDevUpgrade listener. It also checks that a destroyed manager
 * does nothing. setUp resets the simulator, attaches it, initialises the manager and registers a
 * listener recording paths into two lists; tearDown undoes each step so no static state carries
 * into another test.
 */
package com.dorvodex.carkit.manager;

import static org.junit.Assert.*;

import android.app.Application;

import com.dorvodex.carkit.utils.IFilenameAction;
import com.dorvodex.usbcamera.SimCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class RemoteCallsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write lists because the clip path arrives after remoteTakeShortVideo has returned,
     * while the test thread polls the list.
     */
    private final List<String> snaps = new CopyOnWriteArrayList<>();
    private final List<String> videos = new CopyOnWriteArrayList<>();

    @Before public void setUp() throws Exception {
        SimCamera.reset();
        SimCamera.attach(tmp.newFolder("usb"), null);
        assertTrue(UsbDeviceMgr.initInstance(app).initMscCamera());
        IFilenameAction.setFilenameCallbackListener(new IFilenameAction.FilenameCallbackListener() {
            public void videoFilenameCallback(String path) { videos.add(path); }
            public void snapFilenameCallback(String path) { snaps.add(path); }
        });
    }

    @After public void tearDown() {
        IFilenameAction.setFilenameCallbackListener(null);
        // Guarded since getInstance can return null once the manager is gone, and this test
        // already destroys it.
        if (UsbDeviceMgr.getInstance() != null) UsbDeviceMgr.getInstance().destroy();
        SimCamera.reset();
    }

    private static void waitFor(java.util.function.BooleanSupplier done, long millis) throws InterruptedException {
        // Polls every 20 ms until the condition holds or millis pass; it never fails itself,
        // leaving the next assertion to report a timeout.
        for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
    }

    @Test public void photoAndClipNamesAndUpgradeProgressReachTheCaller() throws Exception {
        UsbDeviceMgr mgr = UsbDeviceMgr.getInstance();
        String photo = mgr.remoteTakePhoto();
        // The returned path is also the only snap callback, and the simulator's files(3) holds
        // just that file's name.
        assertEquals(Collections.singletonList(photo), snaps);
        assertEquals(Arrays.asList(new File(photo).getName()), Arrays.asList(SimCamera.files(3)));

        File clip = new File(tmp.getRoot(), "clip.h264");
        long start = System.currentTimeMillis();
        // A 1-second clip: the call returns true at once, with recording on and no callback yet.
        assertTrue(mgr.remoteTakeShortVideo(clip.getPath(), 1));
        assertTrue(mgr.isRecordingShortVideo());
        assertTrue(videos.isEmpty());
        waitFor(() -> !videos.isEmpty(), 3000);
        // The callback comes no sooner than the requested second, with the same path, a non-empty
        // file and recording off.
        assertTrue(System.currentTimeMillis() - start >= 1000);
        assertEquals(Collections.singletonList(clip.getPath()), videos);
        assertTrue(clip.length() > 0);
        assertFalse(mgr.isRecordingShortVideo());
        assertTrue(mgr.setRecordResolution(2));
        // After setRecordResolution(2) succeeds, a new short clip request is refused.
        assertFalse(mgr.remoteTakeShortVideo(clip.getPath(), 1));

        File image = tmp.newFile("cardvr_uvc_img.bin");
        Files.write(image.toPath(), new byte[1000]);
        final List<Integer> done = new CopyOnWriteArrayList<>();
        // Records completeLen when the total equals the 1000-byte image size and -len otherwise,
        // so a wrong total shows as a negative entry.
        mgr.setDevUpgrade((len, completeLen) -> done.add(len == 1000 ? completeLen : -len));
        mgr.devPgrade(image.getPath());
        waitFor(() -> done.size() == 4, 3000);
        // Progress arrives in four steps of 250 bytes.
        assertEquals(Arrays.asList(250, 500, 750, 1000), done);

        mgr.destroy();
        // Once destroyed the manager returns an empty path and false, and no further snap callback
        // arrives.
        assertEquals("", mgr.remoteTakePhoto());
        assertFalse(mgr.remoteTakeShortVideo(clip.getPath(), 1));
        assertEquals(1, snaps.size());
    }
}
