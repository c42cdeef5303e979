package com.dorvodex.carkit.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.dorvodex.carkit.customer.ClientVersion;
import com.dorvodex.carkit.customer.img.ImgBase;
import com.dorvodex.carkit.update.UpdateServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private UpdateServer server;

    @Before public void setUp() throws Exception {
        server = new UpdateServer(UpdateServer.DEFAULT_VERSIONS);
        server.start();
    }

    @After public void tearDown() {
        server.stop();
    }

    @Test public void submitSendsNothingBeforeACheck() throws Exception {
        new AppUpgrade(app).submitAppUpdataUserdata();
        assertTrue(server.downloads.isEmpty());
    }

    @Test public void replyOtherThanZeroOrTheFullJsonReachesNoListener() throws Exception {
        setAppVersion("1.4.1");
        for (String reply : new String[]{"busy", "{\"version\":\"1.5.0\",\"version_url\":\"http://127.0.0.1/a.apk\"}"}) {
            HttpServer canned = canned("<r><return>" + reply + "</return></r>");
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

    @Test public void faultOrEmptyReplyGivesNull() throws Exception {
        assertNull(new WebserviceServer().callWebservice("noSuchMethod")); // the update service answers a SOAP fault
        assertNull(new WebserviceServer().callWebserviceNew("noSuchMethod", new ArrayList<String>(), new ArrayList<Object>()));
        HttpServer canned = canned("<r/>");
        try {
            assertNull(new WebserviceServer().callWebservice("findVersion"));
        } finally {
            canned.stop(0);
        }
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

    @Test public void imgVersionIsBetweenTheFirstVAndTheDashAfterIt() {
        ImgUpgrade upgrade = new ImgUpgrade(app);
        assertEquals("1.2.3", upgrade.getVersion("AV1.2.3-B0"));
        assertEquals("1.2.3", upgrade.getVersion("1.2.3-B0"));
        assertEquals("0.0.0", upgrade.getVersion(null));
        assertEquals("0.0.0", upgrade.getVersion(""));
        assertEquals("1.2.3", upgrade.getVersion("V1.2.3"));
        assertEquals("1.2.3", upgrade.getVersion("A-V1.2.3-B0"));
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

    /** A loopback SOAP server that answers every call with the given body content. */
    private static HttpServer canned(String content) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            byte[] body = ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                    + content + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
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
