/*
 * Drives xcdvrSetActivity, the camera settings list, against a simulated camera; connect() sets
 * its version string and settings file before open() builds the screen. Helpers find list rows by
 * their title text, click rows, tick their checkboxes, pick dialog items and press dialog buttons.
 * Each step drains 20 ms of the main looper so posted work runs. Assertions read back row values,
 * the simulator's settings properties, toasts, dialog messages and card files. Writes to the
 * camera run in the background, so most checks poll with await. Two tests start a local
 * UpdateServer to follow the app and camera update paths.
 */
package com.dorvodex.carkit.activity;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.dorvodex.carkit.adapter.xcdvrAdapter.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvodex.carkit.R;
import com.dorvodex.carkit.SynApplication;
import com.dorvodex.carkit.adapter.xcdvrAdapter;
import com.dorvodex.carkit.update.UpdateServer;
import com.dorvodex.carkit.manager.UsbDeviceMgr;
import com.dorvodex.carkit.utils.CameraConfig;
import com.dorvodex.carkit.view.TipsSetDialog;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * A version string whose about-device row is expected to read "SW_V1.2.3_(20230412)".
     */
    private static final String SW = "YF_V1.2.3-SW_V1.2.3_RM0_B20230412";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private xcdvrSetActivity activity;

    @Before public void setUp() throws Exception {
        // A tall screen lets the list lay out every row as a child view; rows() and row() see only
        // laid-out children, and open() waits for all of them.
        RuntimeEnvironment.setQualifiers("+h1000dp");
    }

    @After public void tearDown() {
        if (UsbDeviceMgr.getInstance() != null) UsbDeviceMgr.getInstance().destroy();
        SimCamera.reset();
    }

    @Test public void settingsScreenReadsSetsAndFormatsTheCamera() throws Exception {
        // The initial values shown below come from these lines: res=1 gives 720P, length=3 gives 3
        // minutes, freq=1 gives 60 Hz, gsensor=1 gives Low and reversal=1 turns flip On.
        connect(SW, "res=1\nlength=3\nfreq=1\ngsensor=1\nreversal=1\n");
        SimCamera.addRecording(0, "20240101_120000.ts", 1);
        open();
        assertEquals(titles(R.string.set_flip_over, R.string.set_mirror, R.string.set_gps_switch, R.string.set_frequency,
                R.string.set_resolution, R.string.set_video_duration, R.string.set_format, R.string.set_about_dev,
                R.string.set_about_app, R.string.set_gravity_sensor, R.string.set_parking_monitor_switch), rows(R.id.id_xcdvr_item_title));
        assertEquals(asList("On", "Off", "Off", "60 Hz", "720P", "3 minutes", "", "SW_V1.2.3_(20230412)",
                SynApplication.APP_VERSION, "Low", "Off"), rows(R.id.id_xcdvr_item_value));
        click(R.string.set_frequency);
        choose(0);
        // The frequency choice is asserted without waiting: both the setting and the row change by
        // the time the looper has idled.
        assertEquals("0", setting("freq"));
        assertEquals("50 Hz", value(R.string.set_frequency));
        check(R.string.set_flip_over);
        await(() -> "0".equals(setting("reversal")) && "Off".equals(value(R.string.set_flip_over)));
        // Index 0 of the hour list writes parking=6, as the parking test below also shows.
        parking("678", 0);
        await(() -> "6".equals(setting("parking")) && "On".equals(value(R.string.set_parking_monitor_switch)));
        click(R.string.set_format);
        press(BUTTON_POSITIVE);
        awaitToast("TF card formatted");
        assertEquals(0, SimCamera.files(0).length);
        click(R.string.set_about_dev);
        assertEquals("Camera version: SW_V1.2.3_(20230412)", message());
        click(R.string.set_about_app);
        assertEquals("App version: " + SynApplication.APP_VERSION, message());
        // Without storage permission, confirming the about-app dialog only requests read and write
        // access. Once write access is granted, the check runs and, with no server reachable, ends
        // in the no-network toast.
        press(BUTTON_POSITIVE);
        assertEquals(asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.string.set_about_app);
        press(BUTTON_POSITIVE);
        awaitToast("No network connection");
    }

    @Test public void initMenuListsEachVariantsRowsWithTheirOwnSwitches() throws Exception {
        connect(SimCamera.DEFAULT_VERSION, "");
        open();
        // This version lists nine rows, without the gravity sensor and parking rows.
        assertEquals(titles(R.string.set_flip_over, R.string.set_mirror, R.string.set_gps_switch, R.string.set_frequency,
                R.string.set_resolution, R.string.set_video_duration, R.string.set_format, R.string.set_about_dev,
                R.string.set_about_app), rows(R.id.id_xcdvr_item_title));
        check(R.string.set_flip_over);
        await(() -> "On".equals(value(R.string.set_flip_over)));
        assertEquals("1", setting("reversal"));
        // Mirror is absent from the camera settings until the row is toggled; flip starts Off here
        // and is written as 1.
        assertNull(setting("mirror"));
        check(R.string.set_mirror);
        await(() -> "On".equals(value(R.string.set_mirror)));
        assertEquals("1", setting("mirror"));
        check(R.string.set_gps_switch);
        // The GPS switch is kept in the app's CameraConfig, not in the camera's settings.
        assertTrue(new CameraConfig(app).getGPSSwitch());
        connect("YF_V2.0.1-MSD_V2.0.1_RM1_IM37_B20240101", "length=3\n");
        open();
        // This version string lists only four rows, and its about-device value is built the same
        // way from the version.
        assertEquals(titles(R.string.set_video_duration, R.string.set_format, R.string.set_about_dev, R.string.set_about_app),
                rows(R.id.id_xcdvr_item_title));
        assertEquals(asList("3 minutes", "", "MSD_V2.0.1_(20240101)", SynApplication.APP_VERSION), rows(R.id.id_xcdvr_item_value));
    }

    @Test public void showSetValueLabelsEachCode() throws Exception {
        connect(SW, "");
        xcdvrAdapter a = (xcdvrAdapter) open().getAdapter();
        // Duration code 0 shows "5 minutes", like 5, and gravity code 4, past High, shows an empty
        // label.
        assertEquals(asList("1080P", "720P", "1 minute", "3 minutes", "5 minutes", "5 minutes", "50 Hz", "60 Hz",
                "Off", "Low", "Middle", "High", ""), asList(a.ShowSetValue(IMAGE_RESOLUTION, 0), a.ShowSetValue(IMAGE_RESOLUTION, 1),
                a.ShowSetValue(IMAGE_DURTION, 1), a.ShowSetValue(IMAGE_DURTION, 3), a.ShowSetValue(IMAGE_DURTION, 5),
                a.ShowSetValue(IMAGE_DURTION, 0), a.ShowSetValue(CAMERA_FREQUENCY, 0), a.ShowSetValue(CAMERA_FREQUENCY, 1),
                a.ShowSetValue(CAMERA_GSENSOR, 0), a.ShowSetValue(CAMERA_GSENSOR, 1), a.ShowSetValue(CAMERA_GSENSOR, 2),
                a.ShowSetValue(CAMERA_GSENSOR, 3), a.ShowSetValue(CAMERA_GSENSOR, 4)));
    }

    @Test public void choicesAreSentAndShownOnlyWhenTheCameraTakesThem() throws Exception {
        connect(SW, "");
        open();
        click(R.string.set_resolution);
        choose(1);
        await(() -> "720P".equals(value(R.string.set_resolution)));
        assertEquals("1", setting("res"));
        click(R.string.set_video_duration);
        choose(1);
        // Duration items 0, 1 and 2 are sent as 1, 3 and 5 minutes; here item 1 gives "3" and item
        // 2 gives "5".
        assertEquals("3", setting("length"));
        click(R.string.set_video_duration);
        choose(2);
        assertEquals("5", setting("length"));
        assertEquals("5 minutes", value(R.string.set_video_duration));
        click(R.string.set_gravity_sensor);
        choose(3);
        // Gravity item 3 is sent as 3 and shown as High.
        assertEquals("3", setting("gsensor"));
        assertEquals("High", value(R.string.set_gravity_sensor));
        // With the camera detached, a new choice must not change the shown value, which stays at 5
        // minutes.
        SimCamera.detach();
        click(R.string.set_video_duration);
        choose(0);
        assertEquals("5 minutes", value(R.string.set_video_duration));
        connect("YF_V1.2.3-SW_V1.2.3_RM1_B20230412", "");
        open();
        // With this version string, differing only in the RM part, the resolution row must open no
        // dialog, so the count of shown dialogs stays the same.
        int shown = ShadowDialog.getShownDialogs().size();
        click(R.string.set_resolution);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test public void parkingMonitorAsksThePasswordThenSendsTheHours() throws Exception {
        connect(SW, "");
        open();
        // Surrounding spaces in the password are accepted. Hour items 1, 2 and 0 are sent as 12,
        // 24 and 6, while switching off also asks the password and sends 0.
        parking(" 678 ", 1);
        await(() -> "12".equals(setting("parking")) && "On".equals(value(R.string.set_parking_monitor_switch)));
        parking("678", -1);
        await(() -> "0".equals(setting("parking")) && "Off".equals(value(R.string.set_parking_monitor_switch)));
        parking("678", 2);
        await(() -> "24".equals(setting("parking")) && "On".equals(value(R.string.set_parking_monitor_switch)));
        parking("678", -1);
        await(() -> "0".equals(setting("parking")) && "Off".equals(value(R.string.set_parking_monitor_switch)));
        parking("678", 0); // the first item, as the list shows it, untouched
        await(() -> "6".equals(setting("parking")) && "On".equals(value(R.string.set_parking_monitor_switch)));
        // A wrong password toasts, leaves parking at 6 and must leave the checkbox ticked.
        parking("876", -1);
        awaitToast("Wrong password");
        assertEquals("6", setting("parking"));
        await(() -> ((CheckBox) row(R.string.set_parking_monitor_switch).findViewById(R.id.id_cb_select)).isChecked());
    }

    @Test public void formatGivesSuccessNoCardOrFailure() throws Exception {
        connect(SimCamera.DEFAULT_VERSION, "");
        SimCamera.addRecording(0, "20240101_120000.ts", 1);
        open();
        // Success empties card folder 0, a removed card gives the insert-card toast, and a
        // destroyed manager gives the failure toast.
        format("TF card formatted");
        assertEquals(0, SimCamera.files(0).length);
        SimCamera.removeCard();
        format("Please insert a TF card"); // the same screen formats again
        SimCamera.insertCard();
        // Reopened after reinsertion, so the failure comes from the destroyed manager and not from
        // a missing card.
        open();
        UsbDeviceMgr.getInstance().destroy();
        format("Formatting failed");
    }

    @Test public void aboutAppChecksDownloadsReportsAndInstallsTheNewerApp() throws Exception {
        UpdateServer server = new UpdateServer(UpdateServer.DEFAULT_VERSIONS);
        server.start();
        try {
            connect(SW, "");
            open();
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // one storage root for the process, as on a device: SDCARDPATH was fixed by an earlier test
            ShadowEnvironment.setExternalStorageDirectory(new File(SynApplication.SDCARDPATH).getParentFile().toPath());
            click(R.string.set_about_app);
            press(BUTTON_POSITIVE);
            // The first recorded download's third field must name version 1.5.0; it also serves as
            // the failure message.
            await(() -> server.downloads.size() == 1);
            assertTrue(server.downloads.get(0)[2], server.downloads.get(0)[2].contains("\"version\":\"1.5.0\""));
            Intent install = shadowOf(app).getNextStartedActivity();
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals("content://com.dorvodex.carkit.fileProvider", install.getData().toString().replaceAll("(//[^/]*)/.*", "$1"));
            // The downloaded package must equal the stub file byte for byte.
            assertArrayEquals(Files.readAllBytes(new File("stubs/update/files/carkit-1.5.0.apk").toPath()),
                    Files.readAllBytes(new File(SynApplication.SDCARDPATH + "/DownLoad", SynApplication.APKNAME).toPath()));
            // Once the installed version matches the server's, the same check must report the
            // newest version.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.5.0";
            click(R.string.set_about_app);
            press(BUTTON_POSITIVE);
            awaitToast("Already the newest version");
        } finally {
            server.stop();
        }
    }

    @Test public void aboutCameraDownloadsTheNewerImageAndTheCameraUpgradesToTheEnd() throws Exception {
        UpdateServer server = new UpdateServer(UpdateServer.DEFAULT_VERSIONS);
        server.start();
        try {
            connect(SimCamera.DEFAULT_VERSION, ""); // model cdv01_img_sa_1080, id yf_, version 1.2.3
            open();
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            click(R.string.set_about_dev);
            press(BUTTON_POSITIVE);
            awaitToast("Camera upgrade completed");
            // The progress dialog stays the latest dialog after closing, and its progress equals
            // the image file's byte length, so progress counts bytes.
            ProgressDialog bar = (ProgressDialog) ShadowDialog.getLatestDialog();
            assertFalse(bar.isShowing());
            assertEquals(new File("stubs/update/files/img-1.3.0.bin").length(), bar.getProgress());
        } finally {
            server.stop();
        }
    }

    /**
     * Destroys any earlier manager and resets the simulator, so a test can reconnect with another
     * version midway. tmp.newFolder gives a fresh folder on each call.
     */
    private void connect(String version, String settings) throws Exception {
        if (UsbDeviceMgr.getInstance() != null) UsbDeviceMgr.getInstance().destroy();
        SimCamera.reset();
        File folder = SimCamera.attach(tmp.newFolder(), version);
        Files.write(new File(folder, "settings.properties").toPath(), settings.getBytes());
        SynApplication.is_cdv01 = true; // as in a new process
        // Reset like is_cdv01, since a connection earlier in the process may have cleared it.
        SynApplication.isFirstConnect = true;
        assertTrue(UsbDeviceMgr.initInstance(app).initMscCamera());
    }

    private ListView open() throws Exception {
        activity = Robolectric.buildActivity(xcdvrSetActivity.class).setup().get();
        // Waits until the adapter is set and every item has a laid-out child.
        await(() -> list().getAdapter() != null && list().getChildCount() == list().getAdapter().getCount());
        return list();
    }

    private void format(String notice) throws Exception {
        click(R.string.set_format);
        press(BUTTON_POSITIVE);
        awaitToast(notice);
    }

    /**
     * Ticks the switch, types the password into the first child of the dialog's custom panel and
     * confirms. A negative hours value stops there, covering a wrong password or switching off.
     * Otherwise a positive value picks that item of the hour list, 0 keeps the first, and the
     * list's negative button is followed by yes on the TipsSetDialog.
     */
    private void parking(String password, int hours) throws Exception {
        check(R.string.set_parking_monitor_switch);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) ask.findViewById(R.id.custom)).getChildAt(0)).setText(password);
        press(BUTTON_POSITIVE);
        if (hours < 0) return;
        if (hours > 0) choose(hours);
        press(BUTTON_NEGATIVE);
        ((TipsSetDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btn_yes).performClick();
    }

    private ListView list() {
        return activity.findViewById(R.id.id_lv_xcdvr_set);
    }

    private List<String> titles(int... ids) {
        List<String> titles = new ArrayList<>();
        for (int id : ids) titles.add(activity.getString(id));
        return titles;
    }

    private List<String> rows(int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) texts.add(text(list().getChildAt(i), textId));
        return texts;
    }

    /**
     * Matches rows by title text; a missing row fails the test at once with its title.
     */
    private View row(int title) {
        for (int i = 0; i < list().getChildCount(); i++) {
            if (activity.getString(title).equals(text(list().getChildAt(i), R.id.id_xcdvr_item_title))) return list().getChildAt(i);
        }
        throw new AssertionError("no row " + activity.getString(title));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String value(int title) {
        return text(row(title), R.id.id_xcdvr_item_value);
    }

    private void click(int title) {
        View view = row(title);
        // Clicks through the list so its item-click listener runs with the row's own position; the
        // id is 0.
        list().performItemClick(view, list().getPositionForView(view), 0);
        idle();
    }

    private void check(int title) {
        ((CheckBox) row(title).findViewById(R.id.id_cb_select)).performClick();
        idle();
    }

    private void choose(int item) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        idle();
    }

    private void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private static String message() {
        // Reads the standard message view from the latest dialog's window.
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message);
    }

    private static String setting(String key) {
        return SimCamera.settings().getProperty(key);
    }

    private void awaitToast(String text) throws Exception {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void await(BooleanSupplier done) throws Exception {
        // Up to 250 rounds of a 20 ms looper advance plus a 20 ms sleep, about 10 s at least. The
        // final assertTrue fails if the condition never held.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void idle() {
        // Advances the main looper's clock by 20 ms and runs every task due by then, including
        // delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
