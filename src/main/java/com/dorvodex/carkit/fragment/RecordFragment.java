/*
 * Lists the device's normal recordings and lets the user play, lock or delete them. Creating the
 * view starts a worker thread whose constructor shows a progress dialog. Its run() switches the
 * device to playback mode, fetches and parses the file names, then posts to the UI thread to build
 * a HeaderAdapter over mDatas and to close the dialog. Row taps open playback, and the adapter's
 * menu buttons go through fileRWAction, which asks for confirmation before acting on the device
 * and dropping the row. A locked file is either handed on at once through FileListDataAction or
 * parked in SynApplication for RecordLockFragment.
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

import com.dorvodex.carkit.Listener.FileListDataAction;
import com.dorvodex.carkit.R;
import com.dorvodex.carkit.SynApplication;
import com.dorvodex.carkit.activity.BackPlayActivity;
import com.dorvodex.carkit.activity.FileListActivity;
import com.dorvodex.carkit.activity.MainActivity;
import com.dorvodex.carkit.adapter.HeaderAdapter;
import com.dorvodex.carkit.bean.FileBean;
import com.dorvodex.carkit.manager.UsbDeviceMgr;
import com.dorvodex.carkit.utils.ThreadSleepUtil;

import java.util.ArrayList;
import java.util.List;

public class RecordFragment extends FileBaseFragment implements HeaderAdapter.MenuButtonListener, FileListDataAction.FileUnLockListener {

    private static final boolean CODE_BUG = false;
    private static final String TAG = RecordFragment.class.getSimpleName();

    /**
     * Shared device manager; every count, name, lock and delete request in this fragment goes
     * through it.
     */
    private UsbDeviceMgr mUsbDeviceMgr = UsbDeviceMgr.getInstance();

    private View mView;
    private ListView mFileListView;
    private HeaderAdapter mHeaderAdapter;
    private Context mContext;
    /**
     * Rows shown by the list, indexed by the positions that clicks and menu buttons report. run()
     * replaces the whole list with parsed data, and later edits remove entries by position, so the
     * adapter is notified after each change.
     */
    private List<FileBean> mDatas = new ArrayList<>();
    /**
     * Held so onBackKey can interrupt the load, and so a second onCreateView does not start
     * another load while this reference is set.
     */
    private getFileListThread mGetFileListThread;// 获取列表线程

    /**
     * Count reported by the device for the type being fetched; in double-road mode the rear count
     * overwrites the front count.
     */
    private int total_normal;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // Registers this fragment with FileListDataAction; RecordLockFragment's unlock path passes
        // the unlocked bean to FileListDataAction.FileUnLock.
        FileListDataAction.setFileUnLockListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.file_list_fragment_base, container, false);
        initControls(mView);

        // The load starts here rather than in onCreate because the thread posts to
        // mFileListView, which only exists once the view is inflated.
        if (mGetFileListThread == null) {
            mGetFileListThread = new getFileListThread();
            mGetFileListThread.start();
        }
        return mView;
    }

    /**
     * 初始化控件
     */
    private void initControls(View view) {
        mFileListView = view.findViewById(R.id.id_file_list);
        mFileListView.setOnItemClickListener(new HeadersItemOnClick());

    }

    /**
     * 宿主activity监听返回键后传递过来，由此fragment最终处理
     */
    @Override
    public void onBackKey() {
        // The reference is cleared after interrupt(), so a later onCreateView would start a fresh
        // load rather than reuse this one.
        if (mGetFileListThread != null) {
            mGetFileListThread.interrupt();
            mGetFileListThread = null;
        }
        startActivity(new Intent(getActivity(), MainActivity.class));
        getActivity().finish();
    }

    @Override
    public void onLockMenuButton(int position) {

        // 0 selects the lock path in fileRWAction, 1 the delete path.
        fileRWAction(0, position);
    }

    @Override
    public void onDeleteMenuButton(int position) {
        fileRWAction(1, position);
    }

    @Override
    public void onFileData(FileBean file) {//获取剩余文件数据
        // A file that arrives before the view exists is dropped, since there is no list to show it
        // in.
        if (mDatas == null || mFileListView == null) {
            return;
        }
        mDatas.add(file);
        // The first file to arrive when no load produced rows creates the adapter over mDatas;
        // later files only refresh it.
        if (mHeaderAdapter == null) {
            mHeaderAdapter = new HeaderAdapter(mContext, mDatas);
            mFileListView.setAdapter(mHeaderAdapter);
            mHeaderAdapter.setMenuButtonListener(this);
        } else {
            mHeaderAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 获取文件列表线程,该线程不执行完，不给界面主线程传消息
     */
    private class getFileListThread extends Thread {

        /**
         * Runs on the thread that constructs the worker, the UI thread in onCreateView, so the
         * dialog is up before loading starts; only the end of run() or onPause closes it.
         */
        private getFileListThread() {
            startProgressDialog(mContext);//等待提示，需该线程结束了才给关闭
        }

        @Override
        public void run() {
            super.run();
            // The device is put into playback mode before any count or name query.
            mUsbDeviceMgr.switch2PlaybackMode();
            total_normal = mUsbDeviceMgr.getFileNum(UsbDeviceMgr.TYPE_NORMAL);//普通录影文件

            String data = mUsbDeviceMgr.getFileName(0, UsbDeviceMgr.TYPE_NORMAL);   //普通录影数据
            // A positive count with an empty name string means the names were not ready: wait 800
            // ms and ask once more. Example: a count of 5 with "" leads to one retry, and a second
            // empty result is parsed as it is.
            if (total_normal > 0 && (data == null || data.equals(""))) {
                ThreadSleepUtil.sleep(800);
                data = mUsbDeviceMgr.getFileName(0, UsbDeviceMgr.TYPE_NORMAL);
            }

            mDatas = parData(data);

            // Only on double-road units other than cdv01 are the rear recordings fetched the same
            // way; they are appended after the front ones, so front rows come first.
            if (!SynApplication.is_cdv01 && SynApplication.is_double_road) {

                total_normal = mUsbDeviceMgr.getFileNum(UsbDeviceMgr.TYPE_NORMAL_AFTER);

                data = mUsbDeviceMgr.getFileName(0, UsbDeviceMgr.TYPE_NORMAL_AFTER);

                if (total_normal > 0 && (data == null || data.equals(""))) {
                    ThreadSleepUtil.sleep(800);
                    data = mUsbDeviceMgr.getFileName(0, UsbDeviceMgr.TYPE_NORMAL_AFTER);
                }
                mDatas.addAll(parData(data));
            }

            // An empty result leaves the list without an adapter; onFileData can still create one
            // later.
            if (mDatas.size() != 0) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Built on the UI thread because setAdapter must run there; the
                            // adapter is given mDatas, so later removals show after
                            // notifyDataSetChanged.
                            mHeaderAdapter = new HeaderAdapter(mContext, mDatas);
                            mFileListView.setAdapter(mHeaderAdapter);
                            mHeaderAdapter.setMenuButtonListener(RecordFragment.this);
                        }
                    });
                }

            }

            // Posted separately so the dialog closes whether or not any rows were found.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopProgressDialog();//等待提示
                    }
                });
            }
        }
    }

    class HeadersItemOnClick implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(mContext, BackPlayActivity.class);
            // Passes the selected row's name, duration and resolution to playback, with the type
            // extra set to TYPE_NORMAL.
            intent.putExtra("name", mDatas.get(position).getFileName());
            intent.putExtra("duration", mDatas.get(position).getFileDuration());
            intent.putExtra("type", UsbDeviceMgr.TYPE_NORMAL);
            intent.putExtra("res", mDatas.get(position).getResolution());
            mContext.startActivity(intent);
        }
    }

    /**
     * 锁文件或删除文件
     *
     * @param type     锁文件或删除文件[锁文件：0，删除文件：1]
     */
    private void fileRWAction(final int type, final int position) {

        String title = "";
        String msg = "";
        if (type == 0) {
            title = getString(R.string.dialog_format_title_prompt);
            msg = getString(R.string.tips_msg_lock_file);
        } else {
            title = getString(R.string.tip_title_warning);
            msg = getString(R.string.tip_msg_delete_file);
        }
        // The name is captured when the dialog opens, while the bean itself is read again by
        // position when OK is pressed.
        final String name = mDatas.get(position).getFileName();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(getString(R.string.dialog_btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (type == 0) {
                    mUsbDeviceMgr.lockFile(UsbDeviceMgr.TYPE_NORMAL, name);
                    // When the lock list is already active, the bean goes to it directly;
                    // otherwise SynApplication parks it, and RecordLockFragment picks it up in its
                    // next onCreate.
                    if (FileListActivity.isOnClickLock) {//直接通知加锁列表，否则暂存到SynApplication
                        FileListDataAction.FileLock(mDatas.get(position));
                    } else {
                        SynApplication.getInstance().setLockFile(mDatas.get(position));
                    }

                } else {
                    mUsbDeviceMgr.deleteFile(UsbDeviceMgr.TYPE_NORMAL, name);
                }
                // The row is dropped here for both lock and delete, since a locked file is listed
                // by the lock fragment; Cancel leaves everything unchanged.
                mDatas.remove(position);
                mHeaderAdapter.notifyDataSetChanged();
            }
        });
        builder.setNegativeButton(getString(R.string.dialog_btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the progress dialog when the fragment leaves the foreground, even if the load is
        // still running.
        stopProgressDialog();//等待提示

    }
}
