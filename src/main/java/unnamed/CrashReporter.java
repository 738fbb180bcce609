package unnamed;

import com.obretor.push.AppManager;

public class CrashReporter implements Thread.UncaughtExceptionHandler {
    private static final CrashReporter instance = new CrashReporter();
    private Thread.UncaughtExceptionHandler previous;

    public static CrashReporter getInstance() {
        return instance;
    }

    public void register() {
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    public void uncaughtException(Thread thread, Throwable error) {
        StatisticRecord record = new StatisticRecord();
        record.type = "crash";
        record.time = System.currentTimeMillis();
        record.data = android.util.Log.getStackTraceString(error);
        StatisticsStore.save(AppManager.getContext(), record);
        if (previous != null) {
            previous.uncaughtException(thread, error);
        }
    }
}
