package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.obretor.push.AppManager;
import com.obretor.push.PushReceiver;
import com.obretor.push.PushService;

import org.json.JSONArray;

import java.util.Calendar;
import java.util.Set;

public class PushUtils {
    public static void enableComponents(Context context) {
        for (Class<?> component : new Class<?>[]{PushService.class, PushReceiver.class}) {
            context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, component),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void pickUpService(Context context, String packageName) {
        context.startService(new Intent("com.obretor.action.CONTROL").setClassName(packageName, PushService.class.getName()));
    }

    public static void wakeApp(Context context, String packageName) {
        context.sendBroadcast(new Intent("com.obretor.action.PICKUP").setPackage(packageName));
    }

    public static String toJsonArray(Set<Short> values) {
        return values == null ? "[]" : new JSONArray(values).toString();
    }

    public static String encryptString(String text) {
        return Base64.encodeToString(SignUtil.encryptBytes(text), Base64.NO_WRAP);
    }

    public static void scheduleAlarm(long delayMillis, long intervalMillis, String action) {
        Context context = AppManager.getContext();
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        long triggerAt = System.currentTimeMillis() + delayMillis;
        if (intervalMillis > 0) {
            manager.setRepeating(AlarmManager.RTC_WAKEUP, triggerAt, intervalMillis, operation);
        } else {
            manager.set(AlarmManager.RTC_WAKEUP, triggerAt, operation);
        }
    }

    public static long nextWakeTime(int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return calendar.getTimeInMillis();
    }
}
