/*
 * Responds to a system clock change by pushing the time to a connected USB device on a background
 * thread. Responds to the audio-becoming-noisy broadcast by starting StartUvcService.
 */
package com.dorvodex.carkit.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.dorvodex.carkit.manager.UsbDeviceMgr;
import com.dorvodex.carkit.service.StartUvcService;

/**
 * 时间变更监听器
 */
public class TimeChangeReceiver extends BroadcastReceiver {
	private static final String TAG = TimeChangeReceiver.class.getSimpleName();

	private static final boolean CODE_BUG = false;

	private UsbDeviceMgr mUsbDeviceMgr;

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		mUsbDeviceMgr = UsbDeviceMgr.initInstance(context);

		if (action.equals(Intent.ACTION_TIME_CHANGED)) {

			// Nothing is sent while the device is disconnected; StartUvcService's loop syncs the
			// time once a connection is made.
			if (mUsbDeviceMgr != null && mUsbDeviceMgr.isConnected()) {
				// onReceive runs on the main thread and must return quickly, so the sync runs on a
				// new thread.
				new Thread(new Runnable() {

					@Override
					public void run() {

						mUsbDeviceMgr.synchronousTime();

					}
				}).start();
			}

		} else if (action.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)){
			context.startService(new Intent(context, StartUvcService.class));
		}
	}

}
