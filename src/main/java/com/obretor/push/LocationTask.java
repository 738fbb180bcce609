package com.obretor.push;

import android.os.Looper;

import unnamed.StatisticRecord;
import unnamed.StatisticsStore;

public class LocationTask implements Runnable {
    private final String data;

    public LocationTask(PushServiceImpl impl, String data) {
        this.data = data;
    }

    public void run() {
        StatisticRecord record = new StatisticRecord();
        record.type = "location";
        record.time = System.currentTimeMillis();
        record.data = data;
        StatisticsStore.save(AppManager.getContext(), record);
        Looper.myLooper().quit();
    }
}
