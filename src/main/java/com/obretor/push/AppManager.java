package com.obretor.push;

import android.content.ContentValues;
import android.content.Context;

public class AppManager {
    private static Context context;
    private static AppListener listener;

    public static void init(Context context) {
        AppManager.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static AppRecord findRecord(String packageName) {
        for (AppRecord app : AppStore.getAllApps()) {
            if (app.packageName.equals(packageName)) {
                return app;
            }
        }
        return null;
    }

    public static void removeApp(String packageName) {
        AppStore.removeApp(packageName);
        if (listener != null) {
            listener.onAppRemoved(packageName);
        }
    }

    public static void setListener(AppListener listener) {
        AppManager.listener = listener;
    }

    public static void suspendPush(String packageName) {
        ContentValues values = new ContentValues();
        values.put("is_suspend", 1);
        AppStore.updateApp(packageName, values);
    }

    public static boolean isSuspended(String packageName) {
        return AppStore.isSuspended(packageName);
    }
}
