package com.obretor.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Base64;

import com.obretor.plugin.IPushReceiver;

import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.ClickMessage;
import unnamed.Log;
import unnamed.MessageSender;
import unnamed.NetworkType;
import unnamed.NetworkTypeDetector;
import unnamed.PushMessage;
import unnamed.PushResult;
import unnamed.PushUtils;
import unnamed.SignUtil;

public class PushReceiverImpl implements IPushReceiver {
    public void onReceive(Context context, Intent intent) {
        AppManager.init(context);
        String action = intent.getAction();
        Log.log("obretor_receiver", "Receiver received action: " + action);
        if ("com.obretor.action.BROADCAST".equals(action)) {
            String data = intent.getStringExtra("com.obretor.PAYLOAD");
            if (data != null) {
                PushRequest request = new PushRequest();
                request.parse(data);
                Log.log("obretor_receiver", "Receiver received intent: " + request.toJson() + " Current package: " + context.getPackageName());
                boolean isHostCommand = request.command.equals("register") || request.command.equals("add_tag") || request.command.equals("delete_tag");
                if (isHostCommand) {
                    if (NetworkTypeDetector.getNetworkType(context) == NetworkType.NOT_CONNECTED) {
                        MessageSender.sendNetworkError(context, request.packageName, request.command);
                    } else {
                        if (request.command.equals("register")) {
                            String host = AppStore.getHost();
                            // A stored host that is no longer installed is dropped, so the next
                            // lines treat this as a new service and this package becomes the host.
                            if (host != null && !PushUtils.isPackageInstalled(context, host)) {
                                AppStore.setHost(null);
                            }

                            boolean isNewService = AppStore.getHost() == null;
                            if (isNewService) {
                                host = context.getPackageName();
                            } else {
                                host = AppStore.getHost();
                            }

                            // "start" tells the service side this is the first host.
                            // PushServiceImpl then records its own package as host instead of
                            // registering an app.
                            request.data = isNewService ? "start" : null;

                            AppRecord record = (AppRecord) request.message;
                            if (context.getPackageName().equals(record.packageName)) {
                                PushUtils.wakeApp(context, AppStore.getHost());
                                AppStore.addApp(record);
                            }

                            // Only the first host, or the package that already is host, forwards
                            // the register request. Other apps only wake the host and store the
                            // record locally.
                            if (isNewService || isHostPackage(context.getPackageName())) {
                                CommandDispatcher.sendRequestTo(context, request, host);
                            }
                        } else {
                            if (AppStore.getHost() == null) {
                                // add_tag and delete_tag need a stored host, so they throw until
                                // register has set one.
                                throw new RuntimeException("Service package error, make sure calling other api afeter register successfully!");
                            } else {
                                // Only the host package acts on tag requests; other apps receiving
                                // the broadcast ignore them.
                                if (context.getPackageName().equals(AppStore.getHost())) {
                                    CommandDispatcher.sendRequest(context, request);
                                }
                            }
                        }
                    }
                } else {
                    // Control commands count only when they name this package; any other package's
                    // request falls through to the sync and push branches.
                    boolean isControlCommand = request.packageName.equals(context.getPackageName());
                    if (isControlCommand) {
                        isControlCommand = request.command.equals("list_tag")
                                || request.command.equals("is_suspended")
                                || request.command.equals("suspend_push")
                                || request.command.equals("resume_push");
                    }

                    if (isControlCommand) {
                        if (context.getPackageName().equals(request.packageName)) {
                            AppRecord existing = AppManager.findRecord(request.packageName);
                            if (existing == null) {
                                MessageSender.sendUnregisterError(context, request.packageName, request.command);
                            } else {
                                if (request.command.equals("suspend_push")) {
                                    AppManager.suspendPush(request.packageName);
                                    PushResult result = new PushResult();
                                    result.command = "suspend_push";
                                    result.packageName = request.packageName;
                                    MessageSender.sendResult(context, result);
                                } else if (request.command.equals("resume_push")) {
                                    ContentValues values = new ContentValues();
                                    values.put("is_suspend", 0);
                                    AppStore.updateApp(request.packageName, values);
                                    PushResult result = new PushResult();
                                    result.command = "resume_push";
                                    result.packageName = request.packageName;
                                    MessageSender.sendResult(context, result);
                                } else if (request.command.equals("is_suspended")) {
                                    PushResult result = new PushResult();
                                    result.command = "is_suspended";
                                    result.packageName = request.packageName;
                                    result.data = AppManager.isSuspended(request.packageName) ? "true" : "false";
                                    MessageSender.sendResult(context, result);
                                } else if (request.command.equals("list_tag")) {
                                    PushResult result = new PushResult();
                                    result.command = "list_tag";
                                    result.packageName = request.packageName;
                                    Set<Short> tags = null;
                                    AppRecord app = AppManager.findRecord(request.packageName);
                                    if (app != null && app.tags != null) {
                                        tags = new HashSet<Short>();
                                        tags.addAll(app.tags);
                                    }
                                    result.data = PushUtils.toJsonArray(tags);
                                    MessageSender.sendResult(context, result);

                                }

                            }
                        }
                    } else {
                        boolean isSyncCommand = request.command.equals("sync_service_data") || request.command.equals("sync_requests");
                        if (isSyncCommand) {
                            // Sync broadcasts also reach the sending package; it ignores its own
                            // copy.
                            if (!context.getPackageName().equals(request.packageName)) {
                                if (request.command.equals("sync_service_data")) {
                                    if (request.data != null) {
                                        String packageName = AppManager.getContext().getPackageName();
                                        // The suspend state is read before the synced data
                                        // overwrites it and then reapplied. A sync sent by another
                                        // package must not lift this app's suspension.
                                        boolean suspended = AppManager.isSuspended(packageName);
                                        AppStore.setServiceData(request.data);
                                        if (suspended) {
                                            AppManager.suspendPush(packageName);
                                        }
                                    }
                                } else if (request.command.equals("sync_requests")) {
                                    if (request.data != null) {
                                        RequestManager.applyRequestData(request.data);
                                    }
                                }
                            }
                        } else if (request.command.equals("push")) {
                            if (AppManager.isSuspended(context.getPackageName())) {
                                Log.log("obretor_receiver", "App push is suspended, do not show it. " + request.message.toJson());
                            } else {
                                // Show notification
                                PushMessage message = (PushMessage) request.message;
                                Log.log("obretor", "show notification: " + message.toJson());
                                ClickMessage click = new ClickMessage();
                                click.parse(message.payload);

                                // A payload without text shows no notification.
                                if (click.text != null) {
                                    ApplicationInfo info = context.getApplicationInfo();
                                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                                    builder.setSmallIcon(info.icon);
                                    builder.setTicker(click.text);
                                    builder.setWhen(System.currentTimeMillis());

                                    String title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
                                    if (!TextUtils.isEmpty(click.title)) {
                                        title = click.title;
                                    }

                                    builder.setContentTitle(title);
                                    builder.setContentText(click.text);
                                    builder.setAutoCancel(true);

                                    int defaults = 0;

                                    if (click.sound) {
                                        defaults |= Notification.DEFAULT_SOUND;
                                    }

                                    if (click.vibrate) {
                                        defaults |= Notification.DEFAULT_VIBRATE;
                                    }

                                    builder.setDefaults(defaults);

                                    builder.setOngoing(click.ongoing);

                                    Intent clickIntent = new Intent("com.obretor.action.BROADCAST");
                                    PushRequest push = new PushRequest();
                                    push.command = "intercept_push";
                                    push.message = message;
                                    push.packageName = context.getPackageName();
                                    // The click broadcast is limited to this package and comes
                                    // back here as intercept_push.
                                    clickIntent.setPackage(context.getPackageName());
                                    clickIntent.putExtra("com.obretor.PAYLOAD", PushUtils.encryptString(push.toJson()));
                                    // The message id, cut to int, is the request code and
                                    // notification id. Ids that differ only above the low 32 bits
                                    // collide. FLAG_CANCEL_CURRENT discards the older click intent
                                    // for that code.
                                    builder.setContentIntent(
                                            PendingIntent.getBroadcast(context, (int) message.id, clickIntent, PendingIntent.FLAG_CANCEL_CURRENT)
                                    );

                                    // notify
                                    NotificationManager manager = (NotificationManager) context
                                            .getSystemService(Context.NOTIFICATION_SERVICE);

                                    if (click.tag == null) {
                                        // A later message with the same id and tag replaces the
                                        // shown notification.
                                        manager.notify((int) message.id, builder.build());
                                    } else {
                                        manager.notify(click.tag, (int) message.id, builder.build());
                                    }
                                }
                            }
                        } else if (request.command.equals("relocate_service")) {
                            // No data means the old host was replaced, not uninstalled (see the
                            // package-removed branch), so only the service is started.
                            if (request.data == null) {
                                CommandDispatcher.sendCommand(context, "start");
                            } else {
                                // The request is reused as an unregister and sent to this package.
                                // request.data still holds the removed package name, which the
                                // service's unregister branch uses as the package to remove.
                                request.command = "unregister";
                                request.packageName = context.getPackageName();
                                request.message = null;
                                CommandDispatcher.sendRequestTo(context, request, context.getPackageName());
                            }
                        } else if (request.command.equals("intercept_push")) {
                            // A click is handled only by the app whose notification was tapped.
                            if (request.packageName.equals(context.getPackageName())) {
                                PushMessage message = (PushMessage) request.message;
                                ClickMessage click = new ClickMessage();
                                click.parse(message.payload);
                                Intent launchIntent = null;

                                // openApp takes precedence over url, and url over intentUri.
                                if (click.openApp) {
                                    launchIntent = new Intent();
                                    launchIntent.setClassName(context.getPackageName(), getLauncherActivityName(context));
                                    launchIntent.setAction(Intent.ACTION_MAIN);
                                    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                } else if (click.url != null) {
                                    launchIntent = new Intent(Intent.ACTION_VIEW);
                                    launchIntent.setData(Uri.parse(click.url));
                                } else {
                                    if (!TextUtils.isEmpty(click.intentUri)) {
                                        try {
                                            launchIntent = Intent.parseUri(click.intentUri, 0);
                                            // Clearing the selector makes the activity that is
                                            // resolved and started come from the parsed intent's
                                            // own action, data and component.
                                            launchIntent.setSelector(null);
                                            // URI grant flags from the payload are stripped, so
                                            // this launch never passes read, write, persistable or
                                            // prefix URI permissions.
                                            launchIntent.setFlags(launchIntent.getFlags()
                                                    & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                                            ResolveInfo target = context.getPackageManager().resolveActivity(launchIntent, PackageManager.MATCH_DEFAULT_ONLY);
                                            // Targets that do not resolve, or that resolve to a
                                            // non-exported activity, get no launch; the click is
                                            // still reported below.
                                            if (target == null || !target.activityInfo.exported) {
                                                launchIntent = null;
                                            }
                                        } catch (URISyntaxException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                if (launchIntent != null) {
                                    try {
                                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(launchIntent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                // The click is reported twice: to the app through MessageSender
                                // and to the service as a "click" request.
                                MessageSender.sendNotificationClick(context, request.packageName, message.payload);

                                request.command = "click";
                                request.packageName = context.getPackageName();
                                CommandDispatcher.sendRequest(context, request);
                            }
                        }
                    }
                }
            }
        } else if ("com.obretor.action.STAT_ALARM".equals(action)) {
            CommandDispatcher.sendCommand(context, "log_statistics");
        } else if ("com.obretor.action.WAKEUP_ALARM".equals(action)) {
            CommandDispatcher.sendDelayedCommand(context, "wake_up_alarm");
        } else if ("com.obretor.action.RETRY_CONNECT_ALARM".equals(action)) {
            CommandDispatcher.sendDelayedCommand(context, "retry_connect");
        } else if ("com.obretor.action.KILL_ALARM".equals(action)) {
            // Kills only this app's own process.
            Process.killProcess(Process.myPid());
        } else if ("com.obretor.action.CONFIGURE".equals(action)) {
            String payload = intent.getStringExtra("configure");
            Log.log("obretor_receiver", "config is: " + payload);

            if (payload != null) {
                ConfigPayload config = new ConfigPayload();
                config.parse(payload);
                config.key = SignUtil.decryptBytes(Base64.decode(config.key, Base64.DEFAULT));
                config.value = SignUtil.decryptBytes(Base64.decode(config.value, Base64.DEFAULT));

                // Only the "send_stat" key has an effect here, and only in the host package.
                if ("send_stat".equals(config.key)) {
                    if (isHostPackage(context.getPackageName())) {
                        CommandDispatcher.sendCommand(context, "log_statistics");
                    }
                }
            }

        } else if ("com.obretor.action.PICKUP".equals(action)) {
            if (isHostPackage(context.getPackageName())) {
                CommandDispatcher.sendCommand(context, "start");
            }
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            CommandDispatcher.sendCommand(context, "start");
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            if (isHostPackage(context.getPackageName())) {
                if (NetworkTypeDetector.getNetworkType(context) == NetworkType.NOT_CONNECTED) {
                    CommandDispatcher.sendDelayedCommand(context, "suspend_worker");
                } else {
                    CommandDispatcher.sendDelayedCommand(context, "resume_worker");
                }
            }
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            // EXTRA_REPLACING is true when the package is being updated rather than removed.
            boolean update = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            String packageName = intent.getData().getSchemeSpecificPart();
            if (isHostPackage(packageName)) {
                // The removed package is excluded so it cannot be chosen as its own replacement.
                String newHost = findNewHost(packageName);
                if (newHost != null) {
                    AppStore.setHost(newHost);
                    PushRequest request = new PushRequest();
                    request.command = "relocate_service";
                    if (!update) {
                        // Data is set only on real removal; on update the new host just starts the
                        // service.
                        request.data = packageName;
                    }
                    request.packageName = context.getPackageName();
                    CommandDispatcher.dispatchRequestTo(context, request, newHost);
                }
            }
            // Only the host unregisters a removed app, and only on real removal, not on update.
            if (!update) {
                if (isHostPackage(context.getPackageName())) {
                    AppRecord record = AppManager.findRecord(packageName);
                    if (record != null) {
                        // Unregister previous registration
                        PushRequest request = new PushRequest();
                        request.command = "unregister";
                        request.packageName = context.getPackageName();
                        request.data = packageName;
                        CommandDispatcher.sendRequest(context, request);
                    }
                }
            }
        } else {
            Log.log("obretor_receiver", "Received unknown action:" + action);
        }
    }

    /**
     * Returns false while no host is stored.
     */
    private static boolean isHostPackage(String packageName) {
        if (AppStore.getHost() == null)
            return false;

        return AppStore.getHost().equals(packageName);
    }

    /**
     * Returns the installed app with the highest priority above 0, or null. Priorities must be
     * greater than 0 to count: with priorities 0, 3, 5, 5 the first 5 in comparator order wins,
     * because ties do not replace. Uninstalled apps found on the way are removed from the store,
     * and a record that throws is logged and skipped.
     */
    private String findNewHost(String exclude) {
        String newHost = null;
        List<AppRecord> apps = AppStore.getAllApps();
        if (apps != null) {
            Collections.sort(apps, new HostPriorityComparator(this));
            int priority = 0;
            for (AppRecord record : apps) {
                try {
                    if (record.packageName.equals(exclude)) {
                        continue;
                    }
                    if (!PushUtils.isPackageInstalled(AppManager.getContext(), record.packageName)) {
                        AppManager.removeApp(record.packageName);
                        continue;
                    }
                    if (record.priority > priority) {
                        priority = record.priority;
                        newHost = record.packageName;
                    }
                } catch (Exception e) {
                    Log.log("obretor_receiver", e.toString());
                }
            }

            Log.log("obretor_receiver", "found host: " + newHost);
        }
        return newHost;
    }

    /**
     * Returns the first launcher activity declared by this package, or null if it has none.
     */
    private static String getLauncherActivityName(Context ctx) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(ctx.getPackageName());
        String name = null;
        List<ResolveInfo> apps = ctx.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo info : apps) {
            if (info.activityInfo != null) {
                name = info.activityInfo.name;
                break;
            }
        }
        return name;
    }
}
