package com.dorvodex.carkit.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.dorvodex.carkit.customer.ClientVersion;
import com.dorvodex.carkit.customer.img.ImgBase;
import com.dorvodex.carkit.manager.UsbDeviceMgr;
import com.dorvodex.carkit.update.UpdateServer;
import com.dorvodex.usbcamera.SimCamera;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private UpdateServer server;

    @Before public void setUp() throws Exception {
        server = new UpdateServer(UpdateServer.DEFAULT_VERSIONS);
        server.start();
    }

    @After public void tearDown() {
        server.stop();
        if (UsbDeviceMgr.getInstance() != null) UsbDeviceMgr.getInstance().destroy();
        SimCamera.reset();
    }

    @Test public void appCheckOffersTheNewerVersionOrNone() throws Exception {
        Heard newer = appCheck("1.4.1");
        assertFalse(newer.newest);
        assertEquals("1.5.0", newer.version.getVersion());
        assertEquals("http://127.0.0.1/carkit-1.5.0.apk", newer.version.getVersionUrl());
        assertEquals("Faster preview and file list", newer.version.getDescription());
        Heard newest = appCheck("1.5.0");
        assertTrue(newest.newest);
        assertNull(newest.version);
    }

    @Test public void submitSendsTheLastReplyOnlyAfterACheck() throws Exception {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        setAppVersion("1.4.1");
        AppUpgrade upgrade = new AppUpgrade(app);
        upgrade.submitAppUpdataUserdata();
        assertTrue(server.downloads.isEmpty());
        upgrade.VersionUpdateTask(new Heard());
        joinChecks();
        upgrade.submitAppUpdataUserdata();
        assertEquals(1, server.downloads.size());
        String[] sent = server.downloads.get(0);
        assertEquals(Arrays.asList("USER_ID_PLACEHOLDER", "356938035643809"), Arrays.asList(sent[0], sent[1]));
        assertTrue(sent[2], sent[2].contains("\"version\":\"1.5.0\""));
    }

    @Test public void imgCheckAsksWithTheCameraModelAndVersion() throws Exception {
        Heard newer = imgCheck(SimCamera.DEFAULT_VERSION); // cdv01_img_sa_1080, yf_, 1.2.3
        assertEquals("1.3.0", newer.version.getVersion());
        assertEquals("http://127.0.0.1/img-1.3.0.bin", newer.version.getVersionUrl());
        assertEquals("Better night recording", newer.version.getDescription());
        assertTrue(imgCheck("YF_V1.3.0-SA_V1.3.0_RM0_B20230412").newest);
    }

    @Test public void replyOtherThanZeroOrTheFullJsonReachesNoListener() throws Exception {
        setAppVersion("1.4.1");
        for (String reply : new String[]{"busy", "{\"version\":\"1.5.0\",\"version_url\":\"http://127.0.0.1/a.apk\"}"}) {
            HttpServer canned = canned(reply);
            try {
                assertEquals(reply, new WebwerviceClient().findCammerVersion("cardv_usb_sa", "YF", "1.4.1"));
                Heard heard = new Heard();
                new AppUpgrade(app).VersionUpdateTask(heard);
                joinChecks();
                assertFalse(reply, heard.newest || heard.version != null);
            } finally {
                canned.stop(0);
            }
        }
        // the canned server has stopped: nothing answers
        assertNull(new WebwerviceClient().findVersion("cardv_usb_sa", "YF", "1.4.1"));
    }

    @Test public void imgIdIsTheFirstThreeLettersOfALongerVersion() {
        ImgBase base = new ImgBase();
        assertEquals("", base.devImgID(null));
        assertEquals("", base.devImgID(""));
        assertEquals("", base.devImgID("YF_V1."));
        assertEquals("yf_", base.devImgID("YF_V1.2"));
    }

    @Test public void imgModelTakesTheFirstMatchOfEachPart() {
        ImgBase base = new ImgBase();
        assertEquals("", base.devImgModel(null));
        assertEquals("", base.devImgModel("V1.0-B1"));
        assertEquals("cdv01_img_su", base.devImgModel("SU_SA_SDA_SW"));
        assertEquals("cdv01_img_sa", base.devImgModel("SDA_SA"));
        assertEquals("cdv01_img_sda", base.devImgModel("SDA"));
        assertEquals("cdv01_img_sd", base.devImgModel("MSD_SW"));
        assertEquals("SW_IMG", base.devImgModel("SW"));
        assertEquals("cdv01_img_sa_1080_GC23", base.devImgModel("SA_RM1_RM0_IM37_GC23"));
        assertEquals("_720_IM37", base.devImgModel("RM1_IM37"));
    }

    @Test public void imgVersionIsBetweenTheFirstVAndTheFirstDash() {
        ImgUpgrade upgrade = new ImgUpgrade(app);
        assertEquals("1.2.3", upgrade.getVersion("AV1.2.3-B0"));
        assertEquals("1.2.3", upgrade.getVersion("1.2.3-B0"));
        assertEquals("0.0.0", upgrade.getVersion(null));
        assertEquals("0.0.0", upgrade.getVersion(""));
        assertThrows(StringIndexOutOfBoundsException.class, () -> upgrade.getVersion("V1.2.3"));
    }

    private Heard appCheck(String installed) throws Exception {
        setAppVersion(installed);
        Heard heard = new Heard();
        new AppUpgrade(app).VersionUpdateTask(heard);
        joinChecks();
        return heard;
    }

    private Heard imgCheck(String cameraVersion) throws Exception {
        SimCamera.attach(tmp.newFolder(), cameraVersion);
        assertTrue(UsbDeviceMgr.initInstance(app).initMscCamera());
        Heard heard = new Heard();
        new ImgUpgrade(app).ImgVersionUpdateTask(heard);
        joinChecks();
        UsbDeviceMgr.getInstance().destroy();
        SimCamera.reset();
        return heard;
    }

    private void setAppVersion(String version) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = version;
    }

    /** Waits for the checks' threads (AppUpgrade$1, ImgUpgrade$1) to end. */
    private static void joinChecks() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().matches("com\\.dorvodex\\.carkit\\.utils\\.(App|Img)Upgrade\\$\\d+")) {
                t.join(10000);
            }
        }
    }

    /** A loopback SOAP server that answers every call with the given text. */
    private static HttpServer canned(String reply) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            byte[] body = ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><r><return>"
                    + reply + "</return></r></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        s.start();
        System.setProperty(UpdateServer.URL_PROPERTY, "http://127.0.0.1:" + s.getAddress().getPort() + "/");
        return s;
    }

    static class Heard implements AppUpgrade.OnUpdateCheckListener, ImgUpgrade.OnImgUpdateCheckListener {
        volatile ClientVersion version;
        volatile boolean newest;

        public void getVersionInfo(ClientVersion v) { version = v; }
        public void getImgVersionInfo(ClientVersion v) { version = v; }
        public void isNewestVerison() { newest = true; }
    }
}
