/*
 * Binds a list of FileBean records to a grid with sticky section headers. Rows that share a
 * section value share a header, and the header shows the date of the row it is asked for. Each row
 * shows an icon, name, date and time, plus two menu buttons whose clicks pass the row position to
 * a MenuButtonListener. The lock flag and the listener are read when rows are bound or clicked, so
 * changes reach only rows bound or clicked afterwards.
 */
package com.dorvodex.carkit.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvodex.carkit.R;
import com.dorvodex.carkit.bean.FileBean;
import com.dorvodex.carkit.manager.UsbDeviceMgr;
import com.dorvodex.carkit.view.StickyGridHeadersSimpleAdapter;

import java.util.List;

public class HeaderAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * The list is kept by reference, and count, items and headers are read from it on every call,
	 * so it must not shrink while the grid is showing it.
	 */
	private List<FileBean> mDatas;
	private boolean mEditor;
	/**
	 * When true, normal-type rows get the unlock drawable on their first button; when false, they
	 * get the lock drawable.
	 */
	private boolean isLockFile;
	/**
	 * Stored in a header view's tag so a recycled header skips the findViewById lookup.
	 */
	public static class HeaderViewHolder {
		public TextView mTextView;
	}

	/**
	 * Stored in a row view's tag so a recycled row reuses its looked-up children.
	 */
	public static class ViewHolder {
		public TextView mTvDate;
		public TextView mTvTime;
		public TextView mTvName;
		public ImageView mIvIcon;
		private ImageView mPicIcon;
	    public ImageButton id_menu01_btn;
	    public ImageButton id_menu02_btn;
	}

	public HeaderAdapter(Context context, List<FileBean> lists) {
		this.mContext = context;
		mInflater = LayoutInflater.from(context);
		mDatas = lists;
	}

	public void setEditorModel(boolean editor) {
		this.mEditor = editor;
	}

    public void setLockFile(boolean isLock)
    {
        this.isLockFile = isLock;
    }

	/**
	 * The grid groups adjacent positions by this id, so rows with equal sections come under one
	 * header.
	 */
	public long getHeaderId(int position) {
		return mDatas.get(position).getSection();
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		// Inflates and looks up children only for a new view; a recycled view brings its holder in
		// its tag.
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = mInflater.inflate(R.layout.header_title, parent, false);
			holder.mTextView = convertView.findViewById(R.id.header);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}
		holder.mTextView.setText(mDatas.get(position).getDate());
		return convertView;
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public Object getItem(int i) {
		return mDatas.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The id is just the position, so it names a different file once the list changes.
		return i;
	}

	@Override
	public View getView(final int i, View convertView, ViewGroup viewGroup) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.header_item_list, viewGroup, false);
			holder.mIvIcon = convertView.findViewById(R.id.id_iv_item_icon);
			// Both icons start hidden; the type branch below makes at most one of them visible.
			holder.mIvIcon.setVisibility(View.GONE);
			holder.mPicIcon = convertView.findViewById(R.id.id_iv_pic_item_icon);
            holder.mPicIcon.setVisibility(View.GONE);
			holder.mTvName = convertView.findViewById(R.id.id_list_header_item_tv_Name);
			holder.mTvDate = convertView.findViewById(R.id.id_list_header_item_tv_date);
			holder.mTvTime = convertView.findViewById(R.id.id_list_header_item_tv_time);
			holder.id_menu01_btn = convertView.findViewById(R.id.id_menu01_btn);
			holder.id_menu02_btn = convertView.findViewById(R.id.id_menu02_btn);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Each bind overwrites the tags, so a recycled button carries its current row's position
		// and not the old one.
		holder.id_menu01_btn.setTag(i);
		holder.id_menu02_btn.setTag(i);

		// File types 0 and 1 show date, time and the video icon; type 0 also gets the lock button
		if (mDatas.get(i).getFileType() == UsbDeviceMgr.TYPE_NORMAL) {
			holder.mIvIcon.setVisibility(View.VISIBLE);
			holder.mPicIcon.setVisibility(View.GONE);
			holder.mTvDate.setText(mDatas.get(i).getDate());
            holder.mTvTime.setText(mDatas.get(i).getTime());
			holder.mTvName.setText(mDatas.get(i).getFileShortName());
			holder.id_menu01_btn.setVisibility(View.VISIBLE);
            if (isLockFile) {
                holder.id_menu01_btn.setBackgroundResource(R.drawable.btn_icon_video_unlock);
            } else {
                holder.id_menu01_btn.setBackgroundResource(R.drawable.btn_icon_video_lock);
            }
		} else if(mDatas.get(i).getFileType() == UsbDeviceMgr.TYPE_EVENT) {
			holder.mIvIcon.setVisibility(View.VISIBLE);
			holder.mPicIcon.setVisibility(View.GONE);
			holder.mTvDate.setText(mDatas.get(i).getDate());
			holder.mTvTime.setText(mDatas.get(i).getTime());
			holder.mTvName.setText(mDatas.get(i).getFileShortName());
		} else {
			// Types other than 0 and 1 come here with their own (empty) date and time; type 4 keeps
			// the video icon and the others show the picture icon instead.
			holder.mTvDate.setText(mDatas.get(i).getDate());
			holder.mTvTime.setText(mDatas.get(i).getTime());
			// A launch-type row keeps the video icon and hides the first button, which still takes
			// up its space.
			if (mDatas.get(i).getFileType() == UsbDeviceMgr.TYPE_LAUNCH) {
	    		holder.mIvIcon.setVisibility(View.VISIBLE);
				holder.mPicIcon.setVisibility(View.GONE);
	    		holder.mTvName.setText(mDatas.get(i).getFileShortName());
	    		holder.id_menu01_btn.setVisibility(View.INVISIBLE);
			} else {
	    		holder.mTvName.setText(mDatas.get(i).getFileShortName());
				holder.mIvIcon.setVisibility(View.GONE);
	            holder.mPicIcon.setVisibility(View.VISIBLE);
	            holder.id_menu01_btn.setVisibility(View.INVISIBLE);
			}
		}

		// A new listener is set on every bind so that the captured i matches the row now shown in
		// this recycled view.
		holder.id_menu01_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicks do nothing until setMenuButtonListener has been given a listener.
				if(menuButtonListener != null) {
					menuButtonListener.onLockMenuButton(i);
				}
			}
		});

		holder.id_menu02_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(menuButtonListener != null) {
					menuButtonListener.onDeleteMenuButton(i);
				}
			}
		});
		return convertView;
	}

	/**
	 * Both callbacks receive the adapter position of the row whose button was pressed.
	 */
	public interface MenuButtonListener {
		void onLockMenuButton(int i);
		void onDeleteMenuButton(int i);
	}

	private MenuButtonListener menuButtonListener;

	public void setMenuButtonListener(MenuButtonListener menuButtonListener) {
		this.menuButtonListener = menuButtonListener;
	}
}
