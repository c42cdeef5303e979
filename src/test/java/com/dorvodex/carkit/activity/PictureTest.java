/*
 * Checks the two picture viewers against a simulated camera whose card holds two pictures: P1,
 * added by the simulator, and P2, written as a 64×48 JPEG into card folder 3. images() builds the
 * launching intent from a FileBean list and a code. The activities load the pictures in the
 * background, and waitFor polls until the shown name and the decoded bitmap width match. Because
 * P1 is expected to load 320 pixels wide and P2 64, the width tells which picture is on screen.
 */
package com.dorvodex.carkit.activity;

import static com.dorvodex.carkit.activity.FileBrowserTest.waitFor;
import static org.junit.Assert.*;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvodex.carkit.R;
import com.dorvodex.carkit.SynApplication;
import com.dorvodex.carkit.bean.FileBean;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PictureTest {
    static final String P1 = "20240101_101010.JPG", P2 = "20240101_111111.JPG";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void setUp() throws Exception {
        SimCamera.reset();
        SimCamera.attach(tmp.newFolder("usb"), null);
        SimCamera.addPicture(P1);
        // Writes straight into the simulator's folder so that P2 is a real JPEG whose width
        // differs from P1's.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(SimCamera.folder(), "card/3/" + P2));
        assertTrue(UsbDeviceMgr.initInstance(app).initMscCamera());
    }

    @After public void tearDown() {
        if (UsbDeviceMgr.getInstance() != null) UsbDeviceMgr.getInstance().destroy();
        SimCamera.reset();
    }

    private Intent images(Class<?> type, int code, String... names) {
        ArrayList<FileBean> list = new ArrayList<>();
        // Each bean carries the name in two places and 3, the same number as the card folder the
        // pictures sit in; all other fields are empty or zero.
        for (String name : names) list.add(new FileBean(name, "", 0, "", "", 0, 3, name));
        return new Intent(app, type).putExtra("images", list).putExtra("code", code);
    }

    private static int width(ImageView v) {
        // Returns 0 while no bitmap drawable is set yet, so polling keeps waiting instead of
        // failing on a cast.
        return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() : 0;
    }

    @Test public void pictrueActivityShowsMovesAndSaves() throws Exception {
        PictrueActivity a = Robolectric.buildActivity(PictrueActivity.class, images(PictrueActivity.class, 0, P1, P2)).setup().get();
        TextView name = a.findViewById(R.id.id_tv_camera_backplay_name);
        ImageView view = a.findViewById(R.id.zoom_image_view);
        waitFor(() -> name.getText().toString().equals(P1) && width(view) == 320);
        a.findViewById(R.id.id_btn_left).performClick();
        // The left button on the first picture answers with this toast at once, with no background
        // load to wait for.
        assertEquals("已经是第一张了", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.id_btn_right).performClick();
        waitFor(() -> name.getText().toString().equals(P2) && width(view) == 64);

        File saved = new File(SynApplication.getInstance().getImageDir(), P2);
        // The earlier copy is removed so the first save is not reported as already existing.
        saved.delete();
        a.findViewById(R.id.tv_save_big_image).performClick();
        // The saved file must equal the card file byte for byte, and the toast must show the saved
        // path; saving again must then report that the file exists.
        assertArrayEquals(Files.readAllBytes(new File(SimCamera.folder(), "card/3/" + P2).toPath()), Files.readAllBytes(saved.toPath()));
        assertEquals(saved.getPath(), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.tv_save_big_image).performClick();
        assertEquals(a.getString(R.string.pic_preview_file_exist), ShadowToast.getTextOfLatestToast());

        // With code 1 the viewer is expected at the last entry, here a name absent from the card.
        // So the right button gives the last-picture toast, and saving fails.
        PictrueActivity last = Robolectric.buildActivity(PictrueActivity.class, images(PictrueActivity.class, 1, P1, "gone.JPG")).setup().get();
        // Taken right after setup, while the loading dialog is still the latest one, so the wait
        // can watch it close.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
        last.findViewById(R.id.id_btn_right).performClick();
        assertEquals("已经是最后一张了", ShadowToast.getTextOfLatestToast());
        last.findViewById(R.id.tv_save_big_image).performClick();
        assertEquals(a.getString(R.string.pic_preview_file_sava_failure), ShadowToast.getTextOfLatestToast());
    }

    @Test public void viewPagerActivityPagesTheImages() throws Exception {
        ViewPagerActivity a = Robolectric.buildActivity(ViewPagerActivity.class, images(ViewPagerActivity.class, 0, P1, P2)).setup().get();
        ViewPager pager = a.findViewById(R.id.id_vp_img);
        // The adapter is set only after the background load, so it may still be null right after
        // setup.
        waitFor(() -> pager.getAdapter() != null);
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        int[] widths = new int[2];
        waitFor(() -> {
            // Each attached fragment's image width is stored in the slot of its "name" argument;
            // the wait ends only when both pages show the right picture.
            for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                widths[Arrays.asList(P1, P2).indexOf(f.getArguments().getString("name"))] = width(f.getView().findViewById(R.id.id_iv_pager_image));
            }
            return widths[0] == 320 && widths[1] == 64;
        });
        // the picture reaches a page whose view is not attached (yet)
        Fragment page = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(1);
        // onCreateView with a null container and no saved state builds a view that is never
        // attached, yet the picture must still land in it.
        ImageView detached = page.onCreateView(a.getLayoutInflater(), null, null).findViewById(R.id.id_iv_pager_image);
        waitFor(() -> width(detached) == 64);
    }
}
