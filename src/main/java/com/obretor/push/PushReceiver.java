package com.obretor.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        new PushReceiverImpl().onReceive(context, intent);
    }
}
