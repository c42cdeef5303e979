/*
 * Tests BackPlayActivity playing a six-second channel-0 clip from a simulated camera, and the
 * frame handling behind it. open() launches the activity with a clip name, and surface() stands in
 * for the surface callbacks. Some tests wrap the activity's dataCallback or swap its mediaDecoder,
 * partly by reflection on private fields, to count or record what reaches decoding. Others feed
 * hand-made H.264 units and ADTS audio headers straight to the callback or to extractAudioFrame,
 * to check key-frame gating and payload cutting. tearDown finishes any live activity before the
 * manager and simulator go.
 */
package com.dorvodex.carkit.activity;

import static com.dorvodex.carkit.activity.FileBrowserTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvodex.carkit.R;
import com.dorvodex.carkit.SynApplication;
import com.dorvodex.carkit.manager.UsbDeviceMgr;
import com.dorvodex.carkit.utils.MediaDecoder;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    static final String CLIP = "ch0_20240101080000_20240101080006.mp4";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so tearDown can finish an activity a test left running.
     */
    private ActivityController<BackPlayActivity> c;

    @Before public void setUp() throws Exception {
        SimCamera.reset();
        SimCamera.attach(tmp.newFolder("usb"), null);
        SimCamera.addRecording(0, CLIP, 6);
        assertTrue(UsbDeviceMgr.initInstance(app).initMscCamera());
    }

    @After public void tearDown() {
        // Skips activities the test already destroyed, so the lifecycle is not driven twice.
        if (c != null && !c.get().isDestroyed()) c.pause().stop().destroy();
        if (UsbDeviceMgr.getInstance() != null) UsbDeviceMgr.getInstance().destroy();
        SimCamera.reset();
    }

    private BackPlayActivity open(String name) {
        Intent intent = new Intent(app, BackPlayActivity.class).putExtra("name", name).putExtra("duration", 0).putExtra("type", 0);
        c = Robolectric.buildActivity(BackPlayActivity.class, intent).setup();
        return c.get();
    }

    private static void surface(BackPlayActivity a) {
        Surface surface = new Surface(new SurfaceTexture(0));
        // The proxy answers getSurface with the prepared surface and null for every other method.
        // Only getSurface may be relied on, because a method with a primitive result would throw
        // when null is unboxed.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(PlaybackTest.class.getClassLoader(),
                new Class<?>[]{SurfaceHolder.class}, (p, m, args) -> m.getName().equals("getSurface") ? surface : null);
        SurfaceView view = a.findViewById(R.id.id_sv_camera_backplay);
        for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(holder);
    }

    private static int icon(View v) {
        // The resource id the background was inflated from, which shows whether the play or the
        // pause drawable is set.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    /** Frame count after the stream has had time to go on (or to stay still). */
    private static int settle(AtomicInteger frames) throws InterruptedException {
        // A 250 ms sleep, then a drain of the main looper, so both stream threads and posted UI
        // work get a turn.
        Thread.sleep(250);
        shadowOf(Looper.getMainLooper()).idle();
        return frames.get();
    }

    @Test public void playsAFileFromTheCamera() throws Exception {
        Files.write(new File(SimCamera.folder(), "settings.properties").toPath(), "res=1\n".getBytes());
        BackPlayActivity a = open(CLIP);
        TextView total = a.findViewById(R.id.tv_total_time);
        waitFor(() -> total.getText().toString().equals("00:06"));
        SeekBar seek = a.findViewById(R.id.seekBar);
        // The seek bar's maximum equals the 6 given to addRecording in setUp.
        assertEquals(6, seek.getMax());
        Dialog wait = ShadowDialog.getLatestDialog();
        AtomicInteger frames = new AtomicInteger();
        mscCamera.DataCallback decoder = a.dataCallback;
        // Wraps the activity's callback so every video frame is counted before being passed on to
        // the real decoder; MJPEG frames are dropped.
        a.dataCallback = new mscCamera.DataCallback() {
            public void frameCallback(byte[] f, int l, int t) { frames.incrementAndGet(); decoder.frameCallback(f, l, t); }
            public void MJframeCallback(byte[] f, int l) { }
        };
        // With no surface, no frame may arrive and the wait dialog must stay up.
        assertEquals(0, settle(frames));
        assertTrue(wait.isShowing());
        surface(a);
        waitFor(() -> !wait.isShowing());
        waitFor(() -> a.isReady);
        Field resolution = BackPlayActivity.class.getDeclaredField("resolution");
        resolution.setAccessible(true);
        assertEquals(1, resolution.getInt(a)); // the 720p recording plays as 720p

        View play = a.findViewById(R.id.iv_play);
        // Clicking while playing pauses: the icon turns to the play drawable, and two equal counts
        // in a row show the stream has stopped.
        play.performClick();
        assertEquals(R.drawable.play_btn_play_, icon(play));
        int paused = settle(frames);
        assertEquals(paused, settle(frames));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS); // stays paused
        play.performClick();
        assertTrue(settle(frames) > paused);

        // Losing audio focus while playing pauses as well, and the next click resumes.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        paused = settle(frames);
        assertEquals(paused, settle(frames));
        play.performClick();
        assertTrue(settle(frames) > paused);

        // Moving the seek bar to its end of 6 leaves no play time, and the icon returns to play.
        // The next click must restart from 0 with more than 4 of the 6 seconds left.
        seek.setProgress(6);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        assertEquals(0, UsbDeviceMgr.getInstance().getRemainingPlayTime());
        waitFor(() -> icon(play) == R.drawable.play_btn_play_);
        int ended = settle(frames);
        play.performClick();
        assertEquals(0, seek.getProgress());
        assertTrue(settle(frames) > ended);
        assertTrue(UsbDeviceMgr.getInstance().getRemainingPlayTime() > 4);

        // Pausing and stopping finishes the activity, and the frame count must then stay still.
        c.pause().stop();
        assertTrue(a.isFinishing());
        int left = settle(frames);
        assertEquals(left, settle(frames));
    }

    @Test public void leavingBeforeTheSurfaceLeavesNoDecodeThread() throws Exception {
        BackPlayActivity a = open(CLIP);
        // mStartStream holds the thread that starts the stream, and mVideoDecodeThread the decode
        // thread; both are private, hence reflection.
        Field stream = BackPlayActivity.class.getDeclaredField("mStartStream"), video = BackPlayActivity.class.getDeclaredField("mVideoDecodeThread");
        stream.setAccessible(true);
        video.setAccessible(true);
        Thread starter = (Thread) stream.get(a);
        c.pause().stop().destroy();
        // The join is bounded, so a thread that never ends fails the assertion instead of hanging
        // the test.
        starter.join(2000);
        assertFalse(starter.isAlive());
        assertNull(video.get(a));
    }

    /**
     * Keeps every buffer handed to decoding instead of decoding it, so the tests can compare which
     * arrays arrive and in what order.
     */
    static class Recorder extends MediaDecoder {
        final List<byte[]> video = new ArrayList<>(), audio = new ArrayList<>();
        @Override public void startVideoDecode(byte[] b, int len, int millis) { video.add(b); }
        @Override public void startAudioDecode(byte[] b) { audio.add(b); }
    }

    /**
     * Builds a 7-byte ADTS header: 0xFF 0xF1 is the sync word with no CRC, and the 13-bit frame
     * length is split over the low 2 bits of byte 3, all of byte 4 and the top 3 bits of byte 5.
     * For 200, byte 3 = 0, byte 4 = 200 >> 3 = 25 and byte 5 = (200 & 7) << 5 = 0. The bytes after
     * the header hold their own index, so a cut payload can be compared.
     */
    static byte[] adts(int frameLength, int size) {
        byte[] b = new byte[size];
        b[0] = (byte) 0xff; b[1] = (byte) 0xf1;
        b[3] = (byte) ((frameLength >> 11) & 3); b[4] = (byte) (frameLength >> 3); b[5] = (byte) ((frameLength & 7) << 5);
        for (int i = 7; i < size; i++) b[i] = (byte) i;
        return b;
    }

    @Test public void framesReachTheDecoderAfterAKeyFrame() throws Exception {
        BackPlayActivity a = open("none.mp4");
        Recorder rec = new Recorder();
        Field f = BackPlayActivity.class.getDeclaredField("mediaDecoder");
        f.setAccessible(true);
        f.set(a, rec);
        surface(a);
        // Each unit starts with the 0,0,0,1 start code. The low five bits of the next byte give
        // the H.264 unit type: 0x41 is 1 (non-IDR slice), 0x65 is 5 (IDR) and 0x67 is 7 (SPS).
        byte[] p = {0, 0, 0, 1, 0x41, 9, 9, 9}, idr = {0, 0, 0, 1, 0x65, 9, 9, 9}, sps = {0, 0, 0, 1, 0x67, 100, 0, 40};
        // A frame length of 200 inside a 250-byte buffer, so cutting by the header, not by the
        // buffer size, shows in the result.
        byte[] sound = adts(200, 250);
        // The static version is changed below, so it is saved here and restored in finally for
        // later tests.
        String version = SynApplication.S_DEV_VERSION;
        try {
            // The tests pass 2 with video units and 4 with audio. Before any key frame, both kinds
            // are dropped.
            a.dataCallback.frameCallback(p, p.length, 2);
            a.dataCallback.frameCallback(sound, sound.length, 4);
            assertTrue(rec.video.isEmpty() && rec.audio.isEmpty());
            a.dataCallback.frameCallback(idr, idr.length, 2);
            a.dataCallback.frameCallback(p, p.length, 2);
            // After the IDR unit, the IDR unit and the following P unit reach the decoder as the
            // same arrays, in order.
            assertEquals(Arrays.asList(idr, p), rec.video);
            a.dataCallback.frameCallback(sound, sound.length, 4);
            SynApplication.S_DEV_VERSION = "YF_V1.0.0-UAN_V1.0.0_B20240101";
            a.dataCallback.frameCallback(sound, sound.length, 4);
            // Under the setUp camera's version the whole audio buffer passes unchanged. Under the
            // version set above, only bytes 7 to 199 pass, cut to the header's frame length of 200
            // rather than to the 250-byte buffer.
            assertSame(sound, rec.audio.get(0));
            assertArrayEquals(Arrays.copyOfRange(sound, 7, 200), rec.audio.get(1));

            // Clearing the flag closes the gate again: a P unit is dropped, and an SPS unit opens
            // it just as an IDR unit does.
            a.i_frame_flag = false;
            rec.video.clear();
            a.dataCallback.frameCallback(p, p.length, 2);
            assertTrue(rec.video.isEmpty());
            a.dataCallback.frameCallback(sps, sps.length, 2);
            assertEquals(Arrays.asList(sps), rec.video);

            int calls = 0; // the frame on which the decoder gets ready is sent once
            // The total of 1 + calls shows each P unit sent before and at readiness reached the
            // decoder exactly once.
            for (; !a.isReady; calls++) a.dataCallback.frameCallback(p, p.length, 2);
            assertEquals(1 + calls, rec.video.size());
        } finally {
            SynApplication.S_DEV_VERSION = version;
        }
    }

    @Test public void decoderStartsAtAnyFrameSize() {
        MediaDecoder decoder = new MediaDecoder(); // the camera of setUp is no UAN
        // 640×480 is a size the decoder must accept.
        assertTrue(decoder.initVideoDecoder(new Surface(new SurfaceTexture(0)), 640, 480));
        decoder.releaseVideoDecode();
    }

    @Test public void extractAudioFrameCutsTheAdtsPayload() throws Exception {
        BackPlayActivity a = open("none.mp4");
        // The method is private, so it is reached by reflection.
        Method extract = BackPlayActivity.class.getDeclaredMethod("extractAudioFrame", byte[].class);
        extract.setAccessible(true);
        byte[] frame = adts(200, 200);
        assertArrayEquals(Arrays.copyOfRange(frame, 7, 200), (byte[]) extract.invoke(a, frame));
        // The cases are: a length of 7 gives an empty payload (header only), 6 is shorter than the
        // header, 201 runs past a 200-byte buffer, and a 6-byte array cannot hold a header. The
        // last three give null.
        assertArrayEquals(new byte[0], (byte[]) extract.invoke(a, adts(7, 20)));
        assertNull(extract.invoke(a, adts(6, 20)));
        assertNull(extract.invoke(a, adts(201, 200)));
        assertNull(extract.invoke(a, new byte[6]));
        // The (Object) cast makes invoke pass null as the single argument rather than as a null
        // argument array.
        assertNull(extract.invoke(a, (Object) null));
    }
}
