/*
 * Fragment that shows the files returned by getAfterFileList() in a list backed by a
 * HeaderAdapter, built once when the view is created. Tapping a row opens BackPlayActivity with
 * that file's name, duration and resolution and a type extra of 4. The back key does nothing.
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
import com.dorvodex.carkit.adapter.HeaderAdapter;
import com.dorvodex.carkit.bean.FileBean;

import java.util.List;

public class AfterFragment extends FileBaseFragment {

    private static final boolean CODE_BUG = false;
    /**
     * Tag borrows RecordLockFragment's name.
     */
    private final static String TAG = RecordLockFragment.class.getSimpleName();
    private Context mContext;
    private View mView;
    private HeaderAdapter mHeaderAdapter;
    protected ListView mFileListView;
    /**
     * Same list the adapter shows, so a click position indexes it directly.
     */
    private List<FileBean> mDatas;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity is kept as the context for the adapter and the intents.
        mContext = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.file_list_fragment_base, container, false);
        initControls(mView);
        return mView;
    }

    private void initControls(View view) {
        mFileListView = view.findViewById(R.id.id_file_list);
        mFileListView.setOnItemClickListener(new HeadersItemOnClick());
        mDatas = getAfterFileList();
        // With an empty list no adapter is set, so the ListView stays blank and there is no row to
        // click.
        if (mDatas.size() == 0) return;
        mHeaderAdapter = new HeaderAdapter(mContext, mDatas);
        mFileListView.setAdapter(mHeaderAdapter);
    }

    class HeadersItemOnClick implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Intent intent = new Intent(mContext, BackPlayActivity.class);
            intent.putExtra("name", mDatas.get(position).getFileName());
            intent.putExtra("duration", mDatas.get(position).getFileDuration());
            // Sends type 4, where ChildFragment and the video path of DoubleRoadFragment send 0.
            intent.putExtra("type", 4);
            intent.putExtra("res", mDatas.get(position).getResolution());
            startActivity(intent);
        }
    }

    @Override
    public void onBackKey() {

    }

}
