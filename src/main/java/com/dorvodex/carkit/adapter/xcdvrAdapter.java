/*
 * Backs a settings list for a recording camera reached through UsbDeviceMgr, giving one row per
 * setting. initMenu picks the rows from SynApplication.is_cdv01 and is_wifi_device, writes each
 * row's position into a public static index field and builds matching titles. getView draws each
 * row from CameraConfig and, for toggle rows, attaches a checkbox listener. Most toggles go to
 * saveItemSetValue, which calls the device on a worker thread, stores the result and then redraws
 * the list on the UI thread. The parking monitor toggle first goes through a password dialog and
 * an hour choice.
 */
package com.dorvodex.carkit.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvodex.carkit.R;
import com.dorvodex.carkit.SynApplication;
import com.dorvodex.carkit.activity.xcdvrSetActivity;
import com.dorvodex.carkit.manager.UsbDeviceMgr;
import com.dorvodex.carkit.utils.CameraConfig;
import com.dorvodex.carkit.utils.WaitProgressDialog;
import com.dorvodex.carkit.view.TipsSetDialog;

public class xcdvrAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    Activity mActivity;
    private String[] mItemTitle;
    /**
     * Row positions shared by every instance and by any class that reads them. A value of -1 marks
     * a row absent from the menu, since getView is never given a negative position. initMenu
     * overwrites only the indices of its variant, so the others keep what an earlier instance
     * left.
     */
    public static int CAMERA_RECORDING=-1;//行车录影
    public static int CAMERA_GPS_SWITCH;//GPS开关
    public static int CAMERA_IMAGE_MIRROR=-1;//画面镜像
    public static int CAMERA_OVERTURN=-1;//画面翻转
    public static int CAMERA_SPEED_UP=-1;//加速录影
    public static int CAMERA_BOOT_RUN=-1;//开机启动
    public static int CAMERA_AUTO_OPEN = -1;//自动打开
    public static int CAMERA_FREQUENCY=-1;//频率
    public static int CAMERA_BRIGHTNESS=-1;//亮度
    public static int CAMERA_FORMATTING=-1;//格式化
    public static int CAMERA_GSENSOR=-1;//重力感应
    public static int IMAGE_DURTION=-1;//时长
    public static int IMAGE_RESOLUTION=-1;//像素
    public static int IMAGE_OSD=-1;//资讯叠加
    public static int CAMERA_TV_OUT=-1;//电视输出
    public static int CAMERA_ADAS=-1;//ADAS模式
    public static int CAMERA_VOICE_EFFECT=-1;//语音
    public static int CAMERA_EDOG=-1;//电子狗
    public static int CAMERA_ABOUT=-1;//关于我们
    public static int CAMERA_ABOUT_APP=-1;
    public static int PARKING_MONITOR_SWITCH = -1;// 停车监控开关
    /**
     * Text the parking monitor password input must equal, after the input is lowercased and
     * trimmed.
     */
    private static final String PARK_MONITOR_SWITCH="678";// 停车监控密码
    private WaitProgressDialog mWaitProgressDialog;

    /**
     * Singleton used from the saveItemSetValue worker thread for device reads and writes.
     */
    private UsbDeviceMgr mUsbDeviceMgr=UsbDeviceMgr.getInstance();
    private String TAG = xcdvrAdapter.class.getSimpleName();

    /**
     * Source of the stored values that getView shows and that saveItemSetValue updates after a
     * device call succeeds.
     */
    CameraConfig mCameraConfig;
    
    
    /**
     * initMenu reads only mActivity strings, so it may run before mCameraConfig exists. Both must
     * be set before the list asks for its first row.
     */
    public  xcdvrAdapter(Activity ctx){
    	this.mActivity=ctx;
        this.mInflater=LayoutInflater.from(ctx);
        initMenu();
        mCameraConfig = new CameraConfig(ctx);
    }
    /**
     * Each title's array slot must equal the index field of that row. For example, in the cdv01
     * wifi menu, slot 0 is flip over with CAMERA_OVERTURN = 0, and slot 9 is gravity sensor with
     * CAMERA_GSENSOR = 9.
     */
    private void initMenu() {
        if (SynApplication.is_cdv01) {
            CAMERA_IMAGE_MIRROR = 1;
            CAMERA_OVERTURN = 0;
            CAMERA_GPS_SWITCH = 2;
            CAMERA_FREQUENCY = 3;
            IMAGE_RESOLUTION = 4;
            IMAGE_DURTION = 5;
            CAMERA_FORMATTING = 6;
            CAMERA_ABOUT = 7;
            CAMERA_ABOUT_APP = 8;

            // The wifi device adds two rows after the nine shared ones, at positions 9 and 10.
            if (SynApplication.is_wifi_device) {
                CAMERA_GSENSOR = 9;
                PARKING_MONITOR_SWITCH = 10;

                mItemTitle = new String[]{mActivity.getString(R.string.set_flip_over),
                        mActivity.getString(R.string.set_mirror),
                        mActivity.getString(R.string.set_gps_switch),
                        mActivity.getString(R.string.set_frequency),
                        mActivity.getString(R.string.set_resolution),
                        mActivity.getString(R.string.set_video_duration),
                        mActivity.getString(R.string.set_format),
                        mActivity.getString(R.string.set_about_dev),
                        mActivity.getString(R.string.set_about_app),
                        mActivity.getString(R.string.set_gravity_sensor),
                        mActivity.getString(R.string.set_parking_monitor_switch),
                };
            } else {
                mItemTitle = new String[]{mActivity.getString(R.string.set_flip_over),
                        mActivity.getString(R.string.set_mirror),
                        mActivity.getString(R.string.set_gps_switch),
                        mActivity.getString(R.string.set_frequency),
                        mActivity.getString(R.string.set_resolution),
                        mActivity.getString(R.string.set_video_duration),
                        mActivity.getString(R.string.set_format),
                        mActivity.getString(R.string.set_about_dev),
                        mActivity.getString(R.string.set_about_app),
                };
            }

        } else {
            // In this variant only four rows exist. Every other index is left as it was: -1, or 0
            // for CAMERA_GPS_SWITCH, which has no initializer, unless a cdv01 menu set it before.
            IMAGE_DURTION = 0;
            CAMERA_FORMATTING = 1;
            CAMERA_ABOUT = 2;
            CAMERA_ABOUT_APP = 3;

            mItemTitle = new String[]{
                    mActivity.getString(R.string.set_video_duration),
                    mActivity.getString(R.string.set_format),
                    mActivity.getString(R.string.set_about_dev),
                    mActivity.getString(R.string.set_about_app)
            };
        }

    }
    @Override
    public int getCount() {
         // The count comes from the titles array, so every position from 0 to length minus 1 has a
         // title.
         return mItemTitle.length;
    }

    @Override
    public Object getItem(int i) {
        return mItemTitle[i];
    }

    @Override
    public long getItemId(int i) {
        // The row id is its position. No other id is kept.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A freshly inflated row starts with its value text and checkbox hidden. The branches
        // below reveal only what each row needs.
        if (convertView == null) {
            viewHolder=new ViewHolder();
            convertView=mInflater.inflate(R.layout.xcdvr_set_item, viewGroup, false);
            viewHolder.id_xcdvr_item_title=convertView.findViewById(R.id.id_xcdvr_item_title);
            viewHolder.id_xcdvr_item_value=convertView.findViewById(R.id.id_xcdvr_item_value);
            viewHolder.id_xcdvr_item_value.setVisibility(View.GONE);
            viewHolder.mCheckBox=convertView.findViewById(R.id.id_cb_select);
            viewHolder.mCheckBox.setVisibility(View.GONE);
            convertView.setTag(viewHolder);
        }else {
        	viewHolder=(ViewHolder)convertView.getTag();
        }
        viewHolder.id_xcdvr_item_title.setText(mItemTitle[position]);
        // The non-cdv01 menu has four rows and no toggles. The checkbox stays hidden from
        // inflation, because this branch never shows it.
        if(!SynApplication.is_cdv01){
            if(position==IMAGE_DURTION){
                viewHolder.id_xcdvr_item_value.setVisibility(View.VISIBLE);
                viewHolder.id_xcdvr_item_value.setText(ShowSetValue(IMAGE_DURTION, mCameraConfig.getCameraDurtion()));
            }else if(position==CAMERA_FORMATTING){
                viewHolder.id_xcdvr_item_value.setVisibility(View.GONE);
            }else if(position==CAMERA_ABOUT){
                viewHolder.id_xcdvr_item_value.setVisibility(View.VISIBLE);
                viewHolder.id_xcdvr_item_value.setText(UsbDeviceMgr.getInstance().getXcdvrDevVersion());
            }else if(position==CAMERA_ABOUT_APP){
                viewHolder.id_xcdvr_item_value.setVisibility(View.VISIBLE);
                viewHolder.id_xcdvr_item_value.setText(SynApplication.APP_VERSION);
            }
            return convertView;
        }
        // In the cdv01 menu these positions are the toggle rows, each drawn with a checkbox and an
        // open or close label.
        if(position == PARKING_MONITOR_SWITCH || position == CAMERA_OVERTURN || position == CAMERA_IMAGE_MIRROR
        		|| position == CAMERA_SPEED_UP || position == CAMERA_GPS_SWITCH) {
                // detach the old listener so setChecked below does not fire it for a recycled view
                viewHolder.mCheckBox.setOnCheckedChangeListener(null);
                if(position == CAMERA_OVERTURN) {
                    viewHolder.id_xcdvr_item_value.setVisibility(View.VISIBLE);
                    viewHolder.mCheckBox.setVisibility(View.VISIBLE);
                    // Checkbox and label both follow getCameraOverturn() == 1. A stored 1 gives a
                    // checked box and the open text, and any other value gives close.
                    viewHolder.mCheckBox.setChecked(mCameraConfig.getCameraOverturn() == 1);
                    boolean isOpen = mCameraConfig.getCameraOverturn() == 1;
                    viewHolder.id_xcdvr_item_value.setText(isOpen ? mActivity.getString(R.string.open)
                            : mActivity.getString(R.string.close));
                } else if(position == CAMERA_SPEED_UP) {
                	viewHolder.mCheckBox.setChecked(mCameraConfig.getCameraResolution() == 1);
                    viewHolder.id_xcdvr_item_value.setVisibility(View.VISIBLE);
                    viewHolder.id_xcdvr_item_value.setText(mCameraConfig.getCameraResolution() == 1? mActivity.getString(R.string.open)
                            : mActivity.getString(R.string.close));
                    viewHolder.mCheckBox.setVisibility(View.VISIBLE);
                }else if(position == CAMERA_IMAGE_MIRROR) {
                    viewHolder.id_xcdvr_item_value.setVisibility(View.VISIBLE);
                    viewHolder.mCheckBox.setVisibility(View.VISIBLE);
                    viewHolder.mCheckBox.setChecked(mCameraConfig.getCameraMirror() == 1);
                    boolean isOpen = mCameraConfig.getCameraMirror() == 1;
                    viewHolder.id_xcdvr_item_value.setText(isOpen ? mActivity.getString(R.string.open)
                            : mActivity.getString(R.string.close));
                }else if(position == CAMERA_GPS_SWITCH) {
                    viewHolder.id_xcdvr_item_value.setVisibility(View.VISIBLE);
                    viewHolder.mCheckBox.setVisibility(View.VISIBLE);
                    viewHolder.mCheckBox.setChecked(mCameraConfig.getGPSSwitch());
                    boolean isOpen = mCameraConfig.getGPSSwitch();
                    viewHolder.id_xcdvr_item_value.setText(isOpen ? mActivity.getString(R.string.open)
                            : mActivity.getString(R.string.close));
                }else if(position == PARKING_MONITOR_SWITCH) {
                    viewHolder.id_xcdvr_item_value.setVisibility(View.VISIBLE);
                    viewHolder.mCheckBox.setVisibility(View.VISIBLE);
                    // Any nonzero stored value counts as on. For example, a stored 12 hours shows
                    // checked and open.
                    boolean isOpen = mCameraConfig.getParkingMonitorSwitch()!=0;
                    viewHolder.mCheckBox.setChecked(isOpen);
                    viewHolder.id_xcdvr_item_value.setText(isOpen ? mActivity.getString(R.string.open)
                            : mActivity.getString(R.string.close));
                }
                // A new listener is built on every bind and keeps this row's position. A recycled
                // view therefore saves to the row it now shows.
                viewHolder.mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
						// For the parking monitor, the checkbox change saves nothing by itself.
						// The password dialog decides what follows.
						if(position == PARKING_MONITOR_SWITCH) {
                            final EditText passwordInput = new EditText(mActivity);
                            AlertDialog.Builder inputDialog = new AlertDialog.Builder(mActivity);
                            inputDialog.setTitle(mActivity.getString(R.string.set_input_pwd)).setView(passwordInput);
                            inputDialog.setPositiveButton(mActivity.getString(R.string.dialog_btn_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    // A wrong entry only shows a toast. The dismiss listener below
                                    // then redraws the row from the stored value.
                                    if(passwordInput.getText().toString().toLowerCase().trim().equals(PARK_MONITOR_SWITCH)) {
                                    	// Switching on needs an hour choice, while switching off
                                    	// saves 0 at once.
                                    	if(isChecked) {
                                    		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                    		builder.setTitle(mActivity.getString(R.string.set_parking_monitor_switch));
                                    		// The list opens with item 0 preselected, and mParkWhich
                                    		// with it; a tap on an item changes both.
                                    		mParkWhich = 0;
                                    		// Offers the R.array.parking_hours entries. Only the
                                    		// chosen slot is kept, and it is mapped to hours
                                    		// below.
                                    		builder.setSingleChoiceItems(R.array.parking_hours, 0, new DialogInterface.OnClickListener() {
												
												@Override
												public void onClick(DialogInterface dialog, int which) {
													mParkWhich = which;
												}
											});
                                    		// This button, labelled OK, moves on to a confirmation
                                    		// dialog rather than saving.
                                    		builder.setNegativeButton(mActivity.getString(R.string.dialog_btn_ok), new DialogInterface.OnClickListener() {
												
												@Override
												public void onClick(DialogInterface dialog, int which) {
													// The confirmation dialog is built once per adapter
													// and reused. Building it needs mActivity to be an
													// xcdvrSetActivity, or the cast throws.
													if(mTipsSetDialog == null) {
														mTipsSetDialog = new TipsSetDialog((xcdvrSetActivity)mActivity, new View.OnClickListener() {
															
															@Override
															public void onClick(View v) {
																int id = v.getId();
																if(id == R.id.btn_yes) {
																	// mParkWhich 0 gives 6 hours, 1 gives 12, and any
																	// other slot gives 24. For example, picking the
																	// second entry sends 12 to saveItemSetValue.
																	int value = 0;
																	if(mParkWhich == 0) {
																		value = 6;
																	} else if(mParkWhich == 1) {
																		value = 12;
																	} else {
																		value = 24;
																	}
																	saveItemSetValue(position, true, value);
																}
															}
														});
													}
													mTipsSetDialog.show();
												}
											});
                                    		AlertDialog dialog = builder.create();
                                    		dialog.setCanceledOnTouchOutside(true);
                                    		dialog.show();
                                    	} else {
                                    		// Switching off with the right password sends value 0,
                                    		// which saveItemSetValue ignores when enable is false.
                                    		saveItemSetValue(position, false, 0);
                                    	}
                                    } else {
                                    	Toast.makeText(mActivity, mActivity.getText(R.string.set_pwd_error), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            inputDialog.setNegativeButton(mActivity.getString(R.string.dialog_btn_cancel),
                            		new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
                            // Redraws the row from the stored setting once the password dialog
                            // closes, so a wrong password or a cancel leaves no toggled checkbox;
                            // a saved change redraws it again when the save ends.
                            inputDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    notifyDataSetChanged();
                                }
                            });
                            inputDialog.create().show();
                        } else if(position == CAMERA_GPS_SWITCH) {
                            // The GPS switch is stored only in CameraConfig, with no device call
                            // and no progress dialog. The refresh then redraws the row from the
                            // new value.
                            mCameraConfig.setGPSSwitch(isChecked);
                            notifyDataSetChanged();
                        } else {
                            // The remaining toggles pass value 0, because saveItemSetValue turns
                            // isChecked into 1 or 0 for them.
                            saveItemSetValue(position, isChecked, 0);
                        }
					}
                });
        	} else {
                // Non-toggle rows hide the checkbox, since a recycled view may still be showing
                // one from a toggle row.
                viewHolder.mCheckBox.setVisibility(View.GONE);
                // In each cdv01 menu, every non-toggle position matches one branch here. That
                // resets the value text's visibility on recycled views.
                if(position == IMAGE_RESOLUTION){
                    viewHolder.id_xcdvr_item_value.setVisibility(View.VISIBLE);
                    viewHolder.id_xcdvr_item_value.setText(ShowSetValue(IMAGE_RESOLUTION, mCameraConfig.getCameraResolution()));
                }else if(position == IMAGE_DURTION){
                    viewHolder.id_xcdvr_item_value.setVisibility(View.VISIBLE);
                    viewHolder.id_xcdvr_item_value.setText(ShowSetValue(IMAGE_DURTION, mCameraConfig.getCameraDurtion()));
                }else if(position == CAMERA_FREQUENCY){
                    viewHolder.id_xcdvr_item_value.setVisibility(View.VISIBLE);
                    viewHolder.id_xcdvr_item_value.setText(ShowSetValue(CAMERA_FREQUENCY, mCameraConfig.getCameraFrequency()));
                 }else if(position == CAMERA_GSENSOR){
                    viewHolder.id_xcdvr_item_value.setVisibility(View.VISIBLE);
                    viewHolder.id_xcdvr_item_value.setText(ShowSetValue(CAMERA_GSENSOR, mCameraConfig.getCameraGsensor()));
                }else if(position==CAMERA_FORMATTING){
                    viewHolder.id_xcdvr_item_value.setVisibility(View.GONE);
                }else if(position==CAMERA_ABOUT){
                    viewHolder.id_xcdvr_item_value.setVisibility(View.VISIBLE);
                    viewHolder.id_xcdvr_item_value.setText(UsbDeviceMgr.getInstance().getXcdvrDevVersion());
                }else if(position==CAMERA_ABOUT_APP){
                    viewHolder.id_xcdvr_item_value.setVisibility(View.VISIBLE);
                    viewHolder.id_xcdvr_item_value.setText(SynApplication.APP_VERSION);
                }
            }
            return convertView;
    }
    /**
     * Maps a stored number to display text for the row given by op. Combinations not listed give
     * an empty string.
     */
    public String ShowSetValue(int op, int value){
        String text="";
        if(op==IMAGE_RESOLUTION){
            // 0 shows the HD 1080p text, and any other value shows 1080p.
            text=(value==0)?mActivity.getString(R.string.set_resolution_hd1080p):mActivity.getString(R.string.set_resolution_1080p);
        }else  if(op==IMAGE_DURTION){
            // 1 shows one minute and 3 shows three minutes. Any other value, such as 5 or 0, shows
            // five minutes.
            text=(value==1)?mActivity.getString(R.string.set_video_duration_1m):(value==3)?mActivity.getString(R.string.set_video_duration_3m):
            		mActivity.getString(R.string.set_video_duration_5m);
        }else if(op==CAMERA_FREQUENCY){
            // 0 shows 50 Hz, and any other value shows 60 Hz.
            text=(value==0)?mActivity.getString(R.string.set_frequency_50hz):mActivity.getString(R.string.set_frequency_60hz);
        }else if(op==CAMERA_GSENSOR){
            // Only 0 through 3 have text. A stored 4 leaves the label empty.
            if(value==0){
                text=mActivity.getString(R.string.set_gravity_sensor_off);
            }else if(value==1){
                text=mActivity.getString(R.string.set_gravity_sensor_low);
            }else if(value==2){
                text=mActivity.getString(R.string.set_gravity_sensor_mid);
            }else if(value==3){
                text=mActivity.getString(R.string.set_gravity_sensor_high);
            }
        }
        return text;
    }

    /**
     * Gives open or close text for the CAMERA_ADAS and CAMERA_EDOG indices. Any other op gives an
     * empty string.
     */
    public String ShowSetValue(int op,boolean isOn){
        String text="";
        if(op==CAMERA_ADAS){
            text=(isOn)?mActivity.getString(R.string.open):mActivity.getString(R.string.close);
        }else if(op==CAMERA_EDOG){
            text=(isOn)?mActivity.getString(R.string.open):mActivity.getString(R.string.close);
        }
        return text;
    }
    /**
     * Caches a row's views in its tag, so recycled rows skip findViewById.
     */
    public class ViewHolder{
        public TextView id_xcdvr_item_title;
        public TextView id_xcdvr_item_value;
        public CheckBox mCheckBox;
    }

    /**
     * Shows at most one progress dialog at a time. A call while one is showing does nothing.
     */
    private void startProgressDialog(){
        if (mWaitProgressDialog == null) {
            mWaitProgressDialog = WaitProgressDialog.createDialog(mActivity);
            mWaitProgressDialog.setMessage("");
            mWaitProgressDialog.show();
        }
    }

    /**
     * Clearing the field after dismissing lets the next startProgressDialog build a fresh dialog.
     */
    private void stopProgressDialog(){
        if (mWaitProgressDialog != null){
            mWaitProgressDialog.dismiss();
            mWaitProgressDialog = null;
        }
    }
 

    /**
     * Must be called on the UI thread, because it shows the progress dialog before starting the
     * worker thread. The device call runs off the UI thread, and the list is redrawn from
     * CameraConfig once it ends.
     */
    protected void saveItemSetValue(final int index, final boolean enable, final int value) {
        startProgressDialog();

        new Thread(){
            @Override
            public void run() {
                super.run();
                if(index == CAMERA_OVERTURN) {
                    int switchValue = enable ? 1 : 0;
                    // CameraConfig changes only when the device reports success. On failure the
                    // refresh below redraws the old value, which un-toggles the checkbox.
                    if( mUsbDeviceMgr.setImageReversal(switchValue))
                        mCameraConfig.setCameraOverturn(switchValue);
                } else if(index == CAMERA_SPEED_UP) {
                    int switchValue = enable ? 1 : 0;
                    if( mUsbDeviceMgr.setRecordResolution(switchValue))
                        mCameraConfig.setCameraResolution(switchValue);
                } else if(index == CAMERA_IMAGE_MIRROR){
                    int switchValue = enable ? 1 : 0;
                    if( mUsbDeviceMgr.setImageMirros(switchValue))
                        mCameraConfig.setCameraMirror(switchValue);
                } 
                else if(index == PARKING_MONITOR_SWITCH) {
                    // value is used only when enabling. Disabling always sends 0.
                    if (!enable) {
                        mUsbDeviceMgr.setParkingMonitorSwitch(0);
                    } else {
                    	mUsbDeviceMgr.setParkingMonitorSwitch(value);
                    }
                    // Stores whatever the device reports afterwards, not the value that was sent.
                    // The stored state therefore follows the device, whether or not the set took
                    // effect.
                    mCameraConfig.setParkingMonitorSwitch(mUsbDeviceMgr.getParkingMonitorSwitch());
                }
                
                // List and dialog changes must happen on the UI thread. The redraw runs for every
                // index, including ones that no branch above handled.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                        stopProgressDialog();
                    }
                });


            }
        }.start();
    }
    
    /**
     * Built on first use by the parking monitor flow and kept for later uses.
     */
    TipsSetDialog mTipsSetDialog;
    
    /**
     * The hour choice from the list, reset to 0 each time the list opens.
     */
    int mParkWhich;

}
