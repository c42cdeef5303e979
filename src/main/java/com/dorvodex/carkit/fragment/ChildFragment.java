/*
 * Fragment for a single file list chosen by two arguments: fileType (normal video, locked video or
 * picture) and category (front or rear). getInstance stores both in the arguments Bundle and
 * onCreate reads them back, so instances must come from getInstance or onCreate has no arguments
 * to read. onCreateView inflates child_fragment and sends row taps to BackPlayActivity. onStart
 * and setUserVisibleHint only log which combination is active.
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
import android.widget.ListView;

import com.dorvodex.carkit.R;
import com.dorvodex.carkit.activity.BackPlayActivity;
import com.dorvodex.carkit.bean.FileBean;
import com.dorvodex.carkit.manager.UsbDeviceMgr;

import java.util.ArrayList;
import java.util.List;

public class ChildFragment extends FileBaseFragment {

    private static final String EXTRA_CONTENT = "content";
    private static final String EXTRA_FILE_TYPE = "file_type";
    private static final boolean CODE_BUG = false;

    private final static String TAG = ChildFragment.class.getSimpleName();

    private View mView;

    private int category;   //0:前路;1:后路

    private int fileType;   //0:普通录像;1:加锁录像;2:图片

    private Context mContext;

    protected ListView mFileListView;
    /**
     * Nothing fills this list or sets an adapter, so it stays empty.
     */
    private List<FileBean> mDatas = new ArrayList<>();
    private UsbDeviceMgr mUsbDeviceMgr = UsbDeviceMgr.getInstance();

    /**
     * Stores the pair under two keys, so getInstance(1, 0), for example, makes the locked front
     * list.
     */
    public static ChildFragment getInstance(int fileType, int category) {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_FILE_TYPE, fileType);
        bundle.putInt(EXTRA_CONTENT, category);
        ChildFragment fragment = new ChildFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // Reads both values here, before onCreateView and onStart run.
        fileType = getArguments().getInt(EXTRA_FILE_TYPE);
        category = getArguments().getInt(EXTRA_CONTENT);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.child_fragment, container, false);
        mFileListView = mView.findViewById(R.id.id_file_list);
        mFileListView.setOnItemClickListener(new HeadersItemOnClick());
        return mView;
    }

    /**
     * Row click handler: it looks up the tapped position in mDatas and opens BackPlayActivity with
     * that file's name, duration and resolution and type 0.
     */
    class HeadersItemOnClick implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Intent intent = new Intent(mContext, BackPlayActivity.class);
            intent.putExtra("name", mDatas.get(position).getFileName());
            intent.putExtra("duration", mDatas.get(position).getFileDuration());
            intent.putExtra("type", 0);
            intent.putExtra("res", mDatas.get(position).getResolution());
            // Started through mContext, the activity captured in onCreate, rather than through the
            // fragment.
            mContext.startActivity(intent);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "######## onStart");
        // The six checks cover each fileType from 0 to 2 with category 0 or 1; any other pair logs
        // only the onStart line.
        if (fileType == 0 && category == 0)
            Log.d(TAG, "######### " +
                    "现在是前路");
        if (fileType == 0 && category == 1)
            Log.d(TAG, "######### " +
                    "现在是后路");
        if (fileType == 1 && category == 0)
            Log.d(TAG, "######### " +
                    "现在是加锁前路");
        if (fileType == 1 && category == 1)
            Log.d(TAG, "######### " +
                    "现在是加锁后路");
        if (fileType == 2 && category == 0)
            Log.d(TAG, "######### " +
                    "现在是图片前路");
        if (fileType == 2 && category == 1)
            Log.d(TAG, "######### " +
                    "现在是图片后路");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Logs on every visibility change, using whatever values fileType and category hold at
        // that moment.
        Log.d(TAG, "######### fileType:" + fileType + ",category:" + category);
    }

    /**
     * Back key presses are ignored here.
     */
    @Override
    public void onBackKey() {

    }
}
