package com.obretor.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.obretor.plugin.IPushService;

public class PushService extends Service {
    private final IPushService impl = new PushServiceImpl();

    public void onCreate() {
        impl.init(this);
        impl.onCreate();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        return impl.onStartCommand(intent, flags, startId);
    }

    public void onDestroy() {
        impl.onDestroy();
    }

    public IBinder onBind(Intent intent) {
        return null;
    }
}
