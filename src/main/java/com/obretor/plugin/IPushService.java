package com.obretor.plugin;

import android.app.Service;
import android.content.Intent;

public interface IPushService {
    void init(Service service);

    void onCreate();

    int onStartCommand(Intent intent, int flags, int startId);

    void onDestroy();
}
