/*
 * Lists the launch-type files held on the USB device and opens a tapped file in BackPlayActivity.
 * onCreate starts a loader thread once, and its constructor shows the wait dialog before the
 * thread runs. The thread fetches the count and names, parses them with parLaunchData, sets an
 * adapter on the UI thread when the count is nonzero, and then posts the dialog's dismissal. The
 * back key stops the loader and returns to MainActivity.
 */
package com.dorvodex.carkit.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorvodex.carkit.R;
import com.dorvodex.carkit.activity.BackPlayActivity;
import com.dorvodex.carkit.activity.MainActivity;
import com.dorvodex.carkit.adapter.HeaderAdapter;
import com.dorvodex.carkit.bean.FileBean;
import com.dorvodex.carkit.manager.UsbDeviceMgr;

import java.util.ArrayList;
import java.util.List;

public class LaunchFragment extends FileBaseFragment {
    private static final String TAG = RecordLockFragment.class.getSimpleName();
    /**
     * 代码调试开关
     */
    private static final boolean CODE_BUG = false;

    private View mView;
    private Context mContext;
    private UsbDeviceMgr mUsbDeviceMgr = UsbDeviceMgr.getInstance();

    /**
     * 页面数据源
     */
    private List<FileBean> mDatas = new ArrayList<FileBean>();

    protected ListView mFileListView;


    private HeaderAdapter mHeaderAdapter;
    private int total_normal;
    private getFileListThread mGetFileListThread;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // The loader's constructor runs here on the calling thread, so the wait dialog is shown
        // before start runs the fetch in the background.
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
        // Interrupts the loader and drops the reference, then opens MainActivity and finishes the
        // host activity. Once the fragment is detached, getActivity returns null and the loader
        // skips its UI posts.
        if (mGetFileListThread != null){
            mGetFileListThread.interrupt();
            mGetFileListThread = null;
        }
        startActivity(new Intent(getActivity() , MainActivity.class));
        getActivity().finish();
    }

    private class getFileListThread extends Thread{
        private getFileListThread(){
            startProgressDialog(getActivity());
        }
        @Override
        public void run() {
            super.run();

            // 获取文件总数
            total_normal = mUsbDeviceMgr.getFileNum(UsbDeviceMgr.TYPE_LAUNCH);
            // 获取文件数据
            String normalFileContext = mUsbDeviceMgr.getFileName(0, UsbDeviceMgr.TYPE_LAUNCH);
            // mDatas is replaced on the background thread, and the adapter posted below wraps this
            // same list.
            mDatas = parLaunchData(normalFileContext);

            // With a zero count no adapter is set and the list stays empty; the dialog is still
            // dismissed below.
            if (total_normal != 0){
                if (getActivity() != null){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mHeaderAdapter = new HeaderAdapter(mContext, mDatas);
                            mFileListView.setAdapter(mHeaderAdapter);
                        }
                    });

                }

            }
            // 停止等待状态显示
            if (getActivity() != null){
                // Dismissal is posted whether or not files were found, so the dialog closes after
                // every completed load while the activity exists.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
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
            Intent playIntent = new Intent(mContext, BackPlayActivity.class);
            // position indexes mDatas directly, which matches the rows because the adapter was
            // built on this list.
            playIntent.putExtra("name", mDatas.get(position).getFileName());
            playIntent.putExtra("duration", mDatas.get(position).getFileDuration());
            playIntent.putExtra("type", UsbDeviceMgr.TYPE_LAUNCH);
            playIntent.putExtra("res", mDatas.get(position).getResolution());
            startActivity(playIntent);
        }
    }
}
