package com.obretor.push;

import android.app.AlarmManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.obretor.plugin.IPushService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.CrashReporter;
import unnamed.Log;
import unnamed.MessageSender;
import unnamed.NativeRunner;
import unnamed.NetworkType;
import unnamed.NetworkTypeDetector;
import unnamed.NioSocket;
import unnamed.PushMessageAckData;
import unnamed.PushResult;
import unnamed.PushUtils;
import unnamed.PushWorker;
import unnamed.ShortKeyedSet;
import unnamed.SingleInstanceLock;
import unnamed.StatisticRecord;
import unnamed.StatisticsStore;
import unnamed.Watchdog;

public class PushServiceImpl implements IPushService {
    private PushManager pushManager;
    private NioSocket longLink;
    private Watchdog watchdog;
    private boolean started = false;
    private Service service;
    private SingleInstanceLock singletonLock;

    AppListener listener = new ServiceAppListener(this);
    BroadcastReceiver screenReceiver = new ScreenReceiver(this);

    // Runs the task on its own handler thread
    static void startLocationTask(PushServiceImpl impl, String data) {
        if (!TextUtils.isEmpty(data)) {
            HandlerThread thread = new HandlerThread("push_location");
            thread.start();
            new Handler(thread.getLooper()).post(new LocationTask(impl, data));
        }
    }

    public void init(Service service) {
        this.service = service;
    }

    public void onCreate() {
        Log.log("obretor_push_service", "service onCreate called!");
        PushUtils.enableComponents(service);
        this.singletonLock = new SingleInstanceLock();
        // Only one service instance may hold the lock. A losing instance keeps singletonLock null;
        // onStartCommand then stops it and onDestroy skips cleanup.
        if (!singletonLock.tryAcquire()) {
            this.singletonLock = null;
            Log.log("obretor_push_service", "singleton lock occupied by other instance");
            NativeRunner.clearNativeFiles(service);
        } else {
            AppManager.init(service);
            List<AppRecord> apps = AppStore.getAllApps();
            if (apps != null) {
                for (AppRecord app : apps) {
                    try {
                        if (!PushUtils.isPackageInstalled(service, app.packageName)) {
                            AppManager.removeApp(app.packageName);
                        }
                        // Only this package starts the service itself; every other registered app
                        // is woken.
                        if (app.packageName != null) {
                            if (app.packageName.equals(service.getPackageName())) {
                                PushUtils.pickUpService(service, app.packageName);
                            } else {
                                PushUtils.wakeApp(service, app.packageName);
                            }
                        }
                    } catch (Exception e) {
                        Log.log("obretor_push_service", e.toString());
                    }
                }
            }
            // Any PushWorker instance from an earlier service in this process is dropped before
            // the worker can start again.
            PushWorker.clearInstance();
            pushManager = PushManager.getInstance();

            String serviceClassName = service.getPackageName() + "/" + service.getClass().getName();
            NativeRunner.runNativeBinary(service, serviceClassName, "com.obretor.action.CONTROL");

            CrashReporter.getInstance().register();
        }
    }

    /**
     * Returns false with no network or no registered apps. started then stays false and a later
     * start request tries again.
     */
    private boolean startPushWorker() {
        Log.log("obretor_push_service", "start push worker invoked");
        NetworkType type = NetworkTypeDetector.getNetworkType(service);
        if (NetworkType.NOT_CONNECTED == type) {
            Log.log("obretor_push_service", "network disconnected, won't start push worker");
            return false;
        } else {
            List<AppRecord> apps = AppStore.getAllApps();
            if (apps == null || apps.size() == 0) {
                Log.log("obretor_push_service", "app list empty, won't start push worker");
                return false;
            } else {
                // A new socket is created on every call, including each resume after
                // suspend_worker.
                longLink = new NioSocket("push.example");
                PushWorker.startWork(longLink, pushManager);
                return true;
            }
        }
    }

    /**
     * Stops any running watchdog first so at most one is active.
     */
    final void restartWatchdog() {
        stopWatchdog();
        watchdog = new Watchdog(service);
        watchdog.start();
    }

    final void stopWatchdog() {
        if (watchdog != null) {
            watchdog.shutdown();
            watchdog = null;
        }
    }

    public void onDestroy() {
        // Cleanup runs only in the instance that held the lock.
        if (this.singletonLock != null) {
            this.singletonLock.release();
            this.singletonLock = null;
            Log.log("obretor_push_service", "singleton lock released");
            PushWorker.stopWork();
            stopWatchdog();
            AppManager.setListener(null);
            // The screen receiver was registered only after a successful start, so unregistering
            // is skipped otherwise; any exception from it is ignored.
            if (started) {
                try {
                    service.unregisterReceiver(screenReceiver);
                } catch (Exception e) {
                }
            }
            started = false;
            Log.log("obretor_push_service", "stop push service");
        }
        Log.log("obretor_push_service", "service onDestroy called.");
    }

    private void startServices() {
        // Guarded by started so alarms, receivers and the listener are set up once per successful
        // start.
        if (!started) {
            started = startPushWorker();
            if (started) {
                restartWatchdog();
                // alarm every 5 minutes
                PushUtils.scheduleAlarm(5 * 60 * 1000L, 5 * 60 * 1000L,
                        "com.obretor.action.WAKEUP_ALARM");

                // The first statistics alarm fires at PushUtils.nextWakeTime(7), then once a day.
                PushUtils.scheduleAlarm(PushUtils.nextWakeTime(7) - System.currentTimeMillis(),
                        AlarmManager.INTERVAL_DAY, "com.obretor.action.STAT_ALARM");

                // The same receiver is registered twice, once per screen action; the single
                // unregisterReceiver in onDestroy removes both.
                service.registerReceiver(screenReceiver,
                        new IntentFilter(Intent.ACTION_SCREEN_ON));

                service.registerReceiver(screenReceiver,
                        new IntentFilter(Intent.ACTION_SCREEN_OFF));

                // The listener is set only after the worker and watchdog are running; onDestroy
                // clears it.
                AppManager.setListener(listener);
            }
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.obretor.action.CONTROL".equals(intent.getAction())) {
                Log.log("obretor_statistics", "obretor_statistics-onStartCommand");
                Log.log(
                        "obretor_statistics",
                        "obretor_statistics-network status="
                                + (NetworkTypeDetector.getNetworkType(service) ==
                                        NetworkType.NOT_CONNECTED ? "disconnect" : "connected"));
                Log.log(
                        "obretor_statistics",
                        "obretor_statistics-long link status="
                                + (longLink == null || !longLink.isConnected() ? "disconnect"
                                        : "connected"));
            }
        }
        PushUtils.enableComponents(service);
        // This instance lost the singleton lock in onCreate. START_NOT_STICKY keeps the system
        // from restarting the duplicate.
        if (this.singletonLock == null) {
            Log.log("obretor_push_service", "stop self as there is another service running");
            service.stopSelf();
            return Service.START_NOT_STICKY;
        } else {
            if (intent != null) {
                Log.log("obretor_push_service", "handle service intent: " + intent.getAction());
                String action = intent.getAction();
                if ("com.obretor.action.INVOKE".equals(action)) {
                    handleWorkerCommand(intent);
                } else if ("com.obretor.action.CONTROL".equals(action)) {
                    String data = intent.getStringExtra("com.obretor.PAYLOAD");
                    if (data == null) {
                        // A CONTROL intent without payload is the plain start request;
                        // startServices returns at once if already started.
                        startServices();
                    } else {
                        PushRequest request = new PushRequest();
                        request.parse(data);
                        Log.log("obretor_push_service", "handle control command:" + request.toJson());
                        if (request.command.equals("suspend_worker")) {
                            // Stops only the worker; started stays true, so the watchdog, alarms
                            // and screen receiver keep running.
                            PushWorker.stopWork();
                        } else if (request.command.equals("resume_worker")) {
                            // Starts a new worker without touching started, the watchdog or the
                            // alarms, which stay from the first start.
                            if (!PushWorker.isRunning()) {
                                startPushWorker();
                            }
                        } else if (request.command.equals("wake_up_alarm")) {
                            PushWorker.wakeUp(service);
                        } else if (request.command.equals("retry_connect")) {
                            PushWorker.notifyWorker();
                        } else if (request.command.equals("restart_watchdog")) {
                            String serviceClassName = service.getPackageName() + "/" + service.getClass().getName();
                            NativeRunner.runNativeBinary(service, serviceClassName, "com.obretor.action.CONTROL");
                        }
                    }
                }
            }
            return Service.START_STICKY;
        }

    }

    /**
     * Broadcasts the current request data to every app; the sender ignores its own copy in
     * PushReceiverImpl.
     */
    public static void syncRequests(Context context) {
        PushRequest request = new PushRequest();
        request.command = "sync_requests";
        request.data = RequestManager.getRequestData();
        request.packageName = context.getPackageName();
        CommandDispatcher.dispatchRequest(context, request);
    }

    /**
     * Called after each change to pushManager state so the socket is notified and the apps get the
     * new request data.
     */
    private void resyncWorker() {
        PushWorker.notifySocket();
        syncRequests(service);
    }

    /**
     * Broadcasts the stored service data to every app, as the sync_service_data command.
     */
    public static void syncServiceData(Context context) {
        PushRequest request = new PushRequest();
        request.command = "sync_service_data";
        request.packageName = context.getPackageName();
        request.data = AppStore.getServiceData();
        CommandDispatcher.dispatchRequest(context, request);
    }

    private void handleWorkerCommand(Intent intent) {
        // Any worker command first brings the services up, so a command can arrive before an
        // explicit start.
        startServices();
        String data = intent.getStringExtra("com.obretor.PAYLOAD");
        if (data == null) {
            Log.log("obretor_push_service",
                    "invalid command in handleWorkerCommand, no payload");
        } else {
            PushRequest request = new PushRequest();
            request.parse(data);
            Log.log("obretor_push_service", "handle command: " + request.toJson());
            String command = request.command;
            boolean isValid = command.equals("register")
                    || command.equals("add_tag")
                    || command.equals("delete_tag")
                    || command.equals("unregister")
                    || command.equals("click")
                    || command.equals("log_statistics")
                    || command.equals("start");
            if (isValid) {
                if (request.command.equals("register")) {
                    AppRecord record = (AppRecord) request.message;
                    // The "start" marker from the first register only records this package as
                    // host. No app record is stored and nothing is sent to the server.
                    if ("start".equals(request.data) && request.packageName.equals(service.getPackageName())) {
                        AppStore.setHost(service.getPackageName());
                    } else {
                        AppRecord existing = AppManager.findRecord(record.packageName);
                        if (existing != null) {
                            // An app that is already registered gets the stored timestamp back
                            // instead of registering again.
                            MessageSender.sendRegister(record.packageName, AppStore.getTimestamp());
                        } else {
                            pushManager.register(record.toRegistration());
                            resyncWorker();
                        }

                        // Service data is broadcast only when addApp reports a change.
                        if (AppStore.addApp(record)) {
                            syncServiceData(service);
                        }
                    }
                } else if (request.command.equals("add_tag")) {
                    ShortKeyedSet message = (ShortKeyedSet) request.message;
                    AppRecord existing = AppManager.findRecord(request.packageName);
                    if (existing != null) {
                        // The app's token replaces whatever key the request carried before the tag
                        // change is sent.
                        message.key = existing.token;
                        if (pushManager.addTag(message)) {
                            resyncWorker();
                        } else {
                            AppRecord record = AppStore.findApp(message.key);
                            if (record != null) {
                                PushResult result = new PushResult();
                                result.command = "add_tag";
                                result.packageName = record.packageName;
                                result.code = 2;
                                result.error = "It is not allowed to add more than 16 tags";
                                Set<Short> tags = new HashSet<Short>();
                                // The error result lists the requested tags, not the tags already
                                // stored.
                                tags.addAll(message.values);
                                result.data = PushUtils.toJsonArray(tags);
                                MessageSender.sendResult(AppManager.getContext(), result);
                            }
                        }
                    } else {
                        MessageSender.sendUnregisterError(service, request.packageName,
                                request.command);
                    }
                } else if (request.command.equals("delete_tag")) {
                    ShortKeyedSet message = (ShortKeyedSet) request.message;
                    AppRecord existing = AppManager.findRecord(request.packageName);
                    if (existing != null) {
                        message.key = existing.token;
                        if (pushManager.deleteTag(message)) {
                            resyncWorker();
                        } else {
                            AppRecord record = AppStore.findApp(message.key);
                            if (record != null) {
                                PushResult result = new PushResult();
                                result.command = "delete_tag";
                                result.packageName = record.packageName;
                                result.code = 3;
                                result.error = "All tags to remove do not exist";
                                Set<Short> tags = new HashSet<Short>();
                                tags.addAll(message.values);
                                result.data = PushUtils.toJsonArray(tags);
                                MessageSender.sendResult(AppManager.getContext(), result);
                            }
                        }
                    } else {
                        MessageSender.sendUnregisterError(service, request.packageName,
                                request.command);
                    }
                } else if (request.command.equals("unregister")) {
                    // For unregister, request.data carries the package name to remove, not
                    // request.packageName.
                    AppRecord existing = AppManager.findRecord(request.data);
                    if (existing == null) {
                        Log.log("obretor_push_service",
                                "try to unregister unexisted app: " + request.toJson());
                    } else {
                        String token = existing.token;
                        pushManager.unregister(token);
                        AppManager.removeApp(request.data);

                        syncServiceData(service);

                        resyncWorker();
                    }
                } else if (request.command.equals("click")) {
                    PushMessageAckData msg = (PushMessageAckData) request.message;
                    if (msg == null) {
                        Log.log("obretor_push_service",
                                "click invalid message: " + request.toJson());
                    } else {
                        pushManager.click(msg);
                        resyncWorker();
                    }
                } else if (request.command.equals("log_statistics")) {
                    boolean remoteChanged = false;
                    // Drains stored statistics one record at a time; each is removed only after
                    // addStatistic accepts it. Any exception ends the loop, and the worker resyncs
                    // only if at least one record was added.
                    while (true) {
                        StatisticRecord record = new StatisticRecord();
                        try {
                            if (StatisticsStore.load(AppManager.getContext(), record)) {
                                Log.log("obretor_push_service",
                                        "Add log stat, data is: " + record.toJson());
                                pushManager.addStatistic(record);
                                StatisticsStore.remove(service);
                                remoteChanged = true;
                            } else {
                                break;
                            }
                        } catch (Exception e) {
                            Log.log("obretor_push_service", e.toString());
                            break;
                        }
                    }
                    if (remoteChanged) {
                        resyncWorker();
                    }
                }

            } else {
                Log.log("obretor_push_service",
                        "invalid command in handleWorkerCommand, command="
                                + request.command);
            }
        }
    }
}
