package com.obretor.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenReceiver extends BroadcastReceiver {
    private final PushServiceImpl impl;

    public ScreenReceiver(PushServiceImpl impl) {
        this.impl = impl;
    }

    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            impl.restartWatchdog();
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            impl.stopWatchdog();
        }
    }
}
