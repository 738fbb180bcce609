package unnamed;

import android.content.Context;
import android.content.Intent;

import com.obretor.push.AppManager;

public class MessageSender {
    public static void sendResult(Context context, PushResult result) {
        context.sendBroadcast(intent(result));
    }

    private static Intent intent(PushResult result) {
        Intent intent = new Intent("com.obretor.action.RECEIVE");
        intent.setPackage(result.packageName);
        intent.putExtra("com.obretor.PAYLOAD", result.toJson());
        return intent;
    }

    private static PushResult result(String packageName, String command, int code, String error) {
        PushResult result = new PushResult();
        result.packageName = packageName;
        result.command = command;
        result.code = code;
        result.error = error;
        return result;
    }

    public static void sendRegister(String packageName, long timestamp) {
        PushResult result = result(packageName, "register", 0, null);
        result.data = AppManager.findRecord(packageName).token;
        Intent intent = intent(result);
        intent.putExtra("com.obretor.TIMESTAMP", timestamp);
        AppManager.getContext().sendBroadcast(intent);
    }

    public static void sendNetworkError(Context context, String packageName, String command) {
        sendResult(context, result(packageName, command, 1, "Network is not connected"));
    }

    public static void sendUnregisterError(Context context, String packageName, String command) {
        sendResult(context, result(packageName, command, 4, "App is not registered"));
    }

    public static void sendNotificationClick(Context context, String packageName, String payload) {
        PushResult result = result(packageName, "click", 0, null);
        result.data = payload;
        sendResult(context, result);
    }
}
