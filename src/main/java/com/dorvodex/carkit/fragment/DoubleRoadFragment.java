/*
 * Shows one category of device files (normal, event, picture or launch, set by the category
 * argument) under two tabs, front and rear, tracked by tableRoad. getFileListThread runs the
 * device queries off the main thread: it switches the USB manager to playback mode, reads the file
 * count and names, parses them and posts the result to the UI thread. The UI thread then fills
 * mDatasF or mDatasR and rebinds the list. Each tab is fetched once and reused on later switches.
 * A tap opens PictrueActivity for category 2 and BackPlayActivity otherwise.
 */
package com.dorvodex.carkit.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.dorvodex.carkit.R;
import com.dorvodex.carkit.activity.BackPlayActivity;
import com.dorvodex.carkit.activity.MainActivity;
import com.dorvodex.carkit.activity.PictrueActivity;
import com.dorvodex.carkit.adapter.HeaderAdapter;
import com.dorvodex.carkit.bean.FileBean;
import com.dorvodex.carkit.manager.UsbDeviceMgr;
import com.dorvodex.carkit.utils.ThreadSleepUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DoubleRoadFragment extends FileBaseFragment {

    private static final String EXTRA_CONTENT = "content";
    private static final String CURRENT_TAB_POSITION = "HOME_CURRENT_TAB_POSITION";
    private static final boolean CODE_BUG = false;

    private final static String TAG = DoubleRoadFragment.class.getSimpleName();
    private Context mContext;
    private View mView;
    private int category;   //2:图片
    /**
     * File count from the latest fetch; a positive count with no names triggers one retry.
     */
    private int total_normal = 0;
    private HeaderAdapter mHeaderAdapter;

    private ListView mFileListView;
    private int currentTabPosition = 0;
    /**
     * Null until that tab's first fetch, which is how the tab buttons decide whether to load or
     * reuse. The fetch thread then sets a new empty list, which the UI thread fills.
     */
    private List<FileBean> mDatasF = null;
    private List<FileBean> mDatasR = null;
    private UsbDeviceMgr mUsbDeviceMgr = UsbDeviceMgr.getInstance();

    //    0:前路1:后路
    private Button id_tv_table0, id_tv_table1;
    /**
     * The visible tab, 0 for front and 1 for rear; the fetch thread and the click handler read it
     * to choose a list.
     */
    private int tableRoad = 0;


    public static DoubleRoadFragment getInstance(int category) {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_CONTENT, category);
        DoubleRoadFragment fragment = new DoubleRoadFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        category = getArguments().getInt(EXTRA_CONTENT);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.double_child_fragment, container, false);
        initControls(mView);

        if (savedInstanceState != null) {
            currentTabPosition = savedInstanceState.getInt(CURRENT_TAB_POSITION);
        }
        //填充数据
        new getFileListThread().start();
        return mView;
    }

    private void initControls(View view) {

        mFileListView = view.findViewById(R.id.id_file_list);
        mFileListView.setOnItemClickListener(new HeadersItemOnClick());
        id_tv_table0 = view.findViewById(R.id.id_tv_table0);
        id_tv_table1 = view.findViewById(R.id.id_tv_table1);
        id_tv_table0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking the tab that is already shown returns at once, so no second fetch or
                // rebind happens.
                if (tableRoad == 0) return;
                tableRoad = 0;
                // Loads only the first time this tab is opened; later switches show the kept list.
                if (mDatasF == null) {
                    new getFileListThread().start();
                } else {
                    mFileListView.setAdapter(mHeaderAdapter = new HeaderAdapter(mContext, mDatasF));
                }
            }
        });
        id_tv_table1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tableRoad == 1) return;
                tableRoad = 1;

                if (mDatasR == null) {
                    new getFileListThread().start();
                } else {
                    mFileListView.setAdapter(mHeaderAdapter = new HeaderAdapter(mContext, mDatasR));
                }
            }
        });

    }

    class HeadersItemOnClick implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Uses the visible tab's list, so the position matches the row the adapter shows.
            List<FileBean> shownFiles = tableRoad == 0 ? mDatasF : mDatasR;
            // For pictures the whole list goes into the Bundle along with the tapped index. The
            // cast holds because the fetch only ever stores an ArrayList, and each FileBean is
            // Serializable.
            if (category == 2) {
                Bundle bundle = new Bundle();
                bundle.putInt("code", position);
                bundle.putSerializable("images", (Serializable) shownFiles);
                Intent intent = new Intent(mContext, PictrueActivity.class);
                intent.putExtras(bundle);
                mContext.startActivity(intent);
            } else {
                Intent intent = new Intent(mContext, BackPlayActivity.class);
                intent.putExtra("name", shownFiles.get(position).getFileName());
                intent.putExtra("duration", shownFiles.get(position).getFileDuration());
                intent.putExtra("type", 0);

                intent.putExtra("res", shownFiles.get(position).getResolution());
                mContext.startActivity(intent);
            }

        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(CURRENT_TAB_POSITION, currentTabPosition);
        super.onSaveInstanceState(outState);
    }

    private class getFileListThread extends Thread {
        private List<FileBean> fileBeans;

        /**
         * Shows the progress dialog in the constructor, on the caller's thread, before start();
         * run() later posts stopProgressDialog back to the UI thread.
         */
        private getFileListThread() {
            startProgressDialog(mContext);
        }

        @Override
        public void run() {
            super.run();
            // Playback mode is requested at the start of every fetch, before any count or name
            // query.
            mUsbDeviceMgr.switch2PlaybackMode();
            // Chooses the tab by tableRoad and makes a per-channel count query whose result is not
            // kept. It then gives that tab a fresh empty list before any names arrive.
            if (tableRoad == 0) {
                mUsbDeviceMgr.getFileNum(4);
                mDatasF = new ArrayList<>();
            } else {
                mUsbDeviceMgr.getFileNum(UsbDeviceMgr.TYPE_NORMAL_AFTER);
                mDatasR = new ArrayList<>();

            }

            // Count and names use the category's type, not the tab, so both tabs ask for the same
            // type; for example, category 1 queries TYPE_EVENT.
            int filetype = getFileType();
            total_normal = mUsbDeviceMgr.getFileNum(filetype);
            String fileDatas = mUsbDeviceMgr.getFileName(0, filetype);
            Log.d(TAG, "fileName:" + fileDatas);
            // the device may need a moment before the file names are available
            if (total_normal > 0 && (fileDatas == null || fileDatas.equals(""))) {
                // Only one retry is made; whatever the second call returns is passed to parData.
                ThreadSleepUtil.sleep(800);
                fileDatas = mUsbDeviceMgr.getFileName(0, filetype);
            }

            // AfterFiles is emptied before parsing, so names from an earlier fetch are not mixed
            // into this one.
            AfterFiles.clear();
            fileBeans = parData(fileDatas);
            // rear (ch1) names are kept apart by parData
            if (tableRoad == 1) fileBeans = getAfterFileList();
            // If the fragment is detached, getActivity() is null and the list update is skipped.
            if (getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reads tableRoad again when this runs, appends the parsed beans to that
                        // tab's list and binds a new adapter over it.
                        List<FileBean> shownFiles = tableRoad == 0 ? mDatasF : mDatasR;
                        shownFiles.addAll(fileBeans);
                        mHeaderAdapter = new HeaderAdapter(mContext, shownFiles);
                        mFileListView.setAdapter(mHeaderAdapter);
                    }
                });

            // Posted after the list update, so the dialog closes only once the new adapter is set;
            // this step is also skipped when the fragment is detached.
            if (getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopProgressDialog();
                    }
                });

        }
    }


    @Override
    public void onBackKey() {
        startActivity(new Intent(getActivity(), MainActivity.class));
        getActivity().finish();
    }

    /**
     * Maps categories 0 to 3 onto TYPE_NORMAL, TYPE_EVENT, TYPE_PIC and TYPE_LAUNCH. Any other
     * value falls back to TYPE_NORMAL, so category 7 lists normal files.
     */
    private int getFileType() {
        if (category == 0)
            return UsbDeviceMgr.TYPE_NORMAL;
        if (category == 1)
            return UsbDeviceMgr.TYPE_EVENT;
        if (category == 2)
            return UsbDeviceMgr.TYPE_PIC;//图片
        if(category==3 )
            return  UsbDeviceMgr.TYPE_LAUNCH;

        return UsbDeviceMgr.TYPE_NORMAL;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the dialog on pause, so it is not left showing if the user leaves during a fetch.
        stopProgressDialog();
    }
}
