/*
 * Reacts to relay state broadcasts by reading a byte state extra. Any shutdown-type state stops a
 * stream through the USB device manager and ends the process, and the start state launches
 * StartUvcService. The state is kept in an instance field.
 */
package com.dorvodex.carkit.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dorvodex.carkit.manager.UsbDeviceMgr;
import com.dorvodex.carkit.service.StartUvcService;

//继电器状态Receiver
public class AccNwdStatusReceiver extends BroadcastReceiver {
    private static final String TAG = AccNwdStatusReceiver.class.getSimpleName();
    private static final boolean DEBUG = false;

    //继电器关机消息
    public static final byte BOOT_STATE_SHUTDOWN = 0x00;
    //继电器开机消息
    public static final byte BOOT_STATE_START = 0x01;
    //假启动信号
    public static final byte BOOT_STATE_FALSE_SHUTDOWN = 0x02;
    //延迟关机信号
    public static final byte BOOT_STATE_DELAY_SHUTDOWN = 0x03;

    public static final String NwdAccAction = "com.nwd.action.ACTION_MCU_STATE_CHANGE";
    public static final String PWAccAction = "android.intent.action.ACC_OFF_KEYEVENT";
    
    private byte mcuState = -1;
    @Override
    public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction();
    	action.equalsIgnoreCase(PWAccAction);
    	// A missing extra defaults to BOOT_STATE_SHUTDOWN, so an intent without it is handled as a
    	// shutdown.
    	mcuState = intent.getByteExtra("extra_mcu_state",BOOT_STATE_SHUTDOWN);
    	Log.e(TAG, "bearlog receiver Nwd_Acc_Broadcast : " + action + "   Extra : " + mcuState);
        
    	// Values 0x00, 0x02 and 0x03 all take the shutdown branch, 0x01 starts the service, and
    	// any other byte does nothing.
    	if((mcuState == BOOT_STATE_DELAY_SHUTDOWN)
    			|| (mcuState == BOOT_STATE_SHUTDOWN)
    			|| (mcuState == BOOT_STATE_FALSE_SHUTDOWN)){
    		Log.e(TAG, "bearlog receiver NwdAccAction : BOOT_STATE_DELAY_SHUTDOWN  0x03  ACC down");
        	UsbDeviceMgr.getInstance().stopSpecStream(4);
        	// The stream is stopped first because System.exit(0) ends the whole process at once.
        	System.exit(0);
    	}else if(mcuState == BOOT_STATE_START){
    		Log.e(TAG, "bearlog receiver NwdAccAction : extra_mcu_state = 0x01  ACC on");
        	context.startService(new Intent(context, StartUvcService.class));
    	}
    }
}
