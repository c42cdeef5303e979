package com.dorvodex.carkit.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dorvodex.carkit.view.FloatWindowManager;

/**
 * Shows the small float window while it runs; FloatWindowView stops it when the window closes.
 */
public class MiniWindowService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        FloatWindowManager.getInstance().showFloatWindow();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
