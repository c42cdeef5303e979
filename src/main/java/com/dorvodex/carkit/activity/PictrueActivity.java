/*
 * Shows one picture at a time from a list passed in the intent. Each image's bytes are read from
 * the USB device on a background thread and decoded on the UI thread. The list and a starting
 * index arrive as the extras "images" and "code"; the left and right buttons move mPosition within the
 * list and start a new load. Each load shows a shared wait dialog until its read finishes. The
 * last bytes read are kept so the save button can write them to the app's image directory under
 * the current entry's file name.
 */
package com.dorvodex.carkit.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvodex.carkit.R;
import com.dorvodex.carkit.SynApplication;
import com.dorvodex.carkit.bean.FileBean;
import com.dorvodex.carkit.manager.UsbDeviceMgr;
import com.dorvodex.carkit.utils.ActivityStack;
import com.dorvodex.carkit.utils.PerfectClickListener;
import com.dorvodex.carkit.utils.ToastTool;
import com.dorvodex.carkit.utils.WaitProgressDialog;
import com.dorvodex.carkit.view.PhotoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class PictrueActivity extends Activity {
    private static final boolean CODE_BUG = false;
    private static final String TAG = PictrueActivity.class.getSimpleName();
    private UsbDeviceMgr mUsbDeviceMgr;
    /**
     * Built in the constructor from the app's image directory plus a trailing slash, so a file
     * name can be appended directly when saving.
     */
    private String mPath;
    private int mScreenWidth;
    private int mScreenHeight;
    /**
     * Index into mDatas of the picture being shown; the buttons keep it between 0 and size - 1.
     */
    private int mPosition;
    private RelativeLayout mMainLayout;
    private ImageView mBtnLeft;
    private ImageView mBtnRight;
    private Button mBackImg;
    private TextView mTvNameStr;
    private TextView mTvSavaStr;
    private WaitProgressDialog mWaitProgressDialog;
    private ArrayList<FileBean> mDatas;
    private PhotoView mIvPreview;
    /**
     * Raw bytes of the last read, written unchanged by the save action. They become null when a
     * read returns null or the file does not open or is empty, and then saving shows the failure
     * message.
     */
    private byte[] mByteImg;

    public PictrueActivity() {
        mPath = SynApplication.getInstance().getImageDir() + "/";
        mUsbDeviceMgr = UsbDeviceMgr.getInstance();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pictrue);
        Display display = this.getWindow().getWindowManager().getDefaultDisplay();
        mScreenWidth = display.getWidth();
        mScreenHeight = display.getHeight();
        ActivityStack.getInstance().addActivity(this);
        //获取传进来的照片包
        Bundle bundle = this.getIntent().getExtras();
        // Both extras are expected here, and mPosition must be a valid index for the first load below.
        mDatas = (ArrayList<FileBean>) bundle.getSerializable("images");
        mPosition = bundle.getInt("code");
        initcontrol();
        // The first load shows the wait dialog from the UI thread, because PicDataThread's
        // constructor calls startProgressDialog.
        new PicDataThread(mDatas.get(mPosition).getFileName()).start();
    }

    private void initcontrol() {
        //宽度铺满屏幕，高度按16:9计算
        mMainLayout = findViewById(R.id.id_rl_main);
        // Example: on a 1920-pixel-wide screen the container becomes 1920 x 1080, since 1920 * 9 /
        // 16 = 1080; integer division drops any remainder.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMainLayout.getLayoutParams();
        params.width = mScreenWidth;
        params.height = params.width * 9 / 16;
        mMainLayout.setLayoutParams(params);


        mIvPreview = findViewById(R.id.zoom_image_view);

        mBtnLeft = findViewById(R.id.id_btn_left);
        mBtnRight = findViewById(R.id.id_btn_right);
        //给两个按钮点击事件，可以切换图片。
        mBtnLeft.setOnClickListener(new PerfectClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // At index 0 only a toast is shown, so mPosition never goes below 0.
                if (mPosition == 0) {
                    ToastTool.getToastTool().ToastShow(PictrueActivity.this, null, "已经是第一张了");
                } else {
                    --mPosition;
                    // Each accepted press starts a new thread, so a new load can begin before the
                    // previous one ends.
                    new PicDataThread(mDatas.get(mPosition).getFileName()).start();
                }
            }
        });

        mBtnRight.setOnClickListener(new PerfectClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // At index size - 1 only a toast is shown, so mPosition never passes the last entry.
                if (mPosition == mDatas.size() - 1) {
                    ToastTool.getToastTool().ToastShow(PictrueActivity.this, null, "已经是最后一张了");
                } else {
                    ++mPosition;
                    new PicDataThread(mDatas.get(mPosition).getFileName()).start();
                }
            }
        });

        mBackImg = findViewById(R.id.id_iv_camera_backplay_back);
        mBackImg.setOnClickListener(new PerfectClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                PictrueActivity.this.finish();
            }
        });

        mTvNameStr = findViewById(R.id.id_tv_camera_backplay_name);

        mTvSavaStr = findViewById(R.id.tv_save_big_image);
        mTvSavaStr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //保存图片
                String picName = mPath + mDatas.get(mPosition).getFileName();
                savaImg(mByteImg, picName);
            }
        });
    }

    /**
     * Writes the bytes only when no file exists at picPath; an existing file is left as it is and
     * a toast says so. Null data gives the save-failure toast. Any exception while creating or
     * writing gives the path toast.
     */
    private void savaImg(byte[] data, String picPath) {
        try {
            if (data != null) {
                //以picPath作为路径，创建文件
                File file = new File(picPath);
                //如果文件存在直接提示
                if (!file.exists()) {
                    FileOutputStream fout = new FileOutputStream(file);
                    try {
                        //将字节写入文件
                        fout.write(data);
                        fout.flush();
                    } finally {
                        //关闭文件流
                        fout.close();
                    }
                    //发出提示
                    Toast.makeText(this, picPath, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getString(R.string.pic_preview_file_exist), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, getString(R.string.pic_preview_file_sava_failure), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "找不到系统路径", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Encodes the bitmap as PNG; PNG is lossless, so the quality value 100 does not change the
     * output.
     */
    public byte[] Bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        //根据位图类型PNG
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        //返回字节集合
        return baos.toByteArray();
    }

    private void preImage(byte[] image) {
        //将字节转换为位图
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        mIvPreview.setImageBitmap(bitmap);

        // Uses a crop when the view's current height exceeds the display height; otherwise the
        // whole image is fitted inside the view.
        if (mIvPreview.getHeight() > this.getWindowManager().getDefaultDisplay().getHeight()) {
            mIvPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            mIvPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
    }

    private void startProgressDialog() {
        // Only one dialog exists at a time: overlapping loads reuse it, and the first load to
        // finish dismisses it.
        if (mWaitProgressDialog == null) {
            mWaitProgressDialog = WaitProgressDialog.createDialog(this);
            mWaitProgressDialog.setMessage("");
            mWaitProgressDialog.show();
        }
    }

    private void stopProgressDialog() {
        if (mWaitProgressDialog != null) {
            mWaitProgressDialog.dismiss();
            mWaitProgressDialog = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismisses the dialog so it does not stay up after the window is paused.
        stopProgressDialog();
    }

    class PicDataThread extends Thread {
        private String fileName;

        public PicDataThread(String fileName) {
            // Runs on the thread that creates the object, so the dialog appears from the UI thread
            // before the read begins.
            startProgressDialog();
            this.fileName = fileName;
        }

        @Override
        public void run() {
            super.run();
            byte[] bytes;
            // One read at a time holds the device's read session (open, read, close) and mByteImg.
            synchronized (mUsbDeviceMgr) {
                // The read happens only if the file opens and its reported length is above zero.
                // Otherwise nothing new is shown or kept for saving, and only the close and the
                // dialog dismissal follow.
                mByteImg = null;
                if (mUsbDeviceMgr.OpenReadFile(fileName, UsbDeviceMgr.TYPE_PIC) && mUsbDeviceMgr.OpenReadFileLength(fileName, UsbDeviceMgr.TYPE_PIC) > 0) {
                    bytes = mUsbDeviceMgr.ReadFileData(0);
                    //解码 根据解码结果，设置imageview
                    mByteImg = bytes;
                    if (bytes != null) {
                        // Views may be changed only on the UI thread, so setting the name and
                        // decoding the image are posted there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mTvNameStr.setText(fileName);
                                preImage(bytes);
                            }
                        });
                    }
                }
                // Called after every attempt, whether or not the open succeeded, and before the
                // dialog is dismissed.
                mUsbDeviceMgr.CloseReadFile();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopProgressDialog();
                }
            });
        }
    }

}
