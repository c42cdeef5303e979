/*
 * Lists the device's locked (event) recordings and lets the user play, unlock or delete them.
 * onCreate takes the files RecordFragment parked in SynApplication and starts a worker whose
 * constructor shows a progress dialog. The worker's run() fetches and parses the event file names,
 * then on the UI thread merges the parked files, builds a lock-mode HeaderAdapter and closes the
 * dialog. Unlock and delete go through a confirmation dialog in fileRWAction, and an unlocked bean
 * is passed on through FileListDataAction.FileUnLock.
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
import com.dorvodex.carkit.activity.MainActivity;
import com.dorvodex.carkit.adapter.HeaderAdapter;
import com.dorvodex.carkit.bean.FileBean;
import com.dorvodex.carkit.manager.UsbDeviceMgr;

import java.util.ArrayList;
import java.util.List;

public class RecordLockFragment extends FileBaseFragment implements HeaderAdapter.MenuButtonListener, FileListDataAction.FileLockListener {

    private static final boolean CODE_BUG = false;
    private static final String TAG = RecordLockFragment.class.getSimpleName();

    private UsbDeviceMgr mUsbDeviceMgr = UsbDeviceMgr.getInstance();

    private View mView;
    protected ListView mFileListView;
    private HeaderAdapter mHeaderAdapter;
    private Context mContext;
    /**
     * Rows shown by the adapter, replaced by run() with the parsed event list; positions from
     * clicks and menu buttons index into it.
     */
    private List<FileBean> mDatas = new ArrayList<>();
    /**
     * Locked files parked by RecordFragment while this list was not active; they are merged once
     * into mDatas and then cleared.
     */
    private List<FileBean> mTemDatas = new ArrayList<>();
    private getFileListThread mGetFileListThread;// 获取列表线程

    private int total_normal;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // Registers for files locked from the normal list; RecordFragment sends them through
        // FileListDataAction.FileLock when FileListActivity.isOnClickLock is set.
        FileListDataAction.setFileLockListener(this);
        // Files locked while this fragment was not active, kept by SynApplication until this
        // point.
        mTemDatas = SynApplication.getInstance().getLockFile();
        // Unlike RecordFragment, the load starts in onCreate, before any view exists. run()
        // reaches mFileListView only inside posted UI work, which in practice runs after
        // onCreateView.
        if (mGetFileListThread == null) {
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
        // Interrupts and forgets the load before returning to MainActivity and finishing the host
        // activity.
        if (mGetFileListThread != null) {
            mGetFileListThread.interrupt();
            mGetFileListThread = null;
        }
        startActivity(new Intent(getActivity(), MainActivity.class));
        getActivity().finish();
    }

    @Override
    public void onLockMenuButton(int position) {

        // 0 selects unlock in fileRWAction, 1 delete.
        fileRWAction(0, position);
    }

    @Override
    public void onDeleteMenuButton(int position) {
        fileRWAction(1, position);
    }

    @Override
    public void onFileData(FileBean file) {

        // Ignored until the view exists, since there is no list to add the file to.
        if (mDatas == null || mFileListView == null) {
            return;
        }

            mDatas.add(file);
            // A file that arrives before any adapter exists creates one marked with
            // setLockFile(true); otherwise the list only refreshes.
            if (mHeaderAdapter == null) {

                mHeaderAdapter = new HeaderAdapter(mContext, mDatas);
                mHeaderAdapter.setLockFile(true);//锁文件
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

        private getFileListThread() {
            // Called on the thread that builds the worker, the UI thread in onCreate, so the
            // dialog is showing before loading starts.
            startProgressDialog(mContext);//等待提示，需该线程结束了才给关闭
        }

        @Override
        public void run() {
            super.run();
            // Locked files are fetched as TYPE_EVENT, with no playback-mode switch and no
            // empty-name retry as in RecordFragment.
            total_normal = mUsbDeviceMgr.getFileNum(UsbDeviceMgr.TYPE_EVENT);//加锁文件

            String data = mUsbDeviceMgr.getFileName(0, UsbDeviceMgr.TYPE_EVENT);   //加锁文件数据
            mDatas = parData(data);
            // With a count of 0 the list is emptied and no adapter is set, so parked files are not
            // merged and stay in mTemDatas; only the dialog is closed.
            if (total_normal == 0) {
                mDatas.clear();
            } else {

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The merge runs on the UI thread so that mDatas is only changed there
                            // while the adapter is built; a parked entry the device already lists
                            // is skipped, and the parked list is cleared so none is added twice.
                            if (mTemDatas.size()!=0) {
                                for (FileBean parked : mTemDatas) {
                                    boolean listed = false;
                                    for (FileBean bean : mDatas) listed |= bean.getFileName().equals(parked.getFileName());
                                    if (!listed) mDatas.add(parked);
                                }
                                mTemDatas.clear();
                            }
                            // The adapter is built after the merge, so parked files appear as
                            // ordinary rows at the end of the list.
                            mHeaderAdapter = new HeaderAdapter(mContext, mDatas);
                            mHeaderAdapter.setLockFile(true);//锁文件
                            mFileListView.setAdapter(mHeaderAdapter);
                            mHeaderAdapter.setMenuButtonListener(RecordLockFragment.this);
                        }
                    });
                }
            }

            // Posted on every path, including the empty one, so the dialog closes whenever the
            // fragment is still attached.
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
            intent.putExtra("name", mDatas.get(position).getFileName());
            intent.putExtra("duration", mDatas.get(position).getFileDuration());
            // Playback is told the file is TYPE_EVENT; here the activity is started through the
            // fragment rather than through mContext.
            intent.putExtra("type", UsbDeviceMgr.TYPE_EVENT);
            intent.putExtra("res", mDatas.get(position).getResolution());
            startActivity(intent);
        }
    }

    /**
     * 解锁文件或删除文件
     *
     * @param type     解锁文件或删除文件[解锁文件：0，删除文件：1]
     */
    private void fileRWAction(final int type, final int position) {

        String title = "";
        String msg = "";
        if (type == 0) {
            title = getString(R.string.dialog_format_title_prompt);
            msg = getString(R.string.tip_msg_unlock_file);
        } else {
            title = getString(R.string.tip_title_warning);
            msg = getString(R.string.tip_msg_delete_file);
        }
        // Captured before the dialog is shown, while the bean is read again by position when OK is
        // pressed.
        final String name = mDatas.get(position).getFileName();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(getString(R.string.dialog_btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (type == 0) {
                    // On unlock, the bean is forwarded through FileUnLock before its row is
                    // removed here; RecordFragment registers for this with setFileUnLockListener.
                    mUsbDeviceMgr.unLockFile(0, name);
                    FileListDataAction.FileUnLock(mDatas.get(position));
                } else {
                    mUsbDeviceMgr.deleteFile(UsbDeviceMgr.TYPE_EVENT, name);
                }
                // Both unlock and delete drop the row from this list and refresh the adapter;
                // Cancel does nothing.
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

}
