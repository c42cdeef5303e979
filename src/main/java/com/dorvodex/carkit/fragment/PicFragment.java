/*
 * Lists the pictures on the USB device and, on dual-channel devices other than cdv01, the
 * rear-road files too. A tapped row opens PictrueActivity, and a row's delete menu removes the
 * file after confirmation. onCreate starts a loader thread once, and its constructor shows the
 * wait dialog. The thread parses pictures with parPicData, adds parData's results and the
 * after-list when needed, sets an adapter that also reports menu presses to this fragment, and
 * then posts the dialog's dismissal. The back key stops the loader and returns to MainActivity.
 */
package com.dorvodex.carkit.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorvodex.carkit.R;
import com.dorvodex.carkit.SynApplication;
import com.dorvodex.carkit.activity.MainActivity;
import com.dorvodex.carkit.activity.PictrueActivity;
import com.dorvodex.carkit.adapter.HeaderAdapter;
import com.dorvodex.carkit.bean.FileBean;
import com.dorvodex.carkit.manager.UsbDeviceMgr;
import com.dorvodex.carkit.utils.ThreadSleepUtil;

import java.util.ArrayList;

public class PicFragment extends FileBaseFragment implements HeaderAdapter.MenuButtonListener{
    private static final String TAG = PicFragment.class.getSimpleName();

    /**
     * 代码调试开关
     */
    private static final boolean CODE_BUG = false;

    private Context mContext;
    private View mView;

    private UsbDeviceMgr mUsbDeviceMgr = UsbDeviceMgr.getInstance();

    /**
     * 数据源
     */
    private ArrayList<FileBean> mDatas = new ArrayList<FileBean>();

    protected ListView mFileListView;
    private HeaderAdapter mHeaderAdapter;

    private getFileListThread mGetFileListThread;
    private int total_normal;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mContext must be set before the loader is created, because the loader's constructor
        // passes it to startProgressDialog.
        mContext = getActivity();
        if (mGetFileListThread == null){
            mGetFileListThread = new getFileListThread();
            mGetFileListThread.start();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.file_list_fragment_base, container, false);
        initControls(mView);
        return mView;
    }

    private void initControls(View viewParent){
        mFileListView = viewParent.findViewById(R.id.id_file_list);
        mFileListView.setOnItemClickListener(new HeadersItemOnClick());
    }

    /**
     * 回退按键响应
     */
    @Override
    public void onBackKey() {
        if (mGetFileListThread != null){
            mGetFileListThread.interrupt();
            mGetFileListThread = null;
        }
        startActivity(new Intent(getActivity() , MainActivity.class));
        getActivity().finish();
    }

    @Override
    public void onDeleteMenuButton(final int position){
        deleteFile(position);
    }
                                                               
    /**
     * Only the dialog's OK button deletes; the file name is read from mDatas when the dialog is
     * built.
     */
    private void deleteFile(final int position){
        final String name = mDatas.get(position).getFileName();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.dialog_format_title_prompt));
        builder.setMessage(getString(R.string.tips_msg_delete_pic));
        builder.setPositiveButton(getString(R.string.dialog_btn_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes the file on the device by name, then removes the same position
                        // from mDatas and refreshes the adapter that wraps it; the list is not
                        // reloaded from the device.
                        mUsbDeviceMgr.deleteFile(UsbDeviceMgr.TYPE_PIC, name);
                        mDatas.remove(position);
                        mHeaderAdapter.notifyDataSetChanged();
                    }
                });
        builder.setNegativeButton(getString(R.string.dialog_btn_cancel),
                new DialogInterface.OnClickListener() {
                    // Cancel does nothing beyond the dialog closing.
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder.show();
    }

    @Override
    public void onLockMenuButton(int position) {
    }

    private class getFileListThread extends Thread{
        private getFileListThread(){
            startProgressDialog(mContext);
        }
        @Override
        public void run() {
            super.run();

            // 获取图片总数
            total_normal = mUsbDeviceMgr.getFileNum(UsbDeviceMgr.TYPE_PIC);
            // 获取图片数据
            String normalFileContext = mUsbDeviceMgr.getFileName(0, UsbDeviceMgr.TYPE_PIC);
            // mDatas is replaced on the background thread; the rear entries are appended to this
            // new list below.
            mDatas = parPicData(normalFileContext);

            // Rear-camera files are added only for dual-channel, non-cdv01 devices. parData
            // returns only ch0/FILE/EMER/IMG entries; ch1 ones go to the after-list, added too.
            if (!SynApplication.is_cdv01 && SynApplication.is_double_road){
                // The rear count is added to the front one, so the adapter below is set when
                // either road has pictures.
                int total_back = mUsbDeviceMgr.getFileNum(UsbDeviceMgr.TYPE_NORMAL_AFTER);
                total_normal += total_back;

                // 获取后路文件数据，为空时稍后重试一次
                String normalBackFileContext = mUsbDeviceMgr.getFileName(0, UsbDeviceMgr.TYPE_NORMAL_AFTER);

                // The retry happens only when the device reports rear files but returns no names:
                // one wait of 800 ms and a second fetch. If the second fetch is still empty,
                // parData returns an empty list and no rear entries are added from it.
                if (total_back > 0 && (normalBackFileContext == null || normalBackFileContext.equals(""))){
                    ThreadSleepUtil.sleep(800L);
                    normalBackFileContext = mUsbDeviceMgr.getFileName(0, UsbDeviceMgr.TYPE_NORMAL_AFTER);
                }
                mDatas.addAll(parData(normalBackFileContext));
                mDatas.addAll(getAfterFileList());
            }

            if (total_normal != 0){
                if (getActivity() != null){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mHeaderAdapter = new HeaderAdapter(mContext, mDatas);
                            mFileListView.setAdapter(mHeaderAdapter);
                            // Registers this fragment for the adapter's delete and lock menu
                            // buttons, so onDeleteMenuButton receives the row position.
                            mHeaderAdapter.setMenuButtonListener(PicFragment.this);
                        }
                    });

                }

            }
            // 停止等待状态显示
            if (getActivity() != null){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Dismissal is posted whether or not pictures were found.
                        stopProgressDialog();
                    }
                });

            }

        }
    }

    /**
     * 点击监听
     */
    class HeadersItemOnClick implements AdapterView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Bundle bundle = new Bundle();
            bundle.putInt("code" , position);
            // The whole list goes to PictrueActivity along with the tapped index under "code";
            // mDatas is an ArrayList, which is what allows putSerializable.
            bundle.putSerializable("images" , mDatas);
            Intent intent  = new Intent(getActivity(), PictrueActivity.class);
            intent.putExtras(bundle);
            getActivity().startActivity(intent);
        }
    }
}
