/*
 * The start (mvn test -Pstart): the host's part of starting the app, what Android would do, not app code.
 * It plugs in the simulated camera with a few recordings and pictures, lets Robolectric start the manifest's
 * Application and the launcher Activity, runs the service the screen asks for, delivers the surface callbacks
 * Robolectric leaves out, then prints what the camera reported and draws the main screen to main-screen.png.
 */
package com.dorvodex.carkit.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.dorvodex.carkit.R;
import com.dorvodex.carkit.SynApplication;
import com.dorvodex.carkit.manager.UsbDeviceMgr;
import com.dorvodex.usbcamera.SimCamera;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-mdpi")
public class AppStart {
    private static final File BUILD = new File(System.getenv("CARKIT_MOUNTS")).getParentFile();
    private static final AtomicInteger frames = new AtomicInteger();

    // Before the Application's onCreate: the drive is plugged in, as on a head unit at power-up.
    @BeforeClass
    public static void plugInCamera() throws Exception {
        SimCamera.reset();
        File drive = new File(BUILD, "usb-drive");
        if (drive.exists()) {
            try (Stream<Path> old = Files.walk(drive.toPath())) {
                old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        SimCamera.attach(drive, null);
        SimCamera.addRecording(0, "ch0_20240101080000_20240101080005.mp4", 5);
        SimCamera.addRecording(0, "ch0_20240101080500_20240101080503.mp4", 3);
        SimCamera.addRecording(1, "ch0_20240101075900_20240101075904.mp4", 4);
        SimCamera.addPicture("20240101_080100.JPG");
        SimCamera.addPicture("20240101_080200.JPG");
        // Counts the units the app's decoder is given (the decoder still copies input to output).
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> {
            frames.incrementAndGet();
            out.put(in);
        }));
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(app, launcher.activityInfo.name);
        Activity main = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch)
                .setup().get();

        // Only the first service the app asked to start is created and started; Android starts
        // each service requested through startService, so any later request stays queued in
        // Robolectric and never runs.
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
                    .create().startCommand(0, 1);
        }

        SurfaceView preview = main.findViewById(R.id.id_sv_preview);
        ImageReader reader = ImageReader.newInstance(preview.getWidth(), preview.getHeight(), PixelFormat.RGBA_8888, 2);
        ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return reader.getSurface();
            }
        };
        // Each callback gets a holder whose surface belongs to an ImageReader made once at the
        // preview's laid-out size; on a device the system supplies the window's own surface and
        // makes these calls itself when that surface is ready.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, preview.getWidth(), preview.getHeight());
        }
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && (frames.get() < 25 || SimCamera.clock() == null); ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();

        UsbDeviceMgr camera = UsbDeviceMgr.getInstance();
        System.out.println("screen:      " + main.getClass().getName() + " (" + main.getWindow().getDecorView().getWidth()
                + "x" + main.getWindow().getDecorView().getHeight() + ")");
        System.out.println("connected:   " + camera.isConnected() + " at " + camera.getUsbPath());
        System.out.println("version:     " + SynApplication.S_DEV_VERSION + " -> " + camera.getXcdvrDevVersion());
        System.out.println("variant:     is_cdv01=" + SynApplication.is_cdv01 + " is_wifi_device=" + SynApplication.is_wifi_device
                + " is_double_road=" + SynApplication.is_double_road);
        StringBuilder counts = new StringBuilder();
        for (int type = 0; type <= 4; type++) {
            counts.append(type == 0 ? "" : ", ").append("type ").append(type).append(": ").append(camera.getFileNum(type));
        }
        System.out.println("files:       " + counts);
        System.out.println("clock sync:  " + (SimCamera.clock() == null ? "not run" : SimCamera.clock()));
        System.out.println("preview:     " + frames.get() + " H.264 units reached the decoder");
        System.out.println("status line: " + ((TextView) main.findViewById(R.id.id_tv_status)).getText());

        View decor = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(BUILD, "main-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture:     " + png.getAbsolutePath());
    }
}
