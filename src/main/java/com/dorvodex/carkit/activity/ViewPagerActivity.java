/*
 * Shows the files passed in the intent as "images" in a ViewPager, using an adapter built from
 * that list. A background thread sends an empty message to a main-thread handler, which creates
 * the adapter and attaches it. The pager therefore gets its adapter only after onCreate has
 * returned.
 */
package com.dorvodex.carkit.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.dorvodex.carkit.R;
import com.dorvodex.carkit.adapter.PagerAdapter;
import com.dorvodex.carkit.bean.FileBean;

import java.util.ArrayList;

public class ViewPagerActivity extends FragmentActivity {
	/**
	 * Static so other classes can reach the pager; it holds the view of the instance created most
	 * recently.
	 */
	public static ViewPager mPager;
	private PagerAdapter mAdapter;
	private ArrayList<FileBean> mDatas;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pic_pager);
		mPager = findViewById(R.id.id_vp_img);
		// ViewPager raises any limit below 1 to 1, so one page on each side is still kept.
		mPager.setOffscreenPageLimit(0);
		Bundle bundle = getIntent().getExtras();
		mDatas = (ArrayList<FileBean>) bundle.getSerializable("images");
		postAdapterSetup();
	}
	/*创建一个Handler*/
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			//重新创建adapter并设置给ViewPager
			mAdapter = new PagerAdapter(getSupportFragmentManager(), mDatas);
			mAdapter.notifyDataSetChanged();
			mPager.setAdapter(mAdapter);
		}
	};
	/*在子线程中通知handler设置adapter*/
	public void postAdapterSetup() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handler.sendMessage(new Message());
			}
		}).start();
	}
}
