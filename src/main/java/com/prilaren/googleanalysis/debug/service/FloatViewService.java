/*
 * Hosts a floating view for as long as the service runs. onCreate registers a receiver for
 * action_float_service_op and shows the view through FloatViewManager. onDestroy unregisters the
 * receiver and releases the view. A broadcast with stop=true ends the service; otherwise a display
 * string is passed to showText.
 */
package com.prilaren.googleanalysis.debug.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.prilaren.googleanalysis.debug.activity.FloatViewManager;

public class FloatViewService extends Service {

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // stop takes precedence: any display extra in the same intent is ignored.
            if (intent.getBooleanExtra("stop", false)) {
                stopSelf();
                return;
            }
            String display = intent.getStringExtra("display");
            if (display != null) {
                FloatViewManager.getInstance().showText(display);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter("action_float_service_op");
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps
        // are not delivered to it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
        FloatViewManager.getInstance().show(this);
    }

    @Override
    public void onDestroy() {
        // Unregistering before release keeps a late broadcast from reaching a released view.
        unregisterReceiver(receiver);
        FloatViewManager.getInstance().release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
