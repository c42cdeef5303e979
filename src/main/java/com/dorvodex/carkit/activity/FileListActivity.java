/*
 * Shows a bottom tab bar whose entries swap fragments in one shared content area: recordings,
 * locked recordings, pictures and, on non-wifi devices, the upgrade tab. A tab click goes through
 * onClick to setTabSelection. That method hides every fragment created so far, then adds the
 * chosen one on first use or shows it again, all in one transaction. The chosen tab is kept in the
 * static mCategory, and choosing the lock tab raises the static isOnClickLock until the activity
 * is destroyed. After the first pause, a polling thread watches whether the app has gone to the
 * background; if it has, the thread switches the USB device to normal mode and closes this screen.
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
import com.dorvodex.carkit.fragment.LaunchFragment;
import com.dorvodex.carkit.fragment.PicFragment;
import com.dorvodex.carkit.fragment.RecordFragment;
import com.dorvodex.carkit.fragment.RecordLockFragment;
import com.dorvodex.carkit.manager.UsbDeviceMgr;
import com.dorvodex.carkit.utils.ActivityStack;
import com.dorvodex.carkit.utils.ThreadSleepUtil;

/* 文件管理界面 */

public class FileListActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Static so other classes can read which tab is shown: 0 recordings, 1 locked, 2 pictures, 3
     * upgrade, the same values as the setTabSelection index.
     */
    public static int mCategory = 0;

    //四个Layout布局
    private LinearLayout Layout0;
    private LinearLayout Layout1;
    private LinearLayout Layout2;
    private LinearLayout Layout3;

    //四个ImageView图标
    private ImageView IvIcon0;
    private ImageView IvIcon1;
    private ImageView IvIcon2;
    private ImageView IvIcon3;

    //四个TextView文字
    private TextView TvStr0;
    private TextView TvStr1;
    private TextView TvStr2;
    private TextView TvStr3;

    /**
     * Set to true when tab 1 is chosen and cleared again only in onDestroy, so it stays true after
     * the user switches to another tab.
     */
    public static boolean isOnClickLock = false;

    //定义Fragment
    private RecordFragment recordFragment; //录像选项
    private RecordLockFragment protectFragment; //加解锁选项
    private PicFragment picFragment; //照片选项
    private LaunchFragment launchFragment; //系统升级选项
    private AfterFragment afterFragment;

    /**
     * Support fragment manager taken in onCreate; every tab switch opens its own transaction from
     * it.
     */
    private FragmentManager fragmentManager;
    /**
     * Created lazily on the first onPause and cleared in onDestroy; while the field is non-null no
     * second watcher is started.
     */
    private ApplicationStateThread mApplicationStateThread;
    private UsbDeviceMgr mUsbDeviceMgr = UsbDeviceMgr.getInstance();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initControls looks up views by id.
        setContentView(R.layout.activity_file_list);
        ActivityStack.getInstance().addActivity(this);//把actvity放到栈中管理
        fragmentManager = getSupportFragmentManager();//初始化fragmentManager
        initControls(); //初始化四个底部布局的控件
        // Must follow initControls, because setTabSelection uses the icon fields that initControls
        // assigns.
        setTabSelection(0); //默认选择第一个录像界面
        mCategory = 0;

    }

    /**
     * 初始化底部布局的控件
     */
    private void initControls() {
        Layout0 = findViewById(R.id.id_rl_layout0);
        Layout1 = findViewById(R.id.id_rl_layout1);
        // Layout3 is the picture tab (index 2). Layout2 is handled separately below because it
        // depends on the device type.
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

        //设置监听区
        Layout0.setOnClickListener(this);
        Layout1.setOnClickListener(this);
        Layout3.setOnClickListener(this);
        //wifi设备隐藏Layout2
        if (SynApplication.is_wifi_device){
            Layout2 = findViewById(R.id.id_rl_layout2);
            IvIcon2 = findViewById(R.id.id_iv_icon2); //setTabSelection也设置隐藏的图标
            Layout2.setVisibility(View.GONE);
        }else {
            Layout2 = findViewById(R.id.id_rl_layout2);
            IvIcon2 = findViewById(R.id.id_iv_icon2);
            TvStr2 = findViewById(R.id.id_tv_str2);
            TvStr2.setText(getString(R.string.menu_launch));
            Layout2.setOnClickListener(this);
        }

    }

    /**
     * 根据传入的index参数来设置选中的tab页
     *
     * @param index
     *         每个tab页对应的下标
     */
    private void setTabSelection(int index) {
        //清除底部选项的可点击状态
        clearSelection();
        //开启一个Fragment事物
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        //先隐藏所有fragment
        hideFragments(transaction);
        // Index values come from onClick. Index 2 is the picture tab on Layout3 and index 3 is the
        // upgrade tab on Layout2, so the index and the layout number differ for these two. Any
        // other index only hides every fragment and commits.
        switch (index) {
            case 0:
                IvIcon0.setClickable(true);
                IvIcon1.setClickable(false);
                IvIcon2.setClickable(false);
                IvIcon3.setClickable(false);
                IvIcon0.setSelected(true);
                IvIcon1.setSelected(false);
                IvIcon2.setSelected(false);
                IvIcon3.setSelected(false);

                // Fragments are kept in fields and reused, so switching away and back shows the
                // same instance with its state rather than a new one.
                if (recordFragment == null) {
                    //如果为空，则创建一个并添加到界面上
                    recordFragment = new RecordFragment();
                    transaction.add(R.id.content_layout, recordFragment);
                } else {
                    //如果不为空，则直接将它显示出来
                    transaction.show(recordFragment);
                }

                mCategory = 0;
                break;
            case 1:
                IvIcon0.setClickable(false);
                IvIcon1.setClickable(true);
                IvIcon2.setClickable(false);
                IvIcon3.setClickable(false);
                IvIcon0.setSelected(false);
                IvIcon1.setSelected(true);
                IvIcon2.setSelected(false);
                IvIcon3.setSelected(false);

                if (protectFragment == null) {
                    //如果为空，则创建一个并添加到界面上
                    protectFragment = new RecordLockFragment();
                    transaction.add(R.id.content_layout, protectFragment);
                } else {
                    //如果不为空，则直接将它显示出来
                    transaction.show(protectFragment);
                }
                mCategory = 1;
                // Stays set after leaving this tab; only onDestroy resets it.
                isOnClickLock = true;
                break;
            case 2:
                IvIcon0.setClickable(false);
                IvIcon1.setClickable(false);
                IvIcon2.setClickable(false);
                IvIcon3.setClickable(true);
                IvIcon0.setSelected(false);
                IvIcon1.setSelected(false);
                IvIcon2.setSelected(false);
                IvIcon3.setSelected(true);

                if (picFragment == null) {
                    //如果为空，则创建一个并添加到界面上
                    picFragment = new PicFragment();
                    transaction.add(R.id.content_layout, picFragment);
                } else {
                    //如果不为空，则直接将它显示出来
                    transaction.show(picFragment);
                }
                mCategory = 2;
                break;
            case 3:
                IvIcon0.setClickable(false);
                IvIcon1.setClickable(false);
                IvIcon2.setClickable(true);
                IvIcon3.setClickable(false);
                IvIcon0.setSelected(false);
                IvIcon1.setSelected(false);
                IvIcon2.setSelected(true);
                IvIcon3.setSelected(false);

                if (launchFragment == null) {
                    //如果为空，则创建一个并添加到界面上
                    launchFragment = new LaunchFragment();
                    transaction.add(R.id.content_layout, launchFragment);
                } else {
                    //如果不为空，则直接将它显示出来
                    transaction.show(launchFragment);
                }
                mCategory = 3;
                break;
            default:
                break;
        }
        // The hide, add and show steps take effect together only when this transaction is
        // committed; commit schedules them on the main thread rather than running them at once.
        transaction.commit();
    }

    /**
     * 清除所有图标的可点击状态。
     */
    private void clearSelection() {
        // IvIcon2 is touched only on non-wifi devices, where its tab is shown.
        IvIcon0.setClickable(false);
        IvIcon1.setClickable(false);
        IvIcon3.setClickable(false);
        if (!SynApplication.is_wifi_device){
            IvIcon2.setClickable(false);
       }
    }

    /**
     * 将所有的Fragment都置为隐藏状态。
     *
     * @param transaction
     *            用于对Fragment执行操作的事务
     */
    private void hideFragments(FragmentTransaction transaction) {
        // Each fragment is hidden only if it has been created; a tab never opened leaves its field
        // null.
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
        if (afterFragment !=null){
            transaction.hide(afterFragment);
        }
    }

    @Override
    public void onClick(View v) {
        // Maps the clicked layout's view id to a tab index. Note that Layout3 gives 2 and Layout2
        // gives 3.
        switch (v.getId()) {
            case R.id.id_rl_layout0:
                setTabSelection(0);
                break;
            case R.id.id_rl_layout1:
                setTabSelection(1);
                break;
            case R.id.id_rl_layout3:
                setTabSelection(2);
                break;
            case R.id.id_rl_layout2:
                setTabSelection(3);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back starts MainActivity instead of finishing this activity. It returns true so the
        // default back handling does not run.
        if (KeyEvent.KEYCODE_BACK == keyCode){
            Intent intent = new Intent(this,MainActivity.class);
            startActivity(intent);
            return true;
        }
        return super.onKeyDown(keyCode,event);
    }

    /**
     * Runs on its own thread, checking once a second until it is stopped or finds the app in the
     * background.
     */
    class ApplicationStateThread extends Thread{
        private volatile boolean isrun;

        public void stopStateThread(){
            // Only clears the flag. The loop sees it after its current sleep, up to about a second
            // later.
            isrun = false;
        }

        @Override
        public void run() {
            super.run();
            isrun = true;
            while (isrun){
                // Once in the background, the device is switched back to normal mode and this
                // activity finishes. The loop ends after this pass, though it still sleeps once
                // more.
                if (SynApplication.getInstance().isBackground(FileListActivity.this)){
                    mUsbDeviceMgr.swtich2NormalMode();
                    isrun = false;
                    FileListActivity.this.finish();
                }
                ThreadSleepUtil.sleep(1000);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Starts the watcher only on the first pause; later pauses leave the running thread as it
        // is.
        if(mApplicationStateThread == null){
            mApplicationStateThread = new ApplicationStateThread();
            mApplicationStateThread.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.getInstance().removeActivity(this);
        // Asks the watcher to end and drops the reference, so a later instance starts its own
        // thread.
        if(mApplicationStateThread != null){
            mApplicationStateThread.stopStateThread();
            mApplicationStateThread = null;
        }
            // Resets the lock flag so the next opening of this screen starts with it cleared.
            isOnClickLock = false;
    }
}
