/*
 * Robolectric tests of the camera file browser against a SimCamera drive. Each test fills the
 * simulated camera with named files per file type, opens FileListActivity or FileList2Activity and
 * waits on the main looper for the background loads. It then presses tabs, row buttons and rows,
 * checking both the lists shown and the files left on the camera. The static helpers find a
 * fragment's list, read its names, confirm row dialogs and capture the activity a click starts.
 * The opened activities and the camera manager are torn down after each test.
 */
package com.dorvodex.carkit.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvodex.carkit.R;
import com.dorvodex.carkit.SynApplication;
import com.dorvodex.carkit.adapter.HeaderAdapter;
import com.dorvodex.carkit.bean.FileBean;
import com.dorvodex.carkit.fragment.DoubleRoadFragment;
import com.dorvodex.carkit.fragment.LaunchFragment;
import com.dorvodex.carkit.fragment.PicFragment;
import com.dorvodex.carkit.fragment.RecordFragment;
import com.dorvodex.carkit.fragment.RecordLockFragment;
import com.dorvodex.carkit.manager.UsbDeviceMgr;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {
    /**
     * Recording names carry a channel prefix and start and end times. R2 starts an hour after R1,
     * so newest-first lists show R2 before R1; RR is the rear-channel twin of R2, and L1 is a day
     * older.
     */
    static final String R1 = "ch0_20240101080000_20240101080100.mp4", R2 = "ch0_20240101090000_20240101090100.mp4";
    static final String L1 = "ch0_20231231100000_20231231100100.mp4", RR = "ch1_20240101090000_20240101090100.mp4";
    static final String P1 = "20240101_101010.JPG", P2 = "20240101_111111.JPG";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers of the activities a test opened, which tearDown pauses, stops and destroys.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before public void setUp() throws Exception {
        SimCamera.reset();
        SynApplication.is_cdv01 = true; // a fresh process's values; only an "MS" camera changes them
        SynApplication.is_double_road = false;
        // The lock list lives in the application and outlasts a test, so it is emptied first.
        SynApplication.getInstance().getLockFile().clear();
    }

    @After public void tearDown() {
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
        // Destroyed so that the next test's initInstance probes its own drive.
        if (UsbDeviceMgr.getInstance() != null) UsbDeviceMgr.getInstance().destroy();
        SimCamera.reset();
        SynApplication.is_cdv01 = true;
        SynApplication.is_double_road = false;
        SynApplication.is_wifi_device = false;
    }

    /**
     * The array index is the file type: index 3 goes through addPicture and every other index
     * through addRecording. The probe must then find the camera.
     */
    private void camera(String version, String[]... typeNames) throws Exception {
        SimCamera.attach(tmp.newFolder("usb"), version);
        for (int type = 0; type < typeNames.length; type++) {
            for (String name : typeNames[type]) {
                if (type == 3) SimCamera.addPicture(name); else SimCamera.addRecording(type, name, 2);
            }
        }
        assertTrue(UsbDeviceMgr.initInstance(app).initMscCamera());
    }

    private <T extends FragmentActivity> T open(Class<T> type) {
        // setup takes the activity through resume, and the controller is kept for tearDown.
        ActivityController<T> c = Robolectric.buildActivity(type).setup();
        opened.add(c);
        return c.get();
    }

    /**
     * Each pass runs pending main-looper work, where loaded lists are posted, and then checks the
     * condition. It sleeps 20 ms between passes and fails once 5 seconds have passed.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /**
     * Returns the file list of the nth fragment of the given type, in the fragment manager's
     * order, or null when there is none.
     */
    static ListView list(FragmentActivity a, Class<?> type, int nth) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && nth-- == 0) return f.getView().findViewById(R.id.id_file_list);
        }
        return null;
    }

    /**
     * A missing list or adapter gives an empty name list, which lets waitFor poll before loading
     * has finished.
     */
    static List<String> names(ListView l) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = l == null ? null : l.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) names.add(((FileBean) adapter.getItem(i)).getFileName());
        return names;
    }

    /**
     * Idles the looper so the tab's fragment exists before the caller looks for it.
     */
    static void tab(FragmentActivity a, int layout) {
        a.findViewById(layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a row's lock (menu01) or delete (menu02) button and confirms the dialog it asks. */
    static void menu(ListView l, String name, int button) {
        // Builds the row for the named position and clicks the button on that view; the latest
        // dialog must be the one that click opened.
        View row = l.getAdapter().getView(names(l).indexOf(name), null, l);
        row.findViewById(button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent click(ListView l, String name) {
        int pos = names(l).indexOf(name);
        // Passes the position as the id too. The result is the next activity started, or null when
        // the click started none.
        l.performItemClick(l.getAdapter().getView(pos, null, l), pos, pos);
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test public void fileListActivityBrowsesTheCamera() throws Exception {
        // Types: 0 holds two recordings, 1 one locked recording, 2 none, 3 two pictures and 4 one
        // launch video.
        camera(null, new String[]{R1, R2}, new String[]{L1}, new String[0], new String[]{P1, P2}, new String[]{"launch01.mp4"});
        FileListActivity a = open(FileListActivity.class);
        ListView rec = list(a, RecordFragment.class, 0);
        waitFor(() -> names(rec).size() == 2);
        // Opening the browser put the camera in playback mode.
        assertTrue(UsbDeviceMgr.getInstance().isPlaybackMode());
        assertEquals(Arrays.asList(R2, R1), names(rec));
        // Locking R2 moves it from type 0 to type 1 on the camera, which then lists L1 and R2.
        menu(rec, R2, R.id.id_menu01_btn);
        assertEquals(Arrays.asList(L1, R2), Arrays.asList(SimCamera.files(1)));
        // Deleting R1 empties both the camera's type 0 and the list.
        menu(rec, R1, R.id.id_menu02_btn);
        assertEquals(0, SimCamera.files(0).length);
        assertEquals(0, names(rec).size());

        tab(a, R.id.id_rl_layout3);
        ListView pics = list(a, PicFragment.class, 0);
        waitFor(() -> names(pics).size() == 2);
        Intent viewer = click(pics, P1);
        assertEquals(PictrueActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets the whole picture list under images and the clicked index under code.
        assertEquals(P1, ((List<FileBean>) viewer.getSerializableExtra("images")).get(viewer.getIntExtra("code", -1)).getFileName());
        menu(pics, P1, R.id.id_menu02_btn);
        assertEquals(Collections.singletonList(P2), Arrays.asList(SimCamera.files(3)));
        assertEquals(Collections.singletonList(P2), names(pics));

        tab(a, R.id.id_rl_layout2);
        ListView launch = list(a, LaunchFragment.class, 0);
        waitFor(() -> names(launch).size() == 1);
        Intent play = click(launch, "launch01.mp4");
        assertEquals(BackPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("launch01.mp4", play.getStringExtra("name"));
        // Launch videos open the player with type 4.
        assertEquals(4, play.getIntExtra("type", -1));

        // Pressing back in the browser starts MainActivity.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The process is reported as cached, that is, in the background. Pausing then makes the
        // browser finish itself and take the camera out of playback mode.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
        ActivityController<?> c = opened.remove(0);
        c.pause();
        waitFor(() -> a.isFinishing());
        assertFalse(UsbDeviceMgr.getInstance().isPlaybackMode());
        c.stop().destroy();
    }

    @Test public void fileListActivityOpensForAWifiCamera() throws Exception {
        // An SW version marks a wifi camera, and its browser hides the launch tab.
        camera("YF_V1.2.3-SW_V1.2.3_RM0_B20230412", new String[]{R1});
        assertTrue(SynApplication.is_wifi_device);
        FileListActivity a = open(FileListActivity.class);
        assertEquals(View.GONE, a.findViewById(R.id.id_rl_layout2).getVisibility());
        ListView rec = list(a, RecordFragment.class, 0);
        waitFor(() -> names(rec).equals(Collections.singletonList(R1)));
    }

    @Test public void lockListHandOverBetweenRecordAndLockTabs() throws Exception {
        camera(null, new String[]{R1, R2}, new String[]{L1});
        FileListActivity a = open(FileListActivity.class);
        ListView rec = list(a, RecordFragment.class, 0);
        waitFor(() -> names(rec).size() == 2);
        // lock tab not yet opened: the row is parked in SynApplication
        menu(rec, R2, R.id.id_menu01_btn);
        // The parked row is kept in SynApplication's lock list.
        assertEquals(R2, SynApplication.getInstance().getLockFile().get(0).getFileName());
        // Opening the lock tab takes over the parked rows and empties that list.
        tab(a, R.id.id_rl_layout1);
        ListView lock = list(a, RecordLockFragment.class, 0);
        waitFor(() -> names(lock).containsAll(Arrays.asList(L1, R2)));
        assertTrue(SynApplication.getInstance().getLockFile().isEmpty());
        // unlock goes back to the camera's recordings and the recordings tab
        int rows = names(lock).size();
        // Unlocking L1 moves it back to type 0: the camera lists L1 then R1, while the recordings
        // tab shows R1 before L1, newest first.
        menu(lock, L1, R.id.id_menu01_btn);
        assertEquals(Arrays.asList(L1, R1), Arrays.asList(SimCamera.files(0)));
        assertEquals(Arrays.asList(R1, L1), names(rec));
        assertEquals(rows - 1, names(lock).size());
        // Deleting from the lock tab removes the file from the camera's type 1.
        menu(lock, R2, R.id.id_menu02_btn);
        assertEquals(0, SimCamera.files(1).length);
        assertEquals(rows - 2, names(lock).size());
        // lock tab open: the row goes straight to it
        tab(a, R.id.id_rl_layout0);
        // With the lock fragment already created, R1 goes to it directly and nothing is parked.
        menu(rec, R1, R.id.id_menu01_btn);
        assertTrue(names(lock).contains(R1));
        assertTrue(SynApplication.getInstance().getLockFile().isEmpty());
        assertEquals(Collections.singletonList(L1), names(rec));
    }

    @Test public void fileList2ActivityShowsFrontAndRearOnce() throws Exception {
        // An MSD version marks a dual-channel camera.
        camera("YF_V2.0.1-MSD_V2.0.1_RM1_IM37_B20240101", new String[]{R1, R2, RR}, new String[0], new String[0], new String[]{"IMG240101_120000.JPG"});
        assertTrue(SynApplication.is_double_road);
        FileList2Activity a = open(FileList2Activity.class);
        ListView rec = list(a, DoubleRoadFragment.class, 0);
        // The front table shows only ch0 files, newest first.
        waitFor(() -> names(rec).size() == 2);
        assertEquals(Arrays.asList(R2, R1), names(rec));
        // table1 switches to the rear channel, which shows only RR.
        a.findViewById(R.id.id_tv_table1).performClick();
        waitFor(() -> names(rec).equals(Collections.singletonList(RR)));
        Intent play = click(rec, RR);
        assertEquals(BackPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(RR, play.getStringExtra("name"));
        new File(SimCamera.folder(), "card/0/" + R1).delete(); // kept lists are not read again
        // Switching away and back shows the kept list, still holding R1, and clicking R1 still
        // starts the player with its name.
        a.findViewById(R.id.id_tv_table0).performClick();
        a.findViewById(R.id.id_tv_table1).performClick();
        a.findViewById(R.id.id_tv_table0).performClick();
        waitFor(() -> names(rec).equals(Arrays.asList(R2, R1)));
        assertEquals(R1, click(rec, R1).getStringExtra("name"));

        tab(a, R.id.id_rl_layout3);
        // The picture category is the second DoubleRoadFragment created, and its single picture
        // opens at index 0.
        ListView pics = list(a, DoubleRoadFragment.class, 1);
        waitFor(() -> names(pics).size() == 1);
        Intent viewer = click(pics, "IMG240101_120000.JPG");
        assertEquals(PictrueActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(0, viewer.getIntExtra("code", -1));
    }

    @Test public void picturesOfBothRoadsOnADualChannelCamera() throws Exception {
        String rear = "ch1_20240101121212_20240101121212.JPG";
        camera("YF_V2.0.1-MSD_V2.0.1_RM1_IM37_B20240101", new String[0], new String[0], new String[0], new String[]{P1});
        // The first activity, opened while no rear picture is on the camera, lists only P1.
        FileListActivity a = open(FileListActivity.class);
        tab(a, R.id.id_rl_layout3);
        ListView front = list(a, PicFragment.class, 0);
        waitFor(() -> names(front).equals(Collections.singletonList(P1)));
        // A ch1 picture is added as type 2, and a browser opened afterwards lists the front
        // picture, then the rear one.
        SimCamera.addRecording(2, rear, 1);
        FileListActivity b = open(FileListActivity.class);
        tab(b, R.id.id_rl_layout3);
        ListView both = list(b, PicFragment.class, 0);
        waitFor(() -> names(both).equals(Arrays.asList(P1, rear)));
    }

    @Test public void headerAdapterRowsRecycledAcrossFileTypes() {
        // The seventh argument is the file type: 0 for a video, 3 for a picture, 4 for a launch
        // video.
        FileBean video = new FileBean(R1, "", 60, "2024-01-01", "08:00:00", 0, 0, R1);
        HeaderAdapter adapter = new HeaderAdapter(app, Arrays.asList(video, new FileBean(P1, "", 0, "", "", 0, 3, P1),
                new FileBean("launch01.mp4", "", 0, "", "", 0, 4, "launch01.mp4"), video));
        ListView parent = new ListView(app);
        // One row view is recycled through the picture and launch rows, and each must clear the
        // date and time the video row set.
        View row = adapter.getView(0, null, parent);
        for (int i = 1; i < 3; i++) {
            adapter.getView(i, row, parent);
            assertEquals("", ((TextView) row.findViewById(R.id.id_list_header_item_tv_date)).getText().toString());
            assertEquals("", ((TextView) row.findViewById(R.id.id_list_header_item_tv_time)).getText().toString());
        }
        // Recycled back to a video, the row shows its lock button again.
        adapter.getView(3, row, parent);
        assertEquals(View.VISIBLE, row.findViewById(R.id.id_menu01_btn).getVisibility());
    }

    @Test public void doubleRoadCategoriesReadTheirFileTypes() throws Exception {
        // f0, f1, f3 and f4 are types 0, 1, 3 and 4, and the type 2 file belongs to no category.
        String f0 = "FILE240102_080000.MP4", f1 = "EMER240102_090000.MP4", f3 = "IMG240102_100000.JPG", f4 = "FILE240102_110000.MP4";
        camera("YF_V2.0.1-MSD_V2.0.1_RM1_IM37_B20240101", new String[]{f0}, new String[]{f1}, new String[]{"FILE240102_120000.MP4"}, new String[]{f3}, new String[]{f4});
        FileList2Activity a = open(FileList2Activity.class);
        // Tabs are opened in category order, so the nth DoubleRoadFragment in the manager belongs
        // to category n. This maps layouts 0, 1, 3 and 2 to types 0, 1, 3 and 4.
        int[] tabs = {R.id.id_rl_layout0, R.id.id_rl_layout1, R.id.id_rl_layout3, R.id.id_rl_layout2};
        String[] expected = {f0, f1, f3, f4};
        for (int category = 0; category < 4; category++) {
            tab(a, tabs[category]);
            ListView l = list(a, DoubleRoadFragment.class, category);
            waitFor(() -> names(l).size() == 1);
            assertEquals(expected[category], names(l).get(0));
        }
    }
}
