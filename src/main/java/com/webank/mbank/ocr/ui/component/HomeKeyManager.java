/*
 * Passes the system's close-system-dialogs broadcast to a HomeKeyListener while watching: reason
 * "homekey" calls onHomePressed, "recentapps" calls onHomeLongPressed, and any other reason is
 * ignored.
 */
package com.webank.mbank.ocr.ui.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Watches the system's close-system-dialogs broadcast while started, and tells its listener the
 * home key (reason "homekey") from a long press on it (reason "recentapps").
 */
public class HomeKeyManager {

    public interface HomeKeyListener {
        void onHomePressed();

        void onHomeLongPressed();
    }

    private final Context context;
    private HomeKeyListener listener;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String reason = intent.getStringExtra("reason");
            // With no listener set the broadcast is dropped, so watching may start before
            // setHomeKeyListener.
            if (listener == null) {
                return;
            }
            if ("homekey".equals(reason)) {
                listener.onHomePressed();
            } else if ("recentapps".equals(reason)) {
                listener.onHomeLongPressed();
            }
        }
    };

    public HomeKeyManager(Context context) {
        this.context = context;
    }

    public void setHomeKeyListener(HomeKeyListener listener) {
        this.listener = listener;
    }

    public void startWatch() {
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    /**
     * Pairs with startWatch on the same context; unregistering a receiver that is not registered
     * throws IllegalArgumentException.
     */
    public void stopWatch() {
        context.unregisterReceiver(receiver);
    }
}
