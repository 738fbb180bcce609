package com.obretor.push;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class AppStore {
    private static Context dbContext;
    private static SQLiteDatabase db;

    private static synchronized SQLiteDatabase db() {
        if (dbContext != AppManager.getContext()) {
            dbContext = AppManager.getContext();
            db = dbContext.openOrCreateDatabase("obretor_push.db", Context.MODE_PRIVATE, null);
            db.execSQL("CREATE TABLE IF NOT EXISTS apps (package_name TEXT PRIMARY KEY, data TEXT, is_suspend INTEGER DEFAULT 0)");
        }
        return db;
    }

    static SharedPreferences prefs() {
        return AppManager.getContext().getSharedPreferences("obretor_push", Context.MODE_PRIVATE);
    }

    public static List<AppRecord> getAllApps() {
        List<AppRecord> apps = new ArrayList<AppRecord>();
        Cursor cursor = db().query("apps", new String[]{"data"}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            AppRecord app = new AppRecord();
            app.parse(cursor.getString(0));
            apps.add(app);
        }
        cursor.close();
        return apps;
    }

    public static AppRecord findApp(String token) {
        for (AppRecord app : getAllApps()) {
            if (app.token != null && app.token.equals(token)) {
                return app;
            }
        }
        return null;
    }

    public static boolean addApp(AppRecord record) {
        ContentValues values = new ContentValues();
        values.put("package_name", record.packageName);
        values.put("data", record.toJson());
        boolean added = db().insertWithOnConflict("apps", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1;
        if (added) {
            touch();
        }
        return added;
    }

    public static void updateApp(String packageName, ContentValues values) {
        db().update("apps", values, "package_name = ?", new String[]{packageName});
    }

    public static void updateApp(AppRecord record) {
        ContentValues values = new ContentValues();
        values.put("data", record.toJson());
        updateApp(record.packageName, values);
    }

    public static void removeApp(String packageName) {
        db().delete("apps", "package_name = ?", new String[]{packageName});
        touch();
    }

    static boolean isSuspended(String packageName) {
        Cursor cursor = db().query("apps", null, "package_name = ? AND is_suspend = 1", new String[]{packageName}, null, null, null);
        boolean suspended = cursor.getCount() > 0;
        cursor.close();
        return suspended;
    }

    public static String getHost() {
        return prefs().getString("host", null);
    }

    public static void setHost(String host) {
        prefs().edit().putString("host", host).commit();
    }

    public static long getTimestamp() {
        return prefs().getLong("timestamp", 0);
    }

    private static void touch() {
        prefs().edit().putLong("timestamp", System.currentTimeMillis()).commit();
    }

    public static String getServiceData() {
        try {
            JSONArray apps = new JSONArray();
            for (AppRecord app : getAllApps()) {
                apps.put(new JSONObject(app.toJson()).put("is_suspend", isSuspended(app.packageName) ? 1 : 0));
            }
            return new JSONObject().put("host", getHost()).put("timestamp", getTimestamp()).put("apps", apps).toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void setServiceData(String data) {
        try {
            JSONObject json = new JSONObject(data);
            JSONArray apps = json.getJSONArray("apps");
            db().delete("apps", null, null);
            for (int i = 0; i < apps.length(); i++) {
                JSONObject app = apps.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("package_name", app.getString("packageName"));
                values.put("data", app.toString());
                values.put("is_suspend", app.getInt("is_suspend"));
                db().insert("apps", null, values);
            }
            prefs().edit().putString("host", json.optString("host", null)).putLong("timestamp", json.getLong("timestamp")).commit();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
