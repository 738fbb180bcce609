package com.obretor.push;

import org.json.JSONArray;

public class RequestManager {
    public static synchronized String getRequestData() {
        return AppStore.prefs().getString("requests", "[]");
    }

    public static synchronized void applyRequestData(String data) {
        AppStore.prefs().edit().putString("requests", data).commit();
    }

    public static synchronized void add(PushRequest request) {
        JSONArray requests = requests();
        requests.put(request.toJson());
        applyRequestData(requests.toString());
    }

    public static synchronized String take() {
        JSONArray requests = requests();
        if (requests.length() == 0) {
            return null;
        }
        String request = (String) requests.remove(0);
        applyRequestData(requests.toString());
        return request;
    }

    private static JSONArray requests() {
        try {
            return new JSONArray(getRequestData());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
