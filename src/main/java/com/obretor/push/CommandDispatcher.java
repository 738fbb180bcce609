package com.obretor.push;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import unnamed.PushUtils;

public class CommandDispatcher {
    private static Intent intent(String action, PushRequest request) {
        return new Intent(action).putExtra("com.obretor.PAYLOAD", PushUtils.encryptString(request.toJson()));
    }

    private static Intent serviceIntent(String action, PushRequest request, String packageName) {
        return intent(action, request).setClassName(packageName, PushService.class.getName());
    }

    private static String host(Context context) {
        String host = AppStore.getHost();
        return host == null ? context.getPackageName() : host;
    }

    public static void sendRequestTo(Context context, PushRequest request, String packageName) {
        context.startService(serviceIntent("com.obretor.action.INVOKE", request, packageName));
    }

    public static void sendRequest(Context context, PushRequest request) {
        sendRequestTo(context, request, host(context));
    }

    private static PushRequest command(Context context, String command) {
        PushRequest request = new PushRequest();
        request.command = command;
        request.packageName = context.getPackageName();
        return request;
    }

    public static void sendCommand(Context context, String command) {
        sendRequest(context, command(context, command));
    }

    public static void sendDelayedCommand(final Context context, String command) {
        final Intent intent = serviceIntent("com.obretor.action.CONTROL", command(context, command), host(context));
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                context.startService(intent);
            }
        }, 1000);
    }

    public static void dispatchRequest(Context context, PushRequest request) {
        context.sendBroadcast(intent("com.obretor.action.BROADCAST", request));
    }

    public static void dispatchRequestTo(Context context, PushRequest request, String packageName) {
        context.sendBroadcast(intent("com.obretor.action.BROADCAST", request).setPackage(packageName));
    }
}
