/*
 * Maps an integer ignition status extra to app actions. Off exits the app through SynApplication,
 * fire starts StartUvcService once per process, and on or unknown values are ignored.
 */
package com.dorvodex.carkit.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dorvodex.carkit.SynApplication;
import com.dorvodex.carkit.service.StartUvcService;

//MCU通知点火状态Receiver
public class AccPpdlStatusReceiver extends BroadcastReceiver {
    private static final String TAG = AccPpdlStatusReceiver.class.getSimpleName();
    private static boolean DEBUG = false;
    /**
     * Static, so it is shared by every instance of this receiver in the process. It is set on the
     * first ACC_FIRE and not cleared in this class, so later fire events in the same process do
     * not start the service again.
     */
    private static boolean isStarted = false;
    //action
    public static final String ACTION_ACC_STATUS = "com.ppdl.acc.status";
    //key
    public static final String KEY_ACC_STATUS = "acc_status";
    //acc通知状态
    public static final int ACC_OFF = 0x01;
    public static final int ACC_ON = 0x02;
    public static final int ACC_FIRE = 0x03;
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra yields 0, which falls to the default branch and does nothing.
        int accStatus = intent.getIntExtra(KEY_ACC_STATUS,0);

      Log.w(TAG, "bearlog AccPpdlStatusReceiver ==> accStatus : " + accStatus);

        switch (accStatus){
            case ACC_OFF:
                SynApplication.getInstance().exitApp();
                break;
            case ACC_ON:
                break;
            case ACC_FIRE:
            	if(isStarted) {
            		return;
            	}
            	isStarted = true;
                context.startService(new Intent(context, StartUvcService.class));
                break;
            default:
                break;
        }
    }
}
