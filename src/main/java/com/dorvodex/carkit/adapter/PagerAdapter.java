/*
 * Builds one image fragment per entry of the given file list and passes it only the file name; the
 * pager creates and drops these fragments as pages scroll. Each fragment reads its picture from
 * the camera on a new thread, then hands the bytes to the main thread to be decoded into its image
 * view.
 */
package com.dorvodex.carkit.adapter;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorvodex.carkit.R;
import com.dorvodex.carkit.bean.FileBean;
import com.dorvodex.carkit.manager.UsbDeviceMgr;

import java.util.List;

/**
 * One page per picture; each page reads its picture from the camera.
 */
public class PagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Held by reference, so the page count follows the list's current size.
     */
    private List<FileBean> mDatas;

    public PagerAdapter(FragmentManager fm, List<FileBean> datas) {
        super(fm);
        mDatas = datas;
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        // Only the name goes into the arguments, and the fragment reads it back under the same
        // key.
        args.putString("name", mDatas.get(position).getFileName());
        ImageFragment fragment = new ImageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    public static class ImageFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.item_pager_image, container, false);
            final ImageView imageView = view.findViewById(R.id.id_iv_pager_image);
            final String name = getArguments().getString("name");
            new Thread() {
                @Override
                public void run() {
                    UsbDeviceMgr usbDeviceMgr = UsbDeviceMgr.getInstance();
                    byte[] bytes = null;
                    // Held across open, read and close, so pages loading at once do not mix their reads.
                    synchronized (usbDeviceMgr) {
                        // The image is read only when the file opens and reports a positive
                        // length, and the close runs whatever the outcome.
                        if (usbDeviceMgr.OpenReadFile(name, UsbDeviceMgr.TYPE_PIC) && usbDeviceMgr.OpenReadFileLength(name, UsbDeviceMgr.TYPE_PIC) > 0) {
                            bytes = usbDeviceMgr.ReadFileData(0);
                        }
                        usbDeviceMgr.CloseReadFile();
                    }
                    // When no bytes were read the page stays blank and nothing is reported.
                    if (bytes != null) {
                        final byte[] image = bytes;
                        // Through the main looper: a view's own post can be lost while it is being attached.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // decodeByteArray returns null for data it cannot decode, which
                                // leaves the view empty.
                                imageView.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
                            }
                        });
                    }
                }
            }.start();
            return view;
        }
    }
}
