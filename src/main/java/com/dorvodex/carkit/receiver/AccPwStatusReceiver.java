/*
 * Handles the ACC-off key event broadcast by stopping a stream on the USB device manager, when one
 * exists, and then ending the process. Any other action is only logged.
 */
package com.dorvodex.carkit.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dorvodex.carkit.manager.UsbDeviceMgr;

//继电器状态Receiver
public class AccPwStatusReceiver extends BroadcastReceiver {
    private static final String TAG = AccPwStatusReceiver.class.getSimpleName();
    private static final boolean DEBUG = false;

    public static final String PWAccAction = "android.intent.action.ACC_OFF_KEYEVENT";

    private UsbDeviceMgr mUsbDeviceMgr;
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction();
    	Log.e(TAG, "bearlog receiver AccPwStatusReceiver action : " + action);
    	if(action.equalsIgnoreCase(PWAccAction)){
    		Log.e(TAG, "bearlog receiver AccPwStatusReceiver   ACC down");
    		mUsbDeviceMgr = UsbDeviceMgr.getInstance();
    		// If getInstance returns null the stream stop is skipped, but the process still exits.
    		if (mUsbDeviceMgr != null) {
    			mUsbDeviceMgr.stopSpecStream(4);
    		}
    		System.exit(0);
    	}
    }
}
