package com.dorvodex.usbcamera;

import com.dorvodex.carkit.manager.UsbDeviceMgr;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import javax.imageio.ImageIO;

/**
 * Stand-in for the USB dash cam (the device behind the native library jni_msccamera, which cannot
 * be had here): one camera whose storage is a folder on a simulated USB drive. ShadowMscCamera is
 * its driver. Layout: mount/Android/data/com.dorvodex.carkit/files/{version.txt, settings.properties,
 * gsj.log, card/0..4}; card/ missing means no TF card.
 */
public class SimCamera {
    public static final String DEFAULT_VERSION = "YF_V1.2.3-SA_V1.2.3_RM0_B20230412";
    public static final String CAMERA_DIR = "/Android/data/com.dorvodex.carkit/files";
    static final int FPS = 25;
    static File folder;

    /** Plugs in the drive at mountPoint (listed by the mount stand-in) with a card and the given version. */
    public static synchronized File attach(File mountPoint, String version) throws IOException {
        folder = new File(mountPoint.getAbsolutePath() + CAMERA_DIR);
        for (int type = 0; type <= 4; type++) {
            new File(folder, "card/" + type).mkdirs();
        }
        write(new File(folder, "version.txt"), (version == null ? DEFAULT_VERSION : version).getBytes());
        write(new File(folder, "gsj.log"), new byte[0]);
        String mounts = System.getenv("CARKIT_MOUNTS");
        if (mounts != null) {
            write(new File(mounts), ("tmpfs on /dev type tmpfs (rw,nosuid,mode=755)\n/dev/block/sda1 on "
                    + mountPoint.getAbsolutePath() + " type vfat (rw)\n").getBytes());
        }
        return folder;
    }

    /** Unplugs the drive: streams stop, mount no longer lists it; the files stay on disk. */
    public static synchronized void detach() {
        ShadowMscCamera.stopStream(4);
        folder = null;
        String mounts = System.getenv("CARKIT_MOUNTS");
        if (mounts != null) {
            new File(mounts).delete();
        }
    }

    /** Detaches and clears the driver's state, for a fresh start between tests. */
    public static void reset() {
        detach();
        ShadowMscCamera.reset();
    }

    public static File folder() {
        return folder;
    }

    /** Writes a synthetic H.264 recording of the given length into the card's type folder. */
    public static File addRecording(int type, String name, int seconds) throws IOException {
        File file = new File(dir(type), name);
        write(file, h264(seconds));
        return file;
    }

    /** Writes a small real JPEG into the card's pictures (type 3). */
    public static File addPicture(String name) throws IOException {
        File file = new File(dir(UsbDeviceMgr.TYPE_PIC), name);
        write(file, jpeg(name));
        return file;
    }

    public static void removeCard() {
        new File(folder, "card").renameTo(new File(folder, "card.out"));
        ShadowMscCamera.report(() -> UsbDeviceMgr.ActionTFCardStatus(false));
    }

    public static void insertCard() {
        if (!new File(folder, "card.out").renameTo(new File(folder, "card"))) {
            for (int type = 0; type <= 4; type++) {
                new File(folder, "card/" + type).mkdirs();
            }
        }
        ShadowMscCamera.report(() -> UsbDeviceMgr.ActionTFCardStatus(true));
    }

    /** Names in a type folder, sorted; empty without a card. */
    public static String[] files(int type) {
        String[] names = folder == null ? null : dir(type).list();
        if (names == null) {
            return new String[0];
        }
        Arrays.sort(names);
        return names;
    }

    /** The kept settings: res, length, freq, gsensor, mirror, reversal, tvout, parking, targetY, audio, record, clock, heartbeat. */
    public static synchronized Properties settings() {
        Properties p = new Properties();
        File file = new File(folder, "settings.properties");
        if (folder != null && file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                p.load(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return p;
    }

    /** The clock last set by the app, "yyyy-MM-dd HH:mm:ss", or null. */
    public static String clock() {
        return settings().getProperty("clock");
    }

    static int get(String key, int def) {
        return Integer.parseInt(settings().getProperty(key, String.valueOf(def)));
    }

    static synchronized boolean set(String key, Object value) {
        if (folder == null) {
            return false;
        }
        Properties p = settings();
        p.setProperty(key, String.valueOf(value));
        try (OutputStream out = new FileOutputStream(new File(folder, "settings.properties"))) {
            p.store(out, null);
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    static String version() {
        try {
            return new String(Files.readAllBytes(new File(folder, "version.txt").toPath())).trim();
        } catch (IOException e) {
            return null;
        }
    }

    static boolean hasCard() {
        return folder != null && new File(folder, "card").isDirectory();
    }

    static File dir(int type) {
        return new File(folder, "card/" + type);
    }

    static void write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    /** Each second: SPS, PPS, an IDR unit, then P units, FPS pictures in all. */
    static byte[] h264(int seconds) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] sps = {0, 0, 0, 1, 0x67, 100, 0, 40, -84, -24, 7, -128, 34, 126, 84};
        byte[] pps = {0, 0, 0, 1, 0x68, -18, 60, 48};
        for (int s = 0; s < seconds; s++) {
            out.write(sps, 0, sps.length);
            out.write(pps, 0, pps.length);
            for (int f = 0; f < FPS; f++) {
                out.write(new byte[]{0, 0, 0, 1, (byte) (f == 0 ? 0x65 : 0x41)}, 0, 5);
                for (int i = 0; i < (f == 0 ? 400 : 60); i++) {
                    out.write(0x80 | ((s + f + i) & 0x7f));
                }
            }
        }
        return out.toByteArray();
    }

    static byte[] jpeg(String name) throws IOException {
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        int color = name.hashCode() & 0xffffff;
        for (int y = 0; y < 180; y++) {
            for (int x = 0; x < 320; x++) {
                image.setRGB(x, y, (x / 40 + y / 45) % 2 == 0 ? color : 0xffffff);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
