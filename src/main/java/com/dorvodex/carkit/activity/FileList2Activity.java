/*
 * Hosts a tabbed file browser in which each tab shows a DoubleRoadFragment created with a mode
 * number from 0 to 3. Clicks on the tab layouts call setTabSelection. That method hides every
 * fragment made so far, then adds or shows the chosen one in a single transaction, so each
 * fragment is built once and keeps its state. On Wi-Fi devices the third layout is hidden and its
 * icon and label are never looked up. After the first pause, a polling thread watches for the app
 * leaving the foreground, then switches the USB device to normal mode and closes this screen.
 */
package com.dorvodex.carkit.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvodex.carkit.R;
import com.dorvodex.carkit.SynApplication;
import com.dorvodex.carkit.fragment.AfterFragment;
import com.dorvodex.carkit.fragment.DoubleRoadFragment;
import com.dorvodex.carkit.manager.UsbDeviceMgr;
import com.dorvodex.carkit.utils.ActivityStack;
import com.dorvodex.carkit.utils.ThreadSleepUtil;

public class FileList2Activity extends FragmentActivity implements View.OnClickListener{
	private LinearLayout Layout0,Layout1,Layout2,Layout3;
	private ImageView IvIcon0,IvIcon1,IvIcon2,IvIcon3;
	private TextView TvStr0,TvStr1,TvStr2,TvStr3;


	private FragmentManager fragmentManager;
	/**
	 * Created lazily by setTabSelection and kept for the activity's life; a null field means that
	 * tab has not been opened yet.
	 */
	private DoubleRoadFragment  recordFragment,protectFragment,picFragment,launchFragment;
	private AfterFragment afterFragment;
	private ApplicationStateThread mApplicationStateThread;
	/**
	 * Taken when the activity object is constructed, so it relies on UsbDeviceMgr.initInstance
	 * having already run in the application's onCreate.
	 */
	private UsbDeviceMgr mUsbDeviceMgr = UsbDeviceMgr.getInstance();

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_list);
		ActivityStack.getInstance().addActivity(this);
		fragmentManager = getSupportFragmentManager();
		initControls();
		setTabSelection(0);
	}
	private void initControls() {
		Layout0 = findViewById(R.id.id_rl_layout0);
    	Layout1 = findViewById(R.id.id_rl_layout1);
    	Layout3 = findViewById(R.id.id_rl_layout3);

    	IvIcon0 = findViewById(R.id.id_iv_icon0);
    	IvIcon1 = findViewById(R.id.id_iv_icon1);
    	IvIcon3 = findViewById(R.id.id_iv_icon3);
    	
    	TvStr0 = findViewById(R.id.id_tv_str0);
    	TvStr1 = findViewById(R.id.id_tv_str1);
    	TvStr3 = findViewById(R.id.id_tv_str3);
    	
    	TvStr0.setText(getString(R.string.menu_video));
    	TvStr1.setText(getString(R.string.menu_lock));
    	TvStr3.setText(getString(R.string.back_play_pic_title));
    	
    	Layout0.setOnClickListener(this);
    	Layout1.setOnClickListener(this);
    	Layout3.setOnClickListener(this);
    	// In Wi-Fi mode IvIcon2 and TvStr2 stay null and Layout2 gets no click listener, so mode 3
    	// cannot be reached. clearSelection checks the same flag before touching IvIcon2.
    	if(SynApplication.is_wifi_device){//Wi-Fi设备隐藏远程点播界面
    		Layout2 = findViewById(R.id.id_rl_layout2);
    		Layout2.setVisibility(View.GONE);
    	}else{//USB设备
    		Layout2 = findViewById(R.id.id_rl_layout2);
        	IvIcon2 = findViewById(R.id.id_iv_icon2);
        	TvStr2 = findViewById(R.id.id_tv_str2);
        	TvStr2.setText(getString(R.string.menu_launch));
        	
        	Layout2.setOnClickListener(this);
    	}
	}
	
	
	//index==0为录像、index==1为保护、index=2为缩略图、index==3为触发
	private void setTabSelection(int index) {
		// Every icon is reset first, so only the chosen tab's icon is left clickable.
		clearSelection();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Hiding everything first ensures at most one fragment is visible after the commit.
		hideFragments(transaction);
		switch (index) {
			case 0:
				IvIcon0.setClickable(true);
				if(recordFragment == null){
					recordFragment = DoubleRoadFragment.getInstance(index);
					transaction.add(R.id.content_layout, recordFragment);
				}else{
					transaction.show(recordFragment);
				}
				break;
			case 1:
				IvIcon1.setClickable(true);
				if(protectFragment == null){
					protectFragment = DoubleRoadFragment.getInstance(index);
					transaction.add(R.id.content_layout, protectFragment);
				}else{
					transaction.show(protectFragment);
				}
				break;
			case 2:
				// Mode 2 belongs to the fourth layout, so it uses IvIcon3, while mode 3 uses
				// IvIcon2; this crossing must stay in step with onClick.
				IvIcon3.setClickable(true);
				if(picFragment == null){
					picFragment = DoubleRoadFragment.getInstance(index);
					transaction.add(R.id.content_layout, picFragment);
				}else{
					transaction.show(picFragment);
				}
				break;
			case 3:
				IvIcon2.setClickable(true);
				if(launchFragment == null){
					launchFragment = DoubleRoadFragment.getInstance(index);
					transaction.add(R.id.content_layout, launchFragment);
				}else{
					transaction.show(launchFragment);
				}
				break;
			default:
				break;
			}
		// commit is asynchronous, so the change appears on a later main-thread pass, not
		// immediately.
		transaction.commit();
	}

	private void clearSelection() {
		IvIcon0.setClickable(false);
		IvIcon1.setClickable(false);
		IvIcon3.setClickable(false);

		if(!SynApplication.is_wifi_device){//非Wi-Fi设备
			IvIcon2.setClickable(false);
		}
	}


	private void hideFragments(FragmentTransaction transaction) {
		if (recordFragment != null) {
			transaction.hide(recordFragment);
		}
		if (protectFragment != null) {
			transaction.hide(protectFragment);
		}
		if (picFragment != null) {
			transaction.hide(picFragment);
		}
		if (launchFragment != null) {
			transaction.hide(launchFragment);
		}

		if (afterFragment != null) {
			transaction.hide(afterFragment);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.id_rl_layout0:
			setTabSelection(0);
			break;
		case R.id.id_rl_layout1:
			setTabSelection(1);
			break;
		// Layout2 maps to mode 3 and Layout3 to mode 2, matching the icon pairing in
		// setTabSelection.
		case R.id.id_rl_layout2:
			setTabSelection(3);
			break;
		case R.id.id_rl_layout3:
			setTabSelection(2);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and MainActivity is started instead, so the key does not finish this
		// activity and it stays in the back stack.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			Intent intent = new Intent(FileList2Activity.this, MainActivity.class);
			startActivity(intent);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The thread starts only on the first pause. The field stays set until onDestroy, so later
		// pauses never start another thread, even after this one has ended.
		if(mApplicationStateThread == null){
			mApplicationStateThread = new ApplicationStateThread();
			mApplicationStateThread.start();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityStack.getInstance().removeActivity(this);
		// This only signals the loop to stop; the thread may first finish its current one-second
		// sleep.
		if(null != mApplicationStateThread)	{
			mApplicationStateThread.stopStateThread();
			mApplicationStateThread = null;
		}
	}
	/**
	 * Polls once a second whether the app's process has left the foreground. On the first positive
	 * check it switches the USB device back to normal mode, finishes this activity and ends the
	 * loop.
	 */
	class ApplicationStateThread extends Thread {
		private volatile boolean isrun;

		public void stopStateThread() {
			isrun = false;
		}

		@Override
		public void run() {
			super.run();
			isrun = true;
			while (isrun) {
				// Calls the static isBackground through the instance; it is true only when the
				// process is found with a non-foreground importance.
				if (SynApplication.getInstance().isBackground(FileList2Activity.this)){
					mUsbDeviceMgr.swtich2NormalMode();
					isrun = false;
					finish();
				}
				// The sleep still runs after finish, so the thread lingers up to one second before
				// exiting.
				ThreadSleepUtil.sleep(1000);
			}
		}
	}
}
