/*
 * Invisible trampoline activity: it starts StartUvcService and closes at once without showing any
 * layout.
 */
package com.dorvodex.carkit.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.dorvodex.carkit.service.StartUvcService;

public class DevBroadActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, StartUvcService.class));
        // Finishing right away does not stop the service, which runs on its own.
        finish();
    }
}
