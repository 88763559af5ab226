package com.ixvora.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Services sends RESTART_SERVICE from onDestroy. The service is started again, the way
 * HalamanUtama starts it, only while a user is still signed in.
 */
public class BootUpReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.ixvora.app.RESTART_SERVICE".equals(intent.getAction()) && intent.getBooleanExtra("is_login", false)) {
            Intent serviceIntent = new Intent(context, Services.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        }
    }
}
